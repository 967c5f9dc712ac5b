/*
 * Runs one actor on an executor, feeding it messages one at a time from a pair of queues that swap
 * roles between senders and the consumer. Senders append envelopes under queueLock. run() drains
 * the other queue under dequeueLock, releasing that lock while each envelope is handled. After
 * each envelope, stopCheck moves a stopping or finishing actor to DONE once both queues and its
 * child map are empty. The final STOP envelope runs postStop, completes awaitHandle and queues a
 * ChildStop on the parent, which then removes the child and may itself finish.
 */
package com.dorviza.util.actors;

import com.dorviza.util.log.LogFactory;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves both as the handle other code sends to and as the Runnable submitted to exec. Only one
 * run() call at a time drains envelopes, because of the eventProcessing flag.
 */
class ActorRefImpl implements ActorRef, Runnable {
  
  private final static Logger staticLog = LogFactory.getLogger(ActorRefImpl.class);
  
  /**
   * Constants are declared in lifecycle order, and stop(boolean) relies on that ordinal order
   * through compareTo. RUNNING moves to FINISHING or STOPPING, and FINISHING can move on to
   * STOPPING. stopCheck then moves either of them to DONE, and the STOP envelope moves DONE to
   * TERMINATED.
   */
  private enum State {
    RUNNING {
      @Override
      boolean canSubmit(final ActorRefImpl ref, final ActorRef sender) {
        return true;
      }
    },
    FINISHING {
      @Override
      boolean canSubmit(final ActorRefImpl ref, final ActorRef sender) {
        // While shutting down, only the actor itself, its parent or one of its children may still
        // submit. Anonymous sends arrive as NULL_REF and are always rejected here.
        return (ref == sender) || ((sender != ActorFactory.NULL_REF)
            && (ref.parent == sender || sender.parent() == ref));
      }
    },
    STOPPING {
      @Override
      boolean canSubmit(final ActorRefImpl ref, final ActorRef sender) {
        return FINISHING.canSubmit(ref, sender);
      }
    },
    DONE {
      @Override
      boolean canSubmit(final ActorRefImpl ref, final ActorRef sender) {
        return false;
      }
    },
    TERMINATED {
      @Override
      boolean canSubmit(final ActorRefImpl ref, final ActorRef sender) {
        return false;
      }
    };

    abstract boolean canSubmit(final ActorRefImpl ref, final ActorRef sender);
  }

  
  /**
   * Base type for everything placed on the two queues. It lets data and lifecycle entries share
   * one ordering.
   */
  private abstract static class Envelope {
    
  }
  
  /**
   * Carries a user message together with the future that reports its delivery outcome.
   */
  private static class DataEnvelope<X> extends Envelope {
    public DataEnvelope(ActorRef sender,
        Object msg,
        SettableFuture<X> confirmation, boolean customFuture) {
      super();
      this.sender = sender;
      this.msg = msg;
      this.confirmation = confirmation;
      this.customFuture = customFuture;
    }

    final SettableFuture<X> confirmation;
    final ActorRef sender;
    final Object msg;
    /**
     * True when the caller supplied the future. On success run() then leaves it alone, though a
     * throwing receive still completes it exceptionally.
     */
    final boolean customFuture;
  }
  
  /**
   * Lifecycle entries survive the queue flush done by stop(true). Only non-LifeEnvelope entries
   * are removed.
   */
  private abstract static class LifeEnvelope extends Envelope {
    final ActorRef sender;

    public LifeEnvelope(ActorRef sender) {
      super();
      this.sender = sender;
    }
  }

  private static class StopEnvelope extends LifeEnvelope {
    private final String details;
    public StopEnvelope(String details) {
      super(ActorFactory.NULL_REF);
      this.details = details;
    }
    
    @Override
    public String toString() {
      return "StopEnvelope: " + details;
    }
  }
  
  /**
   * Asks the actor thread to compute wrapped.toString(), so the actor's state is read between
   * messages rather than concurrently with them.
   */
  private static class StringEnvelope extends LifeEnvelope {
    private final SettableFuture<String> result = SettableFuture.create();
    public StringEnvelope() {
      super(ActorFactory.NULL_REF);
    }
  }
  
  private static class ChildStop extends LifeEnvelope {

    public ChildStop(final ActorRef sender) {
      super(sender);
    }

  }

