/*
 * Opens the system live-wallpaper picker and closes itself once the picker returns. On newer
 * platforms it asks the picker to preview this app's wallpaper service directly; on older ones it
 * shows a toast naming the service and opens the generic chooser. If starting the picker throws,
 * the activity stays open behind an error dialog whose button finishes it.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

public class LaunchActivity extends Activity
{	
    /**
     * Matched in onActivityResult to recognise the picker's return; any value works as long as
     * both places use this field.
     */
    private int REQUEST_CODE = 1;
    private static final Class MAIN_LW_CLASS = LiveWallpaperService.class;
    /**
     * Cleared when the picker could not be started, so onActivityResult leaves the activity open
     * and the error dialog stays up until its button is pressed.
     */
    private boolean okToFinish = true; 
    
    /**
     * Literal values of the platform's change-live-wallpaper action and its component extra, which
     * names the service the picker should preview.
     */
    private static final String MY_ACTION_CHANGE_LIVE_WALLPAPER = "android.service.wallpaper.CHANGE_LIVE_WALLPAPER";       
    private static final String MY_EXTRA_LIVE_WALLPAPER_COMPONENT = "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT";

    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
      
        // The direct-preview action is only used from API 16 upward; earlier devices take the
        // generic chooser path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                ComponentName baseLiveWallpaperComponentName = new ComponentName(this, MAIN_LW_CLASS);

                Intent intent = new Intent();
                intent.setAction(MY_ACTION_CHANGE_LIVE_WALLPAPER);                
                intent.putExtra(MY_EXTRA_LIVE_WALLPAPER_COMPONENT, baseLiveWallpaperComponentName);

                // If no activity handles the intent this call throws, and the catch turns that
                // into the error dialog.
                startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e) {
                okToFinish = false;
                printErrorAlert();
            }
        }
        else
        {
	        //Show the toast
	        String app_name = getResources().getString(R.string.service_name);
	        Spanned toastMsg = Html.fromHtml("<br/><br/><big><big>You are now in the <b>Live Wallpaper Menu</b>.<br/><br/><br/>Choose <i>\""+app_name+"\"</i> to start the live wallpaper.</big></big><br/><br/>");
	        Toast toast = Toast.makeText(getApplicationContext(), 
	        		toastMsg, 
	                Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.BOTTOM, 5, 5);
	        toast.show();      
	        
	        try        
	        {
	            // Launch the Live Wallpaper picker
	        	Intent intent = new Intent();
	        	intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
		    
		        startActivityForResult(intent, REQUEST_CODE);
	        } 
	        catch (Exception e)
	        {
	        	//remove the toast since we are sure we will return to the previous activity after the error is generated
	            okToFinish = false;
	            
	            // The toast was already shown, so it is cancelled to leave only the error dialog
	            // on screen.
	            toast.cancel();
	            printErrorAlert();
	        }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
       super.onActivityResult(requestCode, resultCode, data);
       if (requestCode == REQUEST_CODE)
       {
    	   //Close this mini activity unless the error alert is being shown
    	   if (okToFinish)
		       finish();
       }
    }
        
    //Bring up a popup error dialogue...
    private void printErrorAlert()
    {
    	//Let the user know the live wallpaper service failed to launch properly
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Problem Loading Live Wallpaper");
    	builder.setMessage("Your device might not support live wallpapers. Check to see if your device supports live wallpapers by doing the following:\n\nHome > Menu > Wallpaper > Live Wallpapers\n");
    	builder.setCancelable(true);
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id)
    	           {
                    //Close the app
    	        	   LaunchActivity.this.finish();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }    
}
