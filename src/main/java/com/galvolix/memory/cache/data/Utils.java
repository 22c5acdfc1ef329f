/*
 * Static helper that hands a web address to any activity that handles a VIEW intent for it.
 */
package com.galvolix.memory.cache.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    /**
     * Opens the address in a browser.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
