package com.elbeno.outbox.spi;

import com.elbeno.outbox.model.OutboxInsert;
import com.elbeno.outbox.model.OutboxRecord;
import com.elbeno.outbox.model.OutboxStatus;

import java.time.Instant;
import java.util.List;

/**
 * Contract for outbox persistent store operations.
 *
 * <p>Each configured channel exposes its own {@code OutboxStore}.
 */
public interface OutboxStore {

    /**
     * Insert a record into the store within the caller's transaction.
     */
    long insert(OutboxInsert record);

    /**
     * Claim the given record IDs for leased dispatch processing.
     *
     * @param ids         candidate IDs to claim
     * @param leaseOwner  node that owns this lease
     * @param leaseUntil  deadline of the lease
     * @return records that were successfully claimed
     */
    List<OutboxRecord> claimByIds(List<Long> ids, String leaseOwner, Instant leaseUntil);

    /**
     * Mark records as sent at the given time.
     */
    void markSent(List<Long> ids, Instant processedAt);

    /**
     * Mark a record with the given status and attempts counter.
     */
    void markFailed(long id, int newAttempts, OutboxStatus status);

    /**
     * Claim up to {@code limit} records for recovery.
     */
    List<Long> claimRecoverableIds(int limit, String leaseOwner, Instant leaseUntil);

    /**
     * Clear the lease for a batch of records (release ownership).
     */
    void clearLease(List<Long> ids);

    /**
     * Re-check candidate IDs against current state.
     * Returns the IDs that can still be re-enqueued.
     */
    List<Long> findReenqueueableIds(List<Long> ids);

    /**
     * Fetch full records for the given IDs.
     */
    List<OutboxRecord> findByIds(List<Long> ids);
}
