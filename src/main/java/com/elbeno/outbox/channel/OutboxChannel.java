package com.elbeno.outbox.channel;

import com.elbeno.outbox.spi.OutboxDispatchQueue;
import com.elbeno.outbox.spi.OutboxSink;
import com.elbeno.outbox.spi.OutboxStore;

/** A runtime channel binding exposing store, queue, sink and properties. */
public interface OutboxChannel {
    String name();
    /**
     * store() returns this channel's own store, since each configured channel exposes a separate
     * OutboxStore.
     */
    OutboxStore store();
    OutboxDispatchQueue queue();
    OutboxSink sink();
    OutboxChannelProperties properties();
}
