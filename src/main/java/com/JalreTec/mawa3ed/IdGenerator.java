package com.JalreTec.mawa3ed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so that PendingIntents do not replace each other.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger( 1000 );

    private IdGenerator()
    {
    }

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