  /**
   * The three markers are shared singletons, and run() recognises them by identity rather than by
   * type.
   */
  private final static StopEnvelope //
      STOP_INIT = new StopEnvelope("STOP_INIT"), //
      FINISH_INIT = new StopEnvelope("FINISH_INIT"),
      STOP = new StopEnvelope("STOP");

  private final Actor wrapped;
  private final ID id;
  private final ScheduledExecutorService exec;
  /**
   * Volatile, so the unlocked pre-checks in stop, stopCheck and stopInitCheck see recent values.
   * Each check is repeated under queueLock before it acts.
   */
  private volatile State state = State.RUNNING;
  @SuppressWarnings("unchecked")
  private final Deque<Envelope>[] queues = new Deque[2];
  private volatile int index = 0;
  private final ReentrantLock queueLock = new ReentrantLock(true);
  /**
   * Set only by a successful compareAndSet in run(), so any extra run() scheduled by send while a
   * drain is active returns at once.
   */
  private final AtomicBoolean eventProcessing = new AtomicBoolean(false);
  /**
   * Held while polling the drained queue, so stop(true) can flush both queues without racing a
   * poll.
   */
  private final ReentrantLock dequeueLock = new ReentrantLock(true);

  private final ActorRef parent;
  private final ActorRefImpl parentImpl;
  /**
   * Read and written from the ctx methods and from run() without queueLock. newActor adds entries
   * and ChildStop handling removes them.
   */
  private final HashMap<ID, ActorRef> childeren = new HashMap<>();
  private final ActorContext ctx;
  private final SettableFuture<Void> //
      awaitHandle = SettableFuture.create();
  /**
   * Refreshed at construction and by each StringEnvelope. Reading it never waits on the actor.
   */
  private volatile String cachedToString = "";
  private final Logger log;
  
  ActorRefImpl(final ScheduledExecutorService exec,
      final ActorGenerator generator,
      final ActorRef parent) {
    this(ID.newRandomID(), exec, generator, parent);
  }

