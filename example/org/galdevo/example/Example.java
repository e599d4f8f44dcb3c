/*
 * Connects to the server named by the arguments, bulk-inserts orders through a callback that
 * reports each batch's outcome, then streams a snapshot of the orders table back. The two bulk
 * batches are flushed in turn, and a blocking catalog call makes sure every batch reply has
 * arrived first. The snapshot callback prints the catalog and each chunk as tables. It counts down
 * a latch on completion, which main waits on for a bounded time.
 */
package org.galdevo.example;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galdevo.PrivateVoltTableFactory;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientImpl;
import org.galdevo.client.ClientSnapshotCallback;
import org.galdevo.client.StreamingSnapshotClientUtils;
import org.galdevo.client.stream.BatchPartialFailException;
import org.galdevo.client.stream.VoltBulkProcedure;

/**
 * Bulk-inserts orders through AddOrder, then streams a snapshot of them back.
 * Arguments: host (localhost) and port (21212) of a galdevo server.
 */
public class Example {

  public static void main(final String[] args) throws Exception {
    try (ClientImpl client = new ClientImpl()) {
      client.createConnection(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 21212);

      final VoltBulkProcedure bulk = new VoltBulkProcedure(client, "AddOrder", 2, (batchId, partitionId, response, ex) -> {
        System.out.println("batch " + batchId + ", partition " + partitionId + ": "
            + (ex == null ? "all rows inserted" : ex.getMessage()));
        // Only a partial failure carries per-row detail; any other exception is reported by its
        // message alone.
        if (ex instanceof BatchPartialFailException) {
          final BatchPartialFailException failure = (BatchPartialFailException) ex;
          // The failed rows and their causes are read as parallel arrays, the i-th cause belonging
          // to the i-th failed row.
          for (int i = 0; i < failure.getFailedRows().length; i++) {
            System.out.println("  row " + failure.getFailedRows()[i] + ": " + failure.getCauses()[i]);
          }
        }
      });
      // Scaling the clock by ten gives each run its own id range. A clock value of 1000 gives ids
      // 10000 to 10004 here, then 10005 and a repeated 10000.
      final long firstId = System.currentTimeMillis() * 10;
      for (int i = 0; i < 5; i++) {
        bulk.insert(1, firstId + i, "customer " + i, 10.0 * i);
      }
      bulk.flush();
      // The second batch repeats the first order's id, which AddOrder refuses.
      bulk.insert(2, firstId + 5, "customer 5", 50.0);
      bulk.insert(2, firstId, "customer 0 again", 0.5);
      bulk.flush();
      // Replies come back in order, so once this call returns every batch has been answered.
      client.callProcedure("@SystemCatalog", "TABLES");

      final CountDownLatch completed = new CountDownLatch(1);
      // The name includes firstId, so each run asks for a fresh nonce; the distributer refuses a
      // start when a snapshot with the same nonce exists.
      final boolean started = client.startStreamingSnapshot("example-" + firstId, "orders", null, new ClientSnapshotCallback() {
        @Override
        public void receiveCatalogData(final VoltTable catalogData) {
          // Resetting and then advancing puts the cursor on the first catalog row, whose data
          // column holds the byte form of a table.
          catalogData.resetRowPosition();
          catalogData.advanceRow();
          final VoltTable tables = PrivateVoltTableFactory.createVoltTableFromBuffer(
              ByteBuffer.wrap(catalogData.getVarbinary("data")), true);
          System.out.println("catalog tables:" + tables.toFormattedString(false));
        }

        @Override
        public void receiveSnapshotChunk(final String tableName, final int partitionId, final int chunkNumber,
            final ByteBuffer data) {
          System.out.println("chunk " + chunkNumber + " of " + tableName + ", partition " + partitionId + ":"
              + PrivateVoltTableFactory.createVoltTableFromBuffer(data, true).toFormattedString(true));
        }

        @Override
        public void receiveStreamingCompletedSignal() {
          System.out.println("snapshot streaming completed");
          completed.countDown();
        }
      });
      System.out.println("snapshot started: " + started);
      final int timeout = StreamingSnapshotClientUtils.SNAPSHOT_STREAMING_LATCH_WAIT_TIMEOUT_SECONDS;
      // The wait only happens when the snapshot started; await returns false when the timeout
      // passes without the count-down.
      if (started && !completed.await(timeout, TimeUnit.SECONDS)) {
        System.out.println("no completion signal in " + timeout + " s");
      }
    }
  }
}
