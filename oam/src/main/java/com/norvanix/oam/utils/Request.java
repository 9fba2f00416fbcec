package com.norvanix.oam.utils;

/**
 * What a STOMP client sends to an @MessageMapping destination: the payload and
 * the id that comes back in the {@link ServiceEvent} answering it.
 */
public class Request<T> {

    private T payload;
    /**
     * Copied back into the answering ServiceEvent, so a client can match answers arriving on one
     * subscription to the calls it sent.
     */
    private String requestId;

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
