/*
 * Stands in for the platform media store with an in-memory list of rows, registered under
 * MediaStore.AUTHORITY so the app's media calls land here. insert() appends a copy of the values
 * and returns a 1-based id. query() and delete() match rows by their _data path against the first
 * selection argument. update() changes nothing. Tests read rows and call rowFor() to see what the
 * app registered.
 */
package com.syvavo.livewallpaper.sound_engine;

/*
 * TEST DOUBLE of the platform's media store as an app that targets SDK 19 (this one) sees it: it
 * accepts rows that name their file (_data). It takes the place of Robolectric's FakeMediaProvider,
 * which follows the scoped-storage rules of apps targeting SDK 29 and up and refuses _data.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LegacyMediaProvider extends ContentProvider {
	/**
	 * A row's id is its position plus one, so deleting a row renumbers every row after it.
	 */
	public final List<ContentValues> rows = new ArrayList<ContentValues>();

	public static LegacyMediaProvider install() {
		return Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
	}

	/** The row registered for a file, or null. */
	public ContentValues rowFor(String path) {
		for (ContentValues row : rows) {
			if (path.equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
				return row;
			}
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Answers the one query the app makes: the rows of a file ("_data=?"). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA });
		for (int i = 0; i < rows.size(); i++) {
			String path = rows.get(i).getAsString(MediaStore.MediaColumns.DATA);
			// The selection string is ignored. Only the first argument is compared with _data, and
			// null arguments return every row.
			if (selectionArgs == null || selectionArgs[0].equals(path)) {
				cursor.addRow(new Object[] { i + 1, path });
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The values are copied, so later changes by the caller do not alter the stored row.
		rows.add(new ContentValues(values));
		// The id is the new list size: the third insert returns a URI ending in 3.
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		for (Iterator<ContentValues> it = rows.iterator(); it.hasNext();) {
			// Expects a non-null first selection argument, and removes every row with that path,
			// not just the first.
			if (selectionArgs[0].equals(it.next().getAsString(MediaStore.MediaColumns.DATA))) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
