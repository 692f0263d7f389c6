/*
 * Loads bitmaps into list ImageViews off the UI thread, checking an in-memory LRU cache, then a
 * file cache, then the subclass's processBitmap. displayImage shows a cached bitmap at once, or
 * else shows the stub and starts a LoadBitmapTask. Each view's most recent Uri is kept in
 * mImageViews. The task compares against that map before loading and again before drawing, so a
 * recycled view that has since been bound to another Uri is left alone. A loaded bitmap
 * cross-fades in over the stub.
 */
package ru.beldavo.rtuprototype.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ListImageLoader {
    private LruCache mMemoryCache;
    private FileCache mFileCache;
    /**
     * Weak keys let discarded views drop out of the map. The map is synchronized because it is
     * written on the UI thread and read by tasks in the background.
     */
    private Map<ImageView, Uri> mImageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, Uri>());
    private Drawable mStubDrawable;
    private Context mContext;


    public ListImageLoader(Context context, Drawable stubImage) {
	mContext = context;
	mFileCache = new FileCache(context);
	init(context, stubImage);
    }

    private void init(Context context, Drawable stubImage) {
	// Get memory class of this device, exceeding this amount will throw an
	// OutOfMemory exception.
	ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
	final int memClass = am.getMemoryClass();

	// Use 1/8th of the available memory for this memory cache, counted in bytes.
	final int cacheSize = 1024 * 1024 * memClass / 8;

	mMemoryCache = new LruCache(cacheSize) {
	    @Override
	    protected int sizeOf(Object key, Object value) {
		// Entries are weighed in bytes so that they count against the byte limit above.
		return ((Bitmap) value).getByteCount();
	    }
	};
	mStubDrawable = stubImage;
    }

    public void displayImage(Uri uri, ImageView imageView) {
	// A null uri is recorded too. Any pending task for this view then finds a null tag and treats
	// the view as reused.
	mImageViews.put(imageView, uri);
	Bitmap res = null;
	// LruCache rejects null keys, so a null uri skips the lookup.
	if (null != uri) {
	    res = (Bitmap) mMemoryCache.get(uri);
	}
	if (res != null) {
	    imageView.setImageBitmap(res);
	} else {
	    imageView.setImageDrawable(mStubDrawable);
	    if (null != uri) {
		queuePhoto(uri, imageView);
	    }
	}
    }

    private void queuePhoto(Uri uri, ImageView imageView) {
	new LoadBitmapTask().execute(uri, imageView);
    }

    /**
     * A file that exists but fails to decode falls through to processBitmap. Any exception from
     * processBitmap is logged and yields null.
     */
    private Bitmap getBitmap(Uri uri) {
	File f = mFileCache.getFile(uri);

	// from the file cache
	if (f.exists()) {
	    Bitmap b = decodeFile(f);
	    if (b != null) {
		return b;
	    }
	}

	Bitmap bitmap = null;
        try {
            bitmap = processBitmap(uri);
        } catch (Exception e) {
            RtuLog.e("Exception while processing a bitmap", e);
        }

	return bitmap;
    }

    private Bitmap decodeFile(File f) {
	Bitmap b = null;
	try {
	    b = decodeBitmapFromStream(new FileInputStream(f));
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return b;
    }

    // Task for the queue
    private class PhotoToLoad {
	public Uri uri;
	public ImageView imageView;

	public PhotoToLoad(Uri photoUri, ImageView view) {
	    uri = photoUri;
	    imageView = view;
	}
    }

    private boolean imageViewReused(PhotoToLoad photoToLoad) {
	ImageView imageView = photoToLoad.imageView;
	Uri tag = mImageViews.get(imageView);
	// Returns true when the view now wants a different Uri, or none, so the result for this load
	// is stale.
	if ((tag == null) || (!tag.equals(photoToLoad.uri)))
	    return true;
	return false;
    }

    protected abstract Bitmap processBitmap(Object data);

    public static Bitmap decodeBitmapFromStream(InputStream is) throws IOException {

	try {

	    // decodeStream returns null for data it cannot decode. The finally block closes the stream
	    // on every path.
	    return BitmapFactory.decodeStream(is);
	} finally {
	    is.close();
	}
    }

    class LoadBitmapTask extends AsyncTask<Object, Void, TransitionDrawable> {

	private PhotoToLoad mPhoto;


	@Override
	protected TransitionDrawable doInBackground(Object... params) {
	    mPhoto = new PhotoToLoad((Uri) params[0], (ImageView) params[1]);
	    // Bails out before any decoding if the view was rebound while the task was queued.
	    if (imageViewReused(mPhoto))
		return null;

	    Bitmap bmp = getBitmap(mPhoto.uri);

	    if (bmp != null) {
		// The bitmap is cached even if the view is found stale later, so the next displayImage for
		// this Uri hits memory.
		mMemoryCache.put(mPhoto.uri, bmp);
	    }

	    TransitionDrawable res = null;

	    if (bmp != null) {
		// The stub is layer 0 and the bitmap layer 1, so the transition fades from the placeholder
		// to the image.
		Drawable[] layers = new Drawable[2];
		layers[0] = mStubDrawable;
		layers[1] = new BitmapDrawable(mContext.getResources(), bmp);
		res = new TransitionDrawable(layers);
		res.setCrossFadeEnabled(true);
	    }

	    return res;
	}

	@Override
	protected void onPostExecute(TransitionDrawable result) {
	    // A second check is needed because the view may have been rebound while the bitmap was
	    // loading.
	    if (imageViewReused(mPhoto))
		return;
	    if (result != null) {
		mPhoto.imageView.setImageDrawable(result);
		mPhoto.imageView.setVisibility(View.VISIBLE);
		result.startTransition(200);
	    } else {
		mPhoto.imageView.setImageDrawable(mStubDrawable);
	    }
	}
    }
}
