package com.taldenia.autozone;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Albums live in the app's own external pictures folder, so no storage permission is needed.
 */
class BaseAlbumDirFactory extends AlbumStorageDirFactory {
	private Context context;

	public BaseAlbumDirFactory(Context context) {
		this.context = context;
	}

	/**
	 * The folder is created when missing.
	 */
	@Override
	public File getAlbumStorageDir(String albumName) {
		File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), albumName);
		if (!dir.isDirectory()) {
			// mkdirs also creates any missing parent folders; a folder that is already there is
			// left as it is.
			dir.mkdirs();
		}
		return dir;
	}
}
