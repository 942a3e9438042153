/*
 * Content provider whose only working pieces are getType, which maps a URI's file extension to a
 * MIME type, and onCreate, which makes the data folder under the app's external files directory.
 * FileUtils.getMimeType also builds an instance directly just to call getType.
 */
package com.lanvalix.brytewave.highered.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Content provider that only reports MIME types and creates the data directory;
 * all data operations are unsupported.
 */
public class DiskFileContentProvider extends ContentProvider {

	/**
	 * Folder name that onCreate creates under the external files directory.
	 */
	private static String DATA_DIR_NAME = "Brytewave_Data";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri uri) {
		// getFileExtensionFromUrl takes the extension from the URI text. For example
		// .../book/ch1.html gives html, which MimeTypeMap maps to text/html. With no extension, or
		// one MimeTypeMap doesn't know, the result is null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		return(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public boolean onCreate() {
		File f = new File(getContext().getExternalFilesDir(null).getPath() + File.separator + DATA_DIR_NAME);
		// mkdir makes only the last folder level and its result is ignored. It returns false when
		// the folder already exists, and onCreate reports success either way.
		f.mkdir();

		return(true);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
