/*
 * Shows a photos page and a videos page in a swipeable ViewPager under a toolbar whose own
 * TextView carries the screen title. onCreate inflates the layout, sets up the toolbar, then gives
 * the pager an adapter that makes the page for each position and names it.
 */
package com.galvolix.memory.cache;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

/**
 * Media manager: the photos page and the videos page, under their titles.
 */
public class MediaManagment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_b_media);
        // Has to follow setContentView, because it looks up the toolbar in the layout inflated
        // there.
        setCustomActionBar();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives VediosFragment; getCount below keeps positions
                // to 0 and 1.
                return position == 0 ? new PhotosFragment() : new VediosFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles use the same 0-or-other split as getItem, so each tab's title matches its
                // page.
                return getString(position == 0 ? R.string.photos : R.string.videos);
            }
        });
    }

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.media_manager));
        // The null title, together with setDisplayShowTitleEnabled(false) below, keeps the action
        // bar's own title from showing beside the custom TextView.
        toolbar.setTitle(null);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar only after setSupportActionBar above, so these
        // calls must stay after it.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
