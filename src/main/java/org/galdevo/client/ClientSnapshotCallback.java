package org.galdevo.client;

import java.nio.ByteBuffer;

import org.galdevo.VoltTable;

/**
 * Implemented by the caller of {@link Client#startStreamingSnapshot} to receive the snapshot.
 */
public interface ClientSnapshotCallback {

  /**
   * @param catalogData rows of metadataType and data; the TABLES row's data is the byte form of a
   *                    table of TABLE_NAME
   */
  void receiveCatalogData(VoltTable catalogData);

  /**
   * @param data the byte form of the chunk's rows, read with
   *             {@link org.galdevo.PrivateVoltTableFactory#createVoltTableFromBuffer}
   */
  void receiveSnapshotChunk(String tableName, int partitionId, int chunkNumber, ByteBuffer data);

  /**
   * Every host has sent all of its chunks.
   */
  void receiveStreamingCompletedSignal();
}
