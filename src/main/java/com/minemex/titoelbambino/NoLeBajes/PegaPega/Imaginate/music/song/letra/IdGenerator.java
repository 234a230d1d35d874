/*
 * Hands out increasing int ids from one process-wide atomic counter, so concurrent calls get
 * distinct values until the counter passes Integer.MAX_VALUE.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, such as PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    /**
     * Each call returns a larger id than the one before, starting at 1.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
