/*
 * Turns fluent calls into one outbox insert per append. channel looks a channel up by name in the
 * registry and starts a fresh builder, and eventType does the same for the channel named
 * "default". The builder collects fields and headers until append hands them as one OutboxInsert
 * to that channel's store. append refuses to write unless a Spring transaction is active on the
 * current thread, so the row commits or rolls back together with the caller's own changes.
 */
package com.elbeno.outbox;

import com.elbeno.outbox.channel.*;
import com.elbeno.outbox.exception.MissingOutboxTransactionException;
import com.elbeno.outbox.model.OutboxInsert;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import java.util.*;

/** Appends records through the registry's channels, in the caller's Spring transaction. */
public final class DefaultOutboxService implements OutboxService {
    private final OutboxChannelRegistry registry;
    private final ObjectMapper objectMapper;

    public DefaultOutboxService(OutboxChannelRegistry registry, ObjectMapper objectMapper) {
        this.registry = registry;
        this.objectMapper = objectMapper;
    }

    /**
     * Each call returns a new builder, so field values never carry over between records; an
     * unknown name fails here through getRequired, before any field is set.
     */
    public OutboxAppend channel(String channelName) {
        return new Append(registry.getRequired(channelName));
    }

    public OutboxAppend eventType(String eventType) {
        return channel("default").eventType(eventType);
    }

    /** Builder of one record. */
    private final class Append implements OutboxAppend {
        private final OutboxChannel channel;
        private final Map<String, String> headers = new HashMap<>();
        private String eventType, aggregateId, partitionKey, payloadJson, traceParent;

        private Append(OutboxChannel channel) {
            this.channel = channel;
        }

        public OutboxAppend eventType(String eventType) { this.eventType = eventType; return this; }
        public OutboxAppend aggregateId(String aggregateId) { this.aggregateId = aggregateId; return this; }
        public OutboxAppend partitionKey(String partitionKey) { this.partitionKey = partitionKey; return this; }
        public OutboxAppend payload(String payloadJson) { this.payloadJson = payloadJson; return this; }

        /**
         * Serializes the object to JSON text through the injected mapper and stores it like the
         * string overload, so whichever payload call comes last wins.
         */
        public OutboxAppend payload(Object payloadObject) {
            return payload(objectMapper.valueToTree(payloadObject).toString());
        }

        public OutboxAppend header(String key, String value) { headers.put(key, value); return this; }
        /**
         * Merges into the headers already set; on a repeated key the later value replaces the
         * earlier one, as with header.
         */
        public OutboxAppend headers(Map<String, String> headers) { this.headers.putAll(headers); return this; }
        public OutboxAppend traceParent(String traceParent) { this.traceParent = traceParent; return this; }

        /**
         * Nothing is cleared after the insert, so calling append again on the same builder calls
         * insert again with the same values.
         */
        public long append() {
            if (!TransactionSynchronizationManager.isActualTransactionActive()) {
                throw new MissingOutboxTransactionException();
            }
            return channel.store().insert(
                    new OutboxInsert(eventType, aggregateId, partitionKey, payloadJson, headers, traceParent));
        }
    }
}
