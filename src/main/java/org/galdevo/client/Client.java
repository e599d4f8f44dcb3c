package org.galdevo.client;

import java.io.IOException;

/**
 * A connection to the servers of a galdevo database.
 */
public interface Client extends AutoCloseable {

  void createConnection(String host, int port) throws IOException;

  /**
   * Calls a procedure and waits for its reply.
   *
   * @throws ProcCallException when the reply is not {@link ClientResponse#SUCCESS}
   */
  ClientResponse callProcedure(String procName, Object... parameters) throws IOException, ProcCallException;

  /**
   * Sends a procedure call; the callback gets its reply.
   *
   * @return true once the call is sent
   */
  boolean callProcedure(ProcedureCallback callback, String procName, Object... parameters) throws IOException;

  /**
   * Starts streaming a snapshot to the callback.
   *
   * @param snapshotName    the snapshot's name and nonce; null or empty for the latest snapshot
   * @param tablesToInclude comma-separated names of the tables to stream, or null for all
   * @param tablesToSkip    comma-separated names of the tables to leave out, or null
   * @return false when a streaming snapshot is already in progress or the server refused this one
   */
  boolean startStreamingSnapshot(String snapshotName, String tablesToInclude, String tablesToSkip,
      ClientSnapshotCallback callback);

  @Override
  void close() throws IOException;
}
