/*
 * Binds a list of VedioItemInfo videos to grid cells, each showing a thumbnail, a size label and a
 * selected state. For each cell, getView shows one of two image views. A Glide view is used when a
 * saved thumbnail file exists; otherwise a LocalImageView extracts a frame from the video file
 * itself. Child views are cached in a ViewHolder kept as the cell's tag. getVideoContentUri maps a
 * video file to its MediaStore content Uri and registers the file when no row matches.
 */
package com.galvolix.memory.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galvolix.memory.cache.data.BitmapUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class GridVideosAdapter extends BaseAdapter {
    ArrayList<VedioItemInfo> videos;
    Context context;
    private final DecimalFormat df;


    public GridVideosAdapter(ArrayList<VedioItemInfo> videos, Context context) {
        this.videos = videos;
        this.context = context;
        df = new DecimalFormat("0.0");
    }

    /**
     * Finds the MediaStore video row whose DATA column equals the file's absolute path and returns
     * EXTERNAL_CONTENT_URI with that id appended. Without a match, an existing file is inserted
     * with only its path and the insert's Uri is returned; a file absent from disk gives null. The
     * cursor is closed on every branch.
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VedioItemInfo getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates grid_video_item and caches all five child views once. Later binds of a recycled
        // cell read them back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_video_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.iv_photo = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.localImageView = (LocalImageView) convertView.findViewById(R.id.local_photo);
            viewHolder.video_size = (TextView) convertView.findViewById(R.id.video_size);
            viewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
            viewHolder.rl_check = (RelativeLayout) convertView.findViewById(R.id.rl_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder =  (ViewHolder) convertView.getTag();
        }

        VedioItemInfo video = getItem(position);
        // A null entry leaves the recycled cell as it was last bound, with its old thumbnail, size
        // and selection.
        if (video != null) {
            // The stored thumbnail is used only when thumbPath is non-empty and names an existing
            // file. An empty, null or stale path falls back to decoding a frame from the video.
            if(!TextUtils.isEmpty(video.thumbPath) && new File(video.thumbPath).exists()) {
                // INVISIBLE keeps the hidden view's space in the layout. Both views are toggled on
                // each bind, because a recycled cell may have been showing the other one.
                viewHolder.localImageView.setVisibility(View.INVISIBLE);
                viewHolder.iv_photo.setVisibility(View.VISIBLE);
                // dontAnimate stops a fade-in when a recycled cell gets a new image.
                // DiskCacheStrategy.ALL keeps both the source and the resized result in Glide's
                // disk cache.
                Glide.with(context).load(video.thumbPath).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into
                        (viewHolder.iv_photo);
            } else {

                viewHolder.localImageView.setVisibility(View.VISIBLE);
                viewHolder.iv_photo.setVisibility(View.INVISIBLE);
                // LocalImageView builds a MINI_KIND frame from filePath in the background once it
                // has a size. It does not start a second request while the same path is already
                // loading.
                viewHolder.localImageView.loadFilePhoto(context, video.filePath);
            }

            long totalSizeBytes = video.size;
            // Uses the same mixed steps as the photo grid: 1000 bytes make a KB, then each further
            // step is 1024. For example, 5,000,000 B gives 5000 KB, which is about 4.88 MB and
            // shows as 4.9MB.
            if (totalSizeBytes >= 1000) {
                float totalSizeKb = totalSizeBytes / 1000f;
                if (totalSizeKb >= 1024) {
                    float totalSizeMb = totalSizeKb / 1024;
                    if (totalSizeMb >= 1024) {
                        float totalSizeGb = totalSizeMb / 1024;
                        viewHolder.video_size.setText(df.format(totalSizeGb) + "GB");
                    } else {
                        viewHolder.video_size.setText(df.format(totalSizeMb) + "MB");
                    }
                } else {
                    viewHolder.video_size.setText(df.format(totalSizeKb) + "KB");
                }
            } else {
                viewHolder.video_size.setText(totalSizeBytes + "B");
            }

            // Both states are set explicitly, so a recycled cell does not keep the previous
            // video's selection.
            if (video.selected) {
                viewHolder.rl_check.setVisibility(View.VISIBLE);
                viewHolder.ll_item.setBackgroundResource(R.drawable.grid_item_selected_background);
            } else {
                viewHolder.rl_check.setVisibility(View.GONE);
                viewHolder.ll_item.setBackgroundResource(R.drawable.grid_item_unselected_background);
            }
        }
        return convertView;
    }

    /**
     * Extracts a full-screen-kind frame from the video at filePath and hands it to
     * BitmapUtility.resizeImageForImageView. createVideoThumbnail returns null when no frame can
     * be read.
     */
    private Bitmap resizePhoto(String imagePath, String filePath) {
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        return BitmapUtility.resizeImageForImageView(context, bm);
    }

    /**
     * Calls resizePhoto on a background thread and sets the result, which may be null, on the
     * target view on the UI thread.
     */
    private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView imageView;
        private final String filePath;
        private final String path;


        ImageLoader(String path, String filePath, ImageView imageView) {
            this.path = path;
            this.filePath = filePath;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = resizePhoto(this.path, this.filePath);
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            this.imageView.setImageBitmap(bm);
        }
    }

    public static class ViewHolder {
        public ImageView iv_photo;
        public LocalImageView localImageView;
        public TextView video_size;
        public LinearLayout ll_item;
        public RelativeLayout rl_check;
    }
}
