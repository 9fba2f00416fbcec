/*
 * Holds one service answer: either a payload, or a failure reason with optional info, plus the
 * caller's request id echoed back.
 */
package com.norvanix.oam.utils;

import org.springframework.http.HttpStatus;

/**
 * Answer of a service call, over HTTP and over STOMP: the payload, or the reason it failed.
 */
public class ServiceEvent<T> {

    private T payload;
    private ResponseReason reason;
    private String info;
    private String requestId;

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public ResponseReason getReason() {
        return reason;
    }

    public void setReason(ResponseReason reason) {
        this.reason = reason;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns this, so the request id can be set in a chain on an event that is already built.
     */
    public ServiceEvent<T> setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * A null reason means success, so the status is 200 OK; otherwise it is the reason's own
     * status, e.g. OBJECT_NOT_FOUND gives 404.
     */
    public HttpStatus getStatus() {
        return reason == null ? HttpStatus.OK : reason.getStatus();
    }
}
