/*
 * Shows a list of character entries under a header image with a settings button; touching a row
 * opens either the ultimate-pack screen or that character's storefront. In-app billing runs
 * through an InAppBillingService and an InAppPurchaseObserver that share mHandler.
 * handleInAppPurchase sends a request, and the observer's callbacks report the results. After an
 * accepted request, a delayed runnable forces restoreTransactions if no purchase-state change
 * arrives in time. inAppBillingOnCreate must run before inAppBillingOnDestroy, which dereferences
 * mHandler. Download callbacks become messages on mDownloadHandler, which refreshes the list on
 * its own looper's thread.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavo.billing.Consts;
import com.syvavo.billing.InAppBillingService;
import com.syvavo.billing.InAppUtils;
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

import java.util.HashMap;
import java.util.List;

public class StorefrontActivity extends ListActivity implements MediaPlayer.OnCompletionListener, IDownloadListener {

    /**
     * Tag passed to every Log call here, built by Prefs.createLogtag so it shares the app's tag
     * format.
     */
    private static final String LOGTAG = Prefs.createLogtag("StorefrontActivity");

    private static final boolean SHOW_CHECKING_FOR_PREVIOUS_PURCHASED_TOAST = false;
    
    private static final String LIST_STATE_KEY = "listState";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";
    
    private static final String CURRENT_SOUND_KEY = "currentSound";
    
    private ListView mListView;
    private LayoutInflater mInflater;
    private CustomListAdapter mListAdapter = null;
    private ViewGroup header;
    private ImageView headerImageView;
    private RelativeLayout bgTonesScreenRoot;
    private CharacterModel currentCharacterModel = null;
    private Parcelable mListState = null;
    private int mListPosition = 0;
    private int mItemPosition = 0;
    /**
     * The three toasts are created in onCreate and stay null before it; networkToast is shown
     * through showNetworkErrorToast.
     */
    MyToast networkToast = null;
    MyToast externalStoragePurchaseToast = null;
    MyToast externalStorageDownloadToast = null;
    /**
     * Outer activity reference for inner classes, where a bare this would mean the inner object,
     * as in the observer's super call and its toasts.
     */
    Activity thisActivity = this;

    /**
     * Set to this in onCreate; dialogs and toasts built before onCreate would see null.
     */
    private Context mContext;
    /**
     * Dialog id handled by onCreateDialog to build the purchase-type picker; removeDialog is
     * called with the same id.
     */
    private static final int DIALOG_ID_CHOOSE_PURCHASE_TYPE = 0;

    private ImageButton btnSoundToggle;
    private ImageButton btnSettings;
    private ImageView bgAudioList;

    /**
     * Created in inAppBillingOnCreate and nulled in inAppBillingOnDestroy; the observer posts and
     * cancels the purchase timeout on it.
     */
    private Handler mHandler = null;
    private InAppPurchaseObserver mInAppPurchaseObserver = null;
    private InAppBillingService mBillingService = null;
    private boolean isBillingSupported = false;
    HashMap<String, Boolean> soundKnownAsPurchased = new HashMap<String, Boolean>();
    /**
     * 10 * 1000 = 10000 ms, so the forced restore runs ten seconds after the last accepted
     * purchase request unless a response cancels it.
     */
    private static final int PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS = 10*1000;

    private void testInAppPurchase(String mProductId) {
    }
    
    /**
     * mProductId is not read, so every purchased item gets the same result: a toast, wallpaper
     * type set to 1 and the activity closed.
     */
    private void handleInAppItemPurchase(final String mProductId) {
        Toast.makeText(mContext, R.string.main_avengers_upgrade_purchased, Toast.LENGTH_LONG).show();
        Prefs.setSelectedWallpaperType(1);
        finish();
    }
    
    /**
     * A credit is spent only when Prefs reports credits; then the sound rechecks its purchased
     * flag. With no credits nothing happens, and onUIThread is not read.
     */
    private void handleSoundAcquisition(Sound sound, boolean onUIThread) {
        if (Prefs.areCreditsAvailable()) {
            InAppUtils.useCreditForTrack(sound.getFullPreviewFilename());
            sound.recheckPurchased();
        }
    }
    
    /**
     * Idempotent: a second call keeps the existing service, so there is at most one instance per
     * create/remove cycle. The context is set right after construction, before any billing call.
     */
    private void createService() {
        if (mBillingService == null) {
            mBillingService = new InAppBillingService();
            mBillingService.setContext(this);
        }
    }
    
    /**
     * Unbinds before dropping the reference, and nulls the field so a later createService builds a
     * fresh service.
     */
    private void removeService() {
        if (mBillingService != null) {
            mBillingService.unbind();
            mBillingService = null;
        }
    }

    /**
     * Requires mBillingService to be non-null. The outcome comes back through the observer, not as
     * a return value.
     */
    private void restoreInAppPrefs() {
        mBillingService.restoreTransactions();
        Log.i(LOGTAG, "Checking for previously purchased content...");
    }

    /**
     * Order matters: the handler must exist before the observer that takes it, and the service
     * must exist before checkBillingSupported is called. This call can only clear
     * isBillingSupported; it becomes true only later, in onBillingSupported.
     */
    private void inAppBillingOnCreate() {
        mHandler = new Handler();
        mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
        createService();
        ResponseHandler.register(mInAppPurchaseObserver);
        if (!mBillingService.checkBillingSupported()) {
            isBillingSupported = false;
        }
    }

    /**
     * Undoes inAppBillingOnCreate in reverse order. The pending timeout is removed before mHandler
     * is nulled, so the runnable cannot call restoreTransactions after the service is gone.
     */
    private void inAppBillingOnDestroy() {
        removeService();
        ResponseHandler.unregister(mInAppPurchaseObserver);
        mInAppPurchaseObserver = null;
        mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
        mHandler = null;
    }

    /**
     * Receives billing callbacks for this activity; it is registered with ResponseHandler in
     * inAppBillingOnCreate and unregistered in inAppBillingOnDestroy.
     */
    private class InAppPurchaseObserver extends PurchaseObserver {

        public InAppPurchaseObserver(Handler handler) {
            super(thisActivity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // When billing is supported, earlier purchases are restored first, then the flag that
            // handleInAppPurchase checks is set.
            if (supported) {
                restoreInAppPrefs();
                isBillingSupported = true;
            } else {
                isBillingSupported = false;
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
            // Any state change means the service answered, so the forced-restore timeout is
            // cancelled. Only PURCHASED goes on to the pref toggle and the purchase handler; other
            // states stop here.
            mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
            
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                /*
                 * Toggles a preference so that onSharedPreferenceChanged() listeners reload their views.
                 */
                Prefs.toggleInsignificantPrefToTriggerOnSharedPreferenceChanged();
                
                handleInAppItemPurchase(itemId);
            }
        }

        @Override
        public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // RESULT_OK restarts the timer. The remove before postDelayed keeps at most one
            // pending runnable, so two quick accepted requests leave one restore, ten seconds
            // after the second.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
                mHandler.postDelayed(mPurchaseStateChangedTimeoutRunnable, PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS);
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                // user cancelled: nothing to do
            } else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                Toast.makeText(thisActivity, "No network connection", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // A successful restore cancels the timeout. Codes other than OK and
            // SERVICE_UNAVAILABLE are ignored.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
            } else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                Toast.makeText(thisActivity, "No network connection", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Sends a purchase request only when onBillingSupported has reported support; the payload is
     * null. Either failure path only logs, so the user sees nothing.
     */
    private void handleInAppPurchase(final String mProductId) {
        if (isBillingSupported) {
            if (!mBillingService.requestPurchase(mProductId, null)) {
                Log.e(LOGTAG, "in app billing not supported!");
            }
        } else {
            Log.e(LOGTAG, "in app billing not supported!");
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // instance is set right after super.onCreate, before the click listener below can use it
        // to open settings.
        instance = this;
        
        // App-wide static data is initialized before ResourceManager images are read below.
        CustomApplication.initializeStaticAppWideData();

        setContentView(R.layout.storefront_list_activity_layout);
        mContext = this;

        networkToast = new MyToast(mContext, "Error: No network connection.", Toast.LENGTH_SHORT);
        externalStoragePurchaseToast = new MyToast(mContext, "Please insert/unmount an SD card to purchase", Toast.LENGTH_SHORT);
        externalStorageDownloadToast = new MyToast(mContext, "Please insert/unmount an SD card to download tones", Toast.LENGTH_SHORT);

        bgTonesScreenRoot = (RelativeLayout)findViewById(R.id.storefront_screen_root);
        // Images are reloaded before storefrontBg and storefrontHeader are read, so the background
        // and header use freshly loaded bitmaps.
        ResourceManager.reloadStorefrontImages();
        bgTonesScreenRoot.setBackgroundDrawable(new BitmapDrawable(ResourceManager.storefrontBg));

        mListView = getListView();
        mInflater = getLayoutInflater();

        RelativeLayout header = (RelativeLayout) mInflater.inflate(R.layout.storefront_list_header_layout, null, false);
        headerImageView = (ImageView)header.findViewById(R.id.custom_header_image);
        headerImageView.setImageBitmap(ResourceManager.storefrontHeader);

        btnSettings = (ImageButton)header.findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryUtils.logEvent("settings_header_button_pressed");
                Prefs.openSettingsActivity(instance);
            }
        });
        
        // The header is added as non-selectable (isSelectable false) and before setListAdapter,
        // which older ListView versions require for header views.
        mListView.addHeaderView(header, null, false);   

        mListAdapter = new CustomListAdapter();
        setListAdapter(mListAdapter);
    }
    
    /**
     * Holds this activity from onCreate on and is null before it; inner classes pass it to Prefs
     * to open other screens.
     */
    private StorefrontActivity instance;

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryUtils.onStartSession(this);
    }
        
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground; removeUltimatePackListing removes only when the
        // first row is the pack, so repeated calls remove nothing more.
        if (InAppUtils.verifiedUltimatePackUpgrade()) {
            mListAdapter.removeUltimatePackListing();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryUtils.onEndSession(this);
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        Dialog dialog = null;

        // Unknown dialog ids leave dialog null, so nothing is shown for them.
        switch (dialogId) {
        case DIALOG_ID_CHOOSE_PURCHASE_TYPE:
                ChoosePurchaseTypeDialog choosePurchaseTypeDialog = new ChoosePurchaseTypeDialog(mContext);
                dialog = choosePurchaseTypeDialog.create(dialogId);
            break;
        }
        return dialog;

    }

    /**
     * The Dialog this class extends is never shown; create builds and returns a separate themed
     * Dialog.
     */
    private class ChoosePurchaseTypeDialog extends Dialog {
        
        private Context context;
        /**
         * Starts at 0, matching the first entry that create marks selected, so confirming without
         * tapping buys the first item.
         */
        private int selectedPosition;
        
        protected ChoosePurchaseTypeDialog(Context context) {
            super(context);
            this.context = context;
        }

        public Dialog create(final int dialogId) {
            final Dialog dialog;
            dialog = new Dialog(mContext, R.style.Theme_Dialog_Custom);
            
            View customView = mInflater.inflate(R.layout.choose_purchase_type_alert_dialog_layout, (ViewGroup) findViewById(R.id.choose_purchase_type_alert_dialog_layout_root));
            dialog.setContentView(customView);
                 
            Button confirmBtn = (Button)customView.findViewById(R.id.choose_purchase_type_confirm_btn);
            ListView purchaseTypeListView = (ListView)customView.findViewById(R.id.choose_purchase_type_alert_dialog_listview);
            
            // Rows come from the second storefront item (index 1) of the TYPE_MAIN_AVENGERS
            // character. All flags are cleared, then entry 0 is marked, so one radio starts
            // filled.
            final ChoosePurchaseTypeDialogAdapter choosePurchaseListAdapter = new ChoosePurchaseTypeDialogAdapter(ResourceManager.getCharacter(CharacterModel.TYPE_MAIN_AVENGERS).storefrontItems.get(1));
            choosePurchaseListAdapter.resetSelection();
            choosePurchaseListAdapter.getItem(0).selected = true;
            purchaseTypeListView.setAdapter(choosePurchaseListAdapter);
            purchaseTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Single-choice rule: the remembered position is updated, every flag is
                    // cleared, only the tapped entry is set, then the list redraws its radio
                    // images.
                    selectedPosition = position;

                    choosePurchaseListAdapter.resetSelection();
                    choosePurchaseListAdapter.getItem(selectedPosition).selected = true;
                    choosePurchaseListAdapter.notifyDataSetChanged();
                }
            });
                    
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Removing the dialog on cancel makes the next showDialog rebuild it through
                    // onCreateDialog instead of reusing the cached one, so the selection starts
                    // over at 0.
                    removeDialog(dialogId);
                }
            });
            // This call also shows the dialog, so it is already visible when onCreateDialog
            // returns it.
            setDialogWindowSize(dialog);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
           
                @Override
                public void onClick(View v) {
                    // The chosen row index is turned into a product id by InAppUtils.getInAppItem,
                    // so row order must match that mapping. The dialog is then removed, so it is
                    // rebuilt next time.
                    handleInAppPurchase(InAppUtils.getInAppItem(selectedPosition));
                    removeDialog(dialogId);
                }
            });

            return dialog;
        }
    }
    
    /**
     * Selection lives in each entry's selected field, which getView reads to draw the radio state.
     */
    private class ChoosePurchaseTypeDialogAdapter extends BaseAdapter {

        private List<ChoosePurchaseTypeDialogListviewEntry> allChoosePurchaseTypeEntries = null;
        
        public ChoosePurchaseTypeDialogAdapter(CharacterStorefrontItem characterStorefrontItem) {
            allChoosePurchaseTypeEntries = characterStorefrontItem.getChoosePurchaseTypeDialogListviewEntries(false);
        }

        public void resetSelection() {
            for (int i = 0; i < allChoosePurchaseTypeEntries.size(); i++ ) {
                allChoosePurchaseTypeEntries.get(i).selected = false;
            }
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row view when one is given and inflates only when none is.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.choose_purchase_type_alert_dialog_listview_entry, null);
            }

            ChoosePurchaseTypeDialogListviewEntry choosePurchaseTypeEntry = getItem(position);
            TextView title = (TextView)v.findViewById(R.id.al_entry_title);
            TextView price = (TextView)v.findViewById(R.id.al_entry_price);
            TextView description = (TextView)v.findViewById(R.id.al_entry_description);
            ImageView radioButton = (ImageView)v.findViewById(R.id.al_radio_btn);
            Button button = (Button)v.findViewById(R.id.choose_purchase_type_confirm_btn);

            title.setText(choosePurchaseTypeEntry.title);
            price.setText(choosePurchaseTypeEntry.price);
            description.setText(choosePurchaseTypeEntry.description);            
            
            // Selected rows get a filled radio and the selected colour on title and price; the
            // description uses the same colour in both states.
            if (choosePurchaseTypeEntry.selected) {
                radioButton.setImageResource(R.drawable.btn_radio_filled);
                title.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
                price.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_selected_color));
            }
            else {
                radioButton.setImageResource(R.drawable.btn_radio_empty);
                title.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
                price.setTextColor(getResources().getColor(R.color.choose_purchase_type_top_line_normal_color));
            }
            description.setTextColor(getResources().getColor(R.color.choose_purchase_type_bottom_line_color));
            return v;
        }
    }
    
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Snapshots the window attributes, shows the dialog, then writes the snapshot back after
     * show(). Any dialog passed here becomes visible.
     */
    public void setDialogWindowSize(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Each row is a CharacterModel from ResourceManager.getAllCharacterEntries. Removing from that
     * list removes rows, and position doubles as the row id.
     */
    private class CustomListAdapter extends BaseAdapter {
        private List<CharacterModel> allCharacterEntries = null;

        public CustomListAdapter() {
            allCharacterEntries = ResourceManager.getAllCharacterEntries();
        }           
        
        @Override
        public int getCount() {
            return allCharacterEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return allCharacterEntries.get(position);
        }

        @Override
        public long getItemId(int position) {  
        return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are rebound here, so every bind resets the badge visibility and
            // installs a new touch listener for the current row's model.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.storefront_list_child_layout, null);
            }
            final CharacterModel characterModel = (CharacterModel) getItem(position);

            LinearLayout layout = (LinearLayout)v.findViewById(R.id.ic_text_lin_lay);
            final RelativeLayout bgLayer = (RelativeLayout) v.findViewById(R.id.storefront_list_child_rel_lay);

            ImageView characterBadge = (ImageView)v.findViewById(R.id.character_badge);
            ImageView characterName = (ImageView)v.findViewById(R.id.character_name_image);
            ImageView arrow = (ImageView)v.findViewById(R.id.arrow_image);

            bgLayer.setClickable(true);
            bgLayer.setFocusableInTouchMode(true);

            // GONE rather than INVISIBLE, so rows without a badge take no space for it.
            if (characterModel.hasBadge()) {
                characterBadge.setImageResource(characterModel.badgeId);
                characterBadge.setVisibility(View.VISIBLE);
            } else {
                characterBadge.setVisibility(View.GONE);
            }
            characterName.setImageResource(characterModel.nameId);
            arrow.setImageResource(R.drawable.arrow);
            
            bgLayer.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // DOWN and MOVE show the highlight; CANCEL clears it; UP clears it and opens
                    // the entry. These four return true so the row keeps the gesture; other
                    // actions return false.
                    boolean result = false;
                    int action = event.getAction();
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        bgLayer.setBackgroundResource(R.drawable.list_highlight);
                        result = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        bgLayer.setBackgroundResource(android.R.color.transparent);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        bgLayer.setBackgroundResource(android.R.color.transparent);
                        onClickHandler(characterModel);
                        result = true;
                        break;
                    }
                    return result;
                }
                
            });
            return v;
        }
        
        /**
         * Remembers the touched model. An ultimate-pack entry opens the phase-1 storefront with
         * its ultimate-pack dialog id; any other entry opens that character's storefront by type.
         */
        private void onClickHandler(CharacterModel characterModel) {
            currentCharacterModel = characterModel;

            if (currentCharacterModel.isUltimatePackEntry()) {
                Prefs.openStorefrontActivityPhase1(instance, StorefrontActivityPhase1.DIALOG_ID_ULTIMATE_PACK, false);
            } else {
                Prefs.openCharacterStorefrontActivity(instance, currentCharacterModel.type);
            }
        }

        /**
         * Marks the sound as playing first, so the read below shows the stop icon.
         */
        private void setPlayStopOverlay(Sound sound, ImageView iv) {
            sound.setPlaying(true);
            readTagPlayStopOverlay(sound, iv);
        }

        /**
         * Playing sounds show a visible stop icon; others hide the overlay entirely with GONE.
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
         * Clears every entry's playing flag before one refresh, so all overlays redraw together.
         */
        public void resetAllPlayStopButtons() {
            //reset states of all sounds first
            for (int i = 0; i < getCount(); i++) {
                Sound sound = (Sound)getItem(i);
                sound.setPlaying(false);
            }
            invalidateVisibleListItems();
        }   

        public void reloadItem(View v, CharacterModel characterModel) {
        }        
        
        /**
         * Both notifications are sent, so the ListView rebinds every visible row, and the touch
         * listeners with it.
         */
        public void invalidateVisibleListItems() {
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }               

        private void downloadAppropriateSounds(Sound sound) {
            // Both network and SD card must be available. If either check fails, the same
            // network-error toast is shown.
            if (Utils.isOnline() && Utils.isSdCardMounted()) {
                // Only TYPE_ALL_SOUNDS and TYPE_PACK start a download; other types do nothing.
                switch (sound.type) {
                    case Sound.TYPE_ALL_SOUNDS:
                        downloadAllSounds(instance);
                        break;
                    case Sound.TYPE_PACK:
                        downloadPackSounds(instance, sound.charType);
                        break;
                }
            }
            else {
                showNetworkErrorToast();
            }
        }

        private void downloadPackSounds(IDownloadListener downloadListenerIn, int charTypeIn) {
        }

        private void downloadAllSounds(final IDownloadListener downloadListenerIn) {
        }

        private Sound getPackSound(int charTypeIn) {
            return null;
        }
        
        private void removeBuyAllSoundWithPacks() {
            // Calls removePack for character types 0 through 5, six calls in all.
            for (int i = 0; i < 6; i++) {
                removePack(i);
            }
        }

        private void removePack(int charType) {
            allCharacterEntries.remove(getPackSound(charType));
        }

        /**
         * Checks only the first row, so the pack listing is expected at index 0. get(0) on an
         * empty list throws IndexOutOfBoundsException.
         */
        private void removeUltimatePackListing() {
            if (allCharacterEntries.get(0).type == CharacterModel.TYPE_ULTIMATE_PACK) {
                allCharacterEntries.remove(0);
                invalidateVisibleListItems();
            }
        }
    }
 
    /**
     * Called when media playback completes; resets all play/stop buttons.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mListAdapter.resetAllPlayStopButtons();
    }
    
    /**
     * Reuses the toast built in onCreate, so calling this before onCreate dereferences null.
     */
    public void showNetworkErrorToast() {
        networkToast.show();
    }
    
    /**
     * Distinct message codes that mDownloadHandler switches on; any other what value is ignored.
     */
    private static final int SINGLE_SOUND_DOWNLOAD_STARTED_MESSAGE = 10;
    private static final int SINGLE_SOUND_DOWNLOAD_SUCCEEDED_MESSAGE = 20;
    private static final int DOWNLOAD_PROGRESSING_MESSAGE = 30;

    @Override
    public void onDownloadStarted(CharacterStorefrontItem item, int charType, int type) {
        // Only an empty message is sent; the handler refreshes the list from the current item
        // state, not from these arguments.
        mDownloadHandler.sendEmptyMessage(SINGLE_SOUND_DOWNLOAD_STARTED_MESSAGE);
    }

    @Override
    public void onDownloadFinished(CharacterStorefrontItem item, boolean success, int charType, int type) {
        // Failed downloads send no message, so the list is not refreshed on failure.
        if (success) {
            mDownloadHandler.sendEmptyMessage(SINGLE_SOUND_DOWNLOAD_SUCCEEDED_MESSAGE);
        }
    }

    @Override
    public void onDownloadProgress(CharacterStorefrontItem item, int progress) {
        // Progress is stored on the item before the message is sent, so the refresh reads the new
        // value.
        item.downloadProgress = progress;
        mDownloadHandler.sendEmptyMessage(DOWNLOAD_PROGRESSING_MESSAGE);
    }
    

    /**
     * Built when the activity is constructed, so it uses that thread's looper. All three codes do
     * the same full refresh.
     */
    private Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SINGLE_SOUND_DOWNLOAD_STARTED_MESSAGE:
                    mListAdapter.invalidateVisibleListItems();
                    break;
                case SINGLE_SOUND_DOWNLOAD_SUCCEEDED_MESSAGE:
                    mListAdapter.invalidateVisibleListItems();
                    break;
                case DOWNLOAD_PROGRESSING_MESSAGE:
                    mListAdapter.invalidateVisibleListItems();
                    break;
            }
        }        
    };
    
    /**
     * Scheduled by onRequestPurchaseResponse on RESULT_OK. It is cancelled by a purchase-state
     * change, a successful restore or inAppBillingOnDestroy, and otherwise forces a restore.
     */
    private Runnable mPurchaseStateChangedTimeoutRunnable = new Runnable() {
        
        @Override
        public void run() {
            Log.i(LOGTAG, "timeout waiting for purchase state change");
            Log.i(LOGTAG, "Forcing a check for purchased content...");

            //calling this results in a callback in PurchaseObserver.onRestoreTransactionsResponse
            mBillingService.restoreTransactions();
        }
    };
    
    /**
     * Same single-choice pattern as the purchase-type adapter, but over an array from
     * ResourceManager; selection is held in each entry's selected flag.
     */
    private class ApplyAsDialogAdapter extends BaseAdapter {

        private ApplyAsDialogListviewEntry[] allApplyAsEntries = null;

        public ApplyAsDialogAdapter() {
            allApplyAsEntries = ResourceManager.getApplyAsDialogListviewEntryArray();

        }

        @Override
        public int getCount() {
            return allApplyAsEntries.length;
        }

        /**
         * Clears every flag so the caller can then set exactly one selected entry.
         */
        public void resetSelection() {
            for (int i = 0; i < allApplyAsEntries.length; i++) {
                allApplyAsEntries[i].selected = false;
            }
        }

        @Override
        public ApplyAsDialogListviewEntry getItem(int position) {
            return allApplyAsEntries[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.apply_as_alert_dialog_listview_entry, null);
            }

            ApplyAsDialogListviewEntry applyAsEntry = getItem(position);
            ImageView icon = (ImageView)v.findViewById(R.id.al_entry_icon);
            TextView applyAsName = (TextView)v.findViewById(R.id.al_entry_name);
            ImageView radioButton = (ImageView)v.findViewById(R.id.al_radio_btn);

            // Entries without an icon get a null bitmap, so a recycled row does not keep the
            // previous entry's icon.
            if (applyAsEntry.hasIcon()) {
                icon.setImageResource(applyAsEntry.iconResId);
            } else {
                icon.setImageBitmap(null);
            }
            applyAsName.setText(applyAsEntry.name);
            // Selected entries get the filled radio and selected colour; others get the empty
            // radio and normal colour, so recycled rows never keep the wrong state.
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
}
