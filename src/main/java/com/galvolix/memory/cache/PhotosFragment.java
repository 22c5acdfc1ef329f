/*
 * Lists every image that MediaStore reports on external storage in a grid, shows their combined
 * size, and deletes the items the user selects. onResume and the refresh button start
 * PhotosFetchTask. That task fills mAlbumsList off the main thread, then totals it, sorts it
 * largest first and gives a copy to a fresh adapter. Tapping a cell flips that item's selected
 * flag. The delete button starts DeletePhotosTask only when some entry in mAlbumsList is selected;
 * the task removes the deleted entries from that list and gives the adapter a new copy. Both tasks
 * share the single progressDialog field, which onDestroy dismisses.
 */
package com.galvolix.memory.cache;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class PhotosFragment extends Fragment {

    GridView grid_photos;

    RelativeLayout rlKill_Selected, rl_refresh;

    GridPhotosAdapter adapter;

    TextView total_size_value, total_size_unit;

    ArrayList<AlbumInfo> mAlbumsList;

    private ProgressDialog progressDialog;

    public PhotosFragment()
    {

    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and returns the
     * images collection URI with that row's id appended. With no match, a file that exists on disk
     * is registered as a new row and the inserted URI is returned. A file that is neither on disk
     * nor in the store gives null. The cursor is closed on both branches before returning.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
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
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_photos, null,
                false);

        total_size_value = (TextView)layout.findViewById(R.id.total_size_value);

        total_size_unit = (TextView)layout.findViewById(R.id.total_size_unit);

        grid_photos = (GridView)layout.findViewById(R.id.grid_photos);

        // The tapped item's flag is toggled and the cell's check mark and background are repainted
        // in place, without notifying the adapter.
        grid_photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                adapter.getItem(position).selected = !adapter.getItem(position).selected;
                RelativeLayout rl_check = ((RelativeLayout)v.findViewById(R.id.rl_check));


                if (adapter.getItem(position).selected)
                {
                    rl_check.setVisibility(View.VISIBLE);
                    v.setBackgroundResource(R.drawable.grid_item_selected_background);
                }
                else
                {
                    rl_check.setVisibility(View.GONE);
                    v.setBackgroundResource(R.drawable.grid_item_unselected_background);
                }
            }
        });

        grid_photos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The buttons and the adapter's scrolling mode stay off only while the grid
                // flings, and any other state restores them.
                if (scrollState == SCROLL_STATE_FLING) {
                    rlKill_Selected.setEnabled(false);
                    rl_refresh.setEnabled(false);
                    adapter.setIsScrolling(true);
                } else
                {
                    rlKill_Selected.setEnabled(true);
                    rl_refresh.setEnabled(true);
                    adapter.setIsScrolling(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        rlKill_Selected = (RelativeLayout)layout.findViewById(R.id.rlKill_Selected);
        rlKill_Selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no entry in mAlbumsList is flagged, so an empty selection
                // shows no dialog.
                if (isAnySelected())
                    new DeletePhotosTask().execute();
                
            }
        });

        rl_refresh = (RelativeLayout)layout.findViewById(R.id.rl_refresh);
        rl_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhotos();
            }
        });

        // mAlbumsList and df must both exist before the first fetch, which onResume starts after
        // this view has been created.
        mAlbumsList = new ArrayList<>();
        // The pattern 0.0 keeps one decimal place, so 2.4414 shows as 2.4 and 800 shows as 800.0.
        df = new DecimalFormat("0.0");

        return layout;
    }

    /**
     * Runs on DeletePhotosTask's worker thread and handles only selected entries whose file still
     * exists. Each is deleted from MediaStore through the URI that getImageContentUri finds or
     * creates. Only when that delete removed at least one row is the entry dropped from the list
     * and the file deleted from disk. Entries whose MediaStore delete removes nothing stay in the
     * list and stay selected.
     */
    private void deleteSelected()
    {

        // Removal goes through the iterator, which lets the ArrayList shrink during this loop
        // without a ConcurrentModificationException.
        for (Iterator<AlbumInfo> it = mAlbumsList.iterator(); it.hasNext(); ) {
            AlbumInfo albumInfo = it.next();
            String filePath = albumInfo.path;
            if(albumInfo.selected){
                File file = new File(filePath);
                if(file.exists()){
                    int deleted = grid_photos.getContext().getContentResolver().delete(
                            getImageContentUri(grid_photos.getContext(),
                                    new File(filePath)), null, null);
                    if(deleted>0){
                        it.remove();
                        new File(filePath).delete();
                        Log.i("fdcxxcvc", "removed");
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getPhotos();
    }

    private void getPhotos()
    {
        new PhotosFetchTask().execute();
    }

    /**
     * Uses the parent activity when this fragment's activity is embedded in another one, and
     * otherwise the activity itself, as the window the progress dialogs attach to.
     */
    private Context getDialogContext() {
        Context context= null;
        if (getActivity().getParent() != null) context= getActivity().getParent();
        else context= getActivity();
        return context;
    }

    private DecimalFormat df;

    /**
     * Reads the flags from mAlbumsList, not from the adapter's list.
     */
    private boolean isAnySelected()
    {
        for (AlbumInfo albumInfo: mAlbumsList)
            if (albumInfo.selected)
                return true;

        return false;
    }

    /**
     * Sums the sizes in mAlbumsList and picks one unit. The first step divides by 1000 and later
     * steps divide by 1024. For example, 800 bytes shows 800.0 B. For 2,500,000 bytes, kbs is
     * 2500, which is at least 1024, so 2500 / 1024 = 2.44 and the labels read 2.4 MB. An empty
     * list shows 0.0 B.
     */
    private void calculateNewSize()
    {
        long new_size =0;

        for (AlbumInfo albumInfo: mAlbumsList)
            new_size+= albumInfo.size;

        if (new_size >= 1000)
        {
            float kbs = new_size/1000f;
            if (kbs >= 1024)
            {
                float mbs = kbs / 1024;
                if (mbs >= 1024)
                {
                    float gbs = mbs / 1024;

                    total_size_value.setText(df.format(gbs));
                    total_size_unit.setText(" GB");
                }
                else
                {
                    total_size_value.setText(df.format(mbs));
                    total_size_unit.setText(" MB");
                }
            }
            else
            {
                total_size_value.setText(df.format(kbs));
                total_size_unit.setText(" KB");
            }
        }
        else
        {
            total_size_value.setText(df.format(new_size));
            total_size_unit.setText(" B");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog belongs to the activity window, so it is closed here if the fragment goes
        // away while a task is still showing it.
        if (progressDialog!=null)
            progressDialog.dismiss();
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the main thread, with doInBackground
     * between them on a worker thread.
     */
    private class PhotosFetchTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            total_size_value.setText("");
            total_size_unit.setText("");

            if (mAlbumsList==null)
                mAlbumsList = new ArrayList<>();
            else
                mAlbumsList.clear();

            total_size_value.setText("");
            total_size_unit.setText("");

            // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
            // dismisses it.
            progressDialog= ProgressDialog.show(getDialogContext(), getResources().getString(R.string.Please_wait), getResources().getString(R.string.loading),
                    true, false, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface pd) {
                            progressDialog.dismiss();
                        }
                    });
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All columns are requested and rows come newest-modified first; onPostExecute later
            // replaces that order with the size sort.
            Cursor cursor = grid_photos.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            mAlbumsList.clear();

            if(cursor != null){

                while (cursor.moveToNext()) {

                    AlbumInfo albumInfo = new AlbumInfo();

                    // TITLE, DATA and SIZE are looked up with getColumnIndexOrThrow, which throws
                    // if the column is missing. ID and MIME_TYPE use getColumnIndex, which returns
                    // -1 instead.
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    long file_size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));

                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);

                    albumInfo.id = cursor.getLong(columnIndex);

                    albumInfo.path = filePath;
                    albumInfo.size = file_size;

                    columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

                    albumInfo.mime_type = cursor.getString(columnIndex);

                    albumInfo.name = title;

                    // Every fetched item starts unselected, so a refresh clears any earlier
                    // selection.
                    albumInfo.selected = false;

                    // TextUtils.isEmpty is true for both null and empty strings, so rows without a
                    // path are dropped.
                    if (!TextUtils.isEmpty(albumInfo.path))
                        mAlbumsList.add(albumInfo);
                }
                cursor.close();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The total does not depend on order, so computing it before the sort gives the same
            // figure.
            calculateNewSize();

            // Sorts largest file first. For sizes 5, 9 and 2, the comparator returns 1 when the
            // left item is smaller, giving 9, 5, 2. Equal sizes compare as 0 and keep their order,
            // because Collections.sort is stable.
            Collections.sort(mAlbumsList, new Comparator<AlbumInfo>() {
                @Override
                public int compare(AlbumInfo lhs, AlbumInfo rhs) {
                    return lhs.size < rhs.size ? 1 : (lhs.size > rhs.size ? -1 : 0);
                }
            });

            // A new adapter over its own copy of the list, so the tasks that change mAlbumsList in
            // the background never change what the grid is showing.
            adapter = new GridPhotosAdapter(new ArrayList<>(mAlbumsList), grid_photos.getContext().getApplicationContext());

            grid_photos.setAdapter(adapter);
        }

    }

    /**
     * Deletes the selected items off the main thread behind a progress dialog, then refreshes the
     * total and the adapter's list.
     */
    private class DeletePhotosTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This reassigns the shared progressDialog field, and onPostExecute dismisses
            // whichever dialog the field holds.
            progressDialog= ProgressDialog.show(getDialogContext(), getResources().getString(R.string.Please_wait), getResources().getString(R.string.deleting),
                    true, false, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface pd) {
                            progressDialog.dismiss();
                        }
                    });
        }

        @Override
        protected Void doInBackground(Void... params) {
            deleteSelected();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // The total is recomputed from the list that deleteSelected has shrunk.
            calculateNewSize();
            // deleteSelected removed items from mAlbumsList; the adapter's copy now follows it.
            adapter.photos = new ArrayList<>(mAlbumsList);
            adapter.notifyDataSetChanged();
            super.onPostExecute(aVoid);
        }
    }
}
