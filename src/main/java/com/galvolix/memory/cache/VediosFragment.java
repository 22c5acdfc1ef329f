/*
 * Shows the device's videos from MediaStore in a grid, lets the user mark some, deletes the marked
 * ones and shows the total size of what is left. onResume and the refresh button start
 * VideosFetchTask, which reads MediaStore off the UI thread into mVideosList, then sorts it by
 * size, updates the size labels and builds a fresh adapter. Tapping a cell flips that item's
 * selected flag, and the delete button runs DeleteVideosTask when any flag is set, which removes
 * rows and files and then hands the adapter a new copy of the shrunken list. Both tasks share
 * mVideosList and the single progressDialog field.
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

public class VediosFragment extends Fragment {

	
	/**
	 * Master list filled by each fetch and shrunk by each delete; the adapter only ever receives
	 * copies of it.
	 */
	ArrayList<VedioItemInfo> mVideosList;
	GridView grid_videos;

	GridVideosAdapter adapter;

	private ProgressDialog progressDialog;

	private DecimalFormat df;

	TextView total_size_value, total_size_unit;
	RelativeLayout rlKill_Selected, rl_refresh;

	public VediosFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_videos, null, false);

		total_size_value = (TextView) view.findViewById(R.id.total_size_value);
		total_size_unit = (TextView) view.findViewById(R.id.total_size_unit);
		grid_videos = (GridView) view.findViewById(R.id.grid_videos);
		
		// rlKill_Selected and rl_refresh are assigned further down before the view is returned, so
		// they are set by the time a scroll event arrives.
		grid_videos.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Buttons are disabled while the grid is flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) { 
				        rlKill_Selected.setEnabled(false);
				        rl_refresh.setEnabled(false);
				} else {
					rlKill_Selected.setEnabled(true);
					rl_refresh.setEnabled(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		
		grid_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// adapter exists only once a fetch has finished. The flag is set on the item
				// object itself, which is the same object mVideosList holds, because the list copy
				// given to the adapter shares its elements; isAnySelected and deleteSelected see
				// the change through that.
				adapter.getItem(position).selected = !adapter.getItem(position).selected;

				// The tapped cell is restyled in place instead of calling notifyDataSetChanged, so
				// only this view changes.
				RelativeLayout rl_check = (RelativeLayout) view.findViewById(R.id.rl_check);

				if (adapter.getItem(position).selected) {
					rl_check.setVisibility(View.VISIBLE);
					view.setBackgroundResource(R.drawable.grid_item_selected_background);
				} else {
					rl_check.setVisibility(View.GONE);
					view.setBackgroundResource(R.drawable.grid_item_unselected_background);
				}

			}
		});

		rlKill_Selected = (RelativeLayout) view.findViewById(R.id.rlKill_Selected);
		
		rlKill_Selected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// With nothing marked, no task starts and no dialog appears.
				if (isAnySelected()) {
					new DeleteVideosTask().execute();
				}
				
			}
		});
		

		rl_refresh = (RelativeLayout) view.findViewById(R.id.rl_refresh);

		rl_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getVideos();

			}
		});

		mVideosList = new ArrayList<VedioItemInfo>();
		// One decimal place, e.g. 1.46 is shown as "1.5".
		df = new DecimalFormat("0.0");
		return view;
	}
	
	private boolean isAnySelected()
	{
		for (VedioItemInfo video : mVideosList) {
			if (video.selected) {
				return true;				
			}
		}
		return false;
	}

	/**
	 * Runs on the background thread of DeleteVideosTask. An item leaves the list only when its
	 * MediaStore row was deleted; a marked item whose file is already gone stays in the list,
	 * still marked.
	 */
	private void deleteSelected()
	{
		for(Iterator<VedioItemInfo> iterator = mVideosList.iterator(); iterator.hasNext();)
		{
			final VedioItemInfo video = iterator.next();
			final String videoPath = video.filePath;
			if(video.selected)
			{
				if(new File(videoPath).exists())
				{
					// getVideoContentUri may insert a row for an unindexed file, which this delete
					// then removes again.
					int deleted = grid_videos.getContext().getContentResolver().delete(getVideoContentUri(grid_videos.getContext(), new File(videoPath)), null, null);
					if (deleted > 0) {
						// Removing through the iterator is what allows removal during the loop
						// without a ConcurrentModificationException.
						new File(videoPath).delete();							
						iterator.remove();
					}
				}
			}
		}	
	}

	@Override
	public void onResume() {
		super.onResume();
		getVideos();
	}

	private class VideosFetchTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute() {
			total_size_value.setText("");
			total_size_unit.setText("");

			if (mVideosList == null) {
				mVideosList = new ArrayList<VedioItemInfo>();
			} else {
				mVideosList.clear();
			}
			total_size_value.setText("");
			total_size_unit.setText("");


			// The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(getDialogContext(), getResources().getString(R.string.Please_wait),
					getResources().getString(R.string.loading), true, false, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface pd) {
							progressDialog.dismiss();
						}
					});			
			super.onPreExecute();
		}
		

		@Override
		protected Void doInBackground(Void... arg0) {

			// The order here fixes the indexes read below: 0 title, 4 path, 6 size, 8 id, 9 MIME
			// type.
			String VIDEO_COLUMNS[] = new String[] {
					MediaStore.Video.VideoColumns.TITLE,
					MediaStore.Video.VideoColumns.DISPLAY_NAME,
					MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, //ten thu muc :)
					MediaStore.Video.VideoColumns.BUCKET_ID, //id cua thu muc :)
					MediaStore.Video.VideoColumns.DATA,
			MediaStore.Video.VideoColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns._ID, MediaStore.Video.Media.MIME_TYPE};


			// Rows with a zero duration are skipped; the date ordering is later replaced by the
			// size sort.
			Cursor mCur = grid_videos.getContext().getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_COLUMNS,
					MediaStore.Video.Media.DURATION + " <> 0", null,
					MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC");


			mVideosList.clear();

			if (mCur != null)
			{
				while (mCur.moveToNext()) {

					VedioItemInfo item = new VedioItemInfo();

					

					String videoTitle = mCur.getString(0);
					String videoPath = mCur.getString(4);
					long videoSize= mCur.getLong(6);
					long videoID = mCur.getLong(8);							

					// One extra query per video finds its thumbnail; if there is none or the query
					// throws, thumbPath stays null.
					String thumbPath = null;
					String where = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
					String[] selectionArgs_Thumb = new String[] { videoID+"" };	

					Cursor c = null;
					try {
						c = grid_videos.getContext().getContentResolver().query(
								MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Thumbnails.DATA},
								where, selectionArgs_Thumb, null);

						if (c != null && c.moveToFirst()) {
							int thumbcol = c.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
							thumbPath = c.getString(thumbcol);
						}

						if (c != null) {
							c.close();
						}
					} catch (Exception e) {
						if (c != null) {
							c.close();
						}
					}



					item.filePath = videoPath;
					item.title = videoTitle;
					item.thumbPath = thumbPath;
					item.mimeType = mCur.getString(9);
					item.size = videoSize;
					item.selected = false;
					// Rows without a file path are dropped, since deletion and the size need a
					// real file.
					if (!TextUtils.isEmpty(item.filePath)) {
						mVideosList.add(item);
					}

				}
				mCur.close();
			}
		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			// Largest videos first
			Collections.sort(mVideosList, new Comparator<VedioItemInfo>() {
				@Override
				public int compare(VedioItemInfo lhs, VedioItemInfo rhs) {
					// Returning 1 when lhs is smaller puts larger sizes first, e.g. sizes 5, 9, 2
					// end up as 9, 5, 2.
					if(lhs.size < rhs.size) {
						return 1;
					}
					else if(lhs.size > rhs.size) {
						return -1;
					}
					return 0;
				}
			});

			
			calculateNewSize();

			// A new adapter is built over a copy of the list on every fetch, using the application
			// context, so the tasks that change mVideosList in the background never change what the
			// grid is showing.
			adapter = new GridVideosAdapter(new ArrayList<VedioItemInfo>(mVideosList), grid_videos.getContext().getApplicationContext());
			
			grid_videos.setAdapter(adapter);
		}
	}

	private void getVideos()
	{
		
		new VideosFetchTask().execute();
	}
	

	/**
	 * Sums the sizes in mVideosList and picks a unit: the first step divides by 1000, later steps
	 * by 1024. Example: 1,500,000 bytes gives 1500 KB; since that is at least 1024 it becomes
	 * 1500/1024 = 1.46 MB, shown as "1.5" and " MB".
	 */
	private void calculateNewSize()
	{
		long totalSizeBytes = 0;

		for (VedioItemInfo item : mVideosList) {
			totalSizeBytes += item.size;
		}

		if (totalSizeBytes >= 1000) {

			// Both operands are long, so this division drops the remainder before the value
			// becomes a float.
			float totalSizeKB = totalSizeBytes / 1000;

			if (totalSizeKB >= 1024) {

				float totalSizeMB = totalSizeKB / 1024;

				if (totalSizeMB >= 1024) {

					float totalSizeGB = totalSizeMB / 1024;

					total_size_value.setText(df.format(totalSizeGB));
					total_size_unit.setText(" GB");								

				} else {
					total_size_value.setText(df.format(totalSizeMB));
					total_size_unit.setText(" MB");
				}
			} else {
				total_size_value.setText(df.format(totalSizeKB));
				total_size_unit.setText(" KB");
			}
		} else {

			// Below 1000 bytes, including an empty list, the raw byte count is shown, e.g. 0 gives
			// "0.0" and " B".
			total_size_value.setText(df.format(totalSizeBytes));
			total_size_unit.setText(" B");
		}

	}

	
	/**
	 * When the activity is hosted inside a parent activity, the dialog is attached to the parent's
	 * window instead.
	 */
	private Context getDialogContext() {
		Context context;
		if (getActivity().getParent() != null)
			context = getActivity().getParent();
		else
			context = getActivity();
		return context;
	}
	
	 // Looks up the MediaStore uri of a video file, inserting a row if the file exists but is not indexed
	 public static Uri getVideoContentUri(Context context, File videoFile) {
	     String filePath = videoFile.getAbsolutePath();
	     Cursor cursor = context.getContentResolver().query(
	             MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	             new String[] { MediaStore.Video.Media._ID },
	             MediaStore.Video.Media.DATA + "=? ",
	             new String[] { filePath }, null);
	     // The row id from the DATA match is appended to the external video uri to address that
	     // one row.
	     if (cursor != null && cursor.moveToFirst()) {
	         int id = cursor.getInt(cursor
	                 .getColumnIndex(MediaStore.MediaColumns._ID));
	         Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	         cursor.close();
	         return Uri.withAppendedPath(baseUri, "" + id);
	     } else {
	         if (cursor != null) cursor.close();
	         // A missing file that has no row yields null.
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

	private class DeleteVideosTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(getDialogContext(), getResources().getString(R.string.Please_wait),
					getResources().getString(R.string.deleting), true, false, new DialogInterface.OnCancelListener() {

						@Override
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
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			calculateNewSize();
			// Handing over a new copy keeps the adapter's list apart from mVideosList, which the
			// next delete changes in the background.
			adapter.videos = new ArrayList<VedioItemInfo>(mVideosList);
			adapter.notifyDataSetChanged();

			super.onPostExecute(result);  
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a dialog shown by a running task from outliving the activity's
		// window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
