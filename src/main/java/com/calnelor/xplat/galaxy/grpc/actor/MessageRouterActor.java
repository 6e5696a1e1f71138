/*
 * Routes response messages to per-key channel actors. A RegisterChannel with a request of the
 * expected type creates a child ChannelActor, files it under a key derived from the request and
 * replies with the channel's reference. The mapping and watched maps hold the same entries seen
 * from both sides. Responses are routed by extracting their keys and telling every channel under
 * each key. Terminated removes the channel from both maps, and GetCurrentChannel returns a
 * snapshot of the mapping.
 */
package com.calnelor.xplat.galaxy.grpc.actor;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.Terminated;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calnelor.xplat.galaxy.grpc.GrpcLongConnectionListener;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import scala.concurrent.duration.Duration;

public class MessageRouterActor<R,Q> extends AbstractActor {
    private Class<Q> respClazz;
    private Class<R> reqClazz;
    private LoggingAdapter log = Logging.getLogger(getContext().getSystem(),this);

    private GrpcLongConnectionListener<R,Q> connectionListener;

    private  Function<Q,List<String>> routerKeyExtractor;
    private  Function<R,String> routerKeyGenerator;
    private Executor taskExecutor;
    /**
     * Several channels may share one key; their lists are kept in registration order.
     */
    Map<String,List<ActorRef>> mapping = new HashMap<>();
    /**
     * Reverse index from channel to key, so Terminated can find the list to remove from without
     * scanning mapping.
     */
    Map<ActorRef,String> watched = new HashMap<>();

    public static class RegisterChannel<R> {
        private R req;

        public RegisterChannel(R req){
            this.req = req;
        }

        public R getReq() {
            return req;
        }
    }
    public static class GetCurrentChannel<R> {
        public GetCurrentChannel(){}
    }

    public MessageRouterActor(Class<R> reqClazz,Class<Q> respClazz, Function<Q,List<String>> routerKeyExtractor,Function<R,String> routerKeyGenerator){
        this(reqClazz,respClazz,routerKeyExtractor,routerKeyGenerator,null,null);
    }

    @Override
    public SupervisorStrategy supervisorStrategy() {
        // Each failing child is restarted on its own; -1 retries with an infinite window places no
        // limit on restarts.
        return new OneForOneStrategy(-1,
                Duration.Inf(),
                t -> {
                    SupervisorStrategy.escalate();
                    return SupervisorStrategy.restart();
                }
        );
    }

    /**
     * The four-argument constructor passes null for both the listener and the executor.
     */
    public MessageRouterActor(Class<R> reqClazz,Class<Q> respClazz, Function<Q,List<String>> routerKeyExtractor,Function<R,String> routerKeyGenerator,GrpcLongConnectionListener<R, Q> connectionListener, ExecutorService executorService){
        this.reqClazz = reqClazz;
        this.respClazz = respClazz;
        this.routerKeyExtractor = routerKeyExtractor;
        this.routerKeyGenerator = routerKeyGenerator;
        this.connectionListener = connectionListener;
        this.taskExecutor  = executorService;
    }

    public static<R,Q> Props props(Class<R> reqClazz,Class<Q> respClazz, Function<Q,List<String>> routerKeyExtractor,Function<R,String> routerKeyGenerator) {
        return Props.create(MessageRouterActor.class,
                () -> new MessageRouterActor<>(reqClazz,respClazz,routerKeyExtractor,routerKeyGenerator));
    }

    public static<R,Q> Props props(Class<R> reqClazz,Class<Q> respClazz, Function<Q,List<String>> routerKeyExtractor,Function<R,String> routerKeyGenerator,
                                   GrpcLongConnectionListener<R, Q> connectionListener, ExecutorService executorService) {
        return Props.create(MessageRouterActor.class,
                () -> new MessageRouterActor<>(reqClazz,respClazz,routerKeyExtractor,routerKeyGenerator,connectionListener,executorService));
    }

    @Override
    public AbstractActor.Receive createReceive() {
         return receiveBuilder()
                 .match(GetCurrentChannel.class,getCurrentChannel -> {
                     // The snapshot holds ActorRef strings rather than references and is wrapped
                     // as unmodifiable.
                     Map<String,List<String>> routers = new HashMap<>();
                     mapping.entrySet().stream().forEach(entry->{
                         routers.put(entry.getKey(),entry.getValue().stream().map(ActorRef::toString).collect(Collectors.toList()));
                     });
                     getSender().tell(Collections.unmodifiableMap(routers),self());
                 })
                 .match(RegisterChannel.class,register->{
                     // RegisterChannel is generic, so the request type is checked at run time; a
                     // wrong type is only logged and the sender gets no reply.
                     if(reqClazz.isAssignableFrom(register.req.getClass())){
                         ActorRef channel = context().actorOf(Props.create(ChannelActor.class,respClazz));
                         // If key generation throws, the channel is still registered, under this
                         // shared fallback key.
                         String key = "ERROR-KEY";
                         try{
                             key = routerKeyGenerator.apply((R) register.getReq());
                         }catch (Exception ex){
                             log.error("Generate Key error "+ ex.getMessage() + " with "+ register.getReq());
                         }
                         List<ActorRef> actorRefs = mapping.computeIfAbsent(key,k->new LinkedList<>());
                         actorRefs.add(channel);
                         watched.put(channel,key);
                         context().watch(channel);
                         // The reply goes out before any onConnected results are sent, though
                         // those results can still reach the channel before its Init and are then
                         // stashed by it.
                         getSender().tell(channel,self());

                         if(connectionListener!=null){
                             // The sender is captured here because getSender is only valid while
                             // this message is being handled, not later on the executor thread.
                             ActorRef requester = getSender();
                             // Only failures while handing the task to the executor are caught;
                             // exceptions thrown by onConnected arise on the executor thread.
                             try {
                                 taskExecutor.execute(()->{
                                     List<Q> repList = connectionListener.onConnected((R) register.getReq());
                                     if(repList!=null){
                                         repList.forEach(rep->{
                                             channel.tell(rep,requester);
                                           });
                                     }
                                 });
                             }catch (Exception ex){
                                 log.error("request "+ register.getReq().toString() + " is error "+ ex.toString());
                             }
                         }

                     }else{
                         log.error("request for Wrong Type {} expected is {}",register.req,reqClazz);
                     }

                 })
                 .match(Terminated.class,terminated -> {
                     ActorRef ref = terminated.getActor();

                     String key = watched.remove(ref);
                     if (key != null) {
                         // The key's list stays in mapping even when it becomes empty, so
                         // snapshots can show keys with no channels.
                         mapping.get(key).remove(ref);
                     }

                     // This runs for every Terminated message, whether or not the actor was found
                     // in watched.
                     if(connectionListener != null){
                         connectionListener.onDisConnected();
                     }
                 })
                .match(respClazz,x->{
                    router(routerKeyExtractor.apply(x),x);
                })
                .build();
    }

    private void router(List<String> keys ,Q msg){
          // Keys with no entry are skipped, and a channel listed under two keys gets the message
          // twice; for example, keys [a, b] with a mapped to [c1] and no b send one copy to c1.
          keys.stream().map(key->mapping.get(key)).filter(Objects::nonNull).flatMap(Collection::stream).forEach(x->x.tell(msg,context().sender()));
    }
}
