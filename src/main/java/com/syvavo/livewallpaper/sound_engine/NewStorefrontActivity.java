/*
 * Builds a storefront screen with one row for each PurchasableItem whose shouldShowItem() holds.
 * Each row's buttons open the keyboards market listing, open settings, or start a purchase through
 * whichever store Prefs flags for the build. Purchases reported by the InAppBillingService
 * observer or by the Amazon PurchasingManager observer all go through masterInAppItemPurchased,
 * which applies the item's side effects and rebuilds the rows. itemKnownAsPurchased is a snapshot
 * of purchase state taken by addAllPurchasedItems, which reads mPurchasableItems, so reloadViews
 * must have filled that list first; onCreate does this before any billing setup or onStart.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.marvel_avengers.R;
import com.syvavo.livewallpaper.marvel_avengers.ResourceManager;
import com.syvavo.livewallpaper.tools.AppRater;
import com.syvavo.livewallpaper.tools.FlurryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewStorefrontActivity extends Activity {
	private static final String LOGTAG = Prefs.createLogtag("NewStorefrontActivity"); 

	Activity thisActivity = this;
	
	private CharacterModel characterModel;

	/**
	 * Set to this in onCreate and used as the Context by click listeners and both purchase
	 * observers.
	 */
	private NewStorefrontActivity mInstance;
	private List<PurchasableItem> mPurchasableItems;
	
	private LayoutInflater mInflater;

	private LinearLayout bgTonesScreenRoot;

	private ImageButton btnSettings;

	private ImageView headerImageView;

	private LinearLayout itemContainer;

	/**
	 * Wait of 10 * 1000 = 10000 ms after a RESULT_OK purchase response; if no purchase state
	 * change arrives in that time, mPurchaseStateChangedTimeoutRunnable forces a
	 * restoreTransactions call.
	 */
	private static final int PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS = 10 * 1000;

	private Handler mHandler = null;
	private InAppPurchaseObserver mInAppPurchaseObserver = null;
	private InAppBillingService mBillingService = null;
	/**
	 * Only onBillingSupported(true) sets this to true; until then handleInAppPurchase logs an
	 * error instead of sending a purchase request.
	 */
	private boolean isBillingSupported = false;
	
	
	HashMap<String, Boolean> soundKnownAsPurchased = new HashMap<String, Boolean>();
	
	
	/**
	 * Maps each shown item's in-app id to its isItemPurchased() value at the last
	 * addAllPurchasedItems call; handleInAppItemPurchase uses it to skip items already known as
	 * purchased.
	 */
	HashMap<String, Boolean> itemKnownAsPurchased = new HashMap<String, Boolean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the window is built
		// with it; below Honeycomb the theme stays as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_NoActionBar);
		}
		super.onCreate(savedInstanceState);

		// Static app-wide data is set up before ResourceManager is queried for the character and
		// storefront images below.
		CustomApplication.initializeStaticAppWideData();

		setContentView(R.layout.new_storefront_activity_layout);

		mInstance = this;
		// reload the marvel character everytime the background tones screen is
		// opened
		characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_MAIN_AVENGERS);
		mInflater = getLayoutInflater();

		bgTonesScreenRoot = (LinearLayout) findViewById(R.id.new_storefront_screen_root);	
		itemContainer = (LinearLayout) findViewById( R.id.new_storefront_activity_item_container);

		// Must run before storefrontBg and storefrontHeader are read in the next lines, so they
		// hold the current storefront bitmaps.
		ResourceManager.reloadStorefrontImages();

		
		bgTonesScreenRoot.setBackgroundDrawable(new BitmapDrawable( ResourceManager.storefrontBg ));
		RelativeLayout header = (RelativeLayout) findViewById(R.id.new_storefront_header_layout);

		headerImageView = (ImageView) header.findViewById(R.id.custom_header_image);
		headerImageView.setImageBitmap( ResourceManager.storefrontHeader );

		btnSettings = (ImageButton) header.findViewById(R.id.btn_settings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryUtils.logEvent( "settings_header_button_pressed");
				Prefs.openSettingsActivity(mInstance);
			}
		});
		
		// Fills mPurchasableItems, which inAppBillingOnCreate relies on through
		// addAllPurchasedItems.
		reloadViews();

		
		
		if( Prefs.isMkSku() ){
			inAppBillingOnCreate();
		}

		// Count number of times activity opened
		AppRater.addClick(this);

	}
	
	/**
	 * Rebuilds the item list from PurchasableItem.TYPES and re-inflates every row, so it is also
	 * called after each purchase to refresh button states.
	 */
	private void reloadViews() {
		mPurchasableItems = new ArrayList<PurchasableItem>();
		
		for (int i = 0; i < PurchasableItem.TYPES.length; i++) {
			PurchasableItem item = new PurchasableItem(PurchasableItem.TYPES[i]);
			if (item.shouldShowItem()) {			
				mPurchasableItems.add( item );
			}
		}
		
		// finish() does not return from this method, so the code below still runs; with an empty
		// list the loop adds no rows.
		if( mPurchasableItems.isEmpty() ){
			finish();
		}
		
		itemContainer.removeAllViews();

		for (int i = 0; i < mPurchasableItems.size(); i++) {

		
			// Inflated with a null parent and not attached; the row is added to itemContainer
			// explicitly at the end of the loop.
			final RelativeLayout itemLayout = (RelativeLayout) mInflater.inflate(R.layout.new_store_item_layout, null, false);
			ImageView itemArtwork = (ImageView) itemLayout.findViewById(R.id.new_store_item_artwork);
			
			Button itemBtn = (Button) itemLayout.findViewById(R.id.new_store_purchase_btn);
			Button itemSettingsBtn = (Button) itemLayout.findViewById(R.id.new_store_settings_btn);
			final PurchasableItem item = mPurchasableItems.get(i);
			
			
			itemArtwork.setImageResource( item.getBgResId() );
			itemBtn.setBackgroundResource( item.getBtnResId() );
			itemBtn.setText("Get It");
		    // Only type 1 swaps the purchase button for the settings button once bought; other
		    // types keep the "Get It" button, whose listener then opens settings when the item is
		    // already purchased.
		    if( item.getType() == 1 &&  item.isItemPurchased() ){
		        itemBtn.setVisibility(View.GONE);
		        itemSettingsBtn.setVisibility( View.VISIBLE );
		    } else {
		        itemBtn.setVisibility(View.VISIBLE);
		        itemSettingsBtn.setVisibility( View.GONE );
		    }
			// Behaves like the purchase button listener below; the only difference is that it also
			// logs an analytics event for keyboard items.
			itemSettingsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( item.isKeyboard()) {
						FlurryUtils.logEvent( "keyboards_btn_get_it_pressed");
						Prefs.openAvengersKeyboardsInMarket(mInstance);
					} else {
						if( item.isItemPurchased() ){
							Prefs.openDCWSettingsActivity(mInstance);
						} else {
							handleInAppPurchase( item.getInAppItemId() );
						}
					}
				}
			});    
			
			itemBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( item.isKeyboard()) {
						Prefs.openAvengersKeyboardsInMarket(mInstance);
					} else {
						if( item.isItemPurchased() ){
							Prefs.openDCWSettingsActivity(mInstance);
						} else {
							handleInAppPurchase( item.getInAppItemId() );
						}
					}
				}
			});

			itemContainer.addView( itemLayout );
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Flurry analytics
		FlurryUtils.onStartSession(this);
		
		// The purchase snapshot is taken before the observer is registered, so updates delivered
		// to the observer are compared against current state.
		if( Prefs.isAzSku() ){
			// add all of the existing purchases to a list before adding button listeners and such
			addAllPurchasedItems();
			// A new observer is registered on every start; its onSdkAvailable callback starts the
			// purchase updates request.
			PurchasingManager.registerObserver(new AmazonPurchaseObserver() );	
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Flurry analytics
		FlurryUtils.onEndSession(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tears down billing only when onCreate set it up, since both check the same
		// Prefs.isMkSku() flag.
		if( Prefs.isMkSku() ){
			inAppBillingOnDestroy();
		} 
	}

	// IN APP PURCHASE CODE

	private class AmazonPurchaseObserver extends BasePurchasingObserver {
		/**
		 * SharedPreferences key for the last purchase updates offset, so later sessions fetch only
		 * newer updates.
		 */
		private static final String OFFSET = "offset";

		public AmazonPurchaseObserver() {
			super(mInstance);
		}

		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {

			// Loads the last offset from shared preferences and retrieves
			// purchase updates starting at that offset.
			final Offset offset = Offset.fromString(InAppUtils.getInAppPrefs(CustomApplication.getContext()).getString(OFFSET, Offset.BEGINNING.toString()));
			// On first use the stored value falls back to Offset.BEGINNING, so the whole purchase
			// history is requested.
			PurchasingManager.initiatePurchaseUpdatesRequest(offset);
		}

		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
			// The response is processed in an AsyncTask, so the preference writes happen off the
			// main thread, and onPostExecute runs the UI updates back on it.
			new PurchaseUpdatesAsyncTask().execute(new PurchaseUpdatesResponse[] { purchaseUpdatesResponse });
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			// Only a SUCCESSFUL status is acted on; any other status is ignored without feedback.
			final PurchaseResponse.PurchaseRequestStatus purchaseStatus = purchaseResponse.getPurchaseRequestStatus();
			switch (purchaseStatus) {
			case SUCCESSFUL:
				
				String sku = purchaseResponse.getReceipt().getSku();
				// The sku is stored in the in-app prefs first, then the shared purchase handling
				// runs.
				InAppUtils.updateAzInAppPrefs(mInstance, sku);
				masterInAppItemPurchased( sku );
				break;
			default:
				break;
			}
		}
		
		
		/**
		 * Applies revocations and entitled receipts in the background, saves the new offset, then
		 * hands the collected skus to masterInAppItemPurchased on the UI thread.
		 */
		private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
			/**
			 * Filled in doInBackground and read in onPostExecute; each task instance gets its own
			 * list.
			 */
			private List<String> skuList = new ArrayList<String>();
			
			@Override
			protected Boolean doInBackground(final PurchaseUpdatesResponse... params) {
				final PurchaseUpdatesResponse purchaseUpdates = params[0];
				SharedPreferences.Editor prefsEditor = InAppUtils.getInAppPrefs(CustomApplication.getContext()).edit();
				// Revoked skus are removed from prefs whatever the request status turns out to be.
				for (String sku : purchaseUpdates.getRevokedSkus()) {
					InAppUtils.removeAzInAppPrefs(mInstance, sku);
				}
				
				final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = purchaseUpdates.getPurchaseUpdatesRequestStatus();
				
				switch (status) {
				case SUCCESSFUL:
					for (final Receipt receipt : purchaseUpdates.getReceipts()) {
						final String sku = receipt.getSku();
						switch (receipt.getItemType()) {
						// Only ENTITLED receipts are recorded and reported; other item types are
						// skipped.
						case ENTITLED:
							InAppUtils.updateAzInAppPrefs(mInstance, sku);
							skuList.add( sku );
							break;
						default:
							break;
						}
						printReceipt(receipt);
					}

					// Saving the offset lets the next onSdkAvailable resume from here instead of
					// the beginning.
					final Offset newOffset = purchaseUpdates.getOffset();
					prefsEditor.putString(OFFSET, newOffset.toString());
					prefsEditor.commit();
					// When more updates remain, another request is made; its response comes back
					// through onPurchaseUpdatesResponse and starts a new task.
					if (purchaseUpdates.isMore()) {
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					}
					return true;
				default:
					break;
				}
				
				return false; // if unsuccessful, return false
			}
			
			@Override
			protected void onPostExecute( Boolean success ) {
				super.onPostExecute(success);
				// Each entitled sku goes through the same path as a live purchase; the
				// itemKnownAsPurchased guard in handleInAppItemPurchase skips skus already
				// recorded as purchased.
				if( success ){
					for( String sku : skuList ) {
						masterInAppItemPurchased( sku );
					}
				} else {
					return;
				}
			}
		}
	}
	
	private void printReceipt(final Receipt receipt) {
	}

	//////////////////////////////////////////////////////////////////////
	// IN APP PURCHASE HELPER METHODS
	
	
	private void handleInAppItemPurchase( String sku ){
		// Only items currently shown can match; a sku with no shown item does nothing.
		PurchasableItem item = getMatchingItem( sku );
		if( item != null ){
			// Side effects run only for an item the snapshot still marks as not purchased, so
			// repeated notifications for the same sku do not repeat toasts or sound changes.
			if( !itemKnownAsPurchased.get( item.getInAppItemId() ) ) {
				// The "ultimate_pack_upgrade" sku combines the clock widget and tone effects: it
				// applies the widget alarm sound if unlocked, refreshes the clock, selects
				// wallpaper type 1 and applies the character tone without toasts.
				if(sku.equals( "ultimate_pack_upgrade" )) {
					if( InAppUtils.isClockWidgetUnlocked() ) {
						Sound widgetAlarmSound = Sound.createClockWidgetAlarmSound();
						widgetAlarmSound.applySound(mInstance, RingtoneManager.TYPE_ALL, false);
					}

					sendBroadcast(new Intent("com.syvavo.livewallpaper.marvel_avengers.UPDATE_DIGITAL_CLOCK"));
					
					Prefs.setSelectedWallpaperType( 1 );
					
					handleTonePurchase( false );
					Toast.makeText(thisActivity, "Ultimate pack purchased!", Toast.LENGTH_LONG).show(); 
				} else if( sku.equals(PurchasableItem.getInAppItemId(0)) ){
					// For the item at index 0, the character's own wallpaper type becomes the
					// selected wallpaper.
					Prefs.setSelectedWallpaperType( characterModel.wallpaperType );
					Toast.makeText(thisActivity, String.format("%s wallpaper purchased!", characterModel.hrName), Toast.LENGTH_LONG).show(); 
				} else if( sku.equals(PurchasableItem.getInAppItemId(1)) ){
					if( InAppUtils.isClockWidgetUnlocked() ) {
						Sound widgetAlarmSound = Sound.createClockWidgetAlarmSound();
						widgetAlarmSound.applySound(mInstance, RingtoneManager.TYPE_ALL, false);
					}

					sendBroadcast(new Intent("com.syvavo.livewallpaper.marvel_avengers.UPDATE_DIGITAL_CLOCK"));					
					Toast.makeText(thisActivity, String.format("%s clock widget purchased!", characterModel.hrName), Toast.LENGTH_LONG).show();
					Toast.makeText(thisActivity, String.format("Avengers - Time Bomb tone added!", characterModel.hrName), Toast.LENGTH_LONG).show();
				} else if( sku.equals( PurchasableItem.getInAppItemId(2) ) ) {
					Toast.makeText(thisActivity, String.format("%s tone purchased!", characterModel.hrName), Toast.LENGTH_LONG).show(); 
					handleTonePurchase( false );
				}

				
				if( item != null ){
					FlurryUtils.logEvent( "in_app_item_purchased", item.toMap() );
				}
				
				// The snapshot is refreshed so later notifications for this sku are skipped, then
				// the rows are rebuilt to show the new button state.
				addAllPurchasedItems(); // recheck
				reloadViews();
			}
		}
	}
	
	/**
	 * Applies the current character's sound for RingtoneManager.TYPE_ALL; when showToast is true,
	 * toasts are shown before and after applying it.
	 */
	private void handleTonePurchase( boolean showToast ) {
		Sound soundPurchased = characterModel.sound;
		
		if (showToast) {
		    Toast.makeText(thisActivity, soundPurchased.getPurchasedToastString(), Toast.LENGTH_LONG).show();
		}
		
		characterModel.sound.applySound(mInstance, RingtoneManager.TYPE_ALL, false);				
		

		if( showToast ) {
		    Toast.makeText(thisActivity, String.format("%s %s available now.", characterModel.hrName, "ringtone"), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Linear search by in-app item id; returns null when no shown item matches.
	 */
	private PurchasableItem getMatchingItem(String sku) {
		for (int i = 0; i < mPurchasableItems.size(); i++) {
			PurchasableItem item = mPurchasableItems.get(i);
			if (item != null) {
				if (item.getInAppItemId().equals(sku)) {
					return item;
				}
			}
		}
		return null;
	}
	
	private void addAllPurchasedItems() {
		// Cleared first, so ids of items no longer shown drop out of the snapshot.
		itemKnownAsPurchased.clear(); // refresh everything
    	for( int i = 0; i < mPurchasableItems.size(); i++ ) {
    		PurchasableItem item = mPurchasableItems.get(i);
    		itemKnownAsPurchased.put( item.getInAppItemId() , item.isItemPurchased() ); 
    	}
	}

	/**
	 * Routes a purchase to the store flagged by Prefs, checked in the order isMkSku, isAzSku,
	 * isVzSku; if no flag is set, nothing happens.
	 */
	private void handleInAppPurchase( String sku ) {		
		if( Prefs.isMkSku() ){
			if (isBillingSupported) {
				// A false return from requestPurchase is only logged; no message is shown on
				// screen.
				if (!mBillingService.requestPurchase( sku, null)) {
					Log.e(LOGTAG, "in app billing not supported!");
				}
				
			} else {
				Log.e(LOGTAG, "in app billing not supported!");
			}
		} else if( Prefs.isAzSku() ){
			PurchasingManager.initiatePurchaseRequest( sku );
		} else if( Prefs.isVzSku() ){ // VERIZON
			// VerizonInAppActivity is started without the sku; the requested item is not passed to
			// it.
			Intent intent = new Intent( mInstance, VerizonInAppActivity.class );
			startActivity( intent );
		}
	}

	//////////////////////////////////////////////////////////////////////
	// IN APP PURCHASE BILLING STUFF

	private void testInAppPurchase( String sku ){
		
	}

	/**
	 * Creates the service only once; a second call keeps the existing instance.
	 */
	private void createService() {
		if (mBillingService == null) {
			mBillingService = new InAppBillingService();
			mBillingService.setContext(this);
			
		}
	}
	
	

	/**
	 * Unbinds and clears the reference, so a later createService would build a new instance.
	 */
	private void removeService() {
		if (mBillingService != null) {
			mBillingService.unbind();
			mBillingService = null;
		}
	}

	/**
	 * Restored transactions are reported through onPurchaseStateChange, which routes purchased
	 * items into masterInAppItemPurchased.
	 */
	private void restoreInAppPrefs() {
		mBillingService.restoreTransactions();
		Log.i(LOGTAG, "Checking for previously purchased content...");
	}

	/**
	 * The handler must exist before the observer that posts to it, and the observer is registered
	 * before checkBillingSupported so the asynchronous onBillingSupported result reaches it.
	 */
	private void inAppBillingOnCreate() {
		mHandler = new Handler();
		mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
		createService();

		ResponseHandler.register(mInAppPurchaseObserver);
		
		if (!mBillingService.checkBillingSupported()) {
			isBillingSupported = false;
		}
		
		addAllPurchasedItems();
	}

	/**
	 * Pending timeout callbacks are removed here because the runnable dereferences
	 * mBillingService, which removeService sets to null.
	 */
	private void inAppBillingOnDestroy() {
		removeService();
		ResponseHandler.unregister(mInAppPurchaseObserver);
		mInAppPurchaseObserver = null;
		mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
		mHandler = null;
		
	}
	
	private void masterInAppItemPurchased( String sku ) {
		// The pref is changed only to fire OnSharedPreferenceChangeListener callbacks elsewhere,
		// before the purchase itself is handled.
		Prefs.toggleInsignificantPrefToTriggerOnSharedPreferenceChanged();
		handleInAppItemPurchase( sku );
	}
	
	/**
	 * Handles purchase state changes
	 */
	private class InAppPurchaseObserver extends PurchaseObserver {

		public InAppPurchaseObserver(Handler handler) {
			// The handler is passed to PurchaseObserver along with the activity.
			super(NewStorefrontActivity.this.thisActivity, handler);
		}


		@Override
		public void onBillingSupported(boolean supported) {
			// On support, previous purchases are restored right away so owned items unlock without
			// a new purchase.
			if (supported) {
				restoreInAppPrefs();
				isBillingSupported = true;
			} else {
				isBillingSupported = false;
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			// Any state change cancels the pending timeout, because the awaited response has
			// arrived.
			mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				masterInAppItemPurchased( itemId );
			} 
		}

		/**
		 * Called with the response to a purchase request.
		 */
		@Override
		public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// Re-arms the timeout: if no state change follows within 10000 ms, the runnable
				// forces a restore.
				mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
				mHandler.postDelayed(mPurchaseStateChangedTimeoutRunnable, PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS);
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			} else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
			}
		}

		/**
		 * Called with the response to a restore transactions request.
		 */
		@Override
		public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// A successful restore also cancels the timeout, since it reports purchase states
				// directly.
				mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
			} else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
			}
		}
	}

	/**
	 * Runs on mHandler after the purchase-response timeout and asks the service to restore
	 * transactions, so a purchase whose state change never arrived is still picked up.
	 */
	private Runnable mPurchaseStateChangedTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(LOGTAG, "timeout waiting for purchase state change");
			Log.i(LOGTAG, "Forcing a check for purchased content...");
			mBillingService.restoreTransactions();
		}
	};

	private static final boolean SHOW_CHECKING_FOR_PREVIOUS_PURCHASED_TOAST = false;
}
