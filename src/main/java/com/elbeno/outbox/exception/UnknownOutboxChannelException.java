package com.elbeno.outbox.exception;

/** Thrown when a channel name is not configured. */
public final class UnknownOutboxChannelException extends IllegalArgumentException {
    /**
     * Extends IllegalArgumentException; a null name yields the message "Unknown outbox channel:
     * null".
     */
    public UnknownOutboxChannelException(String channelName) {
        super("Unknown outbox channel: " + channelName);
    }
}
