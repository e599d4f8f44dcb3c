/*
 * Runs the client's server-bound work end to end: before each test a StandInServer is built from
 * the schema file and served on its own thread, and a ClientImpl connects to the port it reports;
 * after each test both are closed. The tests drive VoltBulkProcedure batching, its failed-row
 * reports and its refusal of unknown and unpartitioned procedures, and snapshot streaming through
 * startStreamingSnapshot. Two helpers carry most checks: tableNames reads TABLE_NAME from the
 * @SystemCatalog TABLES result, and streamedIds runs one snapshot to completion and gathers the id
 * of every streamed row.
 */
package org.galdevo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.galdevo.PrivateVoltTableFactory;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.client.stream.BatchPartialFailException;
import org.galdevo.client.stream.VoltBulkProcedure;

import standin.StandInServer;

/**
 * The jobs that need a server, through ClientImpl against the stand-in server.
 */
public class ClientImplTest {

  private StandInServer m_server;

  private ClientImpl m_client;

  @Before
  public void start() throws Exception {
    this.m_server = new StandInServer(0, Path.of("stubs/server/schema.sql"));
    // serve runs on its own thread so that this thread can go on to connect while the server
    // answers.
    new Thread(this.m_server::serve).start();
    this.m_client = new ClientImpl();
    // createConnection reads the server's host id and partition count before it returns, which
    // getPartitionForParameter needs later.
    this.m_client.createConnection("localhost", this.m_server.getPort());
  }

  @After
  public void stop() throws Exception {
    this.m_client.close();
    this.m_server.close();
  }

