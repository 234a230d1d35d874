/*
 * Gives the app's own name as text: getSourceId reads the label's resource id from the application
 * info, and getSourceName turns such an id into its string.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.content.Context;

/**
 * The name this app goes by, used where a share has no track to name.
 */
public final class SourceHelper {
    private SourceHelper() {
    }

    /**
     * The resource id of the application label, or 0 when the label is not a resource.
     */
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the given label id. Without a resource id the label the package manager
     * reports is used.
     */
    public static String getSourceName(Context context, int id) {
        // Only a positive id is looked up; a 0 from getSourceId falls back to the label the
        // package manager reports.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