  ActorRefImpl(final ID id,
      final ScheduledExecutorService exec,
      final ActorGenerator generator,
      final ActorRef parent) {
    super();
    this.id = id;
    this.exec = exec;
    
    for (int i=0; i<queues.length; ++i) this.queues[i] = new LinkedList<>(); 
    
    this.parent = parent;
    
    // A parent that is not an ActorRefImpl gets no ChildStop notification when this actor
    // terminates.
    if (parent instanceof ActorRefImpl) {
      parentImpl = (ActorRefImpl) parent;
    } else {
      parentImpl = null;
    }

    this.wrapped = generator.generate(id);
    this.log = LogFactory.getLogger(wrapped.getClass().getName() + "." + id());
    // Taken before any message is processed, so cachedToString() and toString() already have a
    // value during preStart.
    cachedToString = wrapped.toString();
    
    this.ctx = new ActorContext() {

      @Override
      public ActorRef self() {
        return ActorRefImpl.this;
      }

      @Override
      public Collection<ActorRef> childeren() {
        // Returns a snapshot copy, so later child additions or removals do not change a collection
        // already handed out.
        return Collections.unmodifiableCollection(new ArrayList<>(childeren
            .values()));
      }

      @Override
      public Collection<ActorRef> childeren(final Class<?> childType) {
        // Unlike childeren(), this returns a fresh list that the caller may modify.
        final List<ActorRef> out = new ArrayList<>();
        for (final ActorRef ref : childeren.values()) {
          if (ref.instanceOf(childType)) {
            out.add(ref);
          }
        }
        return out;
      }

      @Override
      public ScheduledExecutorService exec() {
        return exec;
      }

      @Override
      public boolean isChild(final ActorRef ref) {
        return childeren.containsValue(ref);
      }

      @Override
      public boolean isParent(final ActorRef ref) {
        return parent == ref;
      }

      @Override
      public boolean isSelf(final ActorRef ref) {
        return ActorRefImpl.this == ref;
      }

      @Override
      public ActorRef parent() {
        return parent;
      }

      @Override
      public ActorRef child(final ID id) {
        return childeren.get(id);
      }

      @Override
      public ActorRef child(final ID id, final Class<?> childType) {
        final ActorRef ref = child(id);
        if (ref == null) {
          return null;
        }
        if (ref.instanceOf(childType)) {
          return ref;
        } else {
          return null;
        }
      }

      @Override
      public ActorRef newActor(final ID chosenID,
          final ScheduledExecutorService exec,
          final ActorGenerator generator) {
        
        // ID.ZERO is reserved, so it is refused both here and by the random-ID loop below.
        if (ID.ZERO.equals(chosenID)) {
          String msg = "Child with ID " + chosenID + " is not allowed.";
          log.severe(msg);
          throw new IllegalArgumentException(msg);
        }
        if (childeren.containsKey(chosenID)) {
          String msg = "Child with ID " + chosenID + " already exists: "
              + childeren.get(chosenID);
          log.severe(msg);
          throw new IllegalArgumentException(msg);
        }
        
        // The new child takes this actor as its parent, which FINISHING.canSubmit and childStopped
        // rely on when they compare parent references.
        ActorRef out = new ActorRefImpl(chosenID, exec, generator, self());        
        childeren.put(out.id(), out);
        // If this actor is already shutting down, another stop or finish marker is queued so the
        // child just created is shut down as well.
        stopInitCheck();
        return out;
      }

      @Override
      public ActorRef newActor(final ScheduledExecutorService exec,
          final ActorGenerator generator) {
        ID id = null;
        // Draws again until the ID is neither ZERO nor already used by a child, so the delegated
        // call below cannot throw for those reasons.
        do {
          id = ID.newRandomID();
        } while (childeren.containsKey(id) || ID.ZERO.equals(id));
        
        return newActor(id, exec, generator);
      }

      @Override
      public ActorRef newActor(final ActorGenerator generator) {
        return newActor(exec(), generator);
      }

      @Override
      public Logger log() {
        return log;
      }

      @Override
      public boolean sendToChild(final ID destinationID, final Object msg) {
        return sendToChild(destinationID, msg, Actor.class);
      }

      @Override
      public boolean sendToChild(final ID destinationID,
          final Object msg,
          final Class<?> childType) {
        final ActorRef ref = childeren.get(destinationID);
        if (ref == null) {
          return false;
        } else if (!ref.instanceOf(childType)) {
          return false;
        } else {
          ref.send(msg, self());
          return true;
        }
      }

      @Override
      public void sendToSelf(final Object msg) {
        self().send(msg, self());
      }

      @Override
      public void sendToParent(final Object msg) {
        parent().send(msg, self());
      }

      @Override
      public void sendToChildren(final Object msg) {
        sendToChildren(msg, Actor.class);
      }

      @Override
      public void sendToChildren(final Object msg, final Class<?> childType) {
        for (final ActorRef ref : childeren.values()) {
          if (ref.instanceOf(childType)) {
            ref.send(msg, self());
          }
        }
      }

      @Override
      public ID id() {
        return self().id();
      }
    };
    
    // preStart runs holding queueLock, so sends from other threads wait until it returns. Sends
    // from the same thread pass because smartLock skips a lock the thread already holds.
    try {
      boolean took = smartLock(queueLock);
      try {
        wrapped.preStart(ctx);
      } finally {
        smartUnlock(took, queueLock);
      }
      exec.execute(this);
    } catch (Throwable e) {
      try {
        log.log(Level.SEVERE, "issue when executing pre start, will terminate", e);
      } catch (Throwable e1) {
        // ignore
      }
      // A failed preStart or a rejected submission still leaves the actor shutting down through
      // the normal STOP_INIT path.
      stop();
    }
  }
  
  /**
   * Returns whether this call acquired the lock, so the matching smartUnlock releases it only
   * then. Nested calls on one thread therefore release nothing early.
   */
  private boolean smartLock(ReentrantLock lock) {
    if (lock.isHeldByCurrentThread()) return false;
    
    lock.lock();
    return true;
  }
  
  private void smartUnlock(boolean hasLock, ReentrantLock lock) {
    if (hasLock) lock.unlock();
  }

  /**
   * Only queues a marker. The next run() then reapplies stop or finish to every current child,
   * including children created after the first marker was handled.
   */
  private void stopInitCheck() {
    if (state == State.STOPPING || state == State.FINISHING) {
      boolean took = smartLock(queueLock);
      try {
        if (state == State.STOPPING || state == State.FINISHING) {
          if (state == State.STOPPING) {
            queues[index].add(STOP_INIT);
          } else if (state == State.FINISHING) {
            queues[index].add(FINISH_INIT);
          }
        }
      } finally {
        smartUnlock(took, queueLock);
      }
    }
  }

