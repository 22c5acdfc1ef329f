/*
 * Binds a list of AlbumInfo photos to grid cells. Each cell loads its picture from the photo's
 * path with Glide and shows a size label and a selected state. getView caches each cell's child
 * views in a ViewHolder stored as the view tag, so recycled cells skip the lookups.
 * getImageContentUri is a static helper that maps an image file to its MediaStore content Uri and
 * registers the file when no row matches. The isScrolling flag is exposed to callers through a
 * getter and a setter.
 */
package com.galvolix.memory.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvolix.memory.cache.data.BitmapUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class GridPhotosAdapter extends BaseAdapter {
    ArrayList<AlbumInfo> photos;
    Context context;
    private final DecimalFormat df;
    boolean isScrolling;


    public GridPhotosAdapter(ArrayList<AlbumInfo> photos, Context context) {
        this.photos = photos;
        this.context = context;
        df = new DecimalFormat("0.0");
        isScrolling = false;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public AlbumInfo getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new cell gets its holder created and tagged here. A recycled cell is expected to carry
        // the holder tag that this branch set.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_photo_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
            viewHolder.photo_size = (TextView) convertView.findViewById(R.id.photo_size);
            viewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
            viewHolder.rl_check = (RelativeLayout) convertView.findViewById(R.id.rl_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder =  (ViewHolder) convertView.getTag();
        }

        AlbumInfo album = getItem(position);
        // Glide, bound to the adapter's context, decodes the file at album.path as a bitmap into
        // the cell's image view. The request is made on every bind, so a recycled cell gets the
        // picture for its new position.
        Glide.with(context)
                .load(album.path)
                .asBitmap()
                .into(viewHolder.iv_photo);

        long totalSizeBytes = album.size;
        // Bytes are divided by 1000 to reach KB, but KB and MB are divided by 1024 to go further.
        // For example, 1500 B shows 1.5KB and 2,048,000 B gives 2048 KB, shown as 2.0MB. Anything
        // under 1000 B stays in whole bytes, such as 999B.
        if (totalSizeBytes >= 1000) {
            float totalSizeKb = totalSizeBytes / 1000f;
            if (totalSizeKb >= 1024) {
                float totalSizeMb = totalSizeKb / 1024;
                if (totalSizeMb >= 1024) {
                    float totalSizeGb = totalSizeMb / 1024;
                    viewHolder.photo_size.setText(df.format(totalSizeGb) + "GB");
                } else {
                    viewHolder.photo_size.setText(df.format(totalSizeMb) + "MB");
                }
            } else {
                viewHolder.photo_size.setText(df.format(totalSizeKb) + "KB");
            }
        } else {
            viewHolder.photo_size.setText(totalSizeBytes + "B");
        }

        // Both states are set explicitly, so a recycled cell does not keep the previous photo's
        // overlay or background.
        if (album.selected) {
            viewHolder.rl_check.setVisibility(View.VISIBLE);
            viewHolder.ll_item.setBackgroundResource(R.drawable.grid_item_selected_background);
        } else {
            viewHolder.rl_check.setVisibility(View.GONE);
            viewHolder.ll_item.setBackgroundResource(R.drawable.grid_item_unselected_background);
        }
        return convertView;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns EXTERNAL_CONTENT_URI with that row id appended. With no matching row, a file that
     * exists on disk is inserted with only its path, and the Uri returned by the insert is passed
     * back. A missing file yields null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        // The cursor is closed on both branches before returning. A null cursor from the resolver
        // falls through to the insert-or-null path.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Decodes the whole file, then scales it to 100 by 100 pixels regardless of its aspect ratio.
     * Returns null when the file cannot be decoded.
     */
    private Bitmap resizePhoto(String imagePath) {
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        if (bm != null) {
            return Bitmap.createScaledBitmap(bm, 100, 100, true);
        }
        return null;
    }

    /**
     * Runs BitmapUtility.compressImage for one path on a background thread, then sets the result
     * on the given image view on the UI thread.
     */
    private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView imageView;
        private final String path;

        ImageLoader(String path, ImageView imageView) {
            this.path = path;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = BitmapUtility.compressImage(context, this.path);
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            this.imageView.setImageBitmap(bm);
        }
    }

    public static class ViewHolder {
        public ImageView iv_photo;
        public TextView photo_size;
        public LinearLayout ll_item;
        public RelativeLayout rl_check;
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    public void setIsScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }
}
