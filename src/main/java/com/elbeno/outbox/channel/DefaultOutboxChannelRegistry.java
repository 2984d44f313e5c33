/*
 * Indexes the given channels by name once, at construction, and answers lookups from that map;
 * getRequired turns a missing name into UnknownOutboxChannelException, while find leaves the empty
 * case to the caller.
 */
package com.elbeno.outbox.channel;

import com.elbeno.outbox.exception.UnknownOutboxChannelException;

import java.util.*;

/** Holds the configured channels by name. */
public final class DefaultOutboxChannelRegistry implements OutboxChannelRegistry {
    private final Map<String, OutboxChannel> channels = new HashMap<>();

    public DefaultOutboxChannelRegistry(Collection<OutboxChannel> channels) {
        // When two channels share a name, the one that comes later in iteration order replaces the
        // earlier one.
        channels.forEach(channel -> this.channels.put(channel.name(), channel));
    }

    public OutboxChannel getRequired(String name) {
        return find(name).orElseThrow(() -> new UnknownOutboxChannelException(name));
    }

    public Optional<OutboxChannel> find(String name) { return Optional.ofNullable(channels.get(name)); }
    public Collection<OutboxChannel> all() { return channels.values(); }
}
