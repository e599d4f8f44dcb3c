package org.galdevo.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class designed to manage and track the transfer state of snapshot chunks.
 * <p>
 * This class maintains a nested map structure to track whether specific chunks of a snapshot have been successfully
 * transferred. It provides methods to record the transfer state of each chunk and query this information. The nested
 * map structure is {host id -> {partition id -> {chunk number -> boolean transferred}}}, allowing efficient lookup and
 * tracking of chunk transfer states.
 */

public class SnapshotTableTracking {

  /*
   * An AtomicBoolean flag that indicates whether the last chunk of a snapshot has been received.
   */
  private final AtomicBoolean lastChunkReceived = new AtomicBoolean(false);

  /*
   * A map to track the transfer state of snapshot chunks per host, partition, and chunk number.
   * The outer key is the host ID, the middle key is the partition ID, the inner key is the chunk number, and the
   * boolean indicates whether the chunk was successfully transferred. Duplicate inserts are allowed
   */
  private final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>>>
      m_chunkTransferStateByHost;

  /**
   * Store expected partition numbers for this table /snapshot
   */
  private int m_expectedPartitionsNumber;

  /**
   * Constructor for SnapshotTableTracking
   * 
   */
  public SnapshotTableTracking(final int expectedPartitionsNumber) {
    // The expected partition count is only stored and reported. Nothing here checks the tracked
    // partitions against it, and the setter can replace it later.
    this.m_chunkTransferStateByHost = new ConcurrentHashMap<>();
    this.m_expectedPartitionsNumber = expectedPartitionsNumber;
  }

  /**
   * One flag covers the whole table. It is shared by all hosts and partitions, so true says
   * nothing about which partition sent its last chunk.
   */
  public boolean getLastChunkReceived() {
    return lastChunkReceived.get();
  }

  /**
   * The flag only ever moves from false to true and is never cleared.
   */
  public void setLastChunkReceived() {
    lastChunkReceived.set(true);
  }

  /**
   * This overwrites the value given to the constructor, so the last caller wins.
   */
  public void setExpectedPartitionsNumber(final int expectedPartitionsNumber) {
    this.m_expectedPartitionsNumber = expectedPartitionsNumber;
  }

  public int getExpectedPartitionsNumber() {
    return this.m_expectedPartitionsNumber;
  }

  /**
   * Updates the transfer state of a specific snapshot chunk in the tracking map.
   * <p>
   * This method records whether a particular chunk (identified by its number) from a specific partition on a specific
   * host has been successfully transferred. It uses the nested map structure {host id -> {partition id -> {chunk number
   * -> boolean transferred}}} to maintain the state information.
   *
   * @param hostId        the ID of the host from which the chunk was sent
   * @param partitionId   the ID of the partition containing the chunk
   * @param chunkNumber   the sequential number of the chunk within the partition
   * @param isTransferred true if the chunk was successfully transferred, false otherwise
   */
  public void recordChunkTransferState(final int hostId, final int partitionId, final int chunkNumber,
      final boolean isTransferred) {

    // Get or create host map
    // Get or create partition map, and put chunk state
    this.m_chunkTransferStateByHost.computeIfAbsent(hostId, k -> new ConcurrentHashMap<>())
        .computeIfAbsent(partitionId, k -> new ConcurrentHashMap<>()).put(chunkNumber, isTransferred);
  }

  /**
   * Checks whether a specific snapshot chunk has been successfully transferred.
   * <p>
   * This method queries the tracking map to determine if a specific chunk (identified by its number) from a specific
   * partition on a specific host has been successfully transferred. It uses the nested map structure
   * {host id -> {partition id -> {chunk number -> boolean transferred}}} to retrieve the state information.
   *
   * @param hostId      the ID of the host from which the chunk was sent
   * @param partitionId the ID of the partition containing the chunk
   * @param chunkNumber the sequential number of the chunk within the partition
   * @return Boolean object indicating whether the chunk was successfully transferred. Returns null if the chunk
   *         information is not found in the tracking map.
   */
  public Boolean isChunkTransferred(final int hostId, final int partitionId, final int chunkNumber) {

    // Null means unknown, not failed. An unseen host, partition or chunk number gives null, while
    // a recorded failure gives false.
    final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>> hostData = this.m_chunkTransferStateByHost
        .get(hostId);
    if (hostData == null) {
      return null;
    }

    final ConcurrentHashMap<Integer, Boolean> partitionData = hostData.get(partitionId);
    if (partitionData == null) {
      return null;
    }

    return partitionData.get(chunkNumber);
  }

