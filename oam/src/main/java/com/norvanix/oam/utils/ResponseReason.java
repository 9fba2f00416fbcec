/*
 * Pairs each reason a service call can fail with the HTTP status sent back with that failure.
 */
package com.norvanix.oam.utils;

import org.springframework.http.HttpStatus;

public enum ResponseReason {
    OBJECT_NOT_FOUND(HttpStatus.NOT_FOUND),
    PERSIST_EXCEPTION(HttpStatus.INTERNAL_SERVER_ERROR),
    METRIC_HISTORY_DISABLED(HttpStatus.NOT_IMPLEMENTED);

    private final HttpStatus status;

    ResponseReason(HttpStatus status) {
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
