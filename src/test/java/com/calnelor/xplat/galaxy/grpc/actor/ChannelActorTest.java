/*
 * Checks ChannelActor's lifecycle on its own, without a stream. Messages sent before Init are
 * buffered and then delivered in arrival order. Cancelled sends the target a Status.Failure and
 * stops the actor.
 */
package com.calnelor.xplat.galaxy.grpc.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Status;
import akka.testkit.javadsl.TestKit;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ChannelActorTest {

    static ActorSystem system = ActorSystem.create("channel-test");

    @AfterClass
    public static void tearDown() {
        TestKit.shutdownActorSystem(system);
    }

    @Test
    public void holdsUntilInitThenRelaysInOrderUntilCancelled() {
        TestKit target = new TestKit(system);
        TestKit watcher = new TestKit(system);
        // The class argument is the message type the channel relays.
        ActorRef channel = system.actorOf(Props.create(ChannelActor.class, String.class));
        watcher.watch(channel);

        channel.tell("one", ActorRef.noSender());
        channel.tell("two", ActorRef.noSender());
        // With no Init yet, the channel has no target, so nothing may arrive.
        target.expectNoMessage();
        channel.tell(new ChannelActor.Init(target.getRef()), ActorRef.noSender());
        target.expectMsg("one");
        target.expectMsg("two");

        channel.tell(ChannelActor.Cancelled.ins, ActorRef.noSender());
        // Cancelled reaches the target as a failure whose cause message is "Cancelled", which is
        // what fails a MessageSource stream.
        assertEquals("Cancelled", target.expectMsgClass(Status.Failure.class).cause().getMessage());
        // The channel stops itself after cancelling, so a watcher sees Terminated.
        watcher.expectTerminated(channel);
    }
}
