/*
 * Checked exception the services throw for missing entities and failed metric queries; it keeps
 * its own message and can wrap a cause.
 */
package com.norvanix.oam.service;

public class ObjectNotFoundException extends Exception {

    private String message;

    public ObjectNotFoundException(String message) {
        this.message = message;
    }

    public ObjectNotFoundException(String message, Throwable parent) {
        super(parent);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
