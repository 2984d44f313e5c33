/*
 * Reads and writes the rows of one channel in a shared outbox table through JdbcTemplate, so each
 * statement joins whatever Spring transaction is bound to the data source. A row written by insert
 * is leased to one owner until a deadline by claimByIds or claimRecoverableIds. It is then settled
 * by markSent or markFailed, and both of these clear the lease. clearLease releases a lease
 * without touching the status.
 */
package com.elbeno.outbox.spi;

import com.elbeno.outbox.model.*;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.io.IOException;
import java.sql.*;
import java.time.Instant;
import java.util.*;

/** One channel's rows of the outbox table, written in the caller's transaction. */
public final class PostgresOutboxStore implements OutboxStore {
    /**
     * Used only for header JSON; payloads arrive already serialized.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BY_IDS = " WHERE channel = ? AND id = ANY(?)";
    private static final String LEASE = "UPDATE outbox SET lease_owner = ?, lease_until = ?";
    private static final String CLEAR_LEASE = "UPDATE outbox SET lease_owner = NULL, lease_until = NULL";
    /**
     * Each caller closes the open parenthesis: claimByIds does so after adding its own-owner case,
     * and claimRecoverableIds closes it right away. Expiry is checked against the database clock
     * through now(), while lease_until comes from the caller's Instant.
     */
    private static final String UNLEASED = " status = 'PENDING' AND (lease_until IS NULL OR lease_until < now()";

    private final JdbcTemplate jdbc;
    private final String channel;

    public PostgresOutboxStore(DataSource dataSource, String channel) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.channel = channel;
    }

    /**
     * Headers become a JSON object string and, like the payload, are cast to jsonb; the generated
     * id is returned.
     */
    public long insert(OutboxInsert record) {
        return jdbc.queryForObject("INSERT INTO outbox (channel, event_type, aggregate_id, partition_key, payload,"
                + " headers, trace_parent) VALUES (?, ?, ?, ?, ?::jsonb, ?::jsonb, ?) RETURNING id", Long.class,
                channel, record.eventType(), record.aggregateId(), record.partitionKey(), record.payloadJson(),
                MAPPER.valueToTree(record.headers()).toString(), record.traceParent());
    }

    /**
     * Leases the given ids that belong to this channel, are PENDING, and are unleased, expired or
     * already held by leaseOwner, and returns the updated rows. An id leased by another owner
     * until a future time is left out, so the result can be shorter than ids.
     */
    public List<OutboxRecord> claimByIds(List<Long> ids, String leaseOwner, Instant leaseUntil) {
        return jdbc.query(LEASE + BY_IDS + " AND" + UNLEASED + " OR lease_owner = ?) RETURNING *",
                PostgresOutboxStore::row, leaseOwner, Timestamp.from(leaseUntil), channel,
                ids.toArray(Long[]::new), leaseOwner);
    }

    public void markSent(List<Long> ids, Instant processedAt) {
        jdbc.update(CLEAR_LEASE + ", status = 'SENT', processed_at = ?" + BY_IDS,
                Timestamp.from(processedAt), channel, ids.toArray(Long[]::new));
    }

    /**
     * Attempts and status come from the caller; passing PENDING clears the lease and makes the row
     * eligible for claimRecoverableIds again.
     */
    public void markFailed(long id, int newAttempts, OutboxStatus status) {
        jdbc.update(CLEAR_LEASE + ", status = ?, attempts = ? WHERE channel = ? AND id = ?",
                status.name(), newAttempts, channel, id);
    }

    /**
     * The subquery picks the oldest eligible rows by id, up to limit, and locks them. SKIP LOCKED
     * lets concurrent claimers pass over rows another transaction holds instead of waiting for
     * them. Unlike claimByIds, rows already leased by leaseOwner and not yet expired are not taken
     * again.
     */
    public List<Long> claimRecoverableIds(int limit, String leaseOwner, Instant leaseUntil) {
        return jdbc.queryForList(LEASE + " WHERE id IN (SELECT id FROM outbox"
                + " WHERE channel = ? AND" + UNLEASED + ") ORDER BY id LIMIT ? FOR UPDATE SKIP LOCKED)"
                + " RETURNING id", Long.class, leaseOwner, Timestamp.from(leaseUntil), channel, limit);
    }

    public void clearLease(List<Long> ids) {
        jdbc.update(CLEAR_LEASE + BY_IDS, channel, ids.toArray(Long[]::new));
    }

    /**
     * Filters ids down to those still PENDING in this channel, regardless of any lease.
     */
    public List<Long> findReenqueueableIds(List<Long> ids) {
        return jdbc.queryForList("SELECT id FROM outbox" + BY_IDS + " AND status = 'PENDING'",
                Long.class, channel, ids.toArray(Long[]::new));
    }

    public List<OutboxRecord> findByIds(List<Long> ids) {
        return jdbc.query("SELECT * FROM outbox" + BY_IDS + " ORDER BY id", PostgresOutboxStore::row,
                channel, ids.toArray(Long[]::new));
    }

    /**
     * Headers are parsed back from JSON into a Map. A parse failure is rethrown as SQLException to
     * fit the row-mapper signature, and JdbcTemplate then translates it like any other SQL error.
     */
    private static OutboxRecord row(ResultSet rs, int rowNum) throws SQLException {
        try {
            return new OutboxRecord(rs.getLong("id"), rs.getString("event_type"), rs.getString("aggregate_id"),
                    rs.getString("partition_key"), rs.getString("payload"),
                    MAPPER.readValue(rs.getString("headers"), Map.class), rs.getString("trace_parent"),
                    OutboxStatus.valueOf(rs.getString("status")), rs.getInt("attempts"),
                    rs.getTimestamp("created_at").toInstant());
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
