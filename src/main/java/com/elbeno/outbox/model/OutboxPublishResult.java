package com.elbeno.outbox.model;

/**
 * Result of publishing one or more outbox records through a sink.
 */
public sealed interface OutboxPublishResult
        permits OutboxPublishResult.AllSucceeded, OutboxPublishResult.AllFailed {

    /** All records in the batch were published successfully. */
    record AllSucceeded() implements OutboxPublishResult {}

    /** Publishing the batch failed. */
    record AllFailed(Throwable cause) implements OutboxPublishResult {}
}
