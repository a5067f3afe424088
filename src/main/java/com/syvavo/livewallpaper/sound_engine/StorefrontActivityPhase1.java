/*
 * Runs a list-style activity that exists only to show one purchase popup, picked by the
 * dialog-type extra of the launching intent. It starts the chosen in-app purchase through
 * whichever store the Prefs build flags select, then applies the effects once the store reports
 * the item as bought. onCreate loads a CharacterModel and shows the dialog, and the dialog's
 * confirm button calls handleInAppPurchase. Results come back through InAppPurchaseObserver,
 * AmazonPurchaseObserver or its background task, and all of them go through
 * masterInAppItemPurchased to handleInAppItemPurchaseNew, which usually removes the dialog and
 * finishes. Purchased-state snapshots in itemKnownAsPurchased stop repeated store callbacks from
 * granting an item twice, and download callbacks reach the views through mDownloadHandler.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.syvavo.billing.Consts;
import com.syvavo.billing.InAppBillingService;
import com.syvavo.billing.InAppUtils;
import com.syvavo.billing.PurchaseObserver;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.billing.VerizonInAppActivity;
import com.syvavo.livewallpaper.marvel_avengers.CharacterModel;
import com.syvavo.livewallpaper.marvel_avengers.CharacterStorefrontItem;
import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.marvel_avengers.R;
import com.syvavo.livewallpaper.marvel_avengers.ResourceManager;
import com.syvavo.livewallpaper.tools.FlurryUtils;
import com.syvavo.livewallpaper.tools.MyToast;
import com.syvavo.livewallpaper.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnCompletionListener so that a finished preview resets every play/stop button, and
 * IDownloadListener so that download callbacks can be forwarded to mDownloadHandler as message
 * codes.
 */
@SuppressWarnings("unused")
public class StorefrontActivityPhase1 extends ListActivity implements MediaPlayer.OnCompletionListener, IDownloadListener {
	private static final String LOGTAG = Prefs.createLogtag(StorefrontActivityPhase1.class.getSimpleName());
	
	/**
	 * Message codes for mDownloadHandler. All three currently run the same refresh of the visible
	 * rows, so their values only need to be distinct.
	 */
	private static final int DOWNLOAD_PROGRESSING_MESSAGE = 30;
	private static final int SINGLE_SOUND_DOWNLOAD_STARTED_MESSAGE = 10;
	private static final int SINGLE_SOUND_DOWNLOAD_SUCCEEDED_MESSAGE = 20;
	
	/**
	 * Intent extra keys prefixed with the package name. Callers put a dialog id under
	 * EXTRA_DIALOG_TYPE and the automatic-popup flag under EXTRA_IS_AUTOMATIC_POPUP.
	 */
	public static final String EXTRA_DIALOG_TYPE = Prefs.PACKAGE_NAME + ".EXTRA_DIALOG_TYPE";
	public static final String EXTRA_IS_AUTOMATIC_POPUP = Prefs.PACKAGE_NAME + ".EXTRA_IS_AUTOMATIC_POPUP";
	
	/**
	 * Dialog ids used with showDialog and removeDialog and read back from EXTRA_DIALOG_TYPE. A
	 * launch with DIALOG_ID_INFO_DISCLAIMER still opens the choose-purchase-type dialog, as
	 * onCreate shows.
	 */
	public static final int DIALOG_ID_CHOOSE_PURCHASE_TYPE	= 0;
	private static final int DIALOG_ID_APPLY_AS = 1;
	public static final int DIALOG_ID_INFO_DISCLAIMER 		= 10;
	public static final int DIALOG_ID_ULTIMATE_PACK		= 15;
	
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String ITEM_POSITION_KEY = "itemPosition";
	private static final String LIST_STATE_KEY = "listState";
	private static final String CURRENT_SOUND_KEY = "currentSound";
	/**
	 * View-type ids for CustomListAdapter. ListView recycling needs getItemViewType to return
	 * values from 0 to ITEM_VIEW_TYPE_COUNT - 1, and 0 and 1 meet that.
	 */
	private static final int ITEM_VIEW_TYPE_COUNT = 2;
	private static final int ITEM_VIEW_TYPE_SOUND = 0;
	private static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
	private static final boolean SHOW_CHECKING_FOR_PREVIOUS_PURCHASED_TOAST = false;
	
	private CustomListAdapter mListAdapter = null;
	private Context mContext;
    private LayoutInflater mInflater;
	private Sound currentSound = null;
	private ListView mListView;
	private static final boolean USE_INITIAL_UPGRADE_POPUP = false;
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;
	/**
	 * The raw intent value, -1 when the extra is missing. It decides which CharacterModel is
	 * loaded, whether the purchased snapshot is kept, and which dialog id is removed after a
	 * purchase.
	 */
	private int dialogType;
	MyToast networkToast = null;
	MyToast externalStoragePurchaseToast = null;
	MyToast externalStorageDownloadToast = null;
	/**
	 * Alias for this activity that the nested classes use as the context of their toasts.
	 */
	Activity thisActivity = this;
	/**
	 * Created only in inAppBillingOnCreate, so it stays null unless Prefs.isMkSku() is true. The
	 * purchase timeout runnable is posted on it.
	 */
	private Handler mHandler = null;
    private InAppPurchaseObserver mInAppPurchaseObserver = null;
        
    // InApp Billing Service
    private InAppBillingService mBillingService = null;
    /**
     * Starts false and turns true only when InAppPurchaseObserver.onBillingSupported reports
     * support. Until then handleInAppPurchase won't send a purchase request to the billing
     * service.
     */
    private boolean isBillingSupported = false;
    /**
     * Delay between an accepted purchase request and the forced restore: 10000 ms, which is 10 s.
     */
    private static final int PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS = 10000;
    /**
     * Purchased flags keyed by in-app item name, captured before a purchase so that a later
     * callback can tell a new purchase from one that was already known.
     */
    HashMap<String, Boolean> soundKnownAsPurchased = new HashMap<String, Boolean>();
    HashMap<String, Boolean> itemKnownAsPurchased = new HashMap<String, Boolean>();
	private CharacterModel characterModel;
	private CharacterStorefrontItem currentCharacterStorefrontItem;
	private boolean isAutoPopup;
	private Button btnBack;
	private ViewGroup header;
	    
    /**
     * Posted after a purchase request is accepted. If no purchase-state change or successful
     * restore cancels it within the timeout, it asks the service to restore transactions so that
     * the purchase is still picked up.
     */
    private Runnable mPurchaseStateChangedTimeoutRunnable = new Runnable() {
        public void run() {
            Log.i(LOGTAG, "timeout waiting for purchase state change");
            Log.i(LOGTAG, "Forcing a check for purchased content...");
            mBillingService.restoreTransactions();
        }
    };
    
