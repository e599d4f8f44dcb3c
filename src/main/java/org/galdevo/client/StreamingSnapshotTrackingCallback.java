package org.galdevo.client;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.galdevo.PrivateVoltTableFactory;
import org.galdevo.SnapshotClientResponseImpl;
import org.galdevo.VoltTable;

/**
 * This tracks one streaming snapshot across hosts. Catalog and chunk responses arrive through the
 * two process methods, and streaming completes only when every host in the completion map has sent
 * its completion signal.
 */
public class StreamingSnapshotTrackingCallback implements ProcedureCallback {

  private final boolean m_debugOutputEnabled = StreamingSnapshotClientUtils.STREAMING_SNAPSHOT_DEBUG;

  /**
   * Set of table names to include in the snapshot. If null, all tables are included.
   */
  private Set<String> m_tablesToInclude = null;

  /**
   * A map to track all expected tables, partitions, and chunks.
   */
  private ConcurrentHashMap<String, SnapshotTableTracking> m_snapshotTablesTrackingMap;

  /**
   * A VoltTable stores catalog metadata for all tables on the server side
   */
  private VoltTable m_catalogMetadataTable;

  /**
   * A Set stores all catalog tables on the server side
   */
  private Set<String> m_allCatalogTables;

  private ClientSnapshotCallback m_clientSnapshotCallback;

  final Distributer m_distributer;

  /**
   * Thread-safe map for tracking completion status per host. Maps hostId -> boolean (true if that host has sent the
   * ALL_SNAPSHOT_TABLES_SENT signal)
   */
  private final ConcurrentHashMap<Integer, Boolean> m_hostCompletionStatus;

  /**
   * Constructs a new StreamingSnapshotTrackingCallback with specified tables to include in the snapshot.
   *
   * @param tablesToInclude Comma-separated list of table names to include in the snapshot. If null, all tables are
   *                        included.
   * @param distributer     The distributer whose snapshot-in-progress status is reset once all hosts have completed
   *                        streaming.
   */
  public StreamingSnapshotTrackingCallback(final String tablesToInclude,
      final ClientSnapshotCallback clientSnapshotCallback,
      final Distributer distributer,
      final List<Integer> hostsExpectedToStream) {
    this.m_snapshotTablesTrackingMap = new ConcurrentHashMap<>();
    this.m_hostCompletionStatus = new ConcurrentHashMap<>();
    this.m_clientSnapshotCallback = clientSnapshotCallback;
    this.m_distributer = distributer;

    // Initialize completion tracking for all expected hosts
    for (final Integer hostId : hostsExpectedToStream) {
      // Every expected host starts as false. Completion compares against this map's size, so with
      // an empty host list the first signal from any host completes the snapshot.
      this.m_hostCompletionStatus.put(hostId, false);
    }

    // Convert comma-separated string to set if provided
    if (tablesToInclude != null && !tablesToInclude.trim().isEmpty()) {
      this.m_tablesToInclude = new HashSet<>();
      // Split by comma and add trimmed table names to the set
      final String[] tables = tablesToInclude.split(",");
      for (final String table : tables) {
        final String trimmedTable = table.trim();
        if (!trimmedTable.isEmpty()) {
          this.m_tablesToInclude.add(trimmedTable);
          // Included tables are tracked before any catalog arrives, with a placeholder of 1
          // expected partition that the first chunk for the table overwrites. Names are trimmed
          // here and later matched case-sensitively against chunk table names.
          this.m_snapshotTablesTrackingMap.put(trimmedTable, new SnapshotTableTracking(1));
        }
      }
    }
  }

  public ConcurrentHashMap<String, SnapshotTableTracking> getSnapshotTablesTrackingMap() {
    return this.m_snapshotTablesTrackingMap;
  }

  public Set<String> getTablesToInclude() {
    return this.m_tablesToInclude;
  }

  public ConcurrentHashMap<Integer, Boolean> getHostCompletionStatus() {
    return this.m_hostCompletionStatus;
  }

  /**
   * This counts responses of all three kinds, completion signals included.
   */
  private int m_callbackCount = 0;

  public int getCallbackCount() {
    return this.m_callbackCount;
  }

  public void incrementCallbackCount() {
    this.m_callbackCount++;
  }

  /**
   * Processes the client's response from the streaming snapshot procedure call.
   *
   * @param response the client response object.
   */
  @Override
  public void clientCallback(final ClientResponse response) throws Exception {

    logDebug("StreamingSnapshotTrackingCallback.clientCallback(): Response status = %s", response.getStatus());

    this.incrementCallbackCount();
    /*
     * NOTE: This method intentionally does NOT reset the snapshot-in-progress flag.
     * It is reset only once all expected hosts have sent their completion signals,
     * not just when the procedure call returns.
     */
    logDebug("=== StreamingSnapshotTrackingCallback.clientCallback() - @StartStreamingSnapshot procedure completed ===");
  }

