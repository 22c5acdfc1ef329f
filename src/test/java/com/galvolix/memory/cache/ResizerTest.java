/*
 * Robolectric test for Resizer.apply on an activity whose content view has a fixed size and
 * padding. The screen is 960×540 dp in landscape at mdpi, so a dp equals a pixel. Width, height
 * and each padding side come out at half their set values, and padding is scaled only once.
 */
package com.galvolix.memory.cache;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ResizerTest {

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    public void scalesALandscapeScreenOfHalfTheDesignByHalfOnEachAxisAndPaddingOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setPadding(40, 60, 40, 60);
        // Fixed 200×100 px layout params, so the scaled result can be read directly.
        activity.setContentView(view, new FrameLayout.LayoutParams(200, 100));

        Resizer.apply(activity);

        assertEquals(100, view.getLayoutParams().width);
        assertEquals(50, view.getLayoutParams().height);
        // 40 becomes 20 and 60 becomes 30; a second scaling of the padding would give 10 and 15.
        assertEquals(20, view.getPaddingLeft());
        assertEquals(30, view.getPaddingTop());
        assertEquals(20, view.getPaddingEnd());
    }
}
