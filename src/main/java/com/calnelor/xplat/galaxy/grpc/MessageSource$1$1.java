/*
 * Ties downstream demand to the stage logic: each pull from this outlet calls the logic's pump.
 */
package com.calnelor.xplat.galaxy.grpc;

import akka.stream.stage.AbstractOutHandler;

/**
 * Out handler of MessageSource$1: each pull from downstream pumps the queue.
 */
class MessageSource$1$1 extends AbstractOutHandler {

    final MessageSource$1 logic;

    MessageSource$1$1(MessageSource$1 logic) {
        this.logic = logic;
    }

    @Override
    public void onPull() {
        logic.pump();
    }
}
