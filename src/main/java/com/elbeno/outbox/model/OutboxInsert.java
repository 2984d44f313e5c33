package com.elbeno.outbox.model;

import java.util.Map;

/**
 * Insert request envelope for {@link com.elbeno.outbox.spi.OutboxStore#insert}.
 */
public record OutboxInsert(
        String eventType,
        String aggregateId,
        String partitionKey,
        String payloadJson,
        Map<String, String> headers,
        String traceParent
) {}
