/*
 * Abstract hook that subclasses implement to map an album name to a directory.
 */
package com.taldenia.autozone;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
