/*
 * Holds messages until a target actor is named, then forwards them. Until an Init arrives, every
 * message is stashed. Init records and watches the target, switches to the forwarding behaviour
 * and replays the stash. After that, messages of the configured class are passed on with their
 * original sender. If the target terminates, the channel stops itself. A Cancelled message stops
 * the channel and sends the target a failure.
 */
package com.calnelor.xplat.galaxy.grpc.actor;

import akka.actor.AbstractActor;
import akka.actor.AbstractActorWithStash;
import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.Status;
import akka.actor.Terminated;

public class ChannelActor<T> extends AbstractActorWithStash {

    Class<T> clazz;
    ActorRef ref;

    public ChannelActor(Class<T> clazz){
        this.clazz = clazz;

    }

    @Override
    public AbstractActor.Receive createReceive() {
        return receiveBuilder()
                .match(Init.class,init->{
                    this.ref = init.getRef();
                    context().watch(init.getRef());
                    getContext().become(getStaged(init.getRef()));
                    // Unstashing after become replays the buffered messages through the forwarding
                    // behaviour in their arrival order.
                    unstashAll();
                })
                .matchAny(x-> stash())
                .build();
    }

    private AbstractActor.Receive getStaged(ActorRef ref){
        return receiveBuilder()
                .match(clazz,x-> ref.tell(x,sender()))
                .match(Terminated.class,terminated -> self().tell(PoisonPill.getInstance(),self()))
                .match(Cancelled.class,cancelled -> {
                    // The PoisonPill is only queued in the mailbox, so the failure on the next
                    // line is still sent before the actor stops.
                    self().tell(PoisonPill.getInstance(),self());
                    ref.tell(new Status.Failure(new RuntimeException("Cancelled")),self());
                })
                .build();
    }

    public static final class Cancelled{
        public static Cancelled ins =new Cancelled();
    }

    public static final class Init{
        private final ActorRef ref;

        public Init(ActorRef ref) {
            this.ref = ref;
        }

        public ActorRef getRef() {
            return ref;
        }
    }

}
