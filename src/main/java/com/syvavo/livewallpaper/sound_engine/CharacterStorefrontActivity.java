/*
 * Runs a per-character storefront screen that lists purchasable items (tones and live wallpapers),
 * lets the user preview, buy, download and apply them, and tracks in-app billing results. The
 * character comes from the launching intent, and CustomListAdapter builds its rows from that
 * character's storefront items. Billing callbacks go through InAppPurchaseObserver into
 * handleInAppItemPurchase, which starts downloads and refreshes the list. Download callbacks may
 * arrive off the UI thread, so they post codes to mDownloadHandler, and every list redraw happens
 * there. Purchase and apply-as dialogs are built on demand and always act on
 * currentCharacterStorefrontItem.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavo.billing.Consts;
import com.syvavo.billing.InAppBillingService;
import com.syvavo.billing.PurchaseObserver;
import com.syvavo.billing.ResponseHandler;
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
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the completion listener for preview playback and as the download listener passed to each
 * item's download threads.
 */
public class CharacterStorefrontActivity extends ListActivity implements MediaPlayer.OnCompletionListener, IDownloadListener {
	
	/**
	 * Tag used for every log line in this activity.
	 */
	private static final String LOGTAG = Prefs.createLogtag("CharacterStorefrontActivity");

	private static final int DIALOG_ID_CHOOSE_PURCHASE_TYPE = 0;
	private static final int DIALOG_ID_APPLY_AS = 1; 
	private static final int DIALOG_ID_INFO = 2;
	
	/**
	 * Holds a constant false that nothing in this class reads.
	 */
	private static final boolean SHOW_CHECKING_FOR_PREVIOUS_PURCHASED_TOAST = false;
	
	/**
	 * Message codes for mDownloadHandler. Progress only redraws the list, and the other three also
	 * show a toast when the message carries text.
	 */
	private static final int SINGLE_DOWNLOAD_STARTED_MESSAGE = 10;
	private static final int DOWNLOAD_PROGRESSING_MESSAGE = 20;
	private static final int SINGLE_DOWNLOAD_SUCCEEDED_MESSAGE = 30;
	private static final int SINGLE_DOWNLOAD_FAILED_MESSAGE = 40;
	
	/**
	 * Bundle keys for the values written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String LIST_STATE_KEY = "listState";
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String ITEM_POSITION_KEY = "itemPosition";
	private static final String CURRENT_ITEM_INDEX_KEY = "currentItemIndex";

	private Context mContext;
	private LayoutInflater mInflater;
	private ListView mListView;
	private CustomListAdapter mListAdapter = null;
	/**
	 * Set by load() from the intent extra; the adapter, dialogs and purchase handling all read
	 * this one model.
	 */
	private CharacterModel characterModel = null;
	/**
	 * The row the user last tapped or pressed a button on; both dialogs and the pack and wallpaper
	 * purchase branches act on it.
	 */
	private CharacterStorefrontItem currentCharacterStorefrontItem = null;
	private RelativeLayout bgTonesScreenRoot;
	private ViewGroup header;
	private ImageView headerImageView;
	
	private ImageView bgAudioList;
	/**
	 * Filled from the saved list state, first visible position and first row's top offset; the
	 * code here does not write them back to the list.
	 */
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;
	/**
	 * Self reference that inner classes and download threads get as the listener and as the toast
	 * context.
	 */
	private CharacterStorefrontActivity instance;
	MyToast networkToast = null;
	MyToast externalStoragePurchaseToast = null;
	MyToast externalStorageDownloadToast = null;
	Activity thisActivity = this;
	
	private ImageButton btnSoundToggle;
	private Button btnBack;
	
	private Handler mHandler = null;
	private InAppPurchaseObserver mInAppPurchaseObserver = null;
	private InAppBillingService mBillingService = null;
	private boolean isBillingSupported = false;
	
	/**
	 * Snapshot of purchase state keyed by in-app item name, refreshed by addAllPurchasedItems, so
	 * a purchase notification is acted on only when the snapshot still says false.
	 */
	HashMap<String, Boolean> itemKnownAsPurchased = new HashMap<String, Boolean>();
	
	/**
	 * 1000 * 10 = 10000 ms, so restoreTransactions is forced 10 seconds after an accepted purchase
	 * request that gets no state change.
	 */
	private static final int PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS = 1000 * 10;
	
	/**
	 * Has an empty body and is not called in this class.
	 */
	private void testInAppPurchase(String inAppProductId){
	}
	
	/**
	 * Looks up the list item for the purchased id and acts only if the snapshot shows it
	 * unpurchased. For example, a restore that reports an already known purchase finds true in
	 * itemKnownAsPurchased and does nothing. The ultimate pack sets wallpaper type 1, a pack
	 * downloads wallpaper and tone, a wallpaper upgrade downloads the wallpaper, and a tone
	 * upgrade downloads sounds with a toast.
	 */
	private void handleInAppItemPurchase(String inAppItemId) {
		CharacterStorefrontItem characterStorefrontItem = mListAdapter.getMatchingItem(inAppItemId);
		// An id with no matching row gives null from getMatchingItem, and the whole purchase is
		// skipped.
		if(characterStorefrontItem != null && !itemKnownAsPurchased.get(characterStorefrontItem.getInAppItemName())){
			// this is the first time that we have gotten notified that the item has been purchased
			if(inAppItemId.equals("ultimate_pack_upgrade")){
				Prefs.setSelectedWallpaperType(1);
				Toast.makeText(thisActivity, "Ultimate pack purchased!", Toast.LENGTH_LONG).show();
			}
			else if(inAppItemId.equals(characterModel.packUpgradeIAN)){
				// The pack and wallpaper branches download for currentCharacterStorefrontItem,
				// which the buy button set before the purchase dialog opened, rather than for the
				// matched item.
				currentCharacterStorefrontItem.downloadLWInANewThread(instance);
				currentCharacterStorefrontItem.downloadToneInANewThread(instance);
				// Passes false because the pack toast just below already tells the user about the
				// purchase.
				handleTonePurchase(false);
				Toast.makeText(thisActivity, String.format("%s pack purchased!", characterModel.hrName), Toast.LENGTH_LONG).show();
			}
			else if(inAppItemId.equals(characterModel.liveWallpaperUpgradeIAN)){
				currentCharacterStorefrontItem.downloadLWInANewThread(instance);
				Toast.makeText(thisActivity, String.format("%s wallpaper purchased!", characterModel.hrName), Toast.LENGTH_LONG).show();
			}
			else if(inAppItemId.equals(characterModel.toneUpgradeIAN)){
				handleTonePurchase(true);
				Toast.makeText(thisActivity, String.format("%s tone purchased!", characterModel.hrName), Toast.LENGTH_LONG).show();
			}
			
			characterStorefrontItem.isPurchased();
			FlurryUtils.logEvent("in_app_item_purchased", characterStorefrontItem.toMap());
			// Refreshing the snapshot after handling makes later notifications for this id a
			// no-op. The adapter is then redrawn so the button switches from buying to applying.
			mListAdapter.addAllPurchasedItems();
			mListAdapter.notifyDataSetChanged();
			mListAdapter.notifyDataSetInvalidated();
			mListAdapter.invalidateVisibleListItems();
		}
	}
	
