package com.elbeno.outbox;

import java.util.Map;

/**
 * Fluent builder DSL for appending a record to the outbox.
 *
 * <p>Throws MissingOutboxTransactionException if no transaction is active.
 *
 * <pre>{@code
 * outboxService.channel("default")
 *     .eventType("user.created")
 *     .aggregateId(user.id().toString())
 *     .payload(user)
 *     .append();
 * }</pre>
 */
public interface OutboxAppend {

    /**
     * Setters return the builder so calls chain; append() is the step that inserts the record.
     */
    OutboxAppend eventType(String eventType);

    OutboxAppend aggregateId(String aggregateId);

    OutboxAppend partitionKey(String partitionKey);

    /** Set payload as a pre-serialized JSON string. */
    OutboxAppend payload(String payloadJson);

    /** Set payload by serializing the object to JSON. */
    OutboxAppend payload(Object payloadObject);

    /**
     * Adds one header; header values are String only, matching the String-to-String map in
     * OutboxInsert.
     */
    OutboxAppend header(String key, String value);

    OutboxAppend headers(Map<String, String> headers);

    OutboxAppend traceParent(String traceParent);

    /**
     * Insert the record into the outbox store within the caller's transaction.
     * Returns the new outbox record ID.
     */
    long append();
}
