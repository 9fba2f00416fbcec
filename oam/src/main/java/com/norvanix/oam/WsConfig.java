/*
 * Sets up STOMP messaging over WebSocket and starts or stops live stream feeds as clients
 * subscribe and leave. A subscription to /stream/{nodeId}/{mediaId} finds that node's PullService
 * and calls listenStream. The matching mute action is then kept per session and subscription id.
 * An unsubscribe runs that one action, and a disconnect runs every action left for the session.
 * Each action is removed before it runs, so it runs at most once.
 */
package com.norvanix.oam;

import com.norvanix.oam.logflow.PullService;
import com.norvanix.oam.logflow.PullServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;

/**
 * STOMP over WebSocket: requests to /app/api/..., answers on /user/service,
 * live metrics on /stream/{nodeId}/{mediaId} and alarms on /alarms.
 */
@EnableWebSocketMessageBroker
public class WsConfig implements WebSocketMessageBrokerConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WsConfig.class);

    /**
     * Only destinations that start with this prefix open a live feed; its length is cut off before
     * the node and media ids are split.
     */
    private static final String STREAM_PREFIX = "/stream/";

    @Autowired
    private PullServiceManager pullServiceManager;

    // session id -> subscription id -> mutes the stream that subscription listens to
    private final Map<String, Map<String, Runnable>> liveSubscriptions = new ConcurrentHashMap<>();

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/ws");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // Destinations starting with /app go to application handlers, while the simple in-memory
        // broker relays /stream, /alarms and /service straight to subscribers.
        registry.setApplicationDestinationPrefixes("/app");
        registry.enableSimpleBroker("/stream", "/alarms", "/service");
    }

    @EventListener
    public void onSubscribe(SessionSubscribeEvent event) {
        StompHeaderAccessor headers = StompHeaderAccessor.wrap(event.getMessage());
        String destination = headers.getDestination();
        // Subscriptions outside /stream/, such as alarms or service answers, need no feed and are
        // ignored here.
        if (destination == null || !destination.startsWith(STREAM_PREFIX)) {
            return;
        }
        // Splits at most once, so /stream/7/cam/1 gives "7" and "cam/1", and a media id may itself
        // hold slashes.
        String[] parts = destination.substring(STREAM_PREFIX.length()).split("/", 2);
        // A non-numeric node id or a missing media part gives null, the same as a node with no
        // live pull, so Long.valueOf only ever gets digits.
        PullService pull = parts.length == 2 && parts[0].matches("\\d+") ? pullServiceManager.getPullById(Long.valueOf(parts[0])) : null;
        if (pull == null) {
            log.warn("Can not listen " + destination + ": node is not connected");
            return;
        }
        String mediaId = parts[1];
        pull.listenStream(mediaId);
        // The mute is stored only after listenStream succeeds, keyed by session and then by
        // subscription id; a second put under the same subscription id replaces the earlier
        // action.
        liveSubscriptions.computeIfAbsent(headers.getSessionId(), k -> new ConcurrentHashMap<>())
                .put(headers.getSubscriptionId(), () -> pull.muteStream(mediaId));
    }

    @EventListener
    public void onUnsubscribe(SessionUnsubscribeEvent event) {
        StompHeaderAccessor headers = StompHeaderAccessor.wrap(event.getMessage());
        Map<String, Runnable> subscriptions = liveSubscriptions.get(headers.getSessionId());
        // Removing before running means a later disconnect cannot run the same mute again; an
        // unknown session or subscription does nothing.
        Runnable mute = subscriptions == null ? null : subscriptions.remove(headers.getSubscriptionId());
        if (mute != null) {
            mute.run();
        }
    }

    @EventListener
    public void onDisconnect(SessionDisconnectEvent event) {
        // Removes the whole session entry, then mutes every stream the session still listens to; a
        // session that never subscribed to a stream has no entry.
        Map<String, Runnable> subscriptions = liveSubscriptions.remove(event.getSessionId());
        if (subscriptions != null) {
            subscriptions.values().forEach(Runnable::run);
        }
    }
}
