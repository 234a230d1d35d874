/*
 * Both ad calls have empty bodies and ignore their arguments, so the layout passed in is never
 * touched.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad network the screens call. This build has no ad network, so no ad is ever
 * loaded and the ad layout stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reloadAds() {
    }
}
