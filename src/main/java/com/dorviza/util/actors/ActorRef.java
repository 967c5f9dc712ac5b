/*
 * Handle for addressing an actor from outside: sending messages with an optional sender, stopping
 * or finishing it, waiting for it to end, and inspecting its class, parent and string form.
 */
package com.dorviza.util.actors;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeUnit;

public interface ActorRef extends HasId {

    public ListenableFuture<Void> send(final Object msg);

    public ListenableFuture<Void> send(final Object msg, final ActorRef sender);

    /**
     * These overloads take and return a SettableFuture, named as an exception collector, instead
     * of returning a ListenableFuture.
     */
    public <X> SettableFuture<X> send(final Object msg, final SettableFuture<X> exceptionCollector);

    public <X> SettableFuture<X> send(final Object msg, final ActorRef sender, final SettableFuture<X> exceptionCollector);

    public void stop();

    public void finish();

    public boolean running();

    public void await() throws InterruptedException;

    public boolean await(final long timeout, final TimeUnit unit) throws InterruptedException;

    public ListenableFuture<Void> awaitHandle();

    public boolean instanceOf(final Class<?> clazz);

    public Class<?> getActorClass();

    public ActorRef parent();

    public ListenableFuture<String> toStringFuture();

    public String cachedToString();

}
