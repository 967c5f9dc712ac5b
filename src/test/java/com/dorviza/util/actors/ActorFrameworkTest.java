/*
 * Drives actors built by ActorFactory on a two-thread scheduled pool and records what they see in
 * a list shared by the test. The tests check delivery order, answers through futures, the order in
 * which a parent and its child stop, that finish drains the queue while stop flushes it, that an
 * exception in receive stops the actor, and that stopping twice runs postStop once.
 */
package com.dorviza.util.actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ActorFrameworkTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own pool, shut down afterwards.
     */
    private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(2);
    /**
     * Synchronized because actors append from pool threads while the test thread reads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        exec.shutdownNow();
    }

    /**
     * A message that carries its own future; the receiving actor fills it, so a test can wait for
     * an answer from inside receive.
     */
    private static final class Ask {
        final SettableFuture<String> answer = SettableFuture.create();
        final String question;

        Ask(String question) {
            this.question = question;
        }
    }

    // answers Asks, makes a child on "child", hands "to-child" on to its children, fails on "fail"
    private final class Recorder extends AbstractActor {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void receive(ActorContext ctx, Object msg, ActorRef sender) {
            if (msg instanceof Ask) {
                Ask ask = (Ask) msg;
                // The answer includes the child count, e.g. "p:count:1" once one child exists.
                ask.answer.set(name + ":" + ask.question + ":" + ctx.childeren().size());
            } else if ("child".equals(msg)) {
                // The child's name is the parent's plus "/child", so its events can be told apart.
                ctx.newActor(id -> new Recorder(name + "/child"));
            } else if ("to-child".equals(msg)) {
                ctx.sendToChildren(new Ask("from parent"));
            } else if ("fail".equals(msg)) {
                throw new IllegalStateException("failing on purpose");
            } else {
                events.add(name + " got " + msg);
            }
        }

        @Override
        public void childStopped(ActorContext ctx, ActorRef child) {
            events.add(name + " lost a child");
        }

        @Override
        public void postStop(ActorContext ctx) {
            events.add(name + " stopped");
        }
    }

    private ActorRef recorder(String name) {
        return ActorFactory.newActor(exec, id -> new Recorder(name));
    }

    private static String ask(ActorRef actor, String question) throws Exception {
        Ask ask = new Ask(question);
        // Waits up to 10 s for the String that receive set on the Ask's future.
        return actor.send(ask, ask.answer).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void sendDeliversInOrderAndAnswersThroughTheFuture() throws Exception {
        ActorRef actor = recorder("a");
        for (int i = 0; i < 50; i++) {
            actor.send(i);
        }
        ListenableFuture<Void> delivered = actor.send("last");
        // The future of the last send completes with null once that message was handled; with
        // in-order delivery all 50 before it were handled too, giving 51 events.
        assertNull(delivered.get(10, TimeUnit.SECONDS));
        assertEquals(51, events.size());
        assertEquals("a got 0", events.get(0));
        assertEquals("a got last", events.get(50));
        assertEquals("a:why:0", ask(actor, "why"));
        assertTrue(actor.instanceOf(Recorder.class));
    }

    @Test
    public void childrenStopBeforeTheirParent() throws Exception {
        ActorRef parent = recorder("p");
        parent.send("child");
        // The count of 1 shows the child already existed when the later Ask was handled.
        assertEquals("p:count:1", ask(parent, "count"));
        parent.send("to-child");
        parent.finish();
        assertTrue(parent.await(10, TimeUnit.SECONDS));
        assertFalse(parent.running());
        // The child's postStop comes first, then the parent hears of it, then the parent stops;
        // the Ask sent on to the child fills a future and adds no event.
        assertEquals(List.of("p/child stopped", "p lost a child", "p stopped"), events);
    }

    @Test
    public void finishDrainsTheQueueStopFlushesIt() throws Exception {
        // The latch holds the actor inside receive for "first", so "second" is still queued when
        // stop arrives.
        CountDownLatch release = new CountDownLatch(1);
        ActorRef blocked = ActorFactory.newActor(exec, id -> new AbstractActor() {
            @Override
            public void receive(ActorContext ctx, Object msg, ActorRef sender) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                events.add("got " + msg);
            }
        });
        blocked.send("first");
        ListenableFuture<Void> flushed = blocked.send("second");
        // stop comes while "second" waits, so its future fails with DeliveryException; releasing
        // the latch afterwards lets "first" end.
        blocked.stop();
        release.countDown();
        blocked.awaitHandle().get(10, TimeUnit.SECONDS);
        assertTrue(failsWithDeliveryException(flushed));
        // A send to a stopped actor fails with DeliveryException as well.
        assertTrue(failsWithDeliveryException(blocked.send("after stop")));

        ActorRef finishing = recorder("f");
        finishing.send("one");
        // finish lets the queued "one" be handled before stopping, so "f stopped" is the last
        // event.
        finishing.finish();
        finishing.await();
        assertTrue(events.contains("f got one"));
        assertEquals("f stopped", events.get(events.size() - 1));
    }

    @Test
    public void failingReceiveStopsTheActor() throws Exception {
        ActorRef actor = recorder("x");
        ListenableFuture<Void> failed = actor.send("fail");
        // The future of the failing send carries the exception thrown by receive.
        ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof IllegalStateException);
        assertTrue(actor.await(10, TimeUnit.SECONDS));
        assertTrue(events.contains("x stopped"));
    }

    @Test
    public void stoppingAStoppedActorAgainRunsNoSecondStop() throws Exception {
        ActorRef actor = recorder("s");
        actor.stop();
        assertTrue(actor.await(10, TimeUnit.SECONDS));
        actor.stop();
        // Both toStringFuture results are awaited, so the event check does not run right after the
        // second stop returns.
        actor.toStringFuture().get(10, TimeUnit.SECONDS);
        actor.toStringFuture().get(10, TimeUnit.SECONDS);
        assertEquals(List.of("s stopped"), events);
    }

    /**
     * True only when the future failed with a DeliveryException cause; normal completion gives
     * false and a timeout propagates.
     */
    private static boolean failsWithDeliveryException(ListenableFuture<Void> future) throws Exception {
        try {
            future.get(10, TimeUnit.SECONDS);
            return false;
        } catch (ExecutionException e) {
            return e.getCause() instanceof DeliveryException;
        }
    }
}