  /**
   * Retrieves the set of host IDs being tracked
   *
   * @return a set of host IDs
   */
  public Set<Integer> getHostIds() {
    // This is a live key view of the map, not a copy. Hosts added later appear in it, and removing
    // a key from it drops that host's data.
    return this.m_chunkTransferStateByHost.keySet();
  }

  /**
   * Retrieves the set of partition IDs for a specific host
   *
   * @param hostId the ID of the host
   * @return a set of partition IDs
   */
  public Set<Integer> getPartitionIdsForHost(final int hostId) {
    final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>> hostData = this.m_chunkTransferStateByHost
        .get(hostId);
    // An unknown host gives an immutable empty set, and a known host gives a live view of its
    // partitions. Neither one supports adding.
    return hostData != null ? hostData.keySet() : Set.of();
  }

  /**
   * Retrieves the chunk state map for a specific host and partition
   *
   * @param hostId      the ID of the host
   * @param partitionId the ID of the partition
   * @return a map of chunk numbers to their transfer state, or null if not found
   */
  public ConcurrentHashMap<Integer, Boolean> getChunkStateForPartition(final int hostId, final int partitionId) {
    final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>> hostData = this.m_chunkTransferStateByHost
        .get(hostId);
    // This returns the live inner map, so writes through it change the tracked state. It returns
    // null for an unknown host or partition, unlike getPartitionIdsForHost, which returns an empty
    // set.
    return hostData != null ? hostData.get(partitionId) : null;
  }

  /**
   * Gets the total count of all partitions across all hosts
   *
   * @return the total number of partitions being tracked
   */
  public int getTotalPartitionCount() {
    // This counts host-partition pairs. The same partition id reported by two hosts counts twice:
    // partition 3 seen from hosts 0 and 1 gives 2.
    int count = 0;
    for (final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>> hostData : this.m_chunkTransferStateByHost
        .values()) {
      count += hostData.size();
    }
    return count;
  }

  /**
   * Gets the total count of chunks for a specific host and partition
   *
   * @param hostId      the ID of the host
   * @param partitionId the ID of the partition
   * @return the number of chunks for this partition, or 0 if not found
   */
  public int getChunkCount(final int hostId, final int partitionId) {
    final ConcurrentHashMap<Integer, Boolean> chunkState = this.getChunkStateForPartition(hostId, partitionId);
    // An unknown host or partition gives 0. Recording always puts a chunk, so a tracked partition
    // never has 0 chunks.
    return chunkState != null ? chunkState.size() : 0;
  }

  /**
   * Gets the total count of all chunks across all hosts and partitions
   *
   * @return the total number of chunks being tracked
   */
  public int getTotalChunkCount() {
    // This counts distinct chunk numbers. Recording a chunk again overwrites its state, so repeats
    // never raise the count. Two partitions holding chunks 0-2 and 0-4 give 3 + 5 = 8.
    int count = 0;
    for (final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>> hostData : this.m_chunkTransferStateByHost
        .values()) {
      for (final ConcurrentHashMap<Integer, Boolean> partitionData : hostData.values()) {
        count += partitionData.size();
      }
    }
    return count;
  }

