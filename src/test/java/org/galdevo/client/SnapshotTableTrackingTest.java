package org.galdevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SnapshotTableTrackingTest {

  @Test
  public void countsChunksAndReportsTheFailedOnes() {
    final SnapshotTableTracking tracking = new SnapshotTableTracking(2);
    tracking.recordChunkTransferState(0, 0, 0, true);
    tracking.recordChunkTransferState(0, 0, 1, true);
    tracking.recordChunkTransferState(0, 1, 0, true);
    tracking.recordChunkTransferState(1, 0, 0, true);
    tracking.recordChunkTransferState(1, 0, 1, false);

    assertEquals(5, tracking.getTotalChunkCount());
    assertEquals(3, tracking.getTotalPartitionCount());
    assertEquals(1, tracking.getFailedChunkCount());
    assertFalse(tracking.areAllChunksTransferred());
    assertFalse(tracking.isChunkTransferred(1, 0, 1));
    assertNull(tracking.isChunkTransferred(2, 0, 0));
    final String report = tracking.generateTransferStateReport();
    assertTrue(report, report.contains("  Host 1:\n    Partition 0: 2 chunks (FAILED: [1])\n"));
    assertTrue(report, report.contains("    Partition 1: 1 chunks\n"));
    assertTrue(report, report.endsWith("  Failed chunks total: 1\n"));

    tracking.recordChunkTransferState(1, 0, 1, true);
    assertTrue(tracking.areAllChunksTransferred());
    assertEquals(5, tracking.getTotalChunkCount());
  }
}
