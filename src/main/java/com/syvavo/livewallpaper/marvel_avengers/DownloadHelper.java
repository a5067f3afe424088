/*
 * Checks whether the purchased ringtone for the main character still needs downloading, starts
 * that download on a background thread, applies purchased sounds and reports download results as
 * short toasts. init must run before checkForOutstandingDownloads, because the worker reads the
 * characterModel that init looks up. Results arrive through the IDownloadListener callbacks:
 * onDownloadFinished applies the sound on success and posts a message to a Handler, which shows
 * the toast.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.syvavo.billing.InAppUtils;
import com.syvavo.livewallpaper.sound_engine.IDownloadListener;
import com.syvavo.livewallpaper.sound_engine.Sound;
import com.syvavo.livewallpaper.tools.Utils;

import java.util.List;

/**
 * Download helper should be used to transmit download progress information to the application.
 * 
 *
 */
public class DownloadHelper implements IDownloadListener {	
    private static final String LOGTAG = Prefs.createLogtag("DownloadHelper");
    private Context context; // we need a context to speak to Prefs/Toasts

    // Filled in by init()
	public List<CharacterModel> characterModels = null;
	private CharacterModel characterModel;

	public DownloadHelper(Context context) {
    	this.context = context;
    }
    
    public void init() {
    	characterModels = ResourceManager.getAllCharacterEntries();    	
    	characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_MAIN_AVENGERS);
    }
    
    public void checkForOutstandingDownloads() {
    	// Item type 4 selects the tone branch in the worker.
    	checkForOutstandingDownloadsWorker(characterModel, 4);
    	
    	// Apply the clock widget sound if it is unlocked
		if (InAppUtils.isClockWidgetUnlocked()) {
	    	Sound clockAlarmSound = Sound.createClockWidgetAlarmSound();
	    	clockAlarmSound.applySound(context, RingtoneManager.TYPE_ALL, false);			
		}
		
    }

	private void checkForOutstandingDownloadsWorker(CharacterModel characterModel,
			int ItemType) {
		CharacterStorefrontItem characterStorefrontItem = null;
		
		if (ItemType == 4) {
			characterStorefrontItem = characterModel.toneItem;
			Sound sound = characterModel.sound;
			// The download starts only when the tone is purchased, the sound reports it needs
			// downloading, the device is online and the SD card is mounted.
			if (characterStorefrontItem.isPurchased() && sound.shouldDownloadSound() && Utils.isOnline() && Utils.isSdCardMounted())
				characterStorefrontItem.downloadToneInANewThread(this);
		} else if (ItemType == 3) {
			characterStorefrontItem = characterModel.lwItem;
			characterModel.downloadedWallpaperFilesExist();
		}
		
		// The sound is applied on every check while purchased, even when a download was just
		// started; onDownloadFinished applies it again once the download succeeds.
		if(characterStorefrontItem.isPurchased()
				&& ItemType == 4) {
			characterStorefrontItem.applySound(context, RingtoneManager.TYPE_ALL, false);
		}
	}
	
    /* Download ui responses */
	private static final int SINGLE_DOWNLOAD_STARTED_MESSAGE = 10;
	private static final int DOWNLOAD_PROGRESSING_MESSAGE = 20;
	private static final int SINGLE_DOWNLOAD_SUCCEEDED_MESSAGE = 30;
	private static final int SINGLE_DOWNLOAD_FAILED_MESSAGE = 40;
	/**
	 * The Handler binds to the looper of the thread that constructs this helper, so toasts posted
	 * from the download thread are shown there. Started and progress codes have no case and are
	 * ignored.
	 */
	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {				
				case SINGLE_DOWNLOAD_SUCCEEDED_MESSAGE:
					Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case SINGLE_DOWNLOAD_FAILED_MESSAGE:
					Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();					
					break;									
			}
		}
	};

	
	@Override
	public void onDownloadStarted(CharacterStorefrontItem item, int characterModelType, int itemType) {
	}
	
	@Override
	public void onDownloadFinished(CharacterStorefrontItem item, boolean succeeded, int characterModelType, int itemType) {
		if (succeeded) {
			item.applySound(context, RingtoneManager.TYPE_ALL, false);
			Message msg = new Message();
			msg.what = SINGLE_DOWNLOAD_SUCCEEDED_MESSAGE;
			// Message text joins the character's display name and the item's toast label, for
			// example "<name> <label> available now.".
			msg.obj = String.format("%s %s available now.", item.characterModel.hrName, item.toastTypeString);
			mDownloadHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = SINGLE_DOWNLOAD_FAILED_MESSAGE;
			msg.obj = String.format("%s %s download failed.", item.characterModel.hrName, item.toastTypeString);
			mDownloadHandler.sendMessage(msg);								
		}		
	}

	@Override
	public void onDownloadProgress(CharacterStorefrontItem item,
			int percentage) {
	}

}