  public void processSnapshotCatalogCallback(final ClientResponse response) throws Exception {

    // Extract and parse hostId from appStatusString
    int hostId = -1;
    // hostId stays -1 when the status string is missing, empty or not a number. In this method it
    // is used only for logging.
    try {
      final String appStatusString = response.getAppStatusString();
      if (appStatusString != null && !appStatusString.isEmpty()) {
        hostId = Integer.parseInt(appStatusString);
      }
    } catch (final NumberFormatException e) {
      // If parsing fails, hostId remains -1
      logDebug("StreamingSnapshotTrackingCallback.processSnapshotCatalogCallback(): Warning - could not parse hostId from appStatusString: %s", e.getMessage());
    }

    final String statusString = response.getStatusString();
    logDebug("Host=%d: StreamingSnapshotTrackingCallback.processSnapshotCatalogCallback(): Received catalog response with statusString: %s", hostId, statusString);

    this.incrementCallbackCount();

    final VoltTable[] results = response.getResults();

    // Check whether catalog metadata was received
    if (results == null || results.length <= 0 || results[0] == null) {

      logDebug("Host=%d: StreamingSnapshotTrackingCallback.processSnapshotCatalogCallback(): no catalog metadata", hostId);

      return;
    }

    // Each catalog response replaces the stored metadata and the table set, so when several hosts
    // send one, the last to arrive wins.
    this.m_catalogMetadataTable = results[0];

    retrieveAllCatalogTables(hostId);

    logDebug("Host=%d: Catalog metadata received, found %d tables", hostId,  (this.m_allCatalogTables != null ? this.m_allCatalogTables.size() : 0));

    /**
     * Notify ClientSnapshotCallback about catalog data
     */
    if (this.m_clientSnapshotCallback != null) {
      this.m_clientSnapshotCallback.receiveCatalogData(this.m_catalogMetadataTable);
    }

    /**
     * Enable tracking for the tables
     */
    final Set<String> tablesToProcess = (this.m_tablesToInclude == null) ? this.m_allCatalogTables
        : this.m_tablesToInclude;
    // When no TABLES row held names, the catalog table set is empty rather than null, so with no
    // include list this loop does nothing.
    for (final String tableName : tablesToProcess) {
      // computeIfAbsent keeps any tracker already created by the constructor, an earlier catalog
      // or a chunk, so chunks it has recorded are kept.
      this.m_snapshotTablesTrackingMap.computeIfAbsent(tableName, tableNameKey -> new SnapshotTableTracking(1));

      logDebug("Host=%d: StreamingSnapshotTrackingCallback.processSnapshotCatalogCallback(): tracking is on for table: %s", hostId, tableName);
    }

  }

  @SuppressWarnings("null")
  private void retrieveAllCatalogTables(final int hostId) {

    this.m_allCatalogTables = new HashSet<>();

    // Reset the table to beginning to ensure we can iterate through all rows
    this.m_catalogMetadataTable.resetRowPosition();
    // Iterate through the table rows to find "TABLES" metadata type
    // The VoltTable format is: metadataType (VARCHAR), data (VARBINARY)
    // where TABLES metadata is stored as serialized data that needs to be hydrated
    while (this.m_catalogMetadataTable.advanceRow()) {
      final String metadataType = this.m_catalogMetadataTable.getString("metadataType");

      // Rows of other types are skipped. The first TABLES row ends the loop whether or not it held
      // any names.
      if (!metadataType.equalsIgnoreCase("TABLES")) {
        continue;
      }
        final byte[] serializedData = this.m_catalogMetadataTable.getVarbinary("data");
        if (serializedData == null || serializedData.length <= 0) {
          logDebug("Host=%d: TABLES metadata is null or empty, no catalog tables to process", hostId);
          break;
        }

        // Hydrate the VoltTable containing TABLES metadata
        final ByteBuffer buffer = ByteBuffer.wrap(serializedData);
        // The data bytes hold a serialized VoltTable, and each of its rows contributes one
        // TABLE_NAME.
        final VoltTable deserializedTable = PrivateVoltTableFactory.createVoltTableFromBuffer(buffer, true);
          // Extract table names from the TABLE_NAME column
        if (deserializedTable.getRowCount() > 0) {
            // Process each row to extract table names
            while (deserializedTable.advanceRow()) {
              final String tableName = deserializedTable.getString("TABLE_NAME");
              this.m_allCatalogTables.add(tableName);
            }
          }
          break;
    }

    logDebug("Host=%d: Retrieved m_allCatalogTables = %s", hostId, this.m_allCatalogTables);
  }

