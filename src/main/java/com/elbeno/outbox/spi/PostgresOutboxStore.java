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
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BY_IDS = " WHERE channel = ? AND id = ANY(?)";
    private static final String LEASE = "UPDATE outbox SET lease_owner = ?, lease_until = ?";
    private static final String CLEAR_LEASE = "UPDATE outbox SET lease_owner = NULL, lease_until = NULL";
    private static final String UNLEASED = " status = 'PENDING' AND (lease_until IS NULL OR lease_until < now()";

    private final JdbcTemplate jdbc;
    private final String channel;

    public PostgresOutboxStore(DataSource dataSource, String channel) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.channel = channel;
    }

    public long insert(OutboxInsert record) {
        return jdbc.queryForObject("INSERT INTO outbox (channel, event_type, aggregate_id, partition_key, payload,"
                + " headers, trace_parent) VALUES (?, ?, ?, ?, ?::jsonb, ?::jsonb, ?) RETURNING id", Long.class,
                channel, record.eventType(), record.aggregateId(), record.partitionKey(), record.payloadJson(),
                MAPPER.valueToTree(record.headers()).toString(), record.traceParent());
    }

    public List<OutboxRecord> claimByIds(List<Long> ids, String leaseOwner, Instant leaseUntil) {
        throw new UnsupportedOperationException();
    }

    public void markSent(List<Long> ids, Instant processedAt) {
        throw new UnsupportedOperationException();
    }

    public void markFailed(long id, int newAttempts, OutboxStatus status) {
        throw new UnsupportedOperationException();
    }

    public List<Long> claimRecoverableIds(int limit, String leaseOwner, Instant leaseUntil) {
        throw new UnsupportedOperationException();
    }

    public void clearLease(List<Long> ids) {
        throw new UnsupportedOperationException();
    }

    public List<Long> findReenqueueableIds(List<Long> ids) {
        throw new UnsupportedOperationException();
    }

    public List<OutboxRecord> findByIds(List<Long> ids) {
        return jdbc.query("SELECT * FROM outbox" + BY_IDS, PostgresOutboxStore::row, channel, ids.toArray(Long[]::new));
    }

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
