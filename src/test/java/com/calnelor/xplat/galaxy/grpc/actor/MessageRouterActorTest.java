/*
 * Exercises MessageRouterActor through its public messages. RegisterChannel replies with a channel
 * ref, plain responses are fanned out to the channels of their keys, and GetCurrentChannel replies
 * with a map from each key to its channels' toString values. Helpers build a router whose keys
 * come from a response's first space-separated token, register channels through a probe, and
 * attach a MessageSource stream whose elements reach a sink probe.
 */
package com.calnelor.xplat.galaxy.grpc.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;
import akka.testkit.javadsl.TestKit;

import com.calnelor.xplat.galaxy.grpc.GrpcLongConnectionListener;
import com.calnelor.xplat.galaxy.grpc.MessageSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MessageRouterActorTest {

    static ActorSystem system = ActorSystem.create("router-test");

    @AfterClass
    public static void tearDown() {
        TestKit.shutdownActorSystem(system);
    }

    /**
     * "a,b hello" gives ["a", "b"]. A response with no space, such as "x", gives ["x"].
     */
    static List<String> keysOf(String resp) {
        return Arrays.asList(resp.split(" ")[0].split(","));
    }

    ActorRef router(Function<String, String> keyGenerator) {
        // This overload takes no listener, so channels are created without a greeting.
        return system.actorOf(MessageRouterActor.props(String.class, String.class, MessageRouterActorTest::keysOf, keyGenerator));
    }

    ActorRef register(ActorRef router, Object req, TestKit probe) {
        router.tell(new MessageRouterActor.RegisterChannel<>(req), probe.getRef());
        // The router answers the registering sender with the channel's ActorRef.
        return probe.expectMsgClass(ActorRef.class);
    }

    TestKit stream(ActorRef channel) {
        TestKit sink = new TestKit(system);
        // Sink.actorRef forwards each element to the probe and sends "done" when the stream
        // completes.
        Source.fromGraph(new MessageSource<>(String.class, channel)).runWith(Sink.actorRef(sink.getRef(), "done"), system);
        return sink;
    }

    Object routes(ActorRef router, TestKit probe) {
        router.tell(new MessageRouterActor.GetCurrentChannel<>(), probe.getRef());
        // The map holds channel toString values, not ActorRefs, which is why expected maps in the
        // tests are built from ref.toString().
        return probe.expectMsgClass(Map.class);
    }

    @Test
    public void routesEachResponseToTheChannelsOfItsKeys() {
        TestKit probe = new TestKit(system);
        ActorRef router = router(req -> req);
        TestKit a = stream(register(router, "a", probe));
        TestKit b = stream(register(router, "b", probe));

        // Key c has no registered channel. Only the next response is then expected at a and b.
        router.tell("c unknown", ActorRef.noSender());
        router.tell("a,b hello", ActorRef.noSender());
        // One response with two keys is delivered to both channels.
        a.expectMsg("a,b hello");
        b.expectMsg("a,b hello");
    }

    @Test
    public void takesRequestsAndResponsesOfSubtypesOfTheConfiguredClasses() {
        TestKit probe = new TestKit(system);
        // The configured classes are CharSequence, yet String requests and responses are accepted.
        ActorRef router = system.actorOf(MessageRouterActor.props(CharSequence.class, CharSequence.class,
                resp -> keysOf(resp.toString()), CharSequence::toString));
        TestKit sink = new TestKit(system);
        Source.fromGraph(new MessageSource<>(CharSequence.class, register(router, "a", probe))).runWith(Sink.actorRef(sink.getRef(), "done"), system);

        router.tell("a hello", ActorRef.noSender());
        sink.expectMsg("a hello");
    }

    @Test
    public void filesAFailedKeyUnderErrorKeyAndIgnoresAWrongRequestType() {
        TestKit probe = new TestKit(system);
        // The key generator always throws, so every String request falls into the error path.
        ActorRef router = router(req -> { throw new IllegalStateException("no key"); });
        ActorRef channel = register(router, "x", probe);

        // 42 is not a String, so the router sends no reply and records no channel.
        router.tell(new MessageRouterActor.RegisterChannel<>(42), probe.getRef());
        probe.expectNoMessage();
        // The channel is still registered under "ERROR-KEY" even though its key could not be
        // computed.
        assertEquals(Collections.singletonMap("ERROR-KEY", Collections.singletonList(channel.toString())), routes(router, probe));
    }

    @Test
    public void snapshotsEachKeyWithItsChannels() {
        TestKit probe = new TestKit(system);
        ActorRef router = router(req -> req);
        ActorRef a1 = register(router, "a", probe);
        // Registering the same key again adds a second channel. Both are listed in registration
        // order.
        ActorRef a2 = register(router, "a", probe);
        ActorRef b = register(router, "b", probe);

        Map<String, List<String>> expected = new HashMap<>();
        expected.put("a", Arrays.asList(a1.toString(), a2.toString()));
        expected.put("b", Collections.singletonList(b.toString()));
        assertEquals(expected, routes(router, probe));
    }

    @Test
    public void greetsANewChannelAndPrunesItWhenItsStreamEnds() {
        TestKit probe = new TestKit(system);
        TestKit events = new TestKit(system);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        GrpcLongConnectionListener<String, String> listener = new GrpcLongConnectionListener<String, String>() {
            @Override
            public List<String> onConnected(String req) {
                return Collections.singletonList(req + " welcome");
            }

            @Override
            public void onDisConnected() {
                events.getRef().tell("disconnected", ActorRef.noSender());
            }
        };
        ActorRef router = system.actorOf(MessageRouterActor.props(String.class, String.class,
                MessageRouterActorTest::keysOf, req -> req, listener, executor));
        ActorRef channel = register(router, "a", probe);
        TestKit sink = new TestKit(system);
        // take(1) cancels upstream after one element, so the stream ends right after the greeting
        // and the channel terminates.
        Source.fromGraph(new MessageSource<>(String.class, channel)).take(1).runWith(Sink.actorRef(sink.getRef(), "done"), system);

        // onConnected's "a welcome" is the first element the channel relays.
        sink.expectMsg("a welcome");
        sink.expectMsg("done");
        // The channel's termination makes the router call onDisConnected on the executor.
        events.expectMsg("disconnected");
        // The dead channel is removed from the map, but key a remains with an empty list.
        assertEquals(Collections.singletonMap("a", Collections.emptyList()), routes(router, probe));
        executor.shutdown();
    }
}