	private ImageButton btnSoundToggle;
	private RelativeLayout bgTonesScreenRoot;
	private ImageView bgAudioList;
	private TextView creditsLeftTv;
	private List<CharacterStorefrontItem> allCharacterStorefrontItems = null;
	private boolean isInvalidatingCurrently = false;
	/**
	 * Same object as this. Nested classes, including the AsyncTask inside the store observer, use
	 * it to reach the activity.
	 */
	private StorefrontActivityPhase1 instance;

    /**
     * Reads the dialog type before anything else because every later branch depends on it. A type
     * other than the three handled ids loads no model and shows no dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        mContext 			= this;

        // internal initializations
        mInflater 		= getLayoutInflater();
        networkToast = new MyToast(this, R.string.no_network_connection, Toast.LENGTH_SHORT);
        
        dialogType = getIntent().getIntExtra(EXTRA_DIALOG_TYPE, -1);
        isAutoPopup = getIntent().getBooleanExtra(EXTRA_IS_AUTOMATIC_POPUP, false);
        
        // Both ids open the choose dialog. currentCharacterStorefrontItem must be set before
        // showDialog because the dialog's adapter reads it, and reload must run first so that
        // getMatchingItem and addAllPurchasedItems have a filtered list to walk.
        if(dialogType == DIALOG_ID_INFO_DISCLAIMER || dialogType == DIALOG_ID_CHOOSE_PURCHASE_TYPE){
        	characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_MAIN_AVENGERS);
        	currentCharacterStorefrontItem = characterModel.storefrontItems.get(1);
        	reload();
        	showDialog(DIALOG_ID_CHOOSE_PURCHASE_TYPE);
        }
        
        else if(dialogType == DIALOG_ID_ULTIMATE_PACK){
        	// This path never calls reload, so allCharacterStorefrontItems keeps its initial
        	// value. The helpers that walk that list return early here because
        	// usingItemKnownAsPurchased() is false for this id.
        	characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_ULTIMATE_PACK);
        	showDialog(dialogType);
        }
        
        // Billing is set up after the dialog is shown. A purchase starts only when the confirm
        // button is pressed, which can only happen after onCreate returns and mBillingService
        // exists.
        if(Prefs.isMkSku()){
        	inAppBillingOnCreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryUtils.onStartSession(this);
        
        // Refreshes the purchased snapshot before the observer is registered, so that purchases
        // delivered to the new observer are compared against the current state. A new observer is
        // registered on every onStart.
        if(Prefs.isAzSku()){
            // Amazon: Register a purchase observer with the PurchasingManager
        	addAllPurchasedItems();
            PurchasingManager.registerObserver(new AmazonPurchaseObserver());
        }         
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryUtils.onEndSession(this);
    }
    
    /**
     * Builds a new list from characterModel's items, leaving out each one whose
     * shouldRemoveFromItemList() is true. For example, five items with two flagged give a
     * three-item list. The field is replaced rather than changed in place, so earlier references
     * keep the old contents.
     */
    public void reload(){
    	allCharacterStorefrontItems = characterModel.getStorefrontItems();
    	List<CharacterStorefrontItem> tempCharacterStorefrontItems = new ArrayList<CharacterStorefrontItem>();
		CharacterStorefrontItem tempCharacter;
		for(int i = 0; i < allCharacterStorefrontItems.size(); i++){
			tempCharacter = allCharacterStorefrontItems.get(i);
			if(!tempCharacter.shouldRemoveFromItemList())
				tempCharacterStorefrontItems.add(tempCharacter);
		}
		this.allCharacterStorefrontItems = tempCharacterStorefrontItems;
    }
    
	/**
	 * Linear search of the filtered list by in-app item name that returns the first match. It
	 * returns null when nothing matches, and it always returns null for dialog types that don't
	 * keep the snapshot.
	 */
	private CharacterStorefrontItem getMatchingItem(String inAppItemId) {
		if(usingItemKnownAsPurchased()){
			for(int i = 0; i < allCharacterStorefrontItems.size(); i++){
				CharacterStorefrontItem characterStorefrontItem = allCharacterStorefrontItems.get(i);
				// Null entries are skipped. The entry's name is the receiver of equals, so a null
				// argument only fails to match.
				if(characterStorefrontItem != null && characterStorefrontItem.getInAppItemName().equals(inAppItemId)) 
					return characterStorefrontItem;
			}
			
			return null;
		}
		else
			return null;
	}
    
    /**
     * Clears itemKnownAsPurchased and refills it with each listed item's current isPurchased()
     * value. If two items share a name, the later one's value is kept. For other dialog types the
     * map is left as it is.
     */
    private void addAllPurchasedItems(){
	 	if(usingItemKnownAsPurchased()){
			itemKnownAsPurchased.clear();
			for(int i = 0; i < allCharacterStorefrontItems.size(); i++){
				CharacterStorefrontItem characterStorefrontItem = allCharacterStorefrontItems.get(i);
				itemKnownAsPurchased.put(characterStorefrontItem.getInAppItemName(), characterStorefrontItem.isPurchased());
			}
	 	}
	 	else
	 		return;
    }
    
	/**
	 * Compares the raw intent value, so a launch with DIALOG_ID_INFO_DISCLAIMER shows the choose
	 * dialog but still gets false here.
	 */
	private boolean usingItemKnownAsPurchased() {
		return dialogType == DIALOG_ID_CHOOSE_PURCHASE_TYPE;
	}

	/**
	 * The framework calls this on the first showDialog for an id and caches the result until
	 * removeDialog(id). Each builder already shows its Dialog through setDialogWindowSize. An
	 * unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_CHOOSE_PURCHASE_TYPE:
			ChoosePurchaseTypeDialog choosePurchaseTypeDialog = new ChoosePurchaseTypeDialog(mContext);
			dialog = choosePurchaseTypeDialog.create(id);
			break;
		case DIALOG_ID_INFO_DISCLAIMER:
			InfoDialog infoDialog = new InfoDialog(this);
			dialog = infoDialog.create(id);
			break;
		case DIALOG_ID_ULTIMATE_PACK:
			UltimatePackDialog ultimatePackDialog = new UltimatePackDialog(this);
			dialog = ultimatePackDialog.create(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(Prefs.isMkSku()){
			inAppBillingOnDestroy();
		}
	}

    /**
     * Every dialog builder relies on this to show its dialog. It saves the window attributes
     * before show() and writes the same values back afterwards.
     */
    public void setDialogWindowSize(Dialog dialog) {
    	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    	lp.copyFrom(dialog.getWindow().getAttributes());
    	dialog.show();
    	dialog.getWindow().setAttributes(lp);
    }
    
