/*
 * Supplies a shared do-nothing actor reference and static factories that build actor references
 * from an executor and a generator. NULL_REF drops every message and hands back futures that are
 * already complete, and it reports itself as running. Both factories pass NULL_REF into the
 * ActorRefImpl constructor as its last argument.
 */
package com.dorviza.util.actors;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ActorFactory {
    public static final ActorRef NULL_REF = new ActorRef() {
        private final ID id = ID.ZERO;

        @Override
        public void stop() {
        }

        @Override
        public ListenableFuture<Void> send(final Object msg, final ActorRef sender) {
            return send(msg);
        }

        @Override
        public ListenableFuture<Void> send(final Object msg) {
            // A fresh future is made here, so the two-argument and one-argument sends both end in
            // the future-completing overload below.
            return send(msg, SettableFuture.<Void> create());
        }

        @Override
        public <X> SettableFuture<X> send(final Object msg, final SettableFuture<X> exceptionCollector) {
            // Every send overload ends here; the message is ignored and the future completes with
            // null rather than an exception.
            exceptionCollector.set(null);
            return exceptionCollector;
        }

        @Override
        public <X> SettableFuture<X> send(final Object msg, final ActorRef sender, final SettableFuture<X> exceptionCollector) {
            return send(msg, exceptionCollector);
        }

        @Override
        public void finish() {
        }

        @Override
        public boolean running() {
            // Reports true even after stop or finish, since both are no-ops.
            return true;
        }

        @Override
        public void await() throws InterruptedException {
        }

        @Override
        public boolean await(final long timeout, final TimeUnit unit) throws InterruptedException {
            return true;
        }

        @Override
        public boolean instanceOf(final Class<?> clazz) {
            // Compared against Actor.class, so this is true for Actor itself and its supertypes
            // such as Object, and false for subclasses of Actor.
            return clazz.isAssignableFrom(getActorClass());
        }

        @Override
        public ActorRef parent() {
            // Callers walking up parents must handle this null.
            return null;
        }

        @Override
        public String toString() {
            return "NULL_REF";
        }

        @Override
        public ListenableFuture<String> toStringFuture() {
            SettableFuture<String> out = SettableFuture.create();
            out.set(toString());
            return out;
        }

        @Override
        public ListenableFuture<Void> awaitHandle() {
            SettableFuture<Void> out = SettableFuture.create();
            out.set(null);
            return out;
        }

        @Override
        public String cachedToString() {
            return toString();
        }

        @Override
        public ID id() {
            return id;
        }

        @Override
        public Class<?> getActorClass() {
            return Actor.class;
        }
    };

    public static ActorRef newActor(final ScheduledExecutorService exec, final ActorGenerator generator) {
        // The overload without an ID leaves choosing the ID to ActorRefImpl.
        return new ActorRefImpl(exec, generator, NULL_REF);
    }

    public static ActorRef newActor(final ID id, final ScheduledExecutorService exec, final ActorGenerator generator) {
        return new ActorRefImpl(id, exec, generator, NULL_REF);
    }
}