  public void processSnapshotChunkCallback(final SnapshotClientResponseImpl response) throws Exception  {

    this.incrementCallbackCount();

    // Special handling for ALL_SNAPSHOT_TABLES_SENT flag
    if (2 == response.getAppStatus()) {

      // Extract hostId from the VoltTable result
      final int hostId = extractHostIdFromCompletionSignal(response);
      // The completion signal carries the host id in its result table rather than chunk metadata,
      // so it returns before any chunk columns are read. If extraction throws, no host is marked
      // complete.
      logDebug("Host=%d: Received ALL_SNAPSHOT_TABLES_SENT flag; appStatusString=%s", hostId, response.getAppStatusString());
      handleAllSnapshotTablesSentSignal(hostId);

      return;
    }

    // Get chunk metadata
    final VoltTable[] chunkMetaDataResults = response.getResults();
    // An invalid response is dropped before anything is recorded, so it never appears as a failed
    // chunk.
    if (chunkMetaDataResults == null || chunkMetaDataResults.length <= 0 || chunkMetaDataResults[0] == null) {
      logDebug("StreamingSnapshotTrackingCallback.processSnapshotChunkCallback() Error: not a valid chunk metadata");

      return;
    }

    final VoltTable chunkMetaData = chunkMetaDataResults[0];

    // Only the first row is read. Resetting first makes the read independent of where the cursor
    // was left.
    chunkMetaData.resetRowPosition();
    chunkMetaData.advanceRow();

    final String tableName = chunkMetaData.getString("tableName");

    final int partitionId = (int) chunkMetaData.getLong("partitionId");
    final int chunkNumber = (int) chunkMetaData.getLong("chunkNumber");
    final boolean isLastChunk = chunkMetaData.getLong("isLastChunk") != 0L;
    final int totalPartitionsNumber = (int) chunkMetaData.getLong("totalPartitionsNumber");
    // Chunks are tracked under leaderHostId from the metadata, not under the status string used by
    // catalog responses.
    final int hostId = (int) chunkMetaData.getLong("leaderHostId");

    logDebug("Host=%d: Processing snapshot chunk: table=%s, partition=%d, chunkNumber=%d, isLast=%b, totalPartitions=%d",
            hostId, tableName, partitionId, chunkNumber, isLastChunk, totalPartitionsNumber);

    // Get chunk data
    final ByteBuffer chunkDataBuffer = response.getSnapshotTableChunkBuffer();

    /**
     * Make sure the table should be processed
     */
    if (this.m_tablesToInclude != null && !this.m_tablesToInclude.contains(tableName)) {
      // Excluded tables are dropped before a tracker is created, so they never appear in reports.
      // They are still counted as callbacks.
      logDebug("StreamingSnapshotTrackingCallback: Ignoring chunk for table %s (not in include list)", tableName);
     return;
    }

    // Use computeIfAbsent for atomic insertion and consistent state
    final SnapshotTableTracking snapshotTableTracking = this.m_snapshotTablesTrackingMap.computeIfAbsent(tableName, tableNameKey -> new SnapshotTableTracking(totalPartitionsNumber));

    /**
     * We should set the partition number again because it has not been set when the catalog is initialized
     */
    snapshotTableTracking.setExpectedPartitionsNumber(totalPartitionsNumber);

    // Record the state of the received message
    snapshotTableTracking.recordChunkTransferState(hostId, partitionId, chunkNumber, false);

    /*
     * Pass the data chunk to the client callback.
     */
    this.m_clientSnapshotCallback.receiveSnapshotChunk(tableName, partitionId, chunkNumber, chunkDataBuffer);

    // Update manager state after successful transfer
    snapshotTableTracking.recordChunkTransferState(hostId, partitionId, chunkNumber, true);

    // The chunk is recorded false before it is handed to the client callback and true after. If
    // receiveSnapshotChunk throws, the chunk stays false, which is what the failed counts and
    // FAILED lists report.
    logDebug("StreamingSnapshotTrackingCallback: Transferred chunk %d for table=%s, partition=%d to ClientSnapshotCallback", chunkNumber, tableName, partitionId);

    // This marks the table, not the partition. The first last chunk from any host or partition
    // sets the shared flag.
    if (isLastChunk) {
      snapshotTableTracking.setLastChunkReceived();
    }

  }