	public void showNetworkErrorToast() {
		networkToast.show();
	}
	
	/**
	 * Runs when a preview MediaPlayer finishes playing. It clears every sound's playing flag and
	 * redraws the visible rows.
	 */
	public void onCompletion(MediaPlayer mp) {
		mListAdapter.resetAllPlayStopButtons();
	}

	/**
	 * Download callbacks only post message codes. The view work then runs on the thread that owns
	 * mDownloadHandler.
	 */
	public void onDownloadStarted(CharacterStorefrontItem item, int characterModelType, int itemType) {
		mDownloadHandler.sendEmptyMessage(SINGLE_SOUND_DOWNLOAD_STARTED_MESSAGE);
	}

	/**
	 * A failed download posts nothing, so its row keeps the state it last drew.
	 */
	public void onDownloadFinished(CharacterStorefrontItem item, boolean isSuccess, int characterModelType, int itemType) {
		if(isSuccess){
			mDownloadHandler.sendEmptyMessage(SINGLE_SOUND_DOWNLOAD_SUCCEEDED_MESSAGE);
		}
	}
	
	/**
	 * Stores the progress on the item before posting, so the refresh that the message triggers
	 * reads the newest value.
	 */
	public void onDownloadProgress(CharacterStorefrontItem item, int progress) {
		item.downloadProgress = progress;
		mDownloadHandler.sendEmptyMessage(DOWNLOAD_PROGRESSING_MESSAGE);
	}
    
    /**
     * Built while the activity object is constructed, so it is bound to the main thread's looper.
     * Each code runs the same refresh of the visible rows.
     */
    private Handler mDownloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case SINGLE_SOUND_DOWNLOAD_STARTED_MESSAGE : {
					mListAdapter.invalidateVisibleListItems();
				}
				break;
				
				case DOWNLOAD_PROGRESSING_MESSAGE: {
					mListAdapter.invalidateVisibleListItems();	
				}
				break;
				
