package com.elbeno.outbox.channel;

import com.elbeno.outbox.spi.*;

/** The plain record of a configured channel. */
public record DefaultOutboxChannel(
        String name,
        OutboxStore store,
        OutboxDispatchQueue queue,
        OutboxSink sink,
        OutboxChannelProperties properties
) implements OutboxChannel {}