  /**
   * Extracts hostId from ALL_SNAPSHOT_TABLES_SENT completion signal VoltTable.
   *
   * @param response the snapshot client response
   * @return the hostId from the completion signal
   * @throws Exception If the extraction fails
   */
  private int extractHostIdFromCompletionSignal(final SnapshotClientResponseImpl response  ) throws Exception  {
    // Both failure paths throw out of processSnapshotChunkCallback without marking any host
    // complete.
    final VoltTable[] results = response.getResults();
    if (results == null || results.length <= 0 || results[0] == null) {
      throw new Exception("StreamingSnapshotTrackingCallback: Error extracting hostId from ALL_SNAPSHOT_TABLES_SENT signal - no VoltTable in response");
    }

    final VoltTable completionTable = results[0];
    completionTable.resetRowPosition();
    if (completionTable.advanceRow()) {
      return (int) completionTable.getLong("HOST_ID");
    }

    throw new Exception("StreamingSnapshotTrackingCallback: Error extracting hostId from ALL_SNAPSHOT_TABLES_SENT signal - empty VoltTable");
  }

  /**
   * Handle the completion signal from a single host. Once all hosts have completed, resets the snapshot-in-progress
   * status and notifies the client callback.
   *
   * @param hostId the host ID that has completed sending snapshot tables
   */
  private synchronized void handleAllSnapshotTablesSentSignal(final int hostId) {
    logDebug("StreamingSnapshotTrackingCallback.handleAllSnapshotTablesSentSignal(): Processing completion signal from hostId=%d", hostId);

    // Mark this specific host as completed; a repeated signal from a completed host changes nothing
    if (Boolean.TRUE.equals(this.m_hostCompletionStatus.put(hostId, true))) {
      return;
    }

    // Count how many hosts have completed
    int completedHosts = 0;
    // The size includes any host that was not listed at construction, since the put above adds it.
    final int totalHosts = this.m_hostCompletionStatus.size();

    // Completion is recounted on every signal rather than kept in a counter, so a repeated signal
    // from one host never counts twice. With hosts 0, 1 and 2 expected, signals from 0 and then 0
    // again give 1 of 3.
    for (final Boolean completed : this.m_hostCompletionStatus.values()) {
      if (completed) {
        completedHosts++;
      }
    }

    logDebug("StreamingSnapshotTrackingCallback: Host %d completed; %d of %d hosts completed",
        hostId, completedHosts, totalHosts);

    // Check if all hosts have completed
    final boolean allHostsCompleted = (completedHosts == totalHosts);

    // Only the signal that completes the last host reaches this block.
    if (allHostsCompleted) {
      logDebug("StreamingSnapshotTrackingCallback: COMPLETION - All %d hosts have sent completion signals", totalHosts);

      // Generate transfer state reports when all hosts have completed
      generateAndLogTransferStateReport();

      // Only reset snapshot-in-progress status when ALL hosts have completed
      this.m_distributer.resetSnapshotInProgressStatus("All hosts completed streaming");

      this.m_clientSnapshotCallback.receiveStreamingCompletedSignal();
      logDebug("StreamingSnapshotTrackingCallback: SUCCESS: Snapshot streaming complete. Triggering hostId: %d", hostId);

    } else {

      logDebug("StreamingSnapshotTrackingCallback: Waiting for %d more hosts to complete", totalHosts - completedHosts);

    }
  }

  /**
   * Generate and log transfer state reports for all tables.
   */
  private void generateAndLogTransferStateReport() {
    logDebug("=== Transfer State Report ===");

    // Totals add up chunk counts per table across all hosts.
    int totalChunks = 0;
    int failedChunks = 0;

    for (final Map.Entry<String, SnapshotTableTracking> entry : this.m_snapshotTablesTrackingMap.entrySet()) {
      final String tableName = entry.getKey();
      final SnapshotTableTracking tracking = entry.getValue();

      // Add to totals
      totalChunks += tracking.getTotalChunkCount();
      // Only chunks recorded false are counted. A chunk that never arrived has no entry and is not
      // counted.
      failedChunks += tracking.getFailedChunkCount();

      // Log individual table summary
      logDebug("Table %s: %s", tableName, tracking.toString());

      // If there are failures, get the detailed report
      if (tracking.getFailedChunkCount() > 0) {
        logDebug("  WARNING: %d chunks failed to transfer", tracking.getFailedChunkCount());
        // The detailed report is built only for tables that have at least one failed chunk.
        logDebug(tracking.generateTransferStateReport());
      }
    }

    logDebug("Total: %d chunks, %d failed", totalChunks, failedChunks);
    logDebug("=== End Transfer State Report ===");
  }

  private void logDebug(final String format, final Object... args) {
    // Formatting happens only when debug output is on, but callers still build their arguments on
    // every call.
    if (this.m_debugOutputEnabled) {
      System.out.println("Thread " + Thread.currentThread().getId() + ": " + String.format(format, args));
    }
  }
}
