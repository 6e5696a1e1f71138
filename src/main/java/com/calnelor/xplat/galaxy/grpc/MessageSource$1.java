/*
 * Adapts actor messages into a stream output: on start it creates a stage actor and sends its
 * reference to the channel actor in an Init message. Messages of the expected class are queued and
 * pushed only when downstream demand exists. A Status.Success completes the output and a
 * Status.Failure fails it with the carried cause. Any other message is ignored.
 */
package com.calnelor.xplat.galaxy.grpc;

import akka.actor.ActorRef;
import akka.actor.Status;
import akka.stream.Shape;
import akka.stream.stage.GraphStageLogic;

import com.calnelor.xplat.galaxy.grpc.actor.ChannelActor;

import scala.runtime.BoxedUnit;

class MessageSource$1 extends GraphStageLogic {

    final MessageSource messageSource;

    MessageSource$1(MessageSource messageSource, Shape shape) {
        super(shape);
        this.messageSource = messageSource;
        setHandler(this.messageSource.out, new MessageSource$1$1(this));
    }

    /**
     * Pushes at most one queued element, and only while the port is available, so surplus messages
     * wait in the queue for later calls.
     */
    final void pump() {
        if (isAvailable(messageSource.out) && !messageSource.queue.isEmpty()) {
            push(messageSource.out, messageSource.queue.poll());
        }
    }

    public void preStart() {
        GraphStageLogic.StageActor self = getStageActor(pair -> {
            Object msg = pair._2();
            if (messageSource.clazz.isAssignableFrom(msg.getClass())) {
                messageSource.queue.offer(msg);
                pump();
            } else if (msg instanceof Status.Success) {
                complete(messageSource.out);
            } else if (msg instanceof Status.Failure) {
                fail(messageSource.out, ((Status.Failure) msg).cause());
            }

            return BoxedUnit.UNIT;
        });
        // The channel stashes everything until this Init arrives, so messages sent to it earlier
        // are not lost.
        messageSource.channel.tell(new ChannelActor.Init(self.ref()), ActorRef.noSender());
    }
}
