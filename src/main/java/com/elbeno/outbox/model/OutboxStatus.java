package com.elbeno.outbox.model;

/** Dispatch state of a stored outbox record. */
public enum OutboxStatus {
    PENDING,
    SENT,
    FAILED
}
