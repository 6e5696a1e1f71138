/*
 * Akka Streams source with one outlet that emits messages of clazz relayed by the channel actor.
 * As the tests show, once materialized it sends the channel an Init naming its stage actor. It
 * holds arrivals until there is demand, completes on Status.Success and fails on Status.Failure.
 */
package com.calnelor.xplat.galaxy.grpc;

import akka.actor.ActorRef;
import akka.stream.Attributes;
import akka.stream.Outlet;
import akka.stream.SourceShape;
import akka.stream.stage.GraphStage;
import akka.stream.stage.GraphStageLogic;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Source of the messages of clazz that a ChannelActor relays. Its logic is MessageSource$1, so this
 * class holds no anonymous class.
 */
public class MessageSource<T> extends GraphStage<SourceShape<T>> {

    final Outlet<T> out = Outlet.create("MessageSource.out");
    final Queue<T> queue = new LinkedList<>();
    final Class<T> clazz;
    final ActorRef channel;
    private final SourceShape<T> shape = SourceShape.of(out);

    public MessageSource(Class<T> clazz, ActorRef channel) {
        this.clazz = clazz;
        this.channel = channel;
    }

    @Override
    public SourceShape<T> shape() {
        return shape;
    }

    @Override
    public GraphStageLogic createLogic(Attributes inheritedAttributes) {
        return new MessageSource$1(this, shape());
    }
}
