package com.elbeno.outbox.exception;

/**
 * Thrown when {@code append()} is called but no caller transaction is active.
 */
public final class MissingOutboxTransactionException extends IllegalStateException {
    /**
     * Extends IllegalStateException, so catch blocks for that type also catch this.
     */
    public MissingOutboxTransactionException() {
        super("outbox append() requires an active database transaction");
    }
}
