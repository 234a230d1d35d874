/*
 * Exercises the player as a user drives it: taps, long presses, toolbar buttons, menu items, seek
 * bar drags and the notification, asserting both what the screens show and the AudioService state
 * read through host.audioService. Each static helper performs one action and then lets the host
 * run; PlaybackRulesTest imports them too. playFor advances Robolectric's main looper clock so a
 * track can play for a set time. Several tests destroy a screen and open a new one on the same
 * AppHost to check what outlives the activity.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.ScreenStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The player as a user drives it from the two screens. Each screen starts its first track when it
 * opens; the host plays every source for two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Lets the host run after the click so work the click queued is done before the caller
     * asserts.
     */
    static void click(AppHost host, Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * The row index is a RecyclerView child position, which matches the list position only while
     * the laid-out rows start at the top.
     */
    static void tapRow(AppHost host, Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    /**
     * Selects a toolbar menu item through Robolectric's activity shadow, as a user picking it.
     */
    static void menu(AppHost host, Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /**
     * Advances the main looper's clock by millis, running every task due in that span, so a
     * two-second source played for 2000 ms reaches its end.
     */
    static void playFor(AppHost host, int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.run();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Every notification posted and not cancelled, as Robolectric's shadow records it; an empty
     * list means the player removed its notification.
     */
    static List<Notification> notifications(AppHost host) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * The shuffle and repeat modes show on screen as these checked menu items.
     */
    static boolean checked(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    @Test
    public void tappingARowPlaysItAndALongPressOpensItsMenu() {
        AppHost host = new AppHost();
        Audio606984 screen = Robolectric.setupActivity(Audio606984.class);
        host.run();

        // Night lasts two seconds, so after one second the total reads 0:02 and the current time
        // 0:01.
        tapRow(host, screen, 2);
        playFor(host, 1000);
        assertEquals("Night", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
        RecyclerView list = screen.findViewById(R.id.recycler);
        TextView nightTitle = list.getChildAt(2).findViewById(R.id.title_text);
        // The playing row's title is bold and one notification is posted.
        assertEquals(Typeface.BOLD, nightTitle.getTypeface().getStyle());
        assertEquals(1, notifications(host).size());

        // A long press on row 0 opens a dialog titled with that row's track.
        list.getChildAt(0).performLongClick();
        assertEquals("Morning", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void songsControlsFollowThePlayer() {
        controlsFollowThePlayer(Audio606984.class, "Morning", "Evening");
    }

    @Test
    public void radioControlsFollowThePlayer() {
        controlsFollowThePlayer(Audio607862.class, "Welcome", "Live radio");
    }

    /** Pause, a seek bar drag while paused, play, next and previous on the screen's first track. */
    private static void controlsFollowThePlayer(Class<? extends Activity> screenClass, String first, String second) {
        // The screen starts its first row, named by first, and next must move to second.
        AppHost host = new AppHost();
        Activity screen = Robolectric.setupActivity(screenClass);
        host.run();
        playFor(host, 1000);

        click(host, screen, R.id.pause);
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
        // Half a second into the pause the current time is hidden, and the notification stays
        // posted.
        playFor(host, 500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(1, notifications(host).size());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The maximum is the track length in milliseconds; calling the listener with fromUser true
        // acts as a drag, and 1500 ms shows as 0:01 because the time is cut to whole seconds.
        assertEquals(2000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, host.audioService.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        // Play resumes from the seek point, so the position is at least 1500 ms, and the current
        // time is visible again.
        click(host, screen, R.id.play);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertTrue(host.audioService.getCurrentPosition() >= 1500);
        assertTrue(shows(screen, R.id.pause) && shows(screen, R.id.time_current));

        // Next then previous returns to the first track without stopping playback.
        click(host, screen, R.id.next);
        assertEquals(second, text(screen, R.id.track_title));
        click(host, screen, R.id.prev);
        assertEquals(first, text(screen, R.id.track_title));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
    }

    @Test
    public void shuffleAndRepeatButtonsHoldAcrossARestart() {
        AppHost host = new AppHost();
        ActivityController<Audio606984> first = Robolectric.buildActivity(Audio606984.class).setup();
        host.run();

        // The first repeat click sets repeating the current song, the second repeating all songs;
        // each change shows a toast.
        click(host, first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(host, first.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(host, first.get(), R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The next screen must restore both modes, in its menu checks and in the service, after
        // this one is destroyed.
        first.pause().stop().destroy();

        Audio606984 screen = Robolectric.setupActivity(Audio606984.class);
        host.run();
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        assertTrue(checked(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void shuffleAndRepeatMenusHoldAcrossARestart() {
        AppHost host = new AppHost();
        ActivityController<Audio607862> first = Robolectric.buildActivity(Audio607862.class).setup();
        host.run();

        // The same modes, set through menu items rather than toolbar buttons.
        menu(host, first.get(), R.id.shuffle_mode_on);
        menu(host, first.get(), R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        first.pause().stop().destroy();

        Audio607862 screen = Robolectric.setupActivity(Audio607862.class);
        host.run();
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        assertTrue(checked(screen, R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void stopInTheMenuStopsAndATapPlaysTheTrackAgain() {
        AppHost host = new AppHost();
        Audio607862 screen = Robolectric.setupActivity(Audio607862.class);
        host.run();
        assertEquals("Welcome", text(screen, R.id.track_title));

        // Stop ends playback, resets the time to 0:00 and removes the notification; a tap on the
        // same row then plays it again.
        menu(host, screen, R.id.stop);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, notifications(host).size());

        tapRow(host, screen, 0);
        assertEquals("Welcome", text(screen, R.id.track_title));
        assertTrue(shows(screen, R.id.pause));
    }

    @Test
    public void reopeningTheScreenFromTheLauncherLeavesItsTrackPlaying() {
        AppHost host = new AppHost();
        ActivityController<Audio606984> first = Robolectric.buildActivity(Audio606984.class).setup();
        host.run();
        // Night is playing when this screen is destroyed; the new screen, opened with no extras as
        // from the launcher, keeps Night rather than starting its first track.
        tapRow(host, first.get(), 2);
        first.pause().stop().destroy();

        Activity screen = Robolectric.setupActivity(Audio606984.class);
        host.run();
        assertEquals("Night", host.audioService.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("Night", text(screen, R.id.track_title));
    }

    @Test
    public void theNotificationReopensTheOwnerScreenWithoutRestartingTheTrack() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Audio607862> first = Robolectric.buildActivity(Audio607862.class).setup();
        host.run();
        playFor(host, 1000);
        first.pause().stop().destroy();

        // The notification's content intent starts Audio607862 with fromNotification set; the
        // screen built from it shows Welcome at 0:01, the second reached before closing, so the
        // track was not restarted.
        notifications(host).get(0).contentIntent.send();
        Intent reopen = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio607862.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        Activity screen = Robolectric.buildActivity(Audio607862.class, reopen).setup().get();
        host.run();
        assertEquals("Welcome", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(shows(screen, R.id.pause));
    }
}