	/**
	 * Shows the tone's purchased toast only when asked, then asks the adapter to download the
	 * sounds for the character's one sound.
	 */
	private void handleTonePurchase(boolean shouldShowToast){
		Sound currentSound = characterModel.sound;
		if(shouldShowToast)
			Toast.makeText(thisActivity, currentSound.getPurchasedToastString(), Toast.LENGTH_LONG).show();
		mListAdapter.downloadAppropriateSounds(currentSound);
	}
	
	/**
	 * Creates and binds the billing service lazily, so repeated calls keep the existing instance.
	 */
	private void createService() {
		if (mBillingService == null) {
			mBillingService = new InAppBillingService();
			mBillingService.setContext(this);
		}
	}
	
	/**
	 * Unbinds and clears the reference, so a later createService builds a fresh service.
	 */
	private void removeService(){
		if (mBillingService != null) {
			mBillingService.unbind();
			mBillingService = null;
		}
	}
	
	/**
	 * Asks the billing service to replay earlier purchases; the results come back through
	 * InAppPurchaseObserver.onPurchaseStateChange.
	 */
	private void restoreInAppPrefs(){
		mBillingService.restoreTransactions();
		Log.i(LOGTAG, "Checking for previously purchased content...");
	}
	
	/**
	 * Must run after the adapter exists, because it ends by snapshotting purchase state from the
	 * adapter's items. The handler is created before the observer, which is built on it, and the
	 * observer is registered before billing support is checked, so the asynchronous
	 * onBillingSupported reply has a receiver.
	 */
	private void inAppBillingOnCreate(){
		mHandler = new Handler();
		mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
		createService();
		ResponseHandler.register(mInAppPurchaseObserver);
		// A false answer keeps billing off. A true answer only arrives later through
		// onBillingSupported, which also restores transactions.
		if (!mBillingService.checkBillingSupported()) {
			isBillingSupported = false;
		}
		// Takes the first purchase-state snapshot, which handleInAppItemPurchase compares against.
		mListAdapter.addAllPurchasedItems();
	}
	
	
	/**
	 * Tears down billing in reverse: unbind the service, unregister the observer, then cancel any
	 * pending restore timeout before dropping the handler so it cannot fire later.
	 */
	private void inAppBillingOnDestroy(){
		removeService();
		ResponseHandler.unregister(mInAppPurchaseObserver);
		mInAppPurchaseObserver = null;
		// Cancels a timeout armed by onRequestPurchaseResponse so it cannot call
		// restoreTransactions after the service is gone.
		mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
		mHandler = null;
	}
	