  /**
   * Runs after every handled envelope. The actor reaches DONE only when no envelope is waiting in
   * either queue and every child has reported back through a ChildStop.
   */
  private void stopCheck() {
    if (state == State.STOPPING || state == State.FINISHING) {
      
      boolean took = smartLock(queueLock);
      try {
        if (state == State.STOPPING || state == State.FINISHING) {
          boolean allEmpty = true;
          for (Queue<Envelope> q : queues) {
            allEmpty &= q.isEmpty();
          }

          if (allEmpty && childeren.isEmpty()) {
            state = State.DONE;
            // From DONE on, canSubmit rejects every send, so STOP is the last data-path entry the
            // actor will see.
            queues[index].add(STOP);
          }
        }
      } finally {
        smartUnlock(took, queueLock);
      }
    }
  }

  @Override
  public void run() {
    if (this.eventProcessing.compareAndSet(false, true)) {      
      // Computed once per drain. Senders keep using index, so the queue being drained receives no
      // new entries during this call.
      final int other = (this.index + 1) % 2;
      boolean tookRead = smartLock(this.dequeueLock);
      
      try  {
      
        while (!this.queues[other].isEmpty()) {
          Envelope t = this.queues[other].poll();
        
          try {
            // The dequeue lock is released while the actor code runs, so a stop() called from
            // inside receive can take it to flush the queues.
            smartUnlock(tookRead, this.dequeueLock);
            
            if (t instanceof DataEnvelope) {
              final DataEnvelope<?> d = (DataEnvelope<?>) t;
              
              try {             
                wrapped.receive(ctx, d.msg, d.sender);
                // A caller-supplied future is left for the actor to complete. Otherwise success is
                // reported here with null.
                if (!d.customFuture) {
                  d.confirmation.set(null);
                }
              } catch (Throwable x) {
                d.confirmation.setException(x);
                // Rethrown so the outer handler logs it and stops the whole actor, which flushes
                // the remaining data messages with DeliveryException.
                throw x;
              }
              
            } else if (t == STOP_INIT || t == FINISH_INIT) {
              // Each child is stopped or finished separately, so one failing child does not keep
              // the rest from receiving the signal.
              for (ActorRef child : childeren.values()) {
                try {
                  if (t == STOP_INIT) {
                    child.stop();
                  } else {
                    child.finish();                    
                  }
                } catch (Throwable e) {
                  try {
                    log.log(Level.SEVERE, "caught Throwable, when stopping childeren", e);
                  } catch (Throwable e1) {
                    // pass
                  }
                }
              }
            } else if (t == STOP) {
              try {
                try {
                  wrapped.postStop(ctx);
                } catch (Throwable e) {
                  try {
                    log.log(Level.SEVERE, "caught Throwable, when executing post stop", e);
                  } catch (Throwable e1) {
                    // pass
                  }
                }
                
              } finally {
                // Set in finally so the actor terminates and waiters are released even when
                // postStop throws.
                this.state = State.TERMINATED;
                awaitHandle.set(null);
                try {
                  if (parentImpl != null) {
                    // The parent gets a ChildStop entry in its own queue, which is what lets a
                    // shutting-down parent reach DONE once all its children are gone.
                    parentImpl.childStopped(this);
                  }
                } catch (Throwable e) {
                  try {
                    log.log(Level.SEVERE, "caught Throwable, when reporting stop to parent", e);
                  } catch (Throwable e1) {
                    // pass
                  }
                }
              }
            } else if (t instanceof ChildStop) {
              final ChildStop tc = (ChildStop) t;
              final ActorRef child = tc.sender;
              // Removal runs on the parent's own thread, keeping all child-map changes on the
              // actor's processing path.
              if (this.childeren.remove(child.id()) != null) {
                wrapped.childStopped(ctx, child);
              } else {
                log.log(Level.WARNING,
                    "tried to remove false child " + child + " of " + wrapped);
              }
            } else if (t instanceof StringEnvelope) {
              final StringEnvelope d = (StringEnvelope) t;
              try {
                cachedToString = wrapped.toString();
                d.result.set(cachedToString);
              } catch (Exception e) {
                d.result.setException(e);
              }

            } else {
              this.log.log(Level.SEVERE, "unknown envelope: " + t);
            }
            
            // Called after every kind of envelope, since a data message, a ChildStop or a marker
            // can each be the last thing keeping the actor from DONE.
            stopCheck();
            
          } catch (Throwable x) {
            try {
              log.log(Level.SEVERE, "caught Throwable, will stop", x);
            } catch (Throwable e1) {
              // pass
            }
            try {
              stop();
            } catch (Throwable e) {
              try {
                log.log(Level.SEVERE, "caught Throwable, from stop", e);
              } catch (Throwable e1) {
                // pass
              }
            }
          } finally {
            // Reacquired before the loop re-tests isEmpty and polls again. When the outer lock was
            // already held, tookRead stays false and nothing is taken.
            tookRead = smartLock(this.dequeueLock);
          }
        }
      } finally {
        smartUnlock(tookRead, this.dequeueLock);
      }
      
      // Swapping index and clearing eventProcessing happen under queueLock. A send therefore
      // either lands before "more" is computed and triggers a reschedule here, or sees
      // eventProcessing as false and schedules run() itself.
      boolean took = smartLock(this.queueLock);
      try {
        final boolean more = !this.queues[this.index].isEmpty();
      
        this.index = other;
        this.eventProcessing.set(false);
        if (more) {
          this.exec.execute(this);
        }
      } finally {
        smartUnlock(took, this.queueLock);
      }
    }
  }
  
  
  @Override
  public ListenableFuture<Void> send(Object msg) {
    return send(msg, (ActorRef) null);
  }