				case SINGLE_SOUND_DOWNLOAD_SUCCEEDED_MESSAGE : {
					mListAdapter.invalidateVisibleListItems();
				}
				break;
			}
				
		}
	};
	
    private void testInAppPurchase(String inAppItemName){
    	
    }

	/**
	 * Shows the upgrade-purchased toast, selects wallpaper type 1, then removes the dialog for the
	 * current dialogType and finishes.
	 */
	private void handleInAppItemPurchase(String inAppItemName) {
		Toast.makeText(mContext, R.string.main_avengers_upgrade_purchased, Toast.LENGTH_LONG).show();
		Prefs.setSelectedWallpaperType(1);
		removeDialog(dialogType);
		finish();
	}
    
	/**
	 * Applies the effects of a purchased item name, then closes the popup. The guard lets the
	 * grant run when the snapshot isn't kept, when the name is the ultimate pack, or when the
	 * matched item was recorded as not purchased. For example, on the choose dialog a restore that
	 * reports an item whose snapshot value is true does nothing, so no toast repeats and the
	 * activity stays open.
	 */
	private void handleInAppItemPurchaseNew(String inAppItemName) {
		CharacterStorefrontItem matchingItem = getMatchingItem(inAppItemName);

		//The second bracket is for amazon purchasing. Otherwise it runs multiple times
		if (
				!usingItemKnownAsPurchased()
				||
				//Will happen for buy all
				inAppItemName.equals("ultimate_pack_upgrade")
				||
				(matchingItem != null && !itemKnownAsPurchased.get(matchingItem.getInAppItemName()))
				) {

			// The branches are tested in order and the first match wins, so a name equal to both
			// the pack and the tone upgrade names takes the pack branch. The ultimate pack applies
			// the alarm sound if the widget is unlocked, broadcasts a clock update, selects
			// wallpaper type 1 and applies the model's sound without a toast.
			if (inAppItemName.equals("ultimate_pack_upgrade")) {

				if(InAppUtils.isClockWidgetUnlocked()){
					Sound clockWidgetAlarmSound = Sound.createClockWidgetAlarmSound();
					clockWidgetAlarmSound.applySound(instance, RingtoneManager.TYPE_ALL, false);
				}

				//To update the clock widget with the new wallpaper type, there must be a broadcast message.
				Intent intent = new Intent("com.syvavo.livewallpaper.marvel_avengers.UPDATE_DIGITAL_CLOCK");
				sendBroadcast(intent);
				
				Prefs.setSelectedWallpaperType(1);
				
				handleTonePurchase(false);
				Toast.makeText(
						thisActivity,
						"Ultimate pack purchased!",
						Toast.LENGTH_LONG).show();
				
			} else if (inAppItemName.equals(characterModel.packUpgradeIAN)) {
				// This overload dereferences matchingItem, so the pack branch needs the purchased
				// item to be in the filtered list.
				handleTonePurchase(matchingItem, false);
					
				// Switches to the wallpaper type of the model that was bought.
				Prefs.setSelectedWallpaperType(characterModel.wallpaperType);
				Toast.makeText(
						thisActivity,
						String.format("%s bundle purchased!",
								characterModel.hrName), Toast.LENGTH_LONG)
								.show();
			} else if (inAppItemName.equals(PurchasableItem.getInAppItemId(1))) {

				// The item id from PurchasableItem.getInAppItemId(1) repeats the ultimate pack's
				// alarm-sound and broadcast steps but leaves the wallpaper type unchanged.
				if(InAppUtils.isClockWidgetUnlocked()){
					Sound clockWidgetAlarmSound = Sound.createClockWidgetAlarmSound();
					clockWidgetAlarmSound.applySound(instance, RingtoneManager.TYPE_ALL, false);
				}

				//To update the clock widget with the new wallpaper type, there must be a broadcast message.
				Intent intent = new Intent("com.syvavo.livewallpaper.marvel_avengers.UPDATE_DIGITAL_CLOCK");
				sendBroadcast(intent);	
				
				Toast.makeText(
						thisActivity,
						String.format("%s clock widget purchased!",
								characterModel.hrName), Toast.LENGTH_LONG).show();
				Toast.makeText(
						thisActivity,
						String.format("Avengers - Time Bomb tone added!",
								characterModel.hrName), Toast.LENGTH_LONG).show();

			} else if (inAppItemName.equals(characterModel.liveWallpaperUpgradeIAN) ) {
				// Only the wallpaper type changes here, and no sound is applied.
				Prefs.setSelectedWallpaperType(characterModel.wallpaperType);
				Toast.makeText(thisActivity, String.format("%s wallpaper purchased!",characterModel.hrName),Toast.LENGTH_LONG).show();

			} else if (inAppItemName.equals(characterModel.toneUpgradeIAN)) {
				// The tone upgrade is the only branch that also shows the sound's purchased toast.
				handleTonePurchase(matchingItem, true);
			}
			
			// Only items found in the filtered list are logged, so an ultimate pack purchase with
			// no matching entry sends no analytics event.
			if(matchingItem != null)
				FlurryUtils.logEvent("in_app_item_purchased", matchingItem.toMap());
			
			// Every name that passes the guard ends here, even one that matches no branch.
			removeDialog(dialogType);
			finish();
		}
	}

	/**
	 * Applies the purchased item's sound to every ringtone type through RingtoneManager.TYPE_ALL
	 * and always announces it. showToast only adds the model sound's purchased message before
	 * that. matchingItem must not be null.
	 */
	private void handleTonePurchase(CharacterStorefrontItem matchingItem, boolean showToast) {
		Sound matchingSound = characterModel.sound;
		
		if(showToast)
			Toast.makeText(thisActivity, matchingSound.getPurchasedToastString(), Toast.LENGTH_LONG).show();
		
		matchingItem.applySound(instance, RingtoneManager.TYPE_ALL, false);
		
		Toast.makeText(
				thisActivity,
				String.format("%s %s available now.",
						matchingItem.characterModel.hrName, matchingItem.toastTypeString), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Version for purchases with no list item. It applies characterModel.sound itself, and both
	 * toasts depend on showToast, so a false argument applies the sound without any toast.
	 */
	private void handleTonePurchase(boolean showToast) {
		Sound matchingSound = characterModel.sound;
		
		if(showToast)
			Toast.makeText(thisActivity, matchingSound.getPurchasedToastString(), Toast.LENGTH_LONG).show();
		
		characterModel.sound.applySound(instance, RingtoneManager.TYPE_ALL, false);
		
		if(showToast) {
			Toast.makeText(
					thisActivity,
					String.format("%s %s available now.",
							characterModel.hrName, "ringtone"), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Spends a credit on the sound's full preview filename only when credits remain, then rechecks
	 * the sound's purchased flag so that it reflects the spent credit. With no credits left,
	 * nothing happens.
	 */
	private void handleSoundAcquisition(Sound sound, boolean showStorefrontToast) {
		
		if(Prefs.areCreditsAvailable()){
			InAppUtils.useCreditForTrack(sound.getFullPreviewFilename());
			sound.recheckPurchased();
		}
	}
	
    /**
     * Builds a single InAppBillingService on first use and gives it this activity as its context.
     * Later calls keep the existing instance.
     */
    private void createService(){
    	if(mBillingService == null){
    		mBillingService = new InAppBillingService();
    		mBillingService.setContext(this);
    	}
    }

	 /**
	  * Unbinds and drops the service. Because the field is set to null, a second call does
	  * nothing.
	  */
	 private void removeService(){
    	if(mBillingService != null){
			mBillingService.unbind();
			mBillingService = null;
    	}  	
    }
	 
    /**
     * Asks the billing service to report past purchases again. The results arrive through the
     * registered observer and are treated like new purchases, which the snapshot then filters.
     */
    private void restoreInAppPrefs() {
    	mBillingService.restoreTransactions();
		Log.i(LOGTAG, "Checking for previously purchased content...");            
    }
    
    /**
     * Order matters here: the handler must exist before the observer that receives it, and the
     * service must exist before the support check. The observer is registered with ResponseHandler
     * before checkBillingSupported so that the asynchronous answer has somewhere to go.
     */
    private void inAppBillingOnCreate(){
		mHandler = new Handler();
		mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
    	
    	createService();

    	ResponseHandler.register(mInAppPurchaseObserver);
    	
		// Only a false return is acted on here. The flag becomes true solely in
		// onBillingSupported.
		if (!mBillingService.checkBillingSupported()) {
			isBillingSupported = false;
		}
		
		// Takes the snapshot that later purchase-state changes are compared against.
		addAllPurchasedItems();
    }
    
    /**
     * Undoes inAppBillingOnCreate. The pending timeout is removed before mHandler is cleared, so
     * the runnable can't fire later and call restoreTransactions after the service has been
     * dropped.
     */
    private void inAppBillingOnDestroy(){
    	removeService();
    	
    	ResponseHandler.unregister(mInAppPurchaseObserver);
    	mInAppPurchaseObserver = null;
    	
    	mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
    	mHandler = null;
    }
    
    /**
     * Receives billing callbacks through ResponseHandler. The base class is given this activity
     * and mHandler.
     */
    private class InAppPurchaseObserver extends PurchaseObserver {
        public InAppPurchaseObserver(Handler handler) {
            super(thisActivity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	// Past purchases are restored only when billing is supported, so restored items reach
        	// masterInAppItemPurchased only in that case.
        	if(supported){
        		restoreInAppPrefs();

            	isBillingSupported = true;
            }
            
            else
            	isBillingSupported = false;
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload){
			// Any state change cancels the pending timeout because a result has arrived. Only
			// PURCHASED grants the item, and other states are ignored.
			mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
        	if(purchaseState == Consts.PurchaseState.PURCHASED){
        		masterInAppItemPurchased(itemId);
        	}
        }

        @Override
        public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            
        	// RESULT_OK means the request was accepted but isn't finished yet. The timeout is
        	// removed and then posted again so that only one is ever pending. Any other code
        	// closes the activity.
        	if (responseCode == Consts.ResponseCode.RESULT_OK) {
				mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
				mHandler.postDelayed(mPurchaseStateChangedTimeoutRunnable, PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS);
        		
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            	finish();
            } else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE){
                finish();
            }
            else {
            	finish();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // Only an OK restore cancels the pending timeout. Any other code leaves it scheduled.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
                
            } else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE){
            }
        }
    }
    
	/**
	 * Sends a purchase of itemId to the store picked by the Prefs build flags. The flags are
	 * tested in order, so the first true one wins, and if none is true nothing happens. The popup
	 * stays open until a purchase callback or a cancel finishes the activity.
	 */
	private void handleInAppPurchase(String itemId) {
		if (Prefs.isMkSku()) {
			if (isBillingSupported) {
				// The request carries no developer payload. A false return is only logged.
				if (! mBillingService.requestPurchase(itemId, null) ) {
					Log.e(LOGTAG, "in app billing not supported!");
				}
			} else {
				Log.e(LOGTAG, "in app billing not supported!");
			}
		}
		else if (Prefs.isAzSku()) {
			// Amazon: Send a request to purchase an item
			// Do not need any additional parameters for in-app upgrades
			PurchasingManager.initiatePurchaseRequest(itemId);
		} else if (Prefs.isVzSku()) {
			
			// Bundling the Intent with VzWSDK Lib
			Intent intent = new Intent(instance, VerizonInAppActivity.class);
			// Opens VerizonInAppActivity on top of this activity.
			startActivity(intent);
			
		}
	}
    
	/**
	 * Builder for the choose-purchase-type popup. This Dialog object is never shown itself; create
	 * returns a separate themed Dialog.
	 */
	@SuppressWarnings("deprecation")
	private class ChoosePurchaseTypeDialog extends Dialog {
	    /**
	     * Follows the footer checkbox, so that Confirm can close the popup with no option chosen
	     * once the user has asked to hide it.
	     */
	    private boolean checkboxSelected = false;

		private int selectedPosition;
		private Context context;
		
		protected ChoosePurchaseTypeDialog(Context context) {
			super(context);
			this.context = context;
		}

		/**
		 * Fills the list from currentCharacterStorefrontItem's entries, so that field must be set
		 * before this runs. An automatic popup starts with nothing selected and adds the
		 * hide-checkbox footer. A manual popup preselects the first entry.
		 */
		public Dialog create(final int dialogId) {
			final Dialog dialog = new Dialog(mContext, R.style.Theme_Dialog_Custom);
			
			View customView = mInflater.inflate(R.layout.choose_purchase_type_alert_dialog_layout,	(ViewGroup) findViewById(R.id.choose_purchase_type_alert_dialog_layout_root));
		    dialog.setContentView(customView);
			
			ImageView headerImageView = (ImageView)customView.findViewById(R.id.choose_purchase_type_header);
			headerImageView.setImageResource(characterModel.headerRoundedId);
			
			Button confirmBtn 		= (Button) customView.findViewById(R.id.choose_purchase_type_confirm_btn);
			ListView clv = (ListView) customView.findViewById(R.id.choose_purchase_type_alert_dialog_listview);
			final ChoosePurchaseTypeDialogAdapter choosePurchaseListAdapter = new ChoosePurchaseTypeDialogAdapter(currentCharacterStorefrontItem);
			choosePurchaseListAdapter.resetSelection();
			// -1 marks that nothing is selected. currentChoosePurchaseTypeEntry then stays null,
			// which the confirm handler reads as no choice.
			if(isAutoPopup)
				selectedPosition = -1;
			else{
				selectedPosition = 0;
				choosePurchaseListAdapter.currentChoosePurchaseTypeEntry = choosePurchaseListAdapter.getItem(selectedPosition);
				choosePurchaseListAdapter.currentChoosePurchaseTypeEntry.selected = true;
			}
			
			LinearLayout header = (LinearLayout)mInflater.inflate(R.layout.avengers_popup_header2, null, false);
			TextView headerMessage = (TextView)header.findViewById(R.id.choose_purchase_type_alert_dialog_message);
			headerMessage.setText(R.string.main_avengers_upgrade_message5);
			// The header is added before setAdapter because older Android versions throw if
			// addHeaderView comes after it. Passing false makes the header unselectable.
			clv.addHeaderView(header, null, false);
			
			if(isAutoPopup){
				LinearLayout footer = (LinearLayout)mInflater.inflate(R.layout.avengers_popup_footer, null, false);
				CheckBox footerCheckBox = (CheckBox)footer.findViewById(R.id.choose_purchase_type_alert_dialog_disable_checkbox);
				// Adds 10 units of extra left padding scaled by ResourceManager.scale and rounded.
				// For example, a scale of 1.5 gives (int)(15 + 0.5) = 15 px.
				footerCheckBox.setPadding(footerCheckBox.getPaddingLeft() + (int)(10 * ResourceManager.scale + 0.5f), footerCheckBox.getPaddingTop(), footerCheckBox.getPaddingRight(), footerCheckBox.getPaddingBottom());
				footerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						// The preference is written on every toggle, so unchecking the box before
						// confirming undoes it.
						Prefs.setUpgradePopupHidden(isChecked);
						checkboxSelected = isChecked;
						
						if(isChecked){
							FlurryUtils.logEvent("hide_automatic_upgrade_popup_checked");
						}
						
						else {
							FlurryUtils.logEvent("hide_automatic_upgrade_popup_unchecked");
						}
					}
				});
				clv.addFooterView(footer, null, false);
			}
			
		    clv.setAdapter(choosePurchaseListAdapter);
			// Each row sets its own click listener in the adapter, and the rows take their clicks,
			// so this list-level listener does nothing.
			clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
			});

			dialog.setCancelable(true);
			// Back or an outside touch removes the cached dialog and closes the activity, because
			// the activity only hosts this popup.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					FlurryUtils.logEvent("popup_exited");
					removeDialog(dialogId);
					finish();
				}
			});
			// Shows the dialog before the confirm listener is attached. The listener is in place
			// before the user can press the button.
			setDialogWindowSize(dialog);
			
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FlurryUtils.logEvent("popup_confirm_button_pressed");
					// A null entry means no row was chosen: the popup closes only if the hide
					// checkbox is ticked, and otherwise the user is prompted. A chosen row starts
					// its purchase and leaves the dialog open until a callback finishes the
					// activity.
					boolean purchaseTypeSelected = choosePurchaseListAdapter.currentChoosePurchaseTypeEntry != null;
					
					if(!purchaseTypeSelected){
						if (checkboxSelected) {
							removeDialog(dialogId);
							finish();
						} else
							Toast.makeText(instance, "Select an option", Toast.LENGTH_SHORT).show();
					} else {
						handleInAppPurchase(choosePurchaseListAdapter.currentChoosePurchaseTypeEntry.inAppItemName);
				    }	
				}
			});
			
			return dialog;
		}
	}
	
	/**
	 * Lists the purchase options for one storefront item. The single selection is kept in both
	 * currentChoosePurchaseTypeEntry and each entry's selected flag.
	 */
	@SuppressWarnings("deprecation")
	private class ChoosePurchaseTypeDialogAdapter extends BaseAdapter {
		private List<ChoosePurchaseTypeDialogListviewEntry> allChoosePurchaseTypeEntries = null;
		/**
		 * Index of the first entry whose purchaseType equals the item's type, or -1 if none does.
		 * The constructor sets it once.
		 */
		private int selectedItem = -1;
		private ChoosePurchaseTypeDialogListviewEntry currentChoosePurchaseTypeEntry = null;

		public ChoosePurchaseTypeDialogAdapter(CharacterStorefrontItem characterStorefrontItem) {
			this.allChoosePurchaseTypeEntries = characterStorefrontItem.getChoosePurchaseTypeDialogListviewEntries(true);
			
			for(int i = 0; i < allChoosePurchaseTypeEntries.size(); i++){
				ChoosePurchaseTypeDialogListviewEntry temp = allChoosePurchaseTypeEntries.get(i);
				if(temp.purchaseType == characterStorefrontItem.type){
					selectedItem = i;
					break;
				}
			}
		}
		
		/**
		 * Clears the selected flag on every entry but leaves currentChoosePurchaseTypeEntry alone.
		 * Callers set both together.
		 */
		public void resetSelection() {
			for(int i = 0; i < allChoosePurchaseTypeEntries.size(); i++){
				allChoosePurchaseTypeEntries.get(i).selected = false;
			}
		}
		
		public int getCount() {
			return allChoosePurchaseTypeEntries.size();
		}

		public ChoosePurchaseTypeDialogListviewEntry getItem(int position) {
			return allChoosePurchaseTypeEntries.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given. A row click replaces the selection and redraws
		 * every row, so exactly one radio button is filled. The price is always hidden and empty.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) 
				v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.choose_purchase_type_alert_dialog_listview_entry2, null);
			
			final ChoosePurchaseTypeDialogListviewEntry choosePurchaseTypeEntry = getItem(position);
			TextView title = (TextView)v.findViewById(R.id.al_entry_title);
			TextView price = (TextView)v.findViewById(R.id.al_entry_price);
			TextView description = (TextView)v.findViewById(R.id.al_entry_description);
			ImageView radioButton = (ImageView)v.findViewById(R.id.al_radio_btn);
			Button button = (Button)v.findViewById(R.id.choose_purchase_type_confirm_btn);
			
			title.setText(choosePurchaseTypeEntry.title);
			description.setText(choosePurchaseTypeEntry.description);
			
			// An empty description collapses its view so the row leaves no blank gap under the
			// title.
			if(choosePurchaseTypeEntry.description.equals(""))
				description.setVisibility(View.GONE);
			else
				description.setVisibility(View.VISIBLE);
			
			price.setVisibility(View.INVISIBLE);
			price.setText("");
			
			v.setClickable(true);
			
			// Setting TextViews selected is what lets marquee scrolling run on long text when the
			// layout enables it.
			title.setSelected(true);
			description.setSelected(true);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					resetSelection();
					currentChoosePurchaseTypeEntry = choosePurchaseTypeEntry;
					currentChoosePurchaseTypeEntry.selected = true;
					reload();
				}
			});
			
			if (choosePurchaseTypeEntry.selected) {
				radioButton.setImageResource(R.drawable.btn_radio_filled);
				title.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
				price.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
				description.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
			} else {
				radioButton.setImageResource(R.drawable.btn_radio_empty);
				title.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
				price.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
				description.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
			}
			
			return v;
		}
		
		/**
		 * notifyDataSetChanged redraws the rows, and notifyDataSetInvalidated also makes the
		 * ListView treat its data as replaced.
		 */
		private void reload() {
			this.notifyDataSetChanged();
			notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Builder for an "apply as" chooser whose title uses currentSound's full name, so currentSound
	 * must be set first.
	 */
	private class ApplyAsDialog extends Dialog {
	    private int selectedPosition;
		private Context context;
		
		protected ApplyAsDialog(Context context) {
			super(context);
			this.context = context;
		}

		public Dialog create(final int dialogId) {
			final Dialog dialog = new Dialog(context, R.style.Theme_Dialog_Custom);
			
			View customView = mInflater.inflate(R.layout.apply_as_alert_dialog_layout,	(ViewGroup) findViewById(R.id.apply_as_alert_dialog_layout_root));
  		    Button confirmBtn = (Button) customView.findViewById(R.id.apply_as_confirm_btn);
  		    TextView titleTv = (TextView) customView.findViewById(R.id.apply_as_title);

  		    titleTv.setText(String.format("Apply '%s' as ...", currentSound.getFullName()));
  		    
			dialog.setContentView(customView);
			setDialogWindowSize(dialog);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(dialogId);
				}
			});
			
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			final ListView clv = (ListView) customView.findViewById(R.id.apply_as_alert_dialog_listview);
			final ApplyAsDialogAdapter applyAsDialogAdapter = new ApplyAsDialogAdapter();
			applyAsDialogAdapter.resetSelection();
			// Clearing the selection first and then selecting entry 0 means the dialog always
			// opens on the first option.
			applyAsDialogAdapter.getItem(0).selected = true;
			
			clv.setAdapter(applyAsDialogAdapter);
			clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The click position is used directly as the adapter index. That works because
					// this list adds no header views.
					selectedPosition = position;
					applyAsDialogAdapter.resetSelection();
					applyAsDialogAdapter.getItem(selectedPosition).selected = true;
					applyAsDialogAdapter.notifyDataSetChanged();
				}
			});
			return dialog;
		}
	}
	
	/**
	 * Rows come from ResourceManager.getApplyAsDialogListviewEntryArray(), and each entry's
	 * selected flag holds the selection.
	 */
	@SuppressWarnings("deprecation")
	private class ApplyAsDialogAdapter extends BaseAdapter {
		private ApplyAsDialogListviewEntry[] allApplyAsEntries = ResourceManager.getApplyAsDialogListviewEntryArray();
		
		public int getCount() {
			return allApplyAsEntries.length;
		}

		public void resetSelection() {
			for (int i = 0; i < allApplyAsEntries.length; i++) {
				allApplyAsEntries[i].selected = false;
			}
		}
		
		public ApplyAsDialogListviewEntry getItem(int position) {
			return allApplyAsEntries[position];
		}
		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) 
				v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.apply_as_alert_dialog_listview_entry, null);
			
			final ApplyAsDialogListviewEntry applyAsEntry = getItem(position);
			ImageView icon = (ImageView)v.findViewById(R.id.al_entry_icon);
			TextView applyAsName = (TextView)v.findViewById(R.id.al_entry_name);
			ImageView radioButton = (ImageView)v.findViewById(R.id.al_radio_btn);
			
			// An entry without an icon clears the image, so a recycled row doesn't show the icon
			// it had before.
			if (applyAsEntry.hasIcon())
				icon.setImageResource(applyAsEntry.iconResId);
			else
				icon.setImageBitmap(null);
			
			applyAsName.setText(applyAsEntry.name);
			
			if (applyAsEntry.selected) {
				radioButton.setImageResource(R.drawable.btn_radio_filled);
				applyAsName.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
			} else {
				radioButton.setImageResource(R.drawable.btn_radio_empty);
				applyAsName.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
			}
			
			return v;
		}
	}
	
	/**
	 * Builds the upgrade info popup. Confirm buys "main_avengers_upgrade" when online and
	 * otherwise shows the network toast, keeping the dialog open.
	 */
	private class InfoDialog extends Dialog {
		private int selectedPosition;
		private Context context;
		
		protected InfoDialog(Context context) {
			super(context);
			this.context = context;
		}

		public Dialog create(final int dialogId) {
			final Dialog dialog = new Dialog(context, R.style.Theme_Dialog_Custom);
			
			View customView = mInflater.inflate(R.layout.main_avengers_upgrade_dialog,	(ViewGroup) findViewById(R.id.main_avengers_upgrade_dialog_layout_root));
			Button confirmBtn = (Button) customView.findViewById(R.id.main_avengers_upgrade_confirm_btn);
			dialog.setContentView(customView);
			
			setDialogWindowSize(dialog);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(dialogId);
					finish();
				}
			});
			
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isOnline())
						handleInAppPurchase("main_avengers_upgrade");
					else
						networkToast.show();
				}
			});
			
			return dialog;
		}
	}
	
	/**
	 * Builds the ultimate pack popup, with its message chosen by Prefs.isPhase1(). Confirm buys
	 * "ultimate_pack_upgrade", which handleInAppItemPurchaseNew always lets through its guard.
	 */
	private class UltimatePackDialog extends Dialog {
		private int selectedPosition;
		private Context context;
		
		protected UltimatePackDialog(Context context) {
			super(context);
			this.context = context;
		}

		public Dialog create(final int dialogId) {
			final Dialog dialog = new Dialog(context, R.style.Theme_Dialog_Custom);
			
			View customView = mInflater.inflate(R.layout.ultimate_pack_upgrade_dialog,	(ViewGroup) findViewById(R.id.ultimate_pack_upgrade_dialog_layout_root));
			TextView upgradeMessage = (TextView) customView.findViewById(R.id.ultimate_pack_upgrade_message);
			Button confirmBtn = (Button) customView.findViewById(R.id.ultimate_pack_upgrade_confirm_btn);
			
			if (Prefs.isPhase1())
				upgradeMessage.setText(R.string.ultimate_pack_upgrade_message_phase1);
			else
				upgradeMessage.setText(R.string.ultimate_pack_upgrade_message);
			
			dialog.setContentView(customView);
			
			setDialogWindowSize(dialog);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(dialogId);
					finish();
				}
			});
			
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isOnline())
						handleInAppPurchase("ultimate_pack_upgrade");
					else
						networkToast.show();
				}
			});
			
			return dialog;
		}
	}
	
	/**
	 * Sound list adapter whose backing list may mix Sound and Separator objects. Every loop that
	 * needs sounds checks the view type before casting.
	 */
	private class CustomListAdapter extends BaseAdapter {
		private List<Sound> allSounds = null;
		private List<Object> allSoundsWithSeparators = null;
		
		/**
		 * Adds a buy-all or pack sound only while it is still unpurchased.
		 */
		private void loadSoundIntoArray(Sound sound) {
			if ((sound.isBuyAllEntry() || sound.isPackEntry()) && !sound.purchased)
				allSoundsWithSeparators.add(sound);
		}
		
		public CustomListAdapter() {
			// Copies every sound, in the order ResourceManager returns them, into the mixed list
			// without any separators.
			allSounds = Arrays.asList(ResourceManager.getAllSoundsArray());
			allSoundsWithSeparators = new ArrayList<Object>();
			
			for (int i = 0; i < allSounds.size(); i++) {
				Sound tempSound = allSounds.get(i);
				allSoundsWithSeparators.add(tempSound);
			}
		}

		public int getCount() {
			return allSoundsWithSeparators.size();
		}

		public Object getItem(int position) {
			return allSoundsWithSeparators.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// instanceof on the stored object decides the row type, which is the check that
			// protects the casts to Sound elsewhere.
			return (allSoundsWithSeparators.get(position) instanceof Separator) 
				? ITEM_VIEW_TYPE_SEPARATOR 
				: ITEM_VIEW_TYPE_SOUND; 
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}

		public boolean isSeparatorAtPosition(int position) {
			return getItemViewType(position) == ITEM_VIEW_TYPE_SEPARATOR;
		}

		public boolean isStandardListChild(View view) {
			return view.getId() == R.id.storefront_list_child_rel_lay;
		}

		public boolean isSeparatorType(int type) {
			return type == ITEM_VIEW_TYPE_SEPARATOR;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			return convertView;
		}
		
		private void setPlayStopOverlay(Sound sound, ImageView iv) {
			// Marks the sound as playing and then draws its overlay, which shows the stop icon.
			sound.setPlaying(true);
			readTagPlayStopOverlay(sound, iv);
		}
		
		/**
		 * For a sound that isn't playing, the overlay is hidden rather than given another icon.
		 */
		private void readTagPlayStopOverlay(Sound sound, ImageView iv) {
			if (sound.isPlaying()) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.ic_stop);
			} else {
				iv.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Clears the playing flag on every sound, then redraws only the visible rows, since
		 * off-screen rows are drawn fresh when they scroll in.
		 */
		public void resetAllPlayStopButtons() {
			for (int i = 0; i < getCount(); i++) {
				if (!isSeparatorAtPosition(i)) {
					Sound sound = (Sound) getItem(i);
					sound.setPlaying(false);
				}
			}
			invalidateVisibleListItems();
		}

		public void reloadItem(View v, Sound sound) { }

		/**
		 * ListView positions count header views while adapter indexes don't, so the header count
		 * is subtracted, and getChildAt counts from the first visible child. For example, with one
		 * header and visible positions 0 to 4, adapterIndex runs from -1 to 3 while listViewIndex
		 * runs from 0 to 4, and index -1, the header, is skipped.
		 */
		public void invalidateVisibleListItems() {
			int headerViews = mListView.getHeaderViewsCount();
			
			for (int adapterIndex = mListView.getFirstVisiblePosition() - headerViews, listViewIndex = 0; adapterIndex <= mListView.getLastVisiblePosition() - headerViews; adapterIndex++, listViewIndex++) {
				if (adapterIndex >= 0 && !isSeparatorAtPosition(adapterIndex)) {
					Sound sound = (Sound) mListAdapter.getItem(adapterIndex);
					View childView = mListView.getChildAt(listViewIndex);
					// Only children with the standard row id are reloaded, so any other view in
					// that slot is left alone.
					if (isStandardListChild(childView))
						reloadItem(childView, sound);
				}
			}
		}
		
		/**
		 * Same snapshot as itemKnownAsPurchased, but for sounds, keyed by the sound's in-app item
		 * name.
		 */
		private void addAllPurchasedSounds(){
			soundKnownAsPurchased.clear();
			for(int i = 0; i < allSoundsWithSeparators.size(); i++){
				if(!isSeparatorAtPosition(i)){
					Sound tempSound = (Sound)allSoundsWithSeparators.get(i);
					soundKnownAsPurchased.put(tempSound.getInAppItemName(), tempSound.purchased);
				}
			}
		}
		
		private void recheckAllCharactersAndSounds() {
			Sound tempSound;
			for (int i = 0; i < allSoundsWithSeparators.size(); i++) {
				if(!isSeparatorAtPosition(i)) {
					tempSound = (Sound) allSoundsWithSeparators.get(i);
					if (tempSound != null)
						tempSound.recheckPurchased();
				}
			}
		}
		
		/**
		 * Needs both a network connection and mounted storage, and if either is missing it shows
		 * the network toast. Sound types other than all-sounds and pack start no download.
		 */
		private void downloadAppropriateSounds(Sound sound) {
			if (Utils.isOnline() && Utils.isSdCardMounted()) {
				switch (sound.type) {
					case Sound.TYPE_ALL_SOUNDS:
						downloadAllSounds(instance);
						break;
					case Sound.TYPE_PACK:
						downloadPackSounds(instance, sound.charType);
						break;
				}
			} else
				showNetworkErrorToast();
		}
		
		private void downloadPackSounds(IDownloadListener downloadListener, int charTypeIn) { }
		
		private void downloadAllSounds(IDownloadListener downloadListener) { }
		
		/**
		 * Tries to remove the pack entry for char types 0 to 5. Removing an object that isn't in
		 * the list leaves the list unchanged.
		 */
		private void removeBuyAllSoundWithPacks() {
			for (int i = 0; i < 6; i++)
				removePack(i);
		}
		
		private void removePack(int charType) {
			allSoundsWithSeparators.remove(getPackSound(charType));
		}
		
		private Sound getPackSound(int charType) {
			return null;
		}
	}
	
    // ---------------------------------------------------------------------------
    // AMAZON STORE
    // ---------------------------------------------------------------------------

     private class AmazonPurchaseObserver extends BasePurchasingObserver {

     	/**
     	 * SharedPreferences key for the last purchase-updates offset, so that later sessions only
     	 * ask for changes after it.
     	 */
     	private static final String OFFSET = "offset";

		public AmazonPurchaseObserver(){
        	super(instance);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void onSdkAvailable(final boolean isSandboxMode) {
        	// Starts from the saved offset, or from the beginning when none is stored yet, so on a
        	// first run all past entitlements are sent once.
        	PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(InAppUtils.getInAppPrefs(CustomApplication.getContext()).getString(OFFSET, Offset.BEGINNING.toString())));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			// SUCCESSFUL records the SKU in the in-app prefs before granting it. FAILED and
			// INVALID_SKU show the choose-purchase-type dialog again so the user can retry. Other
			// statuses are ignored.
			final PurchaseResponse.PurchaseRequestStatus purchaseStatus = purchaseResponse.getPurchaseRequestStatus();
			switch (purchaseStatus) {
                case SUCCESSFUL:
					final String sku = purchaseResponse.getReceipt().getSku();
					InAppUtils.updateAzInAppPrefs(instance, sku);
					masterInAppItemPurchased(sku);
					break;
                case FAILED:
                case INVALID_SKU:
                	showDialog(DIALOG_ID_CHOOSE_PURCHASE_TYPE);
                    break;
                default:
                	break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {    	
        	// The work moves to an AsyncTask because it writes preferences. The grants then happen
        	// in onPostExecute on the main thread.
        	new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
        }
        
        /**
         * skuList is filled in the background and read only in onPostExecute, after doInBackground
         * has finished.
         */
        private class PurchaseUpdatesAsyncTask extends AsyncTask <PurchaseUpdatesResponse, Void, Boolean> {
        	
			private List<String> skuList = new ArrayList<String>();

			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
				PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
				
				boolean status = false;
				
				final SharedPreferences.Editor editor = InAppUtils.getInAppPrefs(
						CustomApplication.getContext()).edit();
				
				// handle revoked skus
				for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
					// Revoked SKUs are removed from the prefs whatever the request status is.
					InAppUtils.removeAzInAppPrefs(instance, sku);
				}
				
				// handle received receipts
				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
	                case SUCCESSFUL:
	        			for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
	        				final String sku = receipt.getSku();
	        				// Only ENTITLED receipts are recorded and granted. Every receipt is
	        				// still passed to printReceipt.
	        				switch (receipt.getItemType()) {
	        					case ENTITLED:
	        						InAppUtils.updateAzInAppPrefs(instance, sku);
	        						skuList.add(sku);
	        						break;
	        					default:
	        						break;
	        				}
	        				printReceipt(receipt);
	        			}
	        			// The new offset is committed before the next page is requested, so a
	        			// later session picks up after the receipts already handled.
	        			final Offset newOffset = purchaseUpdatesResponse.getOffset();
	        			editor.putString(OFFSET, newOffset.toString());
	        			editor.commit();
	        			// Asks for the next page, whose response comes back as another
	        			// onPurchaseUpdatesResponse and starts a new task.
	        			if (purchaseUpdatesResponse.isMore()) {
	        				PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
	        			}
	        			// true only on SUCCESSFUL, so a failed request grants nothing.
	        			status = true;
	                    break;
	
	                case FAILED:
	                    break;

	                default:
	                	break;
	            }
				
				return status;
			}
			
			@Override
			protected void onPostExecute(Boolean status) {
				super.onPostExecute(status);
				
				// Each SKU is granted in turn, and the first one that passes the guard removes the
				// dialog and finishes the activity.
				if(status){
					for(String sku : skuList)
        				masterInAppItemPurchased(sku);
				}
			}
        }
    }
     
     private void printReceipt(final Receipt receipt) {
    }
     
     /**
      * The shared entry point for every store.
      * Prefs.toggleInsignificantPrefToTriggerOnSharedPreferenceChanged() runs for every reported
      * purchase, including ones that handleInAppItemPurchaseNew then ignores.
      */
     private void masterInAppItemPurchased(String inAppItemName) {
    	Prefs.toggleInsignificantPrefToTriggerOnSharedPreferenceChanged();
  		handleInAppItemPurchaseNew(inAppItemName);
      }
  
}
