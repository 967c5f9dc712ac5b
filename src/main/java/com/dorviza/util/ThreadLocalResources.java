/*
 * Gives each calling thread its own SecureRandom, built on first request and cached per thread;
 * the cache holds threads weakly, keeps at most 5000, and drops an entry thirty minutes after
 * creation, so a new generator is then made.
 */
package com.dorviza.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public final class ThreadLocalResources {

    private static final LoadingCache<Thread, SecureRandom> random = CacheBuilder.newBuilder().
            expireAfterWrite(30, TimeUnit.MINUTES).
            maximumSize(5000).
            weakKeys().
            build(new CacheLoader<Thread, SecureRandom>() {
                @Override
                public SecureRandom load(Thread key) throws Exception {
                    final SecureRandom out = new SecureRandom();
                    out.nextBytes(new byte[1]); // seeds itself before the time is mixed in below
                    return out;
                }
            });

    public static SecureRandom getLocalSecureRandom() {
        final SecureRandom out = random.getUnchecked(Thread.currentThread());
        // Mixes both clock readings in on every call; SecureRandom.setSeed adds to the existing
        // seed rather than replacing it.
        out.setSeed(System.nanoTime());
        out.setSeed(System.currentTimeMillis());

        return out;
    }
}
