/*
 * Gives every screen one setup order: the subclass inflates its layout, then the base adopts that
 * layout's toolbar as the support action bar. After the subclass's own onCreate has finished,
 * onPostCreate hands over the theme's primary colour and queues the deferred load. The abstract
 * getters let each screen describe itself, including the parent class names that ParentChecker
 * resolves against the app's manifest.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the screen set its layout through setContentView(),
 * then makes the layout's toolbar the action bar. Once the screen's own onCreate has run, the
 * toolbar colour is handed to onToolbarSwatchReady and onDelayedAdLoad follows after the first
 * layout pass.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Makes the colour hook and the queued load fire once per instance; a screen recreated after a
     * configuration change is a new object and gets them again.
     */
    private boolean swatchDelivered;

    /**
     * Sets the screen's layout, which holds the toolbar when isToolbarEnabled() is true.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that may stand above this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * When false, onCreate never looks up R.id.toolbar, and setToolbarTitle falls back to the
     * window title unless the theme supplies an action bar.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar view exists only once the layout is
        // inflated.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the action bar as the theme made it.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!swatchDelivered) {
            swatchDelivered = true;
            // -1 as the text colour leaves it to the toolbar theme.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);

            // The isFinishing check skips the load for a screen that called finish() before the
            // posted runnable got to run.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called once with the toolbar background colour and the colour for text on it (-1: the
     * toolbar theme's).
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    /**
     * Called once the screen is laid out, for content that may wait until then.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's options menu, which the screen has already inflated into menu. The
     * screens here list no parent screens in it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean displayParents) {
        // Always true, so the menu is shown; displayParents has no effect here.
        return true;
    }

    /**
     * Tells whether a screen's parents can be opened.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names is an activity of this app.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                // Only AndromoActivity screens declare parents; any other activity is reported
                // unreachable.
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    PackageManager pm = activity.getPackageManager();
                    for (String name : names) {
                        try {
                            // getActivityInfo with flags 0 throws NameNotFoundException for a
                            // class that is not declared as an activity of this package, so the
                            // first declared name wins; for names {"a.One", "a.Two"} with only
                            // a.Two declared, the loop returns true on its second pass.
                            pm.getActivityInfo(new ComponentName(activity, name), 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not an activity of this app; try the next name
                        }
                    }
                }
            }
            // Reached for a null or empty array, or when no name is declared.
            return false;
        }
    }
}
