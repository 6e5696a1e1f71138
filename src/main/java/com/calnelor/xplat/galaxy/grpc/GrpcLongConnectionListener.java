/*
 * Lets the library's caller answer each new channel's request with initial responses and observe
 * channel termination.
 */
package com.calnelor.xplat.galaxy.grpc;

import java.util.List;

/**
 * Handed in by the library's caller. MessageRouterActor calls onConnected on its executor for each
 * new channel and feeds the returned responses into that channel; onDisConnected on every
 * Terminated.
 */
public interface GrpcLongConnectionListener<R,Q> {

    List<Q> onConnected(R req);

    void onDisConnected();
}
