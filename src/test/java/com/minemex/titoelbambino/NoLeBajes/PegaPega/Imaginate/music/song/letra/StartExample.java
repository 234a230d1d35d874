/*
 * Makes no assertions. It fails only when a screen class can't be loaded, a toolbar, list or row
 * title is missing, or the image can't be written. Native graphics mode makes the decor view draw
 * into the bitmap. Each screen is built with its launcher intent and the host is run, so the
 * printed rows and the image show the state after loading.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as its launcher does: each screen the manifest's launcher intents name is
 * opened, its title and list rows printed and a screenshot saved to target/screenshots/.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void startEachLauncherScreen() throws Exception {
        AppHost host = new AppHost();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        // Creates the output folder if needed. An existing folder is fine; the mkdirs result is
        // not checked.
        new File("target/screenshots").mkdirs();
        for (ResolveInfo screen : screens) {
            // A copy of the launcher intent with the class set, so the activity sees the same
            // action and category as a real launch.
            Intent intent = new Intent(launcher).setClassName(host.app, screen.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // Runs the host before reading so rows loaded after setup are printed too.
            host.run();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println(screen.activityInfo.name + ": " + toolbar.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // getChildCount counts only laid-out rows, which can be fewer than the adapter's
            // items.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.title_text);
                System.out.println("  " + (i + 1) + ". " + title.getText());
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either side
            // is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshots", activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality argument has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }
    }
}