  @Override
  public ListenableFuture<Void> send(Object msg, ActorRef sender) {
    return send(msg, sender, (SettableFuture<Void>) null);
  }

  @Override
  public <X> SettableFuture<X> send(Object msg,
      SettableFuture<X> exceptionCollector) {
    return send(msg, null, exceptionCollector);
  }

  @Override
  public <X> SettableFuture<X> send(
      Object msg,
      ActorRef sender,
      SettableFuture<X> exceptionCollector) {
    // Anonymous senders become NULL_REF, which FINISHING.canSubmit refuses, so only RUNNING actors
    // accept them.
    sender = sender == null ? ActorFactory.NULL_REF : sender;

    final DataEnvelope<X> out;
    if (exceptionCollector == null) {
      out = new DataEnvelope<X>(sender, msg, SettableFuture.<X> create(),
          false);
    } else {
      out = new DataEnvelope<X>(sender, msg, exceptionCollector, true);
    }

    boolean took = smartLock(queueLock);
    boolean queued = false;

    try {
      // Submission and state are checked under the same lock that stop() uses, so a message cannot
      // be enqueued after stop(true) has flushed the queues.
      if (state.canSubmit(this, sender)) {
        queues[index].add(out);
        queued = true;
        if (!eventProcessing.get()) {
          exec.execute(this);
        }
      } else {
        log.log(Level.WARNING, "discarded message for " + cachedToString + " that wasn't running: " +
            msg);
        // A rejected message is never queued, and its future fails at once rather than staying
        // incomplete.
        out.confirmation
            .setException(new DeliveryException("failed to submit send"));
      }
    } catch (Throwable e) {
      try {
        log.log(Level.SEVERE, "exception during message submit", e);
      } catch (Throwable e1) {
        // ignore
      }
      // When exec.execute throws after the add, the envelope just queued is the last one, and it
      // is removed again so it is not delivered after its future already failed.
      if (queued) {
        this.queues[this.index].pollLast();
      }
      out.confirmation.setException(e);
    } finally {
      smartUnlock(took, queueLock);
    }
    
    return out.confirmation;
  }

  @Override
  public void finish() {
    stop(false);
  }

  @Override
  public void stop() {
    stop(true);
  }

