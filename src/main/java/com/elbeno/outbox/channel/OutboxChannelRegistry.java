package com.elbeno.outbox.channel;

import java.util.Collection;
import java.util.Optional;

/** Registry of all configured outbox channels. */
public interface OutboxChannelRegistry {
    OutboxChannel getRequired(String name);
    /**
     * Optional lets callers handle an unconfigured channel name without an exception.
     */
    Optional<OutboxChannel> find(String name);
    Collection<OutboxChannel> all();
}
