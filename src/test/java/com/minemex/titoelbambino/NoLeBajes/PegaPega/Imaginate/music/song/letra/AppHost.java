package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app in Robolectric: binds the app's services for real, runs every
 * service the app starts (one instance per class, as Android keeps them), lets background work
 * finish and delivers the broadcasts. Each source plays for two seconds.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audioService;
    final AudioCacheService cacheService;

    AppHost() {
        forgetLocalReceivers();
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = bind(AudioService.class);
        cacheService = bind(AudioCacheService.class);
    }

    /**
     * A new process starts with no local receivers. The LocalBroadcastManager is a static that
     * outlives a test, and with it the receivers of the screens and services of earlier tests.
     */
    private static void forgetLocalReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Binds as the screens do; the bound instance then also takes the intents started for its class. */
    private <T extends Service> T bind(Class<T> serviceClass) {
        final Object[] bound = new Object[1];
        app.bindService(new Intent(app, serviceClass), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        shadowOf(app).clearStartedServices();
        services.put(serviceClass, serviceClass.cast(bound[0]));
        return serviceClass.cast(bound[0]);
    }

    /** Runs the started services until none is left, then returns with every looper idle. */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = services.get(classOf(intent));
            if (service == null) {
                service = Robolectric.setupService(classOf(intent).asSubclass(Service.class));
                services.put(service.getClass(), service);
            }
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    static void idle() {
        for (int pass = 0; pass < 3; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
