package com.elbeno.outbox.channel;

/** Settings of one configured channel. */
public record OutboxChannelProperties(int queueCapacity) {}
