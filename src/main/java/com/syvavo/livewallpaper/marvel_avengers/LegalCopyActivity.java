/*
 * Shows one of two bundled HTML legal texts at a time, terms or privacy, with toggle buttons and a
 * button that opens the matching web page. onCreate parses both asset files up front and calls
 * init, which shows the scroll view for the current copyType, hides the other, styles the buttons
 * and picks the URL. On recreation the saved type is read in onCreate, and onRestoreInstanceState
 * scrolls back to the saved first visible character once layout allows. Button presses are logged
 * as analytics events within a session running from onStart to onStop.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvavo.livewallpaper.tools.FlurryUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LegalCopyActivity extends Activity
{					
	/**
	 * Values of copyType, also saved under COPY_TYPE; any other value is treated as terms by every
	 * switch below.
	 */
	public static final int COPY_TERMS_AND_CONDITIONS = 0;
	public static final int COPY_PRIVACY_POLICY = 1;
	public static final String COPY_TYPE = "copy_type";
	/**
	 * Bundle key for the character offset of the first visible line, not a pixel position.
	 */
	public static final String SCROLL_POSITION = "scroll_position";
	
	private static final String TERMS_FILE = "cf_terms_and_conditions_html.txt";
	private static final String PRIVACY_FILE = "cf_privacy_policy_html.txt";
	
	private static final String TERMS_URL = "http://www.publisher.example/terms";
	private static final String PRIVACY_URL = "http://www.publisher.example/privacy";
	
	private int copyType;
	private int scrollCharacterOffset;
	
	private Button termsBtn;
	private Button privacyBtn;
	
	private ScrollView termsScrollView;
	private ScrollView privacyScrollView;
	
	private Button termsViewOnlineBtn;		
	private Button privacyViewOnlineBtn;
	
	private TextView  termsCopyTv;
	private TextView  privacyCopyTv;
	
	private LinearLayout  termsCopyLayout;
	private LinearLayout  privacyCopyLayout;
	
	private Spanned copy;
	private Spanned termsCopy;
	private Spanned privacyCopy;
	/**
	 * URL of the web version of the text now shown; assigned only in init.
	 */
	private String  url;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		//Set the content view
		setContentView(R.layout.legal_copy_layout);
		
		//Restore this value if possible
		if (savedInstanceState != null)
			copyType = savedInstanceState.getInt(COPY_TYPE, COPY_TERMS_AND_CONDITIONS);
		else
			copyType = COPY_TERMS_AND_CONDITIONS;
						
		//Copy layouts
		this.termsCopyLayout = (LinearLayout)findViewById(R.id.legal_copy_terms_layout);
		this.privacyCopyLayout = (LinearLayout)findViewById(R.id.legal_copy_privacy_layout);
				
		//Buttons
		termsBtn   = (Button)findViewById(R.id.legal_terms_btn);
		privacyBtn = (Button)findViewById(R.id.legal_privacy_btn);
				
		//ScrollViews
		this.termsScrollView   = (ScrollView)findViewById(R.id.legal_terms_scrollview);
		this.privacyScrollView = (ScrollView)findViewById(R.id.legal_privacy_scrollview);
		
		//View online buttons
		this.termsViewOnlineBtn = (Button)findViewById(R.id.legal_copy_terms_view_online_btn);
		this.privacyViewOnlineBtn = (Button)findViewById(R.id.legal_copy_privacy_view_online_btn);
		
		//Copy TextViews
		this.termsCopyTv = (TextView)findViewById(R.id.legal_copy_terms_tv);
		this.privacyCopyTv = (TextView)findViewById(R.id.legal_copy_privacy_tv);
		
		//Setup the onClick listeners
		this.termsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Pressing the already-selected button does nothing, so no event is logged and the
				// scroll position is kept.
				if (copyType != COPY_TERMS_AND_CONDITIONS)
				{
					FlurryUtils.logEvent("toggle_view_terms_and_conditions_pressed");
					copyType = COPY_TERMS_AND_CONDITIONS; 
					// Passing true makes init also scroll the newly shown text to the top.
					init(true);
				}
			}
		});
		
		//Setup the onClick listeners
		this.privacyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (copyType != COPY_PRIVACY_POLICY)
				{
					FlurryUtils.logEvent("toggle_view_privacy_policy_pressed");
					copyType = COPY_PRIVACY_POLICY; 
					init(true);
				}
			}
		});
		
		this.termsViewOnlineBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				FlurryUtils.logEvent("view_terms_and_conditions_online_pressed");
				// url is whatever init last set, so this opens the page for the text currently
				// selected.
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
			}
		});
		
		this.privacyViewOnlineBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				FlurryUtils.logEvent("view_privacy_policy_online_pressed");
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
			}
		});
		
		
		//Now set up the spannables by loading the text assets
		termsCopy   = Html.fromHtml(this.readAssetFile(TERMS_FILE));
		// Both texts are parsed once here, so switching later only changes visibility instead of
		// reloading assets.
		privacyCopy = Html.fromHtml(this.readAssetFile(PRIVACY_FILE));		
	
		//Insert copy into TextViews
		termsCopyTv.setText(termsCopy);
		privacyCopyTv.setText(privacyCopy);
			
		//Initialize
		init(false);
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);		
		outState.putInt(LegalCopyActivity.COPY_TYPE, this.copyType);
		
		//Set up scroll locations
		TextView tv;
		ScrollView sv;
		
		switch (this.copyType)
		{
			default:
			case COPY_TERMS_AND_CONDITIONS:  tv = this.termsCopyTv;   sv = this.termsScrollView;  break;
			case COPY_PRIVACY_POLICY:        tv = this.privacyCopyTv; sv = this.privacyScrollView;break;
		}
		
		int firstVisableLineOffset = tv.getLayout().getLineForVertical(sv.getScrollY());
		int firstVisableCharacterOffset = tv.getLayout().getLineStart(firstVisableLineOffset);
		outState.putInt(LegalCopyActivity.SCROLL_POSITION, firstVisableCharacterOffset);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
        // Runs after onStart, when onCreate has already restored copyType and init has shown the
        // matching scroll view.
        scrollCharacterOffset = savedInstanceState.getInt(LegalCopyActivity.SCROLL_POSITION, 0);
        
		ScrollView sv;		
		switch (this.copyType)
		{		
			default:
			case COPY_TERMS_AND_CONDITIONS:  sv = this.termsScrollView;  break;
			case COPY_PRIVACY_POLICY:        sv = this.privacyScrollView;break;
		}	
        
        //Tell the scroll view to scroll, but wait till it's after onResume
    	final ScrollView view = sv;
    	// The scroll is queued on the UI thread rather than done now, because the text may not be
    	// laid out yet and getLayout is needed to map the character back to pixels.
    	sv.post(new Runnable() {
    	    public void run() 
    	    {
    			//Set up scroll locations
    			TextView tv;
    			
    			switch (copyType)
    			{
    				default:
    				case COPY_TERMS_AND_CONDITIONS:  tv = termsCopyTv;  break;
    				case COPY_PRIVACY_POLICY:        tv = privacyCopyTv;break;
    			}    			    		    			
    			
    			// Reverses onSaveInstanceState: character to line, line to its top pixel, so the
    			// saved line becomes the first visible one again.
    			int firstVisableLineOffset = tv.getLayout().getLineForOffset(scrollCharacterOffset);
    			int pixelOffset = tv.getLayout().getLineTop(firstVisableLineOffset);
    			    			
    			view.scrollTo(0, pixelOffset);
    	    }
    	});		
	}
		
	private void init(boolean userInitiated)
	{
		switch (this.copyType)
		{
			default:
			// Terms selected: terms scroll view shown and privacy one gone, terms URL chosen,
			// terms text fully opaque while the privacy text and background are dimmed to alpha
			// 0x77; DST mode leaves the selected background as drawn.
			case COPY_TERMS_AND_CONDITIONS:  this.termsScrollView.setVisibility(View.VISIBLE);  this.privacyScrollView.setVisibility(View.GONE);    copy = this.termsCopy;   this.url = TERMS_URL;   this.termsBtn.setTextColor(Color.parseColor("#FFFFFFFF"));  this.privacyBtn.setTextColor(Color.parseColor("#77FFFFFF"));  this.termsBtn.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.DST);  this.privacyBtn.getBackground().setColorFilter(0x77FFFFFF, PorterDuff.Mode.MULTIPLY);  break;
			// Mirror of the terms case with the roles of the two texts swapped.
			case COPY_PRIVACY_POLICY:        this.termsScrollView.setVisibility(View.GONE);   this.privacyScrollView.setVisibility(View.VISIBLE);  copy =  this.privacyCopy; this.url = PRIVACY_URL; this.termsBtn.setTextColor(Color.parseColor("#77FFFFFF"));  this.privacyBtn.setTextColor(Color.parseColor("#FFFFFFFF"));  this.termsBtn.getBackground().setColorFilter(0x77FFFFFF, PorterDuff.Mode.MULTIPLY);  this.privacyBtn.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.DST);   break;
		}	
		
		//Scroll to top
		if (userInitiated)
		{
			// Only a user toggle resets to the top; on creation any saved position is applied by
			// onRestoreInstanceState instead.
			ScrollView sv;
			switch (this.copyType)
			{	
				default:
				case COPY_TERMS_AND_CONDITIONS:  sv = this.termsScrollView;   break;
				case COPY_PRIVACY_POLICY:        sv = this.privacyScrollView; break;
			}
			
			//Tell the scroll view to scroll, but wait till it's after onResume
	    	final ScrollView view = sv;
	    	sv.post(new Runnable() {
	    	    public void run() {
	    	    	//Set scroll position at the top
	    	        view.scrollTo(0, 0);
	    	    }
	    	});				
		}
	}	
	
	@Override
    protected void onStart() {
        super.onStart();

        // The analytics session spans the started period and is ended in onStop.
        FlurryUtils.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryUtils.onEndSession(this);
    }     
            
    public static String readStreamToString(InputStream stream) throws IOException 
	{
	    // Uses the platform default charset; each line loses its terminator and gets two newlines,
	    // so lines a and b become a\n\nb\n\n.
	    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
	    StringBuilder total = new StringBuilder();
	    String line;
	    while ((line = br.readLine()) != null) 
	    {
	            total.append(line).append("\n\n");
	    }
	
	    return total.toString();
	}
	
    /**
     * Reads through the application context's assets, so no activity is needed; try-with-resources
     * closes the stream, and on an IOException the trace is printed and null is returned.
     */
    public static String readAssetFile(String filename)
    {
    	String s;
    	
    	//Open the asset file
        AssetManager am = CustomApplication.getContext().getAssets();
        
        try (InputStream is = am.open(filename)) {
        		s = readStreamToString(is);
        } catch (IOException e) {
        	s = null;
        	e.printStackTrace();
        }	
        
        return s;
    }
    
    //Replaces each URL span with one that draws no underline
    private void stripUnderlines(TextView textView) {
		// Assumes the TextView holds Spannable text; each URLSpan is removed and replaced over the
		// same range by one keeping the same URL.
		Spannable s = (Spannable)textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span: spans) {
		int start = s.getSpanStart(span);
		int end = s.getSpanEnd(span);
		s.removeSpan(span);
		span = new URLSpanNoUnderline(span.getURL());
		s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}

	private class URLSpanNoUnderline extends URLSpan 
	{
		public URLSpanNoUnderline(String url) {
		super(url);
		}
		/**
		 * Keeps the link colour set by URLSpan, then turns the underline off.
		 */
		@Override public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
		}
	}    
}