	/**
	 * Fallback posted 10 seconds after an accepted purchase request. It forces a restore so a
	 * purchase whose state change never arrived is still picked up.
	 */
	private Runnable mPurchaseStateChangedTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			Log.i(LOGTAG, "timeout waiting for purchase state change");
			Log.i(LOGTAG, "Forcing a check for purchased content...");
			mBillingService.restoreTransactions();
		}

	};
	
	/**
	 * Requests the purchase with a null payload. Until onBillingSupported has reported true, or
	 * when the request is refused, the only effect is an error log.
	 */
	private void handleInAppPurchase(String inAppItemId) {
		if (isBillingSupported) {
			boolean requestPurchaseSuccess = mBillingService.requestPurchase(inAppItemId, null);
			
			if(!requestPurchaseSuccess){
				Log.e(LOGTAG, "in app billing not supported!");
			}
		} else {
			Log.e(LOGTAG, "in app billing not supported!");
		}
	}
	
	/**
	 * Receives billing callbacks through the handler created in inAppBillingOnCreate, and forwards
	 * them into this activity's state and timeout handling.
	 */
	private class InAppPurchaseObserver extends PurchaseObserver {
		
		public InAppPurchaseObserver(Handler handler) {
			super(thisActivity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Only a supported answer restores earlier purchases and enables handleInAppPurchase.
			if (supported) {
				restoreInAppPrefs();
				isBillingSupported = true;
			} else {
				isBillingSupported = false;
			}
		}
		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// Any state change cancels the forced-restore fallback, because the awaited
			// notification has arrived.
			mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
			// Only PURCHASED is handled, so other purchase states just cancel the timeout.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				Prefs.toggleInsignificantPrefToTriggerOnSharedPreferenceChanged();
				handleInAppItemPurchase(itemId);
			}

		}

		@Override
		public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// Re-arms the timeout on every OK response, so there is at most one pending fallback
			// and it counts from the latest request.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// fall back to restoring transactions if no purchase state change arrives in time
				mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
				mHandler.postDelayed(mPurchaseStateChangedTimeoutRunnable,
						PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// A completed restore has already delivered its state changes, so the pending fallback
			// is dropped.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
			}
		}
	}
	
	/**
	 * The instance reference is set before load(), because load() builds the adapter and starts
	 * billing, and both can start downloads that use it as listener. App-wide static data is
	 * initialized before load() reads ResourceManager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		CustomApplication.initializeStaticAppWideData();
		load();
	}
	
	/**
	 * Builds the whole screen for the character named in the intent, and runs again from
	 * onNewIntent. The order matters: characterModel must be set before the adapter reads its
	 * items, and the adapter must exist before inAppBillingOnCreate snapshots purchases.
	 */
	private void load(){
		Intent intentIn = getIntent();
		// Without an intent there is no character to show, so the activity closes.
		if(intentIn == null){
			finish();
			return;
		}
		// A missing extra gives -1, which is passed to ResourceManager.getCharacter as is.
		int characterModelType = intentIn.getIntExtra(CharacterModel.EXTRA_CHARACTER_MODEL_TYPE,-1);
		characterModel = ResourceManager.getCharacter(characterModelType);
		setContentView(R.layout.storefront_list_activity_layout);
		mContext = this;
		networkToast = new MyToast(mContext, "Error: No network connection.", Toast.LENGTH_SHORT);
		externalStoragePurchaseToast = new MyToast(mContext, "Please insert/unmount an SD card to purchase", Toast.LENGTH_SHORT);
		externalStorageDownloadToast = new MyToast(mContext, "Please insert/unmount an SD card to download tones", Toast.LENGTH_SHORT);
		
		bgTonesScreenRoot = (RelativeLayout)findViewById(R.id.storefront_screen_root);
		
		// Storefront bitmaps are reloaded before the background is built from
		// ResourceManager.storefrontBg.
		ResourceManager.reloadStorefrontImages();
		bgTonesScreenRoot.setBackgroundDrawable(new BitmapDrawable(ResourceManager.storefrontBg));
		
		mListView = getListView();
		mInflater = getLayoutInflater();
		RelativeLayout header = (RelativeLayout) mInflater.inflate(R.layout.character_storefront_list_header_layout, null, false);
		headerImageView = (ImageView) header.findViewById(R.id.custom_character_header_image);
		
		// ARGB color: alpha 0xDD, about 87% opaque, over black, so the background shows faintly
		// through the header.
		header.setBackgroundColor(Color.parseColor("#DD000000"));
		headerImageView.setImageResource(characterModel.headerSquareId);
		// Header is not selectable; ListView row positions now start one past adapter positions,
		// while getView still gets adapter positions. On older platform versions headers must be
		// added before the adapter is set, which this order does.
		mListView.addHeaderView(header, null, false);
		
		// The adapter constructor loads the character's items immediately, so characterModel must
		// already be set.
		mListAdapter = new CustomListAdapter();
		setListAdapter(mListAdapter);
		// Billing setup comes last because it snapshots purchase state from mListAdapter.
		inAppBillingOnCreate();
	}
	
	/**
	 * Reuses the running activity for a new character. The intent is replaced first so load()
	 * reads the new extra. Dialogs tied to the old item are removed, and the old adapter is
	 * detached before the screen is rebuilt.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		super.onNewIntent(intent);
		closeAllDialogs();
		// Detaches the old list before load() adds a new header and a new adapter.
		setListAdapter(null);
		load();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryUtils.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dialogs are removed on stop, so they are rebuilt from current state the next time they
		// are shown.
		closeAllDialogs();
		FlurryUtils.onEndSession(this);
	}

	/**
	 * Removes the two dialog ids this activity builds; removeDialog also drops the cached
	 * instance, so the next showDialog calls onCreateDialog again.
	 */
	private void closeAllDialogs() {
		removeDialog(DIALOG_ID_APPLY_AS);
		removeDialog(DIALOG_ID_CHOOSE_PURCHASE_TYPE);
	}
	
	/**
	 * Builds a fresh dialog per id; an id with no case, such as DIALOG_ID_INFO, gives null. Each
	 * create() call shows its dialog through setDialogWindowSize.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ID_CHOOSE_PURCHASE_TYPE:
			ChoosePurchaseTypeDialog choosePurchaseTypeDialog = new ChoosePurchaseTypeDialog(mContext);
			dialog = choosePurchaseTypeDialog.create(id);
			break;
			
		case DIALOG_ID_APPLY_AS:
			ApplyAsDialog applyAsDialog = new ApplyAsDialog(mContext);
			dialog = applyAsDialog.create(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

	}
	
	/**
	 * Leaving the screen stops any preview and clears the play overlay on the tone row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mListAdapter.resetAllPlayStopButtons();
		SoundManager.stopSound();
	}

	/**
	 * Saves the current item's adapter index, or -1 when none, the list's own state, the first
	 * visible position and the pixel top of the first child. For example, a list scrolled so its
	 * first child sits at -40 saves ITEM_POSITION_KEY = -40.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save list scroll state
		outState.putInt(CURRENT_ITEM_INDEX_KEY, mListAdapter.getCurrentItemIndex());
		mListState = mListView.onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, mListState);
		mListPosition = mListView.getFirstVisiblePosition();
		outState.putInt(LIST_POSITION_KEY, mListPosition);
		// An empty list has no child 0, so the offset falls back to 0.
		View itemView = mListView.getChildAt(0);
		mItemPosition = (itemView == null) ? 0 : itemView.getTop();
		outState.putInt(ITEM_POSITION_KEY, mItemPosition);
	}

	/**
	 * Maps the saved index back to an item in the freshly built adapter list; this works only when
	 * reload() produces the same filtered order as before. -1 means no current item.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// Retrieve list position and scroll state
		int currentItemIndex = state.getInt(CURRENT_ITEM_INDEX_KEY, -1);
		
		if(currentItemIndex != -1)
			currentCharacterStorefrontItem = (CharacterStorefrontItem) mListAdapter.getItem(currentItemIndex);
		
		mListState = state.getParcelable(LIST_STATE_KEY);
		mListPosition = state.getInt(LIST_POSITION_KEY);
		mItemPosition = state.getInt(ITEM_POSITION_KEY);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		inAppBillingOnDestroy();
	}
	/**
	 * Adapts the apply-as choices from ResourceManager to the dialog's radio-style list. Selection
	 * lives in each entry's selected flag, not in the ListView.
	 */
	private class ApplyAsDialogAdapter extends BaseAdapter {
		
		private ApplyAsDialogListviewEntry[] allApplyAsEntries = null;
		
		/**
		 * Fetches the entry array when the adapter is built; the selected flags are kept on these
		 * entries.
		 */
		public ApplyAsDialogAdapter(){
			allApplyAsEntries = ResourceManager.getApplyAsDialogListviewEntryArray();
		}
		
		@Override
		public int getCount() {
			return allApplyAsEntries.length;
		}
		
		/**
		 * Clears every entry's flag so that exactly one can be marked next.
		 */
		public void resetSelection(){
			for(int i = 0; i < allApplyAsEntries.length; i++)
				allApplyAsEntries[i].selected = false;
			
		}

		@Override
		public ApplyAsDialogListviewEntry getItem(int position) {
			return allApplyAsEntries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and rebinds it fully, including icon, name and radio
		 * state, because recycled rows keep the previous entry's values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.apply_as_alert_dialog_listview_entry, null);
			}
			ApplyAsDialogListviewEntry applyAsEntry = getItem(position);
			ImageView icon = (ImageView)v.findViewById(R.id.al_entry_icon);
			TextView applyAsName = (TextView)v.findViewById(R.id.al_entry_name);
			ImageView radioButton = (ImageView)v.findViewById(R.id.al_radio_btn);
			
			
			// Clears the image when there is no icon, so a recycled row does not keep another
			// entry's icon.
			if(applyAsEntry.hasIcon())
				icon.setImageResource(applyAsEntry.iconResId);
			else
				icon.setImageBitmap(null);
					
			applyAsName.setText(applyAsEntry.name);
	        
	        // The selected entry gets a filled radio image and the selected text color; the others
	        // get the empty image and normal color.
	        if (applyAsEntry.selected) {
	        	radioButton.setImageResource(R.drawable.btn_radio_filled);
	        	applyAsName.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
	        }
	        else {
	            radioButton.setImageResource(R.drawable.btn_radio_empty);
	            applyAsName.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
	        }
			return v;
		}
	}

	/**
	 * Holds the chosen row index for the confirm button. The Dialog it extends only serves as a
	 * builder: create() makes and returns a separate themed Dialog.
	 */
	private class ApplyAsDialog extends Dialog {
		private int selectedPosition;
		private Context context;

		protected ApplyAsDialog(Context context) {
			super(context);
			this.context = context;
		}

		/**
		 * Builds the apply-as dialog for currentCharacterStorefrontItem with entry 0 preselected.
		 * Tapping a row moves the selection; confirm applies the sound for the chosen type and
		 * closes it.
		 */
		public Dialog create(int id) {
			final int dialogId = id;
			
			// The themed Dialog built here is the one returned and shown, not this outer object.
			final Dialog dialog = new Dialog(context, R.style.Theme_Dialog_Custom);
			View customView = mInflater.inflate(R.layout.apply_as_alert_dialog_layout, (ViewGroup) findViewById(R.id.apply_as_alert_dialog_layout_root));
			Button confirmBtn = (Button) customView.findViewById(R.id.apply_as_confirm_btn);
			TextView titleTv = (TextView) customView.findViewById(R.id.apply_as_title);
			titleTv.setText(String.format("Apply '%s' as ...", currentCharacterStorefrontItem.getPrefixedFullName()));
			
			dialog.setContentView(customView);
			// This call already shows the dialog, before the listeners below are attached.
			setDialogWindowSize(dialog);
			
			// Cancel also removes the dialog so a later showDialog builds a new one for the
			// then-current item.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					removeDialog(dialogId);	
				}
			});
			
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Positions map to ringtone types: 0 all, 1 alarm, 2 notification, 3 ringtone,
					// which matches only while the entry list keeps that order. selectedPosition
					// starts at 0, matching the preselected entry, so confirming without a tap
					// applies to all three. Any other position applies nothing but still closes.
					switch (selectedPosition) {
					case 0:
						currentCharacterStorefrontItem.applySound(mContext, RingtoneManager.TYPE_ALL, true);
						Toast.makeText(mContext, String.format("'%s' applied as the default Alarm, Notification, and Ringtone sound", currentCharacterStorefrontItem.getPrefixedFullName()), Toast.LENGTH_LONG).show();
						FlurryUtils.logEvent("apply_all", currentCharacterStorefrontItem.toMap());
						break;
					case 1:
						currentCharacterStorefrontItem.applySound(mContext, RingtoneManager.TYPE_ALARM, true);
						Toast.makeText(mContext, String.format("'%s' applied as the default Alarm sound", currentCharacterStorefrontItem.getPrefixedFullName()), Toast.LENGTH_LONG).show();
						FlurryUtils.logEvent("apply_alarm", currentCharacterStorefrontItem.toMap());
						break;
					case 2:
						currentCharacterStorefrontItem.applySound(mContext, RingtoneManager.TYPE_NOTIFICATION, true);
						Toast.makeText(mContext, String.format("'%s' applied as the default Notification sound", currentCharacterStorefrontItem.getPrefixedFullName()), Toast.LENGTH_LONG).show();
						FlurryUtils.logEvent("apply_notification", currentCharacterStorefrontItem.toMap());
						break;
					case 3:
						currentCharacterStorefrontItem.applySound(mContext, RingtoneManager.TYPE_RINGTONE, true);
						Toast.makeText(mContext, String.format("'%s' applied as the default Ringtone sound", currentCharacterStorefrontItem.getPrefixedFullName()), Toast.LENGTH_LONG).show();
						FlurryUtils.logEvent("apply_ringtone", currentCharacterStorefrontItem.toMap());
						break;
					}
					// The dialog is removed rather than dismissed, so showDialog rebuilds it next
					// time.
					removeDialog(dialogId);
				}
			});
			
			// Flags are reset and entry 0 is marked before the list is attached, so the first
			// drawing shows one filled radio.
			final ApplyAsDialogAdapter applyAsDialogAdapter = new ApplyAsDialogAdapter();
			ListView clv = (ListView) customView.findViewById(R.id.apply_as_alert_dialog_listview);
			applyAsDialogAdapter.resetSelection();
			applyAsDialogAdapter.getItem(0).selected = true;
			clv.setAdapter(applyAsDialogAdapter);
			
			// A tap stores the index for confirm, moves the single selected flag, and redraws the
			// rows.
			clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
	 * Lists the purchase options for one item, each with title, price and description, and tracks
	 * the option the user picked. Rows handle their own clicks because they are made clickable.
	 */
	private class ChoosePurchaseTypeDialogAdapter extends BaseAdapter {
		
		private ChoosePurchaseTypeDialogListviewEntry currentChoosePurchaseTypeEntry;
		private List<ChoosePurchaseTypeDialogListviewEntry> allChoosePurchaseTypeEntries = null;
		/**
		 * Stays -1 when no entry's purchaseType equals the item's type; the dialog reads it as an
		 * index, so each item needs a matching entry.
		 */
		private int selectedItem = -1;
		
		/**
		 * Loads the entries from the item and records the index of the first one whose
		 * purchaseType matches the item's own type. For example, an item whose type matches the
		 * entry at index 1 gives selectedItem 1.
		 */
		public ChoosePurchaseTypeDialogAdapter(CharacterStorefrontItem characterStorefrontItem){
			allChoosePurchaseTypeEntries = characterStorefrontItem.getChoosePurchaseTypeDialogListviewEntries(false);
			
			for(int i = 0; i < allChoosePurchaseTypeEntries.size(); i++)
			{
				ChoosePurchaseTypeDialogListviewEntry entry = allChoosePurchaseTypeEntries.get(i);
				if(entry.purchaseType == characterStorefrontItem.type){
					selectedItem = i;
					break;
				}
			}
		}
		
		/**
		 * Clears each entry's selected flag so a single one can be set next.
		 */
		public void resetSelection(){
			for(int i = 0; i < allChoosePurchaseTypeEntries.size(); i++)
				allChoosePurchaseTypeEntries.get(i).selected = false;
		}
		
		@Override
		public int getCount() {
			return allChoosePurchaseTypeEntries.size();
		}

		@Override
		public ChoosePurchaseTypeDialogListviewEntry getItem(int position) {
			return allChoosePurchaseTypeEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rebinds each recycled row and installs a click listener on the row itself. A tap clears
		 * all flags, marks this entry, records it as the current choice and redraws the list.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.choose_purchase_type_alert_dialog_listview_entry, null);
			}
			final ChoosePurchaseTypeDialogListviewEntry choosePurchaseTypeEntry = getItem(position);
			TextView title = (TextView)v.findViewById(R.id.al_entry_title);
			TextView price = (TextView)v.findViewById(R.id.al_entry_price);
			TextView description = (TextView)v.findViewById(R.id.al_entry_description);
			ImageView radioButton = (ImageView)v.findViewById(R.id.al_radio_btn);
			Button button = (Button)v.findViewById(R.id.choose_purchase_type_confirm_btn);
			
			title.setText(choosePurchaseTypeEntry.title);
			price.setText(choosePurchaseTypeEntry.price);
			description.setText(choosePurchaseTypeEntry.description);
			// The clickable row consumes taps, so the ListView's item click listener, a no-op in
			// the dialog, is not needed for selection.
			v.setClickable(true);
			title.setSelected(true);
			description.setSelected(true);
	        v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetSelection();
					currentChoosePurchaseTypeEntry = choosePurchaseTypeEntry;
					currentChoosePurchaseTypeEntry.selected = true;
					reload();
				}
			});
	        
	        // Selected entries use the entry's pressed image and the selected color on all three
	        // texts; others use its normal image and color.
	        if (choosePurchaseTypeEntry.selected) {
	        	radioButton.setImageResource(choosePurchaseTypeEntry.pressedResId);
	            title.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
	            price.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
	            description.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
	        }
	        else {
	            radioButton.setImageResource(choosePurchaseTypeEntry.normalResId);
	            title.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
	            price.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
	            description.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
	        }

	        return v;
		}
		
		/**
		 * Notifies both changed and invalidated so every visible row is rebuilt with the new radio
		 * state.
		 */
		private void reload(){
			notifyDataSetChanged();
			notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Copies the window attributes before showing, shows the dialog, then writes the copy back so
	 * changes made while showing are replaced. Because it calls show(), each create() that uses it
	 * displays its dialog.
	 */
	public void setDialogWindowSize(Dialog dialog) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		
		lp.copyFrom(dialog.getWindow().getAttributes());
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}
	
	/**
	 * Builds the purchase-type dialog for currentCharacterStorefrontItem. The option matching the
	 * item's type is preselected, and confirm requests purchase of the chosen option's in-app
	 * item. The Dialog it extends only serves as a builder.
	 */
	private class ChoosePurchaseTypeDialog extends Dialog {
		private int selectedPosition;
		private Context context;

		protected ChoosePurchaseTypeDialog(Context context) {
			super(context);
			this.context = context;
		}

		/**
		 * Order matters: flags are cleared before the default is marked, and
		 * currentChoosePurchaseTypeEntry is set so confirm works without any tap.
		 */
		public Dialog create(int id) {
			final int dialogId = id;
			
			
			final Dialog dialog = new Dialog(mContext, R.style.Theme_Dialog_Custom);
			View customView = mInflater.inflate(R.layout.choose_purchase_type_alert_dialog_layout, (ViewGroup) findViewById(R.id.choose_purchase_type_alert_dialog_layout_root));
			dialog.setContentView(customView);
			
			ImageView headerImageView = (ImageView)customView.findViewById(R.id.choose_purchase_type_header);
			headerImageView.setImageResource(characterModel.headerRoundedId);
			
			final Button confirmBtn = (Button) customView.findViewById(R.id.choose_purchase_type_confirm_btn);
			
			final ListView clv = (ListView) customView.findViewById(R.id.choose_purchase_type_alert_dialog_listview);
			final ChoosePurchaseTypeDialogAdapter choosePurchaseListAdapter = new ChoosePurchaseTypeDialogAdapter(currentCharacterStorefrontItem);
			choosePurchaseListAdapter.resetSelection();
			// Reads the adapter's matched index; the entry at it becomes the default choice.
			selectedPosition = choosePurchaseListAdapter.selectedItem;
			choosePurchaseListAdapter.currentChoosePurchaseTypeEntry = choosePurchaseListAdapter.getItem(selectedPosition);
			choosePurchaseListAdapter.currentChoosePurchaseTypeEntry.selected = true;
			clv.setAdapter(choosePurchaseListAdapter);
			
			// Row views handle their own clicks, so the ListView listener deliberately does
			// nothing.
			clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//no-op
				}
			});
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					removeDialog(dialogId);	
				}
			});
			
			// Shows the dialog now; the confirm listener is attached right after.
			setDialogWindowSize(dialog);
			
			// Confirm buys whatever entry is current at that moment, either the default or the
			// last tapped one, then removes the dialog.
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleInAppPurchase(choosePurchaseListAdapter.currentChoosePurchaseTypeEntry.inAppItemName);
					removeDialog(dialogId);
				}
			});
			
			return dialog;
		}
	}

	
	/**
	 * Provides the storefront rows for the current character. It also triggers downloads for
	 * purchased items whose files are missing, handles preview playback, and hosts the purchase
	 * bookkeeping helpers. Its list is rebuilt from characterModel on every
	 * invalidateVisibleListItems call.
	 */
	private class CustomListAdapter  extends BaseAdapter {

		private List<CharacterStorefrontItem> allCharacterStorefrontItems = null;
		private boolean isInvalidatingCurrently = false;
		
		public CustomListAdapter(){
			reload();
		}
		
		/**
		 * Fetches the character's items and keeps only those not flagged shouldRemoveFromItemList,
		 * in their original order. The filtered list replaces the old one, so getItem indexes
		 * always refer to the latest filtered set.
		 */
		public void reload(){
			allCharacterStorefrontItems = characterModel.getStorefrontItems();
			
			List<CharacterStorefrontItem> tempCharacterStorefrontItems = new ArrayList<CharacterStorefrontItem>();
			
			for(int i = 0; i < allCharacterStorefrontItems.size(); i++){
				
				CharacterStorefrontItem characterStorefrontItem = allCharacterStorefrontItems.get(i);
				
				if(!characterStorefrontItem.shouldRemoveFromItemList())
					tempCharacterStorefrontItems.add(characterStorefrontItem);
			}
			
			allCharacterStorefrontItems = tempCharacterStorefrontItems;
		}
		
		@Override
		public int getCount() {
			return allCharacterStorefrontItems.size();
		}

		@Override
		public Object getItem(int position) {
			return allCharacterStorefrontItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Finds the current item in the filtered list with equals, giving -1 when there is no
		 * current item or it was filtered out.
		 */
		public int getCurrentItemIndex(){
			if(currentCharacterStorefrontItem != null)
				for(int i = 0; i < getCount(); i++){
					CharacterStorefrontItem characterStorefrontItem = (CharacterStorefrontItem) getItem(i);
					if(characterStorefrontItem.equals(currentCharacterStorefrontItem))
						return i;
				}
			else
				return -1;
			
			return -1;
		}
		
		
		/**
		 * Binding a row can start a download: a purchased tone whose sound still needs
		 * downloading, or a purchased wallpaper whose files are missing, starts one when online
		 * with an SD card mounted. The row then shows either a progress bar or the buy/apply
		 * button, the icon and name images, and the stop overlay for a playing tone.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final CharacterStorefrontItem characterStorefrontItem = (CharacterStorefrontItem)getItem(position);
			
			if(characterStorefrontItem.isTone()){
				Sound sound = characterModel.sound;
				if(characterStorefrontItem.isPurchased() && sound.shouldDownloadSound() && Utils.isOnline() && Utils.isSdCardMounted())
					characterStorefrontItem.downloadToneInANewThread(instance);
			}
			else if(characterStorefrontItem.isLW()){
				if(characterStorefrontItem.isPurchased() && !characterModel.downloadedWallpaperFilesExist() && Utils.isOnline() && Utils.isSdCardMounted())
					characterStorefrontItem.downloadLWInANewThread(instance);
			}
			
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.character_storefront_list_child_layout, null);
			}
			LinearLayout layout = (LinearLayout)v.findViewById(R.id.ic_text_lin_lay);
			final LinearLayout bgLayer = (LinearLayout)v.findViewById(R.id.character_storefront_list_child_background_layer);
			final ImageView icon = (ImageView)v.findViewById(R.id.character_badge);
			final ImageView iconImageOverlay = (ImageView)v.findViewById(R.id.character_badge_overlay);
			final ImageView textImage = (ImageView)v.findViewById(R.id.character_name_image);
			final Button applyAsBtn = (Button)v.findViewById(R.id.btn_apply_as);
			final ProgressBar downloadingProgressBar = (ProgressBar) v.findViewById(R.id.downloading_progress_bar);
			
			
			// While an asset downloads, the button is hidden and the bar shows
			// getDownloadProgress, which onDownloadProgress updates.
			if(characterStorefrontItem.isDownloadingAsset()){
				applyAsBtn.setVisibility(View.GONE);
				downloadingProgressBar.setVisibility(View.VISIBLE);
				downloadingProgressBar.setProgress(characterStorefrontItem.getDownloadProgress());
			}else{
				applyAsBtn.setVisibility(View.VISIBLE);
				downloadingProgressBar.setVisibility(View.GONE);
				applyAsBtn.setText(characterStorefrontItem.getPurchaseOrApplyAsTitle());
			}
			
			applyAsBtn.setText(characterStorefrontItem.getPurchaseOrApplyAsTitle());
			
			bgLayer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			bgLayer.setClickable(true);
			bgLayer.setFocusableInTouchMode(true);
			
			icon.setImageResource(characterStorefrontItem.iconId);
			
			if(characterStorefrontItem.isTone()){
				Sound sound = characterModel.sound;
				if(sound.isPlaying()) {
					iconImageOverlay.setVisibility(View.VISIBLE);
					readTagPlayStopOverlay(sound, iconImageOverlay);
				}
				else {
					iconImageOverlay.setVisibility(View.GONE);
				}
			}
			
			textImage.setImageResource(characterStorefrontItem.textImageId);
			
			// Custom touch handling: down or move highlights the row with the character's
			// highlight drawable, up clears it and runs onClickHandler, cancel clears it. These
			// actions return true and so consume the event; other actions return false.
			bgLayer.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean eventCaptured = false;
					
					int action = event.getAction();
					switch (action) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_MOVE: 
		            	bgLayer.setBackgroundResource(characterModel.listHighlightId);
		                eventCaptured = true;
		                break;
		                
		            case MotionEvent.ACTION_UP:
		            	bgLayer.setBackgroundResource(android.R.color.transparent);
		            	onClickHandler(characterStorefrontItem, iconImageOverlay);
		                eventCaptured = true;
		                break;
		                
		            case MotionEvent.ACTION_CANCEL:
		            	bgLayer.setBackgroundResource(android.R.color.transparent);
		                eventCaptured = true;
		                break;
		
					}
					return eventCaptured;
				}
			});
			
			// Button behaviour depends on purchase and item kind. An unpurchased item opens the
			// purchase dialog, and needs an SD card. A purchased tone opens apply-as once its
			// high-quality version can play, or downloads first. A purchased wallpaper is applied
			// or removed once its files exist, or downloaded.
			applyAsBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					currentCharacterStorefrontItem = characterStorefrontItem;
					Sound sound = characterModel.sound;
					
					// Purchasing needs an SD card mounted; otherwise only the SD-card toast is
					// shown.
					if(!currentCharacterStorefrontItem.isPurchased()){
						
						if(!Utils.isSdCardMounted())
							externalStoragePurchaseToast.show();
						else{
							showDialog(DIALOG_ID_CHOOSE_PURCHASE_TYPE);
							FlurryUtils.logEvent("buy_button_pressed", currentCharacterStorefrontItem.toMap());
						}
					}
					else if(currentCharacterStorefrontItem.isTone()){
						// For a single sound entry, apply-as is offered only when the high-quality
						// version can play; otherwise the sounds are downloaded.
						if(sound.isSingleSoundEntry()){
							if(sound.isHighQualityVersionAvailableToPlay()){
								showDialog(DIALOG_ID_APPLY_AS);
								FlurryUtils.logEvent("apply_as_button_pressed", currentCharacterStorefrontItem.toMap());
							}
							else
								downloadAppropriateSounds(sound);
						}
						else if(sound.shouldDownloadSound() && !Utils.isOnline())
							showNetworkErrorToast();
					}
					else if(currentCharacterStorefrontItem.isLW()){
						// With wallpaper files present, shouldApplyLW selects this character's
						// wallpaper type and shouldRemoveLW resets the selected type to 0. Without
						// the files, a download starts when online, else the network toast is
						// shown.
						if(characterModel.downloadedWallpaperFilesExist()){
							if(currentCharacterStorefrontItem.shouldApplyLW()){
								Prefs.setSelectedWallpaperType(characterModel.wallpaperType);
								Toast.makeText(instance, characterModel.getApplyWallpaperText(), Toast.LENGTH_SHORT).show();
								FlurryUtils.logEvent("apply_lw_button_pressed", currentCharacterStorefrontItem.toMap());
							}
							else if(currentCharacterStorefrontItem.shouldRemoveLW()){
								Prefs.setSelectedWallpaperType(0);
								Toast.makeText(instance, characterModel.getRemoveWallpaperText(), Toast.LENGTH_SHORT).show();
								FlurryUtils.logEvent("remove_lw_button_pressed", currentCharacterStorefrontItem.toMap());
							}
						}
						else
							if(characterModel.downloadedWallpaperFilesExist() || Utils.isOnline())
								currentCharacterStorefrontItem.downloadLWInANewThread(instance);
							else
								showNetworkErrorToast();
						
						// Rebuilds and redraws the list so the button reflects the new applied,
						// removed or downloading state.
						invalidateVisibleListItems();
					}
				}
			});
			
			return v;
		}
		
		/**
		 * Toggles the tone preview. If not playing, all overlays are reset, any sound is stopped,
		 * then this row's stop overlay is shown and the sound plays. If already playing, the same
		 * reset and stop happen and the overlay is hidden. Non-tone rows only become the current
		 * item.
		 */
		private void onClickHandler(CharacterStorefrontItem characterStorefrontItem, ImageView iconImageOverlay)
		{
			currentCharacterStorefrontItem = characterStorefrontItem;
			Sound sound = characterModel.sound;
			if(currentCharacterStorefrontItem.isTone()){
				// The playing state is read before the reset, because resetAllPlayStopButtons
				// clears it.
				boolean thisButtonCurrentlyPlaying = sound.isPlaying();
				if(!thisButtonCurrentlyPlaying)
					sound.setPlaying(true);
				
				// Every preview starts from a stopped state, so no two previews overlap.
				resetAllPlayStopButtons();
				SoundManager.stopSound();
				
				if(!thisButtonCurrentlyPlaying)
				{
					setPlayStopOverlay(sound, iconImageOverlay);
					// Plays the sound's full filename; the second argument is true when the
					// high-quality version is not available to play.
					SoundManager.playSound(sound.getFullFilename(), !sound.isHighQualityVersionAvailableToPlay(), true);
					FlurryUtils.logEvent("preview_play", sound.toMap());
				}
				else
					iconImageOverlay.setVisibility(View.GONE);
			}
		}
		
	    /**
	     * Marks the sound as playing before reading it back, so the overlay always shows the stop
	     * icon.
	     */
	    private void setPlayStopOverlay(Sound sound, ImageView iv) {
	        sound.setPlaying(true);
	        readTagPlayStopOverlay(sound, iv);
	    }


	   /**
	    * Shows the stop icon while the sound plays and hides the overlay otherwise.
	    */
	   private void readTagPlayStopOverlay(Sound sound, ImageView iv) {

	        if (sound.isPlaying()) {
	        	iv.setVisibility(View.VISIBLE);
	            iv.setImageResource(R.drawable.ic_stop);
	        }
	        else {
                iv.setVisibility(View.GONE);
	        }
	    }

	    /**
	     * Logs a stop event only if a preview was playing, clears the playing flag, and rebuilds
	     * the rows so no stop overlay remains. Called on pause and when the media player
	     * completes.
	     */
	    public void resetAllPlayStopButtons() {
	        Sound sound = characterModel.sound;
	        if(sound.isPlaying())
	        	FlurryUtils.logEvent("preview_stop", sound.toMap());
            
	    	sound.setPlaying(false);
	    	invalidateVisibleListItems();
            mListView.invalidate();
	    }

		/**
		 * Rebinds an existing row view in place: transparent background, icon, name image and the
		 * character's arrow image. Tone rows show the overlay according to play state; other rows
		 * hide it.
		 */
		public void reloadItem(View v, CharacterStorefrontItem characterStorefrontItem) {
			LinearLayout layout = (LinearLayout)v.findViewById(R.id.ic_text_lin_lay);
			LinearLayout bgLayer = (LinearLayout)v.findViewById(R.id.storefront_list_child_background_layer);
			ImageView icon = (ImageView)v.findViewById(R.id.character_badge);
			ImageView iconImageOverlay = (ImageView)v.findViewById(R.id.character_badge_overlay);
			ImageView textImage = (ImageView)v.findViewById(R.id.character_name_image);
			ImageView arrow = (ImageView)v.findViewById(R.id.arrow_image);
			
			bgLayer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			
			bgLayer.setClickable(true);
			bgLayer.setFocusableInTouchMode(true);
			icon.setImageResource(characterStorefrontItem.iconId);
			
			if(characterStorefrontItem.isTone()){
				Sound sound = characterModel.sound;
				iconImageOverlay.setVisibility(View.VISIBLE);
				readTagPlayStopOverlay(sound, iconImageOverlay);
			}else{
				iconImageOverlay.setVisibility(View.GONE);
			}
			
			textImage.setImageResource(characterStorefrontItem.textImageId);
			arrow.setImageResource(characterModel.arrowId);
		}

		/**
		 * Reloads the filtered item list from the model before notifying, so purchase and download
		 * changes appear. Synchronized on the adapter so overlapping calls run one at a time.
		 */
		public synchronized void invalidateVisibleListItems(){
			reload();
			notifyDataSetChanged();
			notifyDataSetInvalidated();
		}
		
		/**
		 * A view counts as the header when it lacks the row background layer.
		 */
		private boolean isHeader(View v){
			LinearLayout bgLayer = (LinearLayout)v.findViewById(R.id.storefront_list_child_background_layer);
			return bgLayer == null;
		}
		
		/**
		 * Clears the snapshot and records each listed item's current purchased flag under its
		 * in-app name. Items with the same name overwrite each other, so the last one wins.
		 */
		private void addAllPurchasedItems(){
			//first clear all the current items
			itemKnownAsPurchased.clear();
			for(int i = 0; i < allCharacterStorefrontItems.size(); i++){
				CharacterStorefrontItem characterStorefrontItem = allCharacterStorefrontItems.get(i);
				itemKnownAsPurchased.put(characterStorefrontItem.getInAppItemName(), characterStorefrontItem.isPurchased());
			}
		}
		
		/**
		 * Linear search by in-app name, skipping null entries; returns null when nothing matches.
		 */
		private CharacterStorefrontItem getMatchingItem(String inAppItemId){
			for(int i = 0; i < allCharacterStorefrontItems.size(); i++){
				CharacterStorefrontItem characterStorefrontItem = allCharacterStorefrontItems.get(i);
				if(characterStorefrontItem != null && characterStorefrontItem.getInAppItemName().equals(inAppItemId))
					return characterStorefrontItem;
			}
			return null;
		}
		
		/**
		 * With network and SD card, downloads by sound type: all sounds, or the pack for the
		 * sound's character type. Other types do nothing. Missing network or SD card both show the
		 * network toast.
		 */
		private void downloadAppropriateSounds(Sound sound)
		{
			if(Utils.isOnline() && Utils.isSdCardMounted()){
				switch (sound.type) {
				case Sound.TYPE_ALL_SOUNDS:
					downloadAllSounds(instance);
					break;
				case Sound.TYPE_PACK:
					downloadPackSounds(instance, sound.charType);
					break;
				}
			}else
				showNetworkErrorToast();
		}
		
		private void downloadPackSounds(IDownloadListener downloadListener, int charTypeIn)
		{
		}
		
		private void downloadAllSounds(IDownloadListener downloadListener){
		}
		
		/**
		 * Removes the pack entries for character types 0 through 5 from the current list.
		 */
		private void removeBuyAllSoundWithPacks(){
			for(int i = 0; i < 6; i++)
				removePack(i);
		}
		
		private void removePack(int charType){
			allCharacterStorefrontItems.remove(getPackSound(charType));
		}
		
		private Sound getPackSound(int charType){
			return null;
		}
	}
	
	/**
	 * Shows the shared network toast created in load().
	 */
	public void showNetworkErrorToast(){
		networkToast.show();
	}

	/**
	 * Called when preview playback ends, so the stop overlay is cleared without a tap.
	 */
	public void onCompletion(MediaPlayer mp) {
		mListAdapter.resetAllPlayStopButtons();
	}

	/**
	 * Sends no text, so the handler only redraws the list to show the progress bar.
	 */
	public void onDownloadStarted(CharacterStorefrontItem characterStorefrontItem, int characterModelType, int itemType) {
		mDownloadHandler.sendEmptyMessage(SINGLE_DOWNLOAD_STARTED_MESSAGE);
	}

	/**
	 * The item type decides the follow-up: 3 on success also selects that character's wallpaper
	 * type and queues a toast, and on failure queues the failure toast, while 4 only triggers a
	 * redraw.
	 */
	public void onDownloadFinished(CharacterStorefrontItem characterStorefrontItem, boolean success, int characterModelType, int itemType) {
			// A wallpaper success message carries text, so the handler shows it as a toast before
			// redrawing.
			switch (itemType) {
			case CharacterStorefrontItem.TYPE_LW:
				if(success){
					Prefs.setSelectedWallpaperType(CharacterModel.getWallpaperType(characterModelType));
					Message msg = new Message();
					msg.what = SINGLE_DOWNLOAD_SUCCEEDED_MESSAGE;
					msg.obj = String.format("%s wallpaper available now.", characterStorefrontItem.characterModel.hrName);
					mDownloadHandler.sendMessage(msg);
				}
				else{
					Message msg = new Message();
					msg.what = SINGLE_DOWNLOAD_FAILED_MESSAGE;
					msg.obj = String.format("%s wallpaper download failed.", characterStorefrontItem.characterModel.hrName);
					mDownloadHandler.sendMessage(msg);
				}
				break;
				
			case CharacterStorefrontItem.TYPE_TONE:
				// A finished tone, successful or not, sends the succeeded code with no text, so
				// only a redraw follows.
				mDownloadHandler.sendEmptyMessage(SINGLE_DOWNLOAD_SUCCEEDED_MESSAGE);
				break;
			}
	}

	/**
	 * The progress value is written straight into the item (and a tone's sound, which a tone item
	 * reports) on the calling thread. Only the redraw
	 * is posted to mDownloadHandler, and getView later reads the value through
	 * getDownloadProgress.
	 */
	public void onDownloadProgress(CharacterStorefrontItem characterStorefrontItem, int progress) {
		characterStorefrontItem.downloadProgress = progress;
		if (characterStorefrontItem.isTone()) characterStorefrontItem.characterModel.sound.downloadProgress = progress;
		mDownloadHandler.sendEmptyMessage(DOWNLOAD_PROGRESSING_MESSAGE);
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it runs on that
	 * thread's looper. Download threads therefore reach the list only through messages, and every
	 * redraw happens here.
	 */
	private Handler mDownloadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            
            case DOWNLOAD_PROGRESSING_MESSAGE:
            	mListAdapter.invalidateVisibleListItems();
            	break;
            	
            // Start, success and failure share one path: an optional toast from msg.obj, then a
            // list rebuild.
            case SINGLE_DOWNLOAD_STARTED_MESSAGE:
            case SINGLE_DOWNLOAD_SUCCEEDED_MESSAGE:
            case SINGLE_DOWNLOAD_FAILED_MESSAGE:
            	// Only messages given a string toast; a start message or a tone success has none.
            	if(msg.obj != null)
            		Toast.makeText(instance, (String)msg.obj, Toast.LENGTH_SHORT).show();
            	mListAdapter.invalidateVisibleListItems();
            	break;
            }
        }
	};
}
