package org.galdevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.galdevo.ClientResponseImpl;
import org.galdevo.SnapshotClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.VoltType;

public class StreamingSnapshotTrackingCallbackTest {

  /**
   * Records what the tracking callback tells the caller and the distributer.
   */
  private static class Recorder extends Distributer implements ClientSnapshotCallback {
    final List<String> m_events = new ArrayList<>();

    @Override
    public void resetSnapshotInProgressStatus(final String reason) {
      this.m_events.add("reset");
    }

    @Override
    public void receiveCatalogData(final VoltTable catalogData) {
      this.m_events.add("catalog");
    }

    @Override
    public void receiveSnapshotChunk(final String tableName, final int partitionId, final int chunkNumber,
        final ByteBuffer data) {
      this.m_events.add(tableName + "/" + partitionId);
      if (partitionId == 9) {
        throw new IllegalStateException("caller failed");
      }
    }

    @Override
    public void receiveStreamingCompletedSignal() {
      this.m_events.add("completed");
    }
  }

  @Test
  public void tracksChunksAndCompletesOnceEveryHostHasSignalled() throws Exception {
    final Recorder recorder = new Recorder();
    final StreamingSnapshotTrackingCallback tracking = new StreamingSnapshotTrackingCallback("orders", recorder,
        recorder, List.of(0, 1));

    final VoltTable tables = new VoltTable(new ColumnInfo("TABLE_NAME", VoltType.STRING));
    tables.addRow("orders");
    tables.addRow("notes");
    final VoltTable catalog = new VoltTable(new ColumnInfo("metadataType", VoltType.STRING),
        new ColumnInfo("data", VoltType.VARBINARY));
    catalog.addRow("TABLES", tables.toBytes());
    tracking.processSnapshotCatalogCallback(new ClientResponseImpl(ClientResponse.SUCCESS, null, (byte) 0, "0",
        new VoltTable[] { catalog }, Distributer.SNAPSHOT_STREAMING_CATALOG_HANDLE));

    tracking.processSnapshotChunkCallback(chunk("orders", 0, 1));
    tracking.processSnapshotChunkCallback(chunk("notes", 0, 1));
    assertThrows(IllegalStateException.class, () -> tracking.processSnapshotChunkCallback(chunk("orders", 9, 0)));
    final SnapshotTableTracking orders = tracking.getSnapshotTablesTrackingMap().get("orders");
    assertEquals(Boolean.TRUE, orders.isChunkTransferred(1, 0, 0));
    assertEquals(Boolean.FALSE, orders.isChunkTransferred(0, 9, 0));
    assertFalse(tracking.getSnapshotTablesTrackingMap().containsKey("notes"));

    tracking.processSnapshotChunkCallback(completion(1));
    tracking.processSnapshotChunkCallback(completion(1));
    assertEquals(List.of("catalog", "orders/0", "orders/9"), recorder.m_events);
    tracking.processSnapshotChunkCallback(completion(0));
    assertEquals(List.of("catalog", "orders/0", "orders/9", "reset", "completed"), recorder.m_events);
  }

  private static SnapshotClientResponseImpl chunk(final String tableName, final int partitionId, final int hostId) {
    final VoltTable meta = new VoltTable(new ColumnInfo("tableName", VoltType.STRING),
        new ColumnInfo("partitionId", VoltType.INTEGER), new ColumnInfo("chunkNumber", VoltType.INTEGER),
        new ColumnInfo("isLastChunk", VoltType.TINYINT), new ColumnInfo("totalPartitionsNumber", VoltType.INTEGER),
        new ColumnInfo("leaderHostId", VoltType.INTEGER));
    meta.addRow(tableName, partitionId, 0, 1, 10, hostId);
    return new SnapshotClientResponseImpl((byte) 0, new VoltTable[] { meta },
        Distributer.SNAPSHOT_STREAMING_TABLE_CHUNK_HANDLE, new byte[0]);
  }

  private static SnapshotClientResponseImpl completion(final int hostId) {
    final VoltTable table = new VoltTable(new ColumnInfo("HOST_ID", VoltType.INTEGER));
    table.addRow(hostId);
    return new SnapshotClientResponseImpl((byte) 2, new VoltTable[] { table },
        Distributer.SNAPSHOT_STREAMING_TABLE_CHUNK_HANDLE, null);
  }
}
