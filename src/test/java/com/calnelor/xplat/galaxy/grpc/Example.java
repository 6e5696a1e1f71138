/*
 * Runnable example wiring the router to console I/O. Each argument becomes a key: it is registered
 * as a channel, and its stream prints what it receives. Standard input then drives the router: it
 * lists routes, cancels a channel, or sends a response to be fanned out by its leading keys. Every
 * ask blocks the main thread for at most three seconds.
 */
package com.calnelor.xplat.galaxy.grpc;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.pattern.Patterns;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;

import com.calnelor.xplat.galaxy.grpc.actor.ChannelActor;
import com.calnelor.xplat.galaxy.grpc.actor.MessageRouterActor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's example: does a gRPC server's part for the client keys given as arguments, then
 * reads lines: "routes", "cancel KEY", or a response "KEY[,KEY...] text".
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ActorSystem system = ActorSystem.create("example");
        // One thread runs the listener callbacks, so onConnected and onDisConnected calls never
        // overlap.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        GrpcLongConnectionListener<String, String> listener = new GrpcLongConnectionListener<String, String>() {
            @Override
            public List<String> onConnected(String key) {
                return Collections.singletonList(key + " welcome");
            }

            @Override
            public void onDisConnected() {
                System.out.println("a channel disconnected");
            }
        };
        // The first lambda extracts keys from a response: "a,b hi".split(" ")[0] is "a,b", which
        // gives [a, b]. The second lambda makes the registering request itself the key.
        ActorRef router = system.actorOf(MessageRouterActor.props(String.class, String.class,
                resp -> Arrays.asList(resp.split(" ")[0].split(",")), req -> req, listener, executor));
        Duration timeout = Duration.ofSeconds(3);

        Map<String, ActorRef> channels = new HashMap<>();
        for (String key : args) {
            // The router replies with the new channel's ActorRef. get() throws if no reply comes
            // within the timeout.
            ActorRef channel = (ActorRef) Patterns.ask(router, new MessageRouterActor.RegisterChannel<>(key), timeout)
                    .toCompletableFuture().get();
            channels.put(key, channel);
            // Materializing the source sends Init to the channel, so relayed responses, starting
            // with "KEY welcome", reach this printer.
            Source.fromGraph(new MessageSource<>(String.class, channel))
                    .runWith(Sink.foreach(resp -> System.out.println(key + " got: " + resp)), system)
                    .whenComplete((done, failure) -> System.out.println(
                            key + (failure == null ? " completed" : " failed: " + failure.getMessage())));
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("routes")) {
                System.out.println(Patterns.ask(router, new MessageRouterActor.GetCurrentChannel<>(), timeout)
                        .toCompletableFuture().get());
            } else if (line.startsWith("cancel ")) {
                // Cancelling makes the channel fail its stream with "Cancelled", so whenComplete
                // prints "KEY failed: Cancelled".
                channels.get(line.substring("cancel ".length())).tell(ChannelActor.Cancelled.ins, ActorRef.noSender());
            } else {
                // Any other line is treated as a response, so "a,b hi" reaches the channels of
                // keys a and b.
                router.tell(line, ActorRef.noSender());
            }
        }
        system.terminate();
        executor.shutdown();
    }
}
