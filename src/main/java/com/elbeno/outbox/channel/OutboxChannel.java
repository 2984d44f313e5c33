package com.elbeno.outbox.channel;

import com.elbeno.outbox.spi.OutboxDispatchQueue;
import com.elbeno.outbox.spi.OutboxSink;
import com.elbeno.outbox.spi.OutboxStore;

/** A runtime channel binding exposing store, queue, sink and properties. */
public interface OutboxChannel {
    /**
     * store() returns this channel's own store, since each configured channel exposes a separate
     * OutboxStore.
     */
    String name();
    OutboxStore store();
    OutboxDispatchQueue queue();
    OutboxSink sink();
    OutboxChannelProperties properties();
}
