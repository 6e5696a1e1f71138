/*
 * Drives MessageSource directly, with a probe standing in for the channel. Its output is exposed
 * as a single-subscriber publisher, and every Reactive Streams signal, including the Subscription,
 * is forwarded to a probe. Because the test holds the Subscription, it controls demand. This lets
 * it show that an element waits for request(n), and that Status messages end the stream.
 */
package com.calnelor.xplat.galaxy.grpc;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Status;
import akka.stream.javadsl.AsPublisher;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;
import akka.testkit.javadsl.TestKit;

import com.calnelor.xplat.galaxy.grpc.actor.ChannelActor;

import org.junit.AfterClass;
import org.junit.Test;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import static org.junit.Assert.assertEquals;

public class MessageSourceTest {

    static ActorSystem system = ActorSystem.create("source-test");

    @AfterClass
    public static void tearDown() {
        TestKit.shutdownActorSystem(system);
    }

    /** Runs a source over a probe channel; what its subscriber sees goes to downstream. */
    static ActorRef stageOf(TestKit downstream) {
        // The probe receives the Init that the stage sends on start. Its sender is the stage
        // actor.
        TestKit channel = new TestKit(system);
        Source.fromGraph(new MessageSource<>(String.class, channel.getRef()))
                .runWith(Sink.asPublisher(AsPublisher.WITHOUT_FANOUT), system)
                .subscribe(new Subscriber<String>() {
                    public void onSubscribe(Subscription s) { downstream.getRef().tell(s, ActorRef.noSender()); }
                    public void onNext(String s) { downstream.getRef().tell(s, ActorRef.noSender()); }
                    public void onError(Throwable t) { downstream.getRef().tell(t, ActorRef.noSender()); }
                    public void onComplete() { downstream.getRef().tell("complete", ActorRef.noSender()); }
                });
        // The returned ref is the stage actor, so messages told to it feed the source as a channel
        // would.
        return channel.expectMsgClass(ChannelActor.Init.class).getRef();
    }

    @Test
    public void holdsAnElementUntilDemandThenCompletes() {
        TestKit downstream = new TestKit(system);
        ActorRef stage = stageOf(downstream);
        // No request has been made yet, so the stage has zero demand.
        Subscription subscription = downstream.expectMsgClass(Subscription.class);

        stage.tell("first", ActorRef.noSender());
        // With zero demand, "first" stays queued in the stage.
        downstream.expectNoMessage();
        // One unit of demand releases exactly the queued element.
        subscription.request(1);
        downstream.expectMsg("first");
        // A Status.Success, whatever its payload, completes the stream and reaches the subscriber
        // as onComplete.
        stage.tell(new Status.Success("end"), ActorRef.noSender());
        downstream.expectMsg("complete");
    }

    @Test
    public void failsOnStatusFailure() {
        TestKit downstream = new TestKit(system);
        ActorRef stage = stageOf(downstream);
        downstream.expectMsgClass(Subscription.class);

        // The failure's cause is delivered unchanged through onError, which is why its message can
        // be compared.
        stage.tell(new Status.Failure(new IllegalStateException("lost")), ActorRef.noSender());
        assertEquals("lost", downstream.expectMsgClass(IllegalStateException.class).getMessage());
    }
}