  /**
   * Generates a detailed report of the transfer state
   *
   * @return a formatted string report
   */
  public String generateTransferStateReport() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Transfer State Report:\n");
    // The two partition lines are counted differently: expected is the stored number, while actual
    // counts host-partition pairs.
    sb.append("  Expected partitions: ").append(this.m_expectedPartitionsNumber).append("\n");
    sb.append("  Actual partitions: ").append(this.getTotalPartitionCount()).append("\n");
    sb.append("  Total chunks: ").append(this.getTotalChunkCount()).append("\n");
    sb.append("  Last chunk received: ").append(this.lastChunkReceived.get()).append("\n");

    // The map may change while the report is built. ConcurrentHashMap iterators never throw on
    // that, but the totals above and the lines below can then disagree.
    int failedChunks = 0;
    for (final Map.Entry<Integer, ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>>> hostEntry : this.m_chunkTransferStateByHost
        .entrySet()) {
      final int hostId = hostEntry.getKey();
      sb.append("  Host ").append(hostId).append(":\n");

      for (final Map.Entry<Integer, ConcurrentHashMap<Integer, Boolean>> partitionEntry : hostEntry.getValue()
          .entrySet()) {
        final int partitionId = partitionEntry.getKey();
        final ConcurrentHashMap<Integer, Boolean> chunks = partitionEntry.getValue();

        final List<Integer> failedChunkNumbers = new ArrayList<>();

        for (final Map.Entry<Integer, Boolean> chunkEntry : chunks.entrySet()) {
          // ConcurrentHashMap never stores null values, so every entry here is true or false and
          // unboxing cannot throw.
          if (!chunkEntry.getValue()) {
            failedChunkNumbers.add(chunkEntry.getKey());
            failedChunks++;
          }
        }

        sb.append("    Partition ").append(partitionId).append(": ").append(chunks.size()).append(" chunks");
        // Only partitions with at least one false chunk get a list, for example "Partition 3: 4
        // chunks (FAILED: [2])".
        if (!failedChunkNumbers.isEmpty()) {
          sb.append(" (FAILED: ").append(failedChunkNumbers).append(")");
        }
        sb.append("\n");
      }
    }

    sb.append("  Failed chunks total: ").append(failedChunks).append("\n");
    return sb.toString();
  }

  /**
   * Checks if all chunks have been successfully transferred
   *
   * @return true if all chunks are transferred, false otherwise
   */
  public boolean areAllChunksTransferred() {
    // This is true when nothing has been recorded at all. True alone therefore does not mean the
    // expected partitions all arrived.
    for (final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>> hostData : this.m_chunkTransferStateByHost
        .values()) {
      for (final ConcurrentHashMap<Integer, Boolean> partitionData : hostData.values()) {
        for (final Boolean transferred : partitionData.values()) {
          if (transferred == null || !transferred) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Gets the count of chunks that failed to transfer
   *
   * @return the number of failed chunks
   */
  public int getFailedChunkCount() {
    // A chunk counts as failed while its state is false, and that includes a chunk still being
    // handed to the client callback. Five chunks with one false give 1.
    int count = 0;
    for (final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>> hostData : this.m_chunkTransferStateByHost
        .values()) {
      for (final ConcurrentHashMap<Integer, Boolean> partitionData : hostData.values()) {
        for (final Boolean transferred : partitionData.values()) {
          if (transferred == null || !transferred) {
            count++;
          }
        }
      }
    }
    return count;
  }

  /**
   * Gets the internal chunk transfer state map (for advanced use cases)
   *
   * @return the nested concurrent hash map structure
   */
  ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Boolean>>> getChunkTransferStateByHost() {
    // This is package-private and returns the live map itself. Changes made through it bypass
    // recordChunkTransferState.
    return this.m_chunkTransferStateByHost;
  }

  @Override
  public String toString() {
    // Partitions here counts host-partition pairs, the same figure as getTotalPartitionCount.
    return "SnapshotTableTracking{" + "lastChunkReceived=" + this.lastChunkReceived.get() + ", hosts="
        + this.m_chunkTransferStateByHost.size() + ", partitions=" + this.getTotalPartitionCount() + ", chunks="
        + this.getTotalChunkCount() + ", expectedPartitions=" + this.m_expectedPartitionsNumber + '}';
  }
}
