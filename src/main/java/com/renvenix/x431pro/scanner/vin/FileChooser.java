/*
 * Resolves an image URI into a filesystem path, reading the path directly for file URIs and
 * querying the content resolver's data column for content URIs.
 */
package com.renvenix.x431pro.scanner.vin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the URI an image chooser returns into a file path.
 */
public class FileChooser {

	/**
	 * A file URI gives its path; a content URI gives the file its provider names in the data
	 * column. Anything else gives null.
	 */
	public static String getPath(Context context, Uri uri) {
		// A null scheme fails both comparisons and ends with null.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			// The resolver can return no cursor, and an empty cursor skips the return; both cases
			// fall through to null.
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					}
				} finally {
					// Runs even after the return above, so the cursor is closed on every path.
					cursor.close();
				}
			}
		}
		return null;
	}
}