  @Test
  public void bulkInsertsRowsAndHandsBackTheFailedOnes() throws Exception {
    // Order 1 inserted here makes the bulk insert of id 1 below a duplicate, the one failed row
    // the test expects.
    this.m_client.callProcedure("AddOrder", 1, "first", 1.0);
    final List<Object[]> responses = new ArrayList<>();
    // Batches of 2 rows; each batch reply is recorded as its batch id, partition, response and
    // exception.
    final VoltBulkProcedure bulk = new VoltBulkProcedure(this.m_client, "AddOrder", 2,
        (batchId, partitionId, response, ex) -> responses.add(new Object[] { batchId, partitionId, response, ex }));
    final Set<String> tables = tableNames();
    assertTrue(tables.toString(), tables.containsAll(List.of("addorder_buffer", "addorder_sq")));
    // A second bulk procedure for AddOrder, with no callback, must leave the set of tables as it
    // was.
    new VoltBulkProcedure(this.m_client, "AddOrder", 2, null);
    assertEquals(tables, tableNames());

    final Set<Object> partitions = new HashSet<>();
    for (long id = 1; id <= 8; id++) {
      bulk.insert(7, id, "customer " + id, id * 1.5);
      // Each id is hashed in its 8-byte BIGINT form over the partition count, giving the
      // partitions the batch replies should name.
      partitions.add((int) this.m_client.getPartitionForParameter(VoltType.BIGINT.getValue(), id));
    }
    bulk.flush();
    // Replies come back in order: once this one is here, every batch has been answered.
    tableNames();

    final List<Throwable> failures = new ArrayList<>();
    for (final Object[] response : responses) {
      // The batch id 7 given to insert comes back boxed as a Long.
      assertEquals(7L, response[0]);
      assertTrue(partitions.contains(response[1]));
      assertEquals(ClientResponse.SUCCESS, ((ClientResponse) response[2]).getStatus());
      if (response[3] != null) {
        failures.add((Throwable) response[3]);
      }
    }
    // Every partition the ids hash to must have answered at least one batch.
    assertEquals(partitions.size(), responses.stream().map(response -> response[1]).distinct().count());
    assertEquals(1, failures.size());
    final BatchPartialFailException failure = (BatchPartialFailException) failures.get(0);
    assertArrayEquals(new long[] { 0 }, failure.getFailedRows());
    assertTrue(failure.getCauses()[0], failure.getCauses()[0].contains("duplicate primary key [id=1] in orders"));
    // Id 1 comes from the first call and 2 to 8 from the bulk insert.
    assertEquals(Set.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L), streamedIds("bulk", "orders", null, "orders"));
  }

  @Test
  public void bulkInsertsRowsOfOneBatchThatShareAPartitionValue() throws Exception {
    // AddPayment is partitioned on customer, its second parameter.
    this.m_client.callProcedure("@AdHoc", "CREATE TABLE payments (id BIGINT NOT NULL, customer BIGINT NOT NULL,"
        + " PRIMARY KEY (id)); PARTITION TABLE payments ON COLUMN customer;"
        + "CREATE PROCEDURE AddPayment PARTITION ON TABLE payments COLUMN customer AS INSERT INTO payments VALUES (?, ?)");
    final List<Throwable> failures = new ArrayList<>();
    final VoltBulkProcedure bulk = new VoltBulkProcedure(this.m_client, "AddPayment", 10,
        (batchId, partitionId, response, ex) -> failures.add(ex));
    for (long id = 1; id <= 3; id++) {
      // All three rows share customer 5, so they go to one partition and fit in one batch of up to
      // 10.
      bulk.insert(1, id, 5L);
    }
    bulk.flush();
    assertEquals(Set.of(1L, 2L, 3L), streamedIds(null, "payments", null, "payments"));
    // That one batch gets one reply, and its exception is null.
    assertEquals(Collections.singletonList(null), failures);
  }

  @Test
  public void bulkProcedureRefusesUnknownAndUnpartitionedProcedures() throws Exception {
    this.m_client.callProcedure("@AdHoc", "CREATE PROCEDURE DropCustomer AS DELETE FROM orders WHERE customer=?");
    final RuntimeException unknown = assertThrows(RuntimeException.class,
        () -> new VoltBulkProcedure(this.m_client, "NoSuchProcedure", 2, null));
    // The refusal reaches the caller as the cause of a RuntimeException.
    assertEquals("Given NoSuchProcedure does not exists", unknown.getCause().getMessage());
    final RuntimeException unpartitioned = assertThrows(RuntimeException.class,
        () -> new VoltBulkProcedure(this.m_client, "DropCustomer", 2, null));
    assertEquals("Given DropCustomer is not partitioned", unpartitioned.getCause().getMessage());
  }

  @Test
  public void streamsASnapshotUntilEveryHostHasSignalled() throws Exception {
    this.m_client.callProcedure("@AdHoc", "CREATE TABLE notes (id INTEGER NOT NULL, text VARCHAR(20));"
        + "CREATE PROCEDURE AddNote AS INSERT INTO notes VALUES (?, ?)");
    this.m_client.callProcedure("AddNote", 1, "note");
    for (long id = 1; id <= 6; id++) {
      this.m_client.callProcedure("AddOrder", id, "customer", 2.0);
    }
    assertEquals(Set.of(1L, 2L, 3L, 4L, 5L, 6L), streamedIds("snap", "orders", null, "orders"));
    // Only once the first snapshot has completed can another start.
    assertEquals(Set.of(1L), streamedIds(null, null, "orders", "notes"));

    final RecordingCallback again = new RecordingCallback();
    // The name snap was used by the first snapshot, so this start is expected to return false.
    assertFalse(this.m_client.startStreamingSnapshot("snap", null, null, again));
    // This round trip gives any catalog or chunk sent to the refused callback time to arrive
    // before it is checked.
    tableNames();
    assertTrue(again.m_tables.isEmpty());
  }

  /**
   * Streams a snapshot and returns the ids of its rows, once it has completed and sent chunks of
   * the expected table alone.
   */
  private Set<Long> streamedIds(final String snapshotName, final String tablesToInclude, final String tablesToSkip,
      final String expectedTable) throws Exception {
    final RecordingCallback callback = new RecordingCallback();
    assertTrue(this.m_client.startStreamingSnapshot(snapshotName, tablesToInclude, tablesToSkip, callback));
    // The latch opens on the completion signal, sent once every host has sent all its chunks.
    assertTrue(callback.m_completed.await(10, TimeUnit.SECONDS));
    assertEquals(Set.of(expectedTable), callback.m_tables);
    return callback.m_ids;
  }

  private Set<String> tableNames() throws Exception {
    final VoltTable tables = this.m_client.callProcedure("@SystemCatalog", "TABLES").getResults()[0];
    final Set<String> names = new HashSet<>();
    while (tables.advanceRow()) {
      names.add(tables.getString("TABLE_NAME"));
    }
    return names;
  }

  private static class RecordingCallback implements ClientSnapshotCallback {
    /**
     * Filled on the connection's reader thread; the countDown after the last chunk lets the test
     * thread read these once await returns.
     */
    final Set<String> m_tables = new HashSet<>();
    final Set<Long> m_ids = new HashSet<>();
    final CountDownLatch m_completed = new CountDownLatch(1);

    @Override
    public void receiveCatalogData(final VoltTable catalogData) {
    }

    @Override
    public void receiveSnapshotChunk(final String tableName, final int partitionId, final int chunkNumber,
        final ByteBuffer data) {
      this.m_tables.add(tableName);
      // With readOnly true the table is read from a duplicate, so data's position stays where it
      // was.
      final VoltTable rows = PrivateVoltTableFactory.createVoltTableFromBuffer(data, true);
      while (rows.advanceRow()) {
        // getLong takes any integer width, so INTEGER ids of notes and BIGINT ids of orders are
        // both stored as Long.
        this.m_ids.add(rows.getLong("id"));
      }
    }

    @Override
    public void receiveStreamingCompletedSignal() {
      this.m_completed.countDown();
    }
  }
}
