package ru.beldavo.rtuprototype.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Files of cached images, one per uri, in the app's cache folder.
 */
public class FileCache {
    private final File mCacheDir;

    public FileCache(Context context) {
        mCacheDir = new File(context.getCacheDir(), "images");
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    /**
     * The cache file for the uri, named from its hash; it may not exist yet.
     */
    public File getFile(Uri uri) {
        return new File(mCacheDir, String.valueOf(uri.toString().hashCode()));
    }
}
