/*
 * A generic Binder that carries one service instance of type T to its bound clients through
 * serviceRef.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; get() then yields null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients call get() on every use, because the referent can be cleared at any time.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
