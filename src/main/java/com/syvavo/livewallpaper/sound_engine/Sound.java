/*
 * Represents one row of the tone list, classed by type (single tone, character pack, all tones,
 * all soundboard), from which it derives titles, button labels, prices, toast text and analytics
 * maps. Every file name is derived from filenameInternal: a bundled asset name with ".mp3",
 * prefixed preview and short-clip names, and a downloaded copy named from KeyTools.md5 of the
 * internal name under a Prefs root. applySound copies the tone into the public ringtone folder,
 * finds or adds its MediaStore row and can make it a system default. Instances travel as
 * Parcelables, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.tools.KeyTools;
import com.syvavo.livewallpaper.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public class Sound implements Parcelable {
	public static final String ALL_SOUNDS_TITLE =  "All Tones";
	public static final String ALL_SOUNDBOARD_SOUND_TITLE =  "Soundboard";
	private static final String LOGTAG = "Sound";
	private static final String ARTIST = "Marvel Avengers";
	private static final String PREFIX = "Avengers";
	/**
	 * Display strings only; nothing here computes or charges them.
	 */
	public static final String PRICE_SINGLE = "$0.99";
	public static final String PRICE_SOUNDBOARD_ALL = "$1.99";
	public static final String PRICE_PACK = "$1.99";
	public static final String PRICE_ALL = "$4.99";
	public static final String PREFIX_PREVIEW = "preview";
	public static final String PREFIX_SOUND = "sound";
	public static final String KEY_CHARACTER = "character";
	public static final String KEY_ENTRY_TYPE = "entry_type";
	public static final String KEY_PURCHASED = "purchased";
	public static final String KEY_TRACK_PREVIEW = "preview";
	public static final String KEY_TRACK_LIVE = "live";
	public static final String KEY_TONE_TITLE = "tone_title";
	public static final String KEY_CATALOG_ID = "catalog_id";
	/**
	 * Entry type codes (10 to 13) kept apart from the purchase codes (-1, 20 to 23) so the two
	 * kinds cannot be confused.
	 */
	public static final int TYPE_ALL_SOUNDS = 10;
	public static final int TYPE_PACK = 11;
	public static final int TYPE_SINGLE_SOUND = 12;
	public static final int TYPE_ALL_SOUNDBOARD_SOUND = 13;
	public final static int PURCHASED_TYPE_NOT_PURCHASED = -1;
	public final static int PURCHASED_TYPE_ALL_SOUNDS = 20;
	public final static int PURCHASED_TYPE_PACK = 21;
	public final static int PURCHASED_TYPE_SINGLE_SOUND = 22;
	public final static int PURCHASE_TYPE_ALL_SOUNDBOARD = 23;
	public static final String TYPE_ALL_SOUNDS_STRING = "buy_all";
	public static final String TYPE_PACK_STRING = "character_pack";
	public static final String TYPE_SINGLE_SOUND_STRING = "character_tone";
	public static final String TYPE_ALL_SOUNDBOARD_SOUND_STRING = "all_soundboard";
	public String catalogId;
	public int charType;
	public int iconResId;
	public int type;
	public int purchasedType;
	public int orderNumber;
	private boolean playing;
	public boolean purchased;
	public boolean downloadingAsset;
	public int downloadProgress;
	public boolean isInitialPlayablePreview;
	private String title;
	private String filenameInternal;
	private String characterName;
	private String filenameObfuscated;
	private String filenameInAppUpgrade;
	private String filenameAsset;
	private List<ChoosePurchaseTypeDialogListviewEntry> choosePTListEntries = null;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, turning the 1/0 ints back into
	 * booleans; the purchase-type list entries are not carried across.
	 */
	public Sound(Parcel source) {
		catalogId = source.readString();
		filenameInternal = source.readString();
		filenameObfuscated = source.readString();
		filenameInAppUpgrade = source.readString();
		filenameAsset = source.readString();
		title = source.readString();
		characterName = source.readString();
		charType = source.readInt();
		iconResId = source.readInt();
		orderNumber = source.readInt();
		playing = source.readInt() == 1;
		purchased = source.readInt() == 1;
		downloadingAsset = source.readInt() == 1;
		downloadProgress = source.readInt();
		type = source.readInt();
		purchasedType = source.readInt();
		isInitialPlayablePreview = source.readInt() == 1;
	}

	/**
	 * Its internal name contains "clock_widget_timebomb", which applySound maps to a bundled asset
	 * instead of a downloaded file.
	 */
	public static Sound createClockWidgetAlarmSound() {
		return new Sound("Time Bomb", -1, "", "clock_widget_timebomb_alarm");
	}
	
	/**
	 * Every instance starts as a single tone with an empty title and -1 for icon and order.
	 * Internal name "x" gives asset "x.mp3", preview "preview_x.mp3" and short clip "sound_x.mp3".
	 * Nothing here sets purchased, so it stays false unless a caller sets the public field.
	 */
	public Sound(String characterName, int charType, String catalogId,
			String filenameInternal) {		
		this.characterName = characterName;
		this.charType = charType;
		this.type = TYPE_SINGLE_SOUND;
		this.iconResId = -1;
		this.catalogId = catalogId;
		this.filenameInternal = filenameInternal;
		this.filenameObfuscated = KeyTools.md5(filenameInternal);		
		this.filenameInAppUpgrade = "";
		this.filenameAsset = filenameInternal + ".mp3";
		this.title = "";
		this.orderNumber = -1;
		this.playing = false;
		downloadingAsset = false;
		downloadProgress = 0;		
		isInitialPlayablePreview = isInitialPlayablePreview();
		recheckPurchased();
	}
	
	public List<ChoosePurchaseTypeDialogListviewEntry> getChoosePurchaseTypeDialogListviewEntries(){
		return choosePTListEntries;		
	}
	
	/**
	 * Gives -1 when type matches none of the four entry codes.
	 */
	public int getListEntryCountWithSoundboard() {
		int count = -1;
		switch (type) {
		case TYPE_ALL_SOUNDS:
			count = 2;
			break;
		case TYPE_PACK:
			count = 3;
			break;
		case TYPE_SINGLE_SOUND:
			count = 4;
			break;
		case TYPE_ALL_SOUNDBOARD_SOUND:
			count = 2;
			break;
		}
		
		return count;
	}
	
	public boolean isBuyAllEntry(){
		return type == TYPE_ALL_SOUNDS;		
	}
	
	public boolean isAllSoundboardSoundEntry(){
		return type == TYPE_ALL_SOUNDBOARD_SOUND;		
	}


	public boolean isPackEntry(){
		return type == TYPE_PACK;
	}


	public boolean isPreviewPlayable(){
		return type == TYPE_SINGLE_SOUND;
	}

	/**
	 * @return if Initial playable preview is enabled
	 */
	private boolean isInitialPlayablePreview(){
		return false;
	}

	public boolean isSingleSoundEntry(){
		return type == TYPE_SINGLE_SOUND;
	}

	/**
	 * Used as both the MediaStore title and display name in applySound.
	 */
	public String getPrefixedFullName() {
		return String.format("%s - %s", PREFIX, characterName);
	}
	
	/**
	 * The two aggregate types use title, while pack and single tone use the character name; an
	 * unknown type gives null.
	 */
	public String getFullName() {
		String name = null;
		switch (type) {
		case TYPE_ALL_SOUNDS:
			name = title;
			break;
		case TYPE_PACK:
			name = characterName;
			break;
		case TYPE_SINGLE_SOUND:
			name = characterName;
			break;	
		case TYPE_ALL_SOUNDBOARD_SOUND:
			name = title;
			break;	
		}
		
		return name;
	}
	
	/**
	 * For a single tone with character "N" this gives "'N' tone purchased!"; an unknown type gives
	 * null.
	 */
	public String getPurchasedToastString(){
		String purchasedToastString = null;
		switch (type) {
		case TYPE_ALL_SOUNDS:
			purchasedToastString =String.format("%s purchased!", getFullName());
			break;
		case TYPE_PACK:
			purchasedToastString = String.format("All '%s' tones purchased!", getFullName());
			break;
		case TYPE_SINGLE_SOUND:
			purchasedToastString = String.format("'%s' tone purchased!", getFullName());
			break;	
		case TYPE_ALL_SOUNDBOARD_SOUND:
			purchasedToastString = String.format("%s purchased!", getFullName());
			break;	
		}
		
		return purchasedToastString;
	}
	
	public String getShortClipFilename(){
		return String.format("%s_%s", PREFIX_SOUND, filenameAsset);		
	}
	
	public String getFullPreviewFilename(){
		return String.format("%s_%s", PREFIX_PREVIEW, filenameAsset);		
	}
	
	/**
	 * The format joins the content root, a dot and the hashed name; downloadedVersionExists and
	 * getFullFilename both rely on this path.
	 */
	public String getFullPurchasedPreviewFilename(){
		return String.format("%s.%s", Prefs.CONTENT_ROOT, filenameObfuscated);
	}
	
	public String getFullPurchasedTemporaryPreviewFilename(){
		return String.format("%s.%s", Prefs.EXTERNAL_STORAGE_ROOT, filenameObfuscated);
	}
	
	public boolean downloadedVersionExists() {
		return Utils.canRead(getFullPurchasedPreviewFilename());
	}

	/**
	 * The downloaded copy is chosen only when the SD card is mounted and that file is readable;
	 * otherwise the bare preview asset name is returned, not a full path.
	 */
	public String getFullFilename() {
		String filename = null;
		if(Utils.isSdCardMounted() && isHighQualityVersionAvailableToPlay()){
			filename = getFullPurchasedPreviewFilename();
		}
		else
			filename = getFullPreviewFilename();
		return filename;
	}

	public boolean isHighQualityVersionAvailableToPlay() {
		return downloadedVersionExists();
	}
	
	public void setPlaying(boolean newValue) {
		playing = newValue;
	}

	public boolean isPlaying() {
		return playing;
	}
	
	public boolean isDownloadingAsset(){
		return downloadingAsset;
	}
	
	public int getDownloadProgress(){
		return downloadProgress;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getAudioListTitle() {
		return getBaseTitle();
	}

	/**
	 * The constructor leaves title empty, so a single tone for character "N" shows as "N - " until
	 * title is set.
	 */
	private String getBaseTitle(){
		String returnTitle = "";
		switch (type) {
		case TYPE_ALL_SOUNDS:
			returnTitle = "Unlock All Tones";
			break;
		case TYPE_PACK:
			returnTitle = String.format("All %s Tones", characterName);
			break;
		case TYPE_SINGLE_SOUND:
			returnTitle = String.format("%s - %s", characterName, title);
			break;
		case TYPE_ALL_SOUNDBOARD_SOUND:
			returnTitle = "Unlock Soundboard";
			break;
		}
		return returnTitle;
	}
	
	/**
	 * An unbought entry says BUY. A bought single tone that is not downloading and has no readable
	 * copy says RETRY; any other bought entry says APPLY.
	 */
	public String getPurchaseOrApplyAsTitle(){
		String buttonTitle = "BUY";
		if(purchased){			
			buttonTitle = "APPLY";
			if(!downloadingAsset && isSingleSoundEntry() && !isHighQualityVersionAvailableToPlay()){
				buttonTitle = "RETRY";
			}	
		}
		return buttonTitle;
	}
	
	public String getPurchaseAmountByType(){
		String amount = null;
		switch(type){
		case TYPE_ALL_SOUNDS:
			amount = PRICE_ALL;
			break;
		case TYPE_PACK:
			amount = PRICE_PACK;
			break;
		case TYPE_SINGLE_SOUND:
			amount = PRICE_SINGLE;
			break;
		case TYPE_ALL_SOUNDBOARD_SOUND:
			amount = PRICE_SOUNDBOARD_ALL;
			break;
		}
		return amount;
	}
	
	/**
	 * Keyed by purchase code rather than entry type; an unrecognized code gives null.
	 */
	public String getPurchaseAmountByPurchaseType(int purchaseTypeIn){
		String amount = null;
		switch(purchaseTypeIn){
		case PURCHASED_TYPE_ALL_SOUNDS:
			amount = PRICE_ALL;
			break;
		case PURCHASED_TYPE_PACK:
			amount = PRICE_PACK;
			break;
		case PURCHASED_TYPE_SINGLE_SOUND:
			amount = PRICE_SINGLE;
			break;
		case PURCHASE_TYPE_ALL_SOUNDBOARD:
			amount = PRICE_SOUNDBOARD_ALL;
			break;
		}
		return amount;
	}

	public int getOrderNumber() {
		return orderNumber;
	}
	
	public void recheckPurchased(){		
	}
	

	private void setPurchasedType() {
	}

	
	/**
	 * Copies the tone into the public folder, ensures exactly one MediaStore row for that path,
	 * then sets the row as default for soundType, or for alarm, notification and ringtone when
	 * soundType is RingtoneManager.TYPE_ALL.
	 */
	public void applySound(Context context, int soundType, boolean setAsActive) {
		try {
			// Failure to create the folder is only logged and the method goes on.
			Utils.createNewDir(Prefs.PUBLIC_RINGTONES_PATH);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The copy target and the MediaStore DATA value share this path, so the query below finds
		// rows made by earlier calls.
		String filepath = String.format("%s.%s", Prefs.PUBLIC_RINGTONES_PATH, filenameObfuscated);		
		File ringtoneFile = new File(filepath);
		
		if(shouldSaveInRingtoneFolder()){
			
			InputStream in = null;
			OutputStream out = null;
			try {
				AssetManager assetManager = context.getAssets();
				// Only these two internal names have bundled assets. Any other sound copies the
				// tone that was fetched after its purchase.
				if(filenameInternal.contains("main_avengers")){
					in = assetManager.open("hq_main_avengers_tone.mp3");
				}
				else if(filenameInternal.contains("clock_widget_timebomb")){
					in = assetManager.open("clock_widget_timebomb_alarm.mp3");
				}
				else{
					in = new FileInputStream(getFullPurchasedPreviewFilename());
				}

				// FileOutputStream replaces any existing file at this path.
				out = new FileOutputStream(filepath);
				Utils.copyFile(in, out);
				
			} catch(FileNotFoundException e) {
			    e.printStackTrace();
			    return;
			    	} catch(IOException e) {
					e.printStackTrace();
					return;
				}
		}
		
		boolean shouldDeleteContent = false;
		boolean shouldAddContent = false;
		int contentId = -1;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, filepath);
		// Size is read after the copy, so it reflects the file just written.
		values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(ringtoneFile.length()));
		
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.MediaColumns.TITLE, getPrefixedFullName());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, getPrefixedFullName());
		values.put(MediaStore.Audio.Media.ARTIST, ARTIST );
		
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Chooses the MediaStore audio table that matches the volume holding filepath.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(filepath);

		Cursor cur = null;		
		try{
			// A null cursor throws inside this try and takes the same early return as a failed
			// query.
			cur = context.getContentResolver().query(uri, null,  MediaStore.MediaColumns.DATA+"=?", new String[]{filepath}, null);
			int count = cur.getCount();
			if(count <= 0){
				// Was not found, add it
				shouldAddContent = true;
			}
			else if(count > 1){
				// Remove all matching rows and add it
				shouldDeleteContent = true;
				// Duplicates collapse to one fresh row: all rows with this path are deleted, then
				// one is inserted.
				shouldAddContent = true;
			}
			else if(count == 1){
				// Found exactly 1 entry matching filename, reuse its id
				int idColumnIndex = cur.getColumnIndex(MediaStore.MediaColumns._ID);
				int rowId = -1;
				if(cur.moveToFirst()){
					// If moveToFirst fails, the id stays -1 and the reused uri ends in -1.
					rowId = cur.getInt(idColumnIndex);
				}
				contentId = rowId;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// With no answer from the media store there is no row to set as the default.
			return;
		}
		finally{
			if(cur != null){
				cur.close();
			}
		}
		if(shouldDeleteContent){
			deleteContent(context, filepath, uri);
		}
		Uri newUri = null;
		if(shouldAddContent){
			newUri = context.getContentResolver().insert(uri,  values);
		}
		else{						
			Uri.Builder builder = uri.buildUpon();			
			// Reuses the found row, so id 42 gives the table uri with "/42" appended.
			builder.appendPath(String.valueOf(contentId));
			newUri = builder.build();
		}
		if(setAsActive){
			// TYPE_ALL is not passed on directly; each of the three categories is set separately
			// with the same uri.
			if(soundType == RingtoneManager.TYPE_ALL){
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
			}
			else{
				RingtoneManager.setActualDefaultRingtoneUri(context, soundType, newUri);
			}
		}
	}
	

	/**
	 * File.list returns null when the folder is missing or unreadable, which counts as needing a
	 * copy. Otherwise it copies unless a listed name equals the hashed name exactly.
	 */
	public boolean shouldSaveInRingtoneFolder() {
		File ringtoneDirFiles = new File(Prefs.PUBLIC_RINGTONES_PATH);
		
		String[] fileNames = ringtoneDirFiles.list();
		if(fileNames == null || fileNames.length <= 0)
			return true;
		
		for(String fileName : fileNames){
			if(filenameObfuscated.equals(fileName)){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the number of MediaStore rows removed whose DATA equals filepath.
	 */
	public static int deleteContent(Context context, String filepath, Uri uri) {		
		return context.getContentResolver().
				delete(uri, MediaStore.MediaColumns.DATA+"=?", new String[]{filepath});
	}
	
	

	/**
	 * Overloads rather than overrides Object.equals, so only calls whose argument is typed as
	 * Sound use this; collection lookups and hashCode keep Object's identity rules.
	 */
	public boolean equals(Sound anotherSound) {
		return filenameInternal.equals(anotherSound.filenameInternal);
	}
		
	
	@SuppressWarnings("unused")
	private String lookupLogName(int type){
		switch(type){
		case RingtoneManager.TYPE_RINGTONE:
			return "TYPE_RINGTONE";
		case RingtoneManager.TYPE_ALARM:
			return "TYPE_ALARM";
		case RingtoneManager.TYPE_NOTIFICATION:
			return "TYPE_NOTIFICATION";
		case RingtoneManager.TYPE_ALL:
			return "TYPE_ALL";				
		}
		return null;
	}
	
	public String getInAppItemName() {
		return null;
	}

	/**
	 * A download is needed only when none is in progress and no readable downloaded copy exists.
	 */
	public boolean shouldDownloadSound() {
		boolean shouldDLSound = true;
		if(downloadingAsset){
			shouldDLSound= false;
		}		
		else if(isHighQualityVersionAvailableToPlay()){
			shouldDLSound = false;
		}
		
		return shouldDLSound;
	}

	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Every map carries the entry type and purchased as "yes" or "no". Packs add the character,
	 * and single tones also add the tone title and catalog id. An unknown type maps the entry type
	 * to null.
	 */
	public HashMap<String,String> toMap(){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(KEY_ENTRY_TYPE, lookupTypeString());
		map.put(KEY_PURCHASED, purchased ? "yes" : "no");		
		switch (type) {
		case TYPE_ALL_SOUNDS:
			break;
		case TYPE_PACK:
			map.put(KEY_CHARACTER, characterName);
			break;
		case TYPE_SINGLE_SOUND:
			map.put(KEY_CHARACTER, characterName);
			map.put(KEY_TONE_TITLE, title);
			map.put(KEY_CATALOG_ID, catalogId);
			break;	
		}
		
		return map;
	}
	
	private String lookupTypeString(){
		String typeString = null;
		switch(this.type){
		case TYPE_ALL_SOUNDS:
			typeString = TYPE_ALL_SOUNDS_STRING;
			break;
		case TYPE_PACK:
			typeString = TYPE_PACK_STRING;
			break;
		case TYPE_SINGLE_SOUND:
			typeString = TYPE_SINGLE_SOUND_STRING;
			break;
		case TYPE_ALL_SOUNDBOARD_SOUND:
			typeString = TYPE_ALL_SOUNDBOARD_SOUND_STRING;
			break;		
		}
		return typeString;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(catalogId);
		dest.writeString(filenameInternal);
		dest.writeString(filenameObfuscated);
		dest.writeString(filenameInAppUpgrade);
		dest.writeString(filenameAsset);
		dest.writeString(title);
		dest.writeString(characterName);
		dest.writeInt(charType);
		dest.writeInt(iconResId);
		dest.writeInt(orderNumber);
		dest.writeInt(playing ? 1 : 0);
		dest.writeInt(purchased ? 1 : 0);
		dest.writeInt(downloadingAsset ? 1 : 0);
		dest.writeInt(downloadProgress);
		dest.writeInt(type);
		dest.writeInt(purchasedType);
		dest.writeInt(isInitialPlayablePreview ? 1 : 0);
	}
	
	/**
	 * Unparcelling finds it through CREATOR.
	 */
	public static final Creator<Sound> CREATOR = new MyCreator();

	/**
	 * createFromParcel delegates to the Parcel constructor, and newArray gives an empty typed
	 * array of the requested size.
	 */
	public static class MyCreator implements Creator<Sound>{

		@Override
		public Sound createFromParcel(Parcel source) {
			return new Sound(source);
		}

		@Override
		public Sound[] newArray(int size) {
			return new Sound[size];
		}
		
	}

}
