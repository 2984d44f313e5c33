package com.elbeno.outbox.spi;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

/**
 * Contract for the dispatch queue.
 */
public interface OutboxDispatchQueue {

    /** Offer a single ID without blocking. Returns false if the queue is full. */
    boolean offer(long recordId);

    /** Block for up to {@code timeout} waiting for the next ID. Returns null on timeout. */
    Long poll(Duration timeout) throws InterruptedException;

    /** Drain up to {@code maxElements} IDs currently in the queue (non-blocking). */
    List<Long> drain(int maxElements);

    /** Remove the given IDs from the pending set after successful dispatch. */
    void acknowledge(Collection<Long> recordIds);

    /** Current queue size. */
    int size();

    /** Queue capacity. */
    int capacity();

    /** Queue pressure. */
    double pressure();
}
