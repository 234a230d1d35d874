/*
 * Drives the Audio606984 and Audio607862 screens through Robolectric and checks the player's
 * rules: what follows a track that ends under each repeat mode, a shuffled pass over the list,
 * previous and next at the first and last rows, a source whose preparation throws, and a play
 * request for a playlist the service does not hold. Each test makes its own AppHost, opens a
 * screen, then acts only through the PlaybackTest helpers, which let the host run after every
 * action so the asserts see the result.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaybackTest.click;
import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaybackTest.notifications;
import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaybackTest.playFor;
import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaybackTest.shows;
import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaybackTest.tapRow;
import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.ScreenStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * What the player does at the ends of the list, in shuffle order and with a source that can't be
 * played.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /**
     * Reads the track from the service's current item, not from the screen's title view.
     */
    private static String playing(AppHost host) {
        return host.audioService.getCurrentItem().title;
    }

    @Test
    public void repeatDecidesWhatFollowsATrackThatEnds() {
        AppHost host = new AppHost();
        Audio606984 screen = Robolectric.setupActivity(Audio606984.class);
        host.run();

        // Row 2 is Night, the last row; with repeat off, two seconds run it to its end, and the
        // player stops, shows play and removes its notification.
        tapRow(host, screen, 2);
        playFor(host, 2000);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertTrue(shows(screen, R.id.play));
        assertEquals(0, notifications(host).size());

        // The first repeat click sets repeating the current song, so replaying Night to its end
        // starts Night again and the player stays Playing.
        click(host, screen, R.id.indicator_repeat);
        click(host, screen, R.id.play);
        playFor(host, 2000);
        assertEquals("Night", playing(host));
        assertEquals(AudioService.State.Playing, host.audioService.getState());

        // A second click sets repeating all songs, so the end of the last track wraps to Morning
        // on the service and the screen alike.
        click(host, screen, R.id.indicator_repeat);
        playFor(host, 2000);
        assertEquals("Morning", playing(host));
        assertEquals("Morning", text(screen, R.id.track_title));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        AppHost host = new AppHost();
        Audio606984 screen = Robolectric.setupActivity(Audio606984.class);
        host.run();

        // Three two-second steps from row 1 must meet three different titles, since the set holds
        // fewer if a track comes twice, and with repeat off the player then stops.
        click(host, screen, R.id.indicator_shuffle);
        tapRow(host, screen, 1);
        Set<String> played = new HashSet<>();
        for (int track = 0; track < 3; track++) {
            played.add(playing(host));
            playFor(host, 2000);
        }
        assertEquals(3, played.size());
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
    }

    @Test
    public void previousAndNextAtTheEndsOfTheList() {
        AppHost host = new AppHost();
        Audio606984 screen = Robolectric.setupActivity(Audio606984.class);
        host.run();

        // The screen starts Morning on opening; after one second, previous on the first track
        // keeps Morning and sets the time back to 0:00.
        playFor(host, 1000);
        click(host, screen, R.id.prev);
        assertEquals("Morning", playing(host));
        assertEquals("0:00", text(screen, R.id.time_current));

        tapRow(host, screen, 2);
        click(host, screen, R.id.next);
        assertEquals("Night", playing(host));

        // Two repeat clicks set repeating all songs, under which next wraps from the last row to
        // Morning and previous wraps back to Night.
        click(host, screen, R.id.indicator_repeat);
        click(host, screen, R.id.indicator_repeat);
        click(host, screen, R.id.next);
        assertEquals("Morning", playing(host));
        click(host, screen, R.id.prev);
        assertEquals("Night", playing(host));
    }

    @Test
    public void aSourceThatFailsToPlayReportsAnError() {
        AppHost host = new AppHost();
        // Registered before the screen opens, so Robolectric's media player throws this
        // IOException when the service sets that stream as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/stream"), new IOException());
        Audio607862 screen = Robolectric.setupActivity(Audio607862.class);
        host.run();

        // Row 1 is Live radio; the failure shows in the title, leaves the player stopped with play
        // showing, and posts no notification.
        tapRow(host, screen, 1);
        assertEquals("Unable to play Live radio", text(screen, R.id.track_title));
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertTrue(shows(screen, R.id.play));
        assertEquals(0, notifications(host).size());
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesNotHoldWaitsForItsLoad() {
        AppHost host = new AppHost();
        // Opening and closing Audio607862 first leaves the playlist file the load intent below
        // names; Audio606984's Morning then makes the service hold a different playlist.
        ActivityController<Audio607862> radio = Robolectric.buildActivity(Audio607862.class).setup();
        host.run();
        radio.pause().stop().destroy();
        Audio606984 songs = Robolectric.setupActivity(Audio606984.class);
        host.run();
        tapRow(host, songs, 0);
        assertEquals("Morning", playing(host));

        // The play intent names a playlist the service is not holding and carries a PendingIntent
        // that starts the manager's load, so track 0, Welcome, can play only after that load.
        Intent load = Audio607862_PlaylistManager.createLoadIntent(host.app, "Audio607862_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio607862/playlist_1")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(host.app, IdGenerator.next(), load, 0));
        host.app.startService(play);
        host.run();
        assertEquals("Welcome", playing(host));
        assertEquals("Audio607862/playlist_1", host.audioService.getPlaylist().id);
    }
}
