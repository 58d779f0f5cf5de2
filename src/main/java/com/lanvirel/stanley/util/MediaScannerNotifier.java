package com.lanvirel.stanley.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Hands a file to the media scanner and, once it is scanned, opens a viewer for it.
 */
public class MediaScannerNotifier implements MediaScannerConnection.OnScanCompletedListener {

	private final Context mContext;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		mContext = context;
		MediaScannerConnection.scanFile(context, new String[] {path}, new String[] {mimeType}, this);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
