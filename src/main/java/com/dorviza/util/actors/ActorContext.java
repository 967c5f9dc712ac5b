/*
 * Gives a running actor its view of the actor tree: its own, parent and child references, an
 * executor and a logger. It creates child actors from generators, optionally with an ID or
 * executor, and sends messages to self, parent or children, optionally filtering children by actor
 * class.
 */
package com.dorviza.util.actors;

import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

public interface ActorContext extends HasId {
    public ActorRef self();

    public boolean isChild(final ActorRef ref);

    public boolean isParent(final ActorRef ref);

    public Collection<ActorRef> childeren();

    public Collection<ActorRef> childeren(final Class<?> type);

    public ScheduledExecutorService exec();

    public boolean isSelf(final ActorRef ref);

    public ActorRef parent();

    public ActorRef child(final ID id);

    public ActorRef child(final ID id, final Class<?> type);

    public ActorRef newActor(final ScheduledExecutorService exec, final ActorGenerator generator);

    public ActorRef newActor(final ActorGenerator generator);

    public Logger log();

    public boolean sendToChild(final ID id, final Object msg);

    public boolean sendToChild(final ID id, final Object msg, final Class<?> type);

    public void sendToSelf(final Object msg);

    public void sendToParent(final Object msg);

    public void sendToChildren(final Object msg);

    public void sendToChildren(final Object msg, final Class<?> type);

    /**
     * Unlike the other newActor overloads, this one lets the caller pick the new actor's ID.
     */
    public ActorRef newActor(final ID id, final ScheduledExecutorService exec, final ActorGenerator generator);

}
