package com.elbeno.outbox.model;

import java.time.Instant;
import java.util.Map;

/** One stored outbox row. */
public record OutboxRecord(
        long id,
        String eventType,
        String aggregateId,
        String partitionKey,
        String payloadJson,
        Map<String, String> headers,
        String traceParent,
        OutboxStatus status,
        int attempts,
        Instant createdAt
) {}
