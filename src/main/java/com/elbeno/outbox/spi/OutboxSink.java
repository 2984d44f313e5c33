package com.elbeno.outbox.spi;

import com.elbeno.outbox.model.OutboxPublishResult;
import com.elbeno.outbox.model.OutboxRecord;

import java.util.List;

/**
 * Functional contract for sinks that publish outbox records to a transport.
 */
@FunctionalInterface
public interface OutboxSink {

    /**
     * Publish a batch of outbox records to the transport.
     *
     * @param records records to publish
     * @return aggregate result of the publish operation
     */
    OutboxPublishResult publish(List<OutboxRecord> records);
}
