/*
 * Binds a list of AppInfo entries to grid cells: getView inflates grid_item when no recycled view
 * is given, then fills in the icon, the name, a KB or MB size label and a checked overlay for the
 * item at that position. deleteApp removes one entry by package name from the same list object the
 * caller passed in and refreshes the grid, so positions and the ids from getItemId shift after a
 * removal.
 */
package com.galvolix.memory.cache;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class GridAppsAdapter extends BaseAdapter {
    private int currentTheme;
    ArrayList<AppInfo> apps;
    Context context;
    private final DecimalFormat df;

    /**
     * The caller's list is stored by reference, so entries the caller adds or removes show up
     * after notifyDataSetChanged.
     */
    public GridAppsAdapter(ArrayList<AppInfo> apps, Context context) {
        this.apps = apps;
        this.context = context;
        df = new DecimalFormat("0.0");
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No holder is cached, so the five view lookups below run on every bind, recycled cells
        // included.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item, parent, false);
        }

        ImageView iv_app_photo = (ImageView) convertView.findViewById(R.id.iv_app_photo);
        TextView tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
        TextView tv_app_size = (TextView) convertView.findViewById(R.id.tv_app_size);
        LinearLayout ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
        RelativeLayout rl_check = (RelativeLayout) convertView.findViewById(R.id.rl_check);
        AppInfo appItem =  getItem(position);
        iv_app_photo.setImageDrawable(appItem.getIcon());
        tv_app_name.setText(appItem.app_name);

        long totalSizeKb = appItem.getSizeInKB();
        // Sizes from 1024 KB up switch to megabytes with one decimal: 1536 KB shows as 1.5MB,
        // while 900 KB stays 900KB.
        if (totalSizeKb >= 1024) {
            float totalSizeMb = totalSizeKb / 1024f;
            tv_app_size.setText(df.format(totalSizeMb) + "MB");
        } else {
            tv_app_size.setText(totalSizeKb + "KB");
        }

       // Both branches set the overlay and the background, because a recycled cell may still show
       // the previous item's checked state.
       if (appItem.isChecked()) {
            rl_check.setVisibility(View.VISIBLE);
            ll_item.setBackgroundResource(R.drawable.grid_item_selected_background);
        } else {
            rl_check.setVisibility(View.GONE);
            ll_item.setBackgroundResource(R.drawable.grid_item_unselected_background);
        }
        return convertView;
    }

    //Deletes apps by package name
    public void deleteApp(String pkg){
        // The loop breaks after the first entry whose package name matches, so one call removes
        // only one of any duplicates. With no match, the list and the grid stay unchanged.
        Iterator<AppInfo> iterator = apps.iterator();
        while(iterator.hasNext()){
            AppInfo appInfo = iterator.next();
            if(appInfo.getPkgName().equals(pkg)){
                iterator.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }
}
