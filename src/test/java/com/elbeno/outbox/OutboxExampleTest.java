/*
 * Exercises the outbox against a live PostgreSQL database. It appends records in a transaction,
 * runs one dispatch round by hand through the queue, the store and a printing sink, and checks the
 * append, queue and lease rules. Each instance loads the schema script and uses a channel name
 * made unique with System.nanoTime, so rows from earlier runs or other tests never match its
 * queries.
 */
package com.elbeno.outbox;

import com.elbeno.outbox.channel.*;
import com.elbeno.outbox.exception.*;
import com.elbeno.outbox.model.*;
import com.elbeno.outbox.spi.*;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.*;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.transaction.support.TransactionTemplate;

import javax.sql.DataSource;
import java.time.Instant;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

final class OutboxExampleTest {
    private final DataSource dataSource = new DriverManagerDataSource(System.getenv().getOrDefault(
            "OUTBOX_JDBC_URL", "jdbc:postgresql://localhost:5432/test?user=postgres"));
    /**
     * A queue capacity of 2 matches the two ids each test offers; the sink prints each record and
     * always reports AllSucceeded.
     */
    private final OutboxChannel channel = new DefaultOutboxChannel("default", new PostgresOutboxStore(dataSource,
            "test-" + System.nanoTime()), new InMemoryOutboxDispatchQueue(new OutboxChannelProperties(2)), records -> {
                records.forEach(System.out::println);
                return new OutboxPublishResult.AllSucceeded();
            }, new OutboxChannelProperties(2));
    private final OutboxService outbox = new DefaultOutboxService(
            new DefaultOutboxChannelRegistry(List.of(channel)), new ObjectMapper());
    private final Instant later = Instant.now().plusSeconds(60);

    OutboxExampleTest() {
        new ResourceDatabasePopulator(new ClassPathResource("outbox-schema.sql")).execute(dataSource);
    }

    @Test
    void appendThenDispatch() {
        // Both appends run in one transaction. The first goes through the named channel with an
        // object payload, and the second through the default-channel shortcut with raw JSON;
        // without the template, append would throw.
        List<Long> ids = new TransactionTemplate(new DataSourceTransactionManager(dataSource)).execute(tx -> List.of(
                outbox.channel("default").eventType("user.created").payload(Map.of("name", "Ada")).append(),
                outbox.eventType("user.renamed").payload("{\"name\": \"Ada L.\"}").header("v", "1").append()));

        ids.forEach(channel.queue()::offer);
        // Drains up to capacity, here both ids, then leases them to node-1 for a minute before
        // publishing.
        List<Long> batch = channel.queue().drain(channel.properties().queueCapacity());
        List<OutboxRecord> records = channel.store().claimByIds(batch, "node-1", later);
        // On total failure, each row goes back to PENDING with one more attempt; any other result
        // marks the whole batch sent.
        if (channel.sink().publish(records) instanceof OutboxPublishResult.AllFailed) {
            records.forEach(r -> channel.store().markFailed(r.id(), r.attempts() + 1, OutboxStatus.PENDING));
        } else {
            channel.store().markSent(records.stream().map(OutboxRecord::id).toList(), Instant.now());
        }
        // Acknowledging removes the ids from the queue's pending set, so they could be offered
        // again.
        channel.queue().acknowledge(batch);
        List<OutboxStatus> statuses = channel.store().findByIds(ids).stream().map(OutboxRecord::status).toList();
        System.out.println(ids + " " + statuses);
        assertEquals("[SENT, SENT]", statuses.toString());
    }

    @Test
    void rulesOfAppendQueueAndRecovery() {
        assertThrows(MissingOutboxTransactionException.class, () -> outbox.eventType("x").append());
        OutboxDispatchQueue queue = channel.queue();
        // Traces offer on capacity 2: the duplicate 1 is accepted but not queued, 2 fills the
        // queue, and 3 is refused.
        assertTrue(queue.offer(1) && queue.offer(1) && queue.offer(2) && !queue.offer(3));

        OutboxStore store = channel.store();
        OutboxInsert insert = new OutboxInsert(null, null, null, null, Map.of(), null);
        // Runs outside a Spring transaction, so each statement commits on its own; this first row
        // stays leased by another owner until later.
        store.claimByIds(List.of(store.insert(insert)), "other", later);
        // Java evaluates the expected list first, which inserts a second, unleased row. Recovery
        // for me then returns only that id and skips the row that other still holds.
        assertEquals(List.of(store.insert(insert)), store.claimRecoverableIds(5, "me", later));
    }
}