  private void stop(final boolean clearQueue) {
    // stop() acts in every state before DONE, so it can escalate a FINISHING actor. finish() acts
    // only while RUNNING.
    if (clearQueue ? state.compareTo(State.DONE) < 0 : state == State.RUNNING) {
      boolean took = smartLock(this.queueLock);
      try {
        // Repeated under the lock because another thread may have changed state after the unlocked
        // check.
        if (clearQueue ? state.compareTo(State.DONE) < 0 : state == State.RUNNING) {
          state = clearQueue ? State.STOPPING : State.FINISHING;

          if (clearQueue) {
            boolean tookRead = smartLock(this.dequeueLock);
            try {
              for (Queue<Envelope> queue : this.queues) {
                for (Iterator<Envelope> iter = queue.iterator(); iter.hasNext();) {
                  final Envelope next = iter.next();
                  // Only data messages are dropped, and each dropped message's future fails with
                  // "Flushed from queue". Lifecycle entries such as ChildStop and StringEnvelope
                  // stay queued.
                  if (!(next instanceof LifeEnvelope)) {
                    iter.remove();
                    if (next instanceof DataEnvelope) {
                      DataEnvelope<?> d = (DataEnvelope<?>) next;
                      d.confirmation.setException(new DeliveryException("Flushed from queue"));
                    }
                  }
                }
              }
              
            } finally {
              smartUnlock(tookRead, this.dequeueLock);
            }
            
            this.queues[this.index].add(STOP_INIT);
          } else {            
            // finish() keeps the queued messages, so they are all delivered before the actor can
            // reach DONE.
            this.queues[this.index].add(FINISH_INIT);
          }

          if (!eventProcessing.get()) {
            exec.execute(this);
          }
        }
      } catch (Throwable e) {
        try {
          log.log(Level.SEVERE, "issue when executing stop", e);
        } catch (Throwable e1) {
          // ignore
        }
      } finally {
        smartUnlock(took, queueLock);
      }
    }
  }

  @Override
  public boolean running() {
    // False from the first stop or finish call onward, even while queued messages are still being
    // delivered.
    return state == State.RUNNING;
  }

  @Override
  public void await() throws InterruptedException {
    try {
      // awaitHandle is only ever set with null, so an ExecutionException here has no normal cause.
      awaitHandle.get();
    } catch (ExecutionException e) {
      log.log(Level.SEVERE, "unexpected", e);
      throw new IllegalStateException("unexpected", e);
    }
  }

  @Override
  public boolean await(final long timeout,
      final TimeUnit unit) throws InterruptedException {
    try {
      // Returns false on timeout and true once the actor has reached TERMINATED.
      awaitHandle.get(timeout, unit);
      return true;
    } catch (ExecutionException e) {
      log.log(Level.SEVERE, "unexpected", e);
      throw new IllegalStateException("unexpected", e);
    } catch (TimeoutException e) {
      return false;
    }
  }

  @Override
  public boolean instanceOf(final Class<?> clazz) {
    return clazz.isInstance(wrapped);
  }

  @Override
  public Class<?> getActorClass() {
    return wrapped.getClass();
  }

  private void childStopped(final ActorRef child) {
    // Compares by reference with the parent stored in the child's constructor.
    if (child.parent() != this) {
      throw new IllegalArgumentException("This is not my child");
    }

    boolean took = smartLock(this.queueLock);
    try {
      // The ChildStop is queued without any canSubmit check, so it is accepted even while this
      // actor is stopping or finishing.
      this.queues[this.index].add(new ChildStop(child));
      if (!eventProcessing.get()) {
        exec.execute(this);
      }
    } finally {
      smartUnlock(took, queueLock);
    }
  }

  @Override
  public ActorRef parent() {
    return parent;
  }

  @Override
  public ListenableFuture<String> toStringFuture() {
    // The request is queued in any state, and its future completes only when a run() reaches the
    // entry.
    StringEnvelope s = new StringEnvelope();
    try {
      boolean took = smartLock(queueLock);
      try {
        this.queues[this.index].add(s);
        if (!eventProcessing.get()) {
          exec.execute(this);
        }
      } finally {
        smartUnlock(took, queueLock);
      }
      
    } catch (Throwable e) {
      try {
        log.log(Level.WARNING, "issue when trying to generated cached toString", e);
      } catch (Throwable e1) {
        // ignore
      }
      // If queueing or scheduling fails, the future falls back to the last cached string instead
      // of failing.
      s.result.set(cachedToString);
    }
    return s.result;
  }

  @Override
  public String cachedToString() {
    return cachedToString;
  }

  @Override
  public ListenableFuture<Void> awaitHandle() {
    return awaitHandle;
  }

  @Override
  public ID id() {
    return id;
  }

  @Override
  public String toString() {
    // Uses the cached string, so it never waits for the actor thread and may lag behind the
    // actor's current state.
    return "ActorRefImpl(" + wrapped.getClass().getName() + "." + this.id()+  "): " + cachedToString;
  }
}
