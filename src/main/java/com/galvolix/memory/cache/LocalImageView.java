package com.galvolix.memory.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that builds a MINI_KIND video thumbnail off the main thread for the path given to
 * loadFilePhoto. It shows the default image while loading.
 */
public class LocalImageView extends ImageView {
    private String mPath;

    private int mErrorImageId;
    private int mDefaultImageId;
    private ResponseObserver mObserver;
    private ImageLoader mImageLoader;
    private Context mContext;

    public LocalImageView(Context context) {
        this(context, null);
    }

    public LocalImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalImageView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets an observer notified when loading the image succeeds or fails.
     *
     * @param observer
     */
    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }

    /**
     * Sets the default image resource ID to be used for this view while the image
     * is loading or when there is no path.
     *
     * @param defaultImage Default resource ID.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that
     * the image requested fails to load.
     *
     * @param errorImage Error resource ID.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setResolution(int photo_width, int photo_height){

    }

    /**
     * Loads the image for the view if it isn't already loaded.
     *
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        boolean isFullyWrapContent = getLayoutParams() != null
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the path to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (mPath == null) {
            if (mImageLoader != null) {
                mImageLoader.cancel(true);
                mImageLoader = null;
            }
            setDefaultImageOrNull();
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageLoader != null && mImageLoader.getPath() != null) {
            // The loader is kept after it finishes. Asking again for the same path therefore never
            // reloads, even after a failed load.
            if (mImageLoader.getPath().equals(mPath)) {
                // if the request is for the same path, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's loading a different path.
                mImageLoader.cancel(true);
                setDefaultImageOrNull();
            }
        }

        ImageLoader newImageLoader = new ImageLoader(getContext(), mPath, isInLayoutPass);
        newImageLoader.execute();
        // Stored so later calls can detect a same-path request or cancel this one.
        mImageLoader = newImageLoader;
    }

    /**
     * A resource id of 0 means none was set, so the image is cleared instead.
     */
    private void setDefaultImageOrNull() {
        if(mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        }
        else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Loads deferred because the view had zero size are retried here once layout gives it
        // bounds.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Canceling and dropping the loader means the next layout after reattaching starts a fresh
        // load for the same path.
        if (mImageLoader != null) {
            mImageLoader.cancel(true);
            setImageBitmap(null);
            mImageLoader = null;
        }
        super.onDetachedFromWindow();

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so drawable state changes show at once.
        invalidate();
    }

    private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
        private String path;
        private boolean isInLayoutPass = false;
        Context context;
        ImageLoader(Context context, String path, boolean isInLayoutPass) {
            this.isInLayoutPass = isInLayoutPass;
            this.path = path;
            this.context = context;
        }

        public String getPath() {
            return path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setImageResource(mDefaultImageId);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = null;
            // Any exception from thumbnail extraction leaves bm null, which onPostExecute handles
            // as an error.
            try {
                bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }catch(Exception e){
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        protected void onPostExecute(final Bitmap bm) {
            // On failure the error image is shown only if one was set; otherwise the current image
            // stays. The observer always gets onError.
            if (bm == null) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
                if (mObserver != null) {
                    mObserver.onError();
                }
            } else if (isInLayoutPass) {
                // defer setting the bitmap until the layout pass has finished
                post(new Runnable() {
                    public void run() {
                        // A loader cancelled in the meantime (the view took another path or was
                        // detached) sets nothing. Clearing the flag makes the re-entrant call take
                        // the direct branch instead of posting again.
                        if (isCancelled()) return;
                        isInLayoutPass = false;
                        onPostExecute(bm);
                    }
                });
            } else {
                setImageBitmap(bm);
                if (mObserver != null) {
                    mObserver.onSuccess();
                }
            }
        }
    }

    /**
     * Loads at once if the view already has bounds; otherwise onLayout starts the load. Once
     * bounds are known, a null path shows the default image or clears it.
     */
    public void loadFilePhoto(Context context, String path){
        this.mContext = context;
        this.mPath = path;
        loadImageIfNecessary(false);
    }

    /**
     * Interface for capturing the result of loading the image.
     */
    public interface ResponseObserver {
        public void onError();
        public void onSuccess();
    }
}
