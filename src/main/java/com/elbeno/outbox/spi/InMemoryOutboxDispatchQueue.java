/*
 * Hands record ids to dispatchers through a fixed-size blocking queue plus a set of ids still in
 * flight. An id counts as pending from a successful offer until acknowledge, even after poll or
 * drain has taken it off the queue. The intended order is therefore offer, then take, then
 * acknowledge.
 */
package com.elbeno.outbox.spi;

import com.elbeno.outbox.channel.OutboxChannelProperties;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

/** Bounded in-memory queue; an id stays pending from its offer until it is acknowledged. */
public final class InMemoryOutboxDispatchQueue implements OutboxDispatchQueue {
    private final Set<Long> pending = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<Long> queue;
    private final int capacity;

    public InMemoryOutboxDispatchQueue(OutboxChannelProperties properties) {
        capacity = properties.queueCapacity();
        // ArrayBlockingQueue rejects a capacity below 1, so queueCapacity must be at least 1.
        queue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * With capacity 2, offer(1) queues 1, and a second offer(1) returns true without queuing it
     * twice. offer(2) then fills the queue, and offer(3) returns false and leaves 3 out of
     * pending, so a later offer can retry it.
     */
    public boolean offer(long recordId) {
        if (!pending.add(recordId) || queue.offer(recordId)) {
            return true;
        }
        pending.remove(recordId);
        return false;
    }

    /**
     * Returns null when nothing arrives within the timeout.
     */
    public Long poll(Duration timeout) throws InterruptedException {
        return queue.poll(timeout.toNanos(), TimeUnit.NANOSECONDS);
    }

    public List<Long> drain(int maxElements) {
        List<Long> ids = new ArrayList<>();
        queue.drainTo(ids, maxElements);
        return ids;
    }

    public void acknowledge(Collection<Long> recordIds) { pending.removeAll(recordIds); }
    public int size() { return queue.size(); }
    public int capacity() { return capacity; }
    /**
     * Fraction of capacity in use; for example, 1 queued id out of 2 gives 0.5.
     */
    public double pressure() { return (double) size() / capacity; }
}
