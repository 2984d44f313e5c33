package com.elbeno.outbox;

/**
 * Primary producer API for writing outbox records.
 *
 * <p>Usage — writes within the active caller transaction:
 * <pre>{@code
 * outboxService.channel("default")
 *     .eventType("user.created")
 *     .aggregateId(user.id().toString())
 *     .payload(user)
 *     .append();
 * }</pre>
 */
public interface OutboxService {

    /**
     * Build a new outbox record for the specified channel.
     *
     * @param channelName the logical channel name (e.g. "default", "analytics")
     * @return fluent builder
     */
    OutboxAppend channel(String channelName);

    /** Start building a record with the given event type. */
    OutboxAppend eventType(String eventType);
}
