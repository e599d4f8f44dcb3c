package org.galdevo.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.galdevo.ClientResponseImpl;
import org.galdevo.ParameterSet;
import org.galdevo.SnapshotClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;

/**
 * Holds the client's connections, hands out client handles, keeps the callbacks waiting for
 * replies and routes each reply by its handle, and keeps the state of the streaming snapshot.
 * <p>
 * Each message on a connection is an int length, then its bytes. The server opens with its host
 * id and partition count; a call is a handle, the procedure name and its parameters; a reply is a
 * {@link ClientResponseImpl}, which starts with the handle.
 */
public class Distributer {

  private static final Logger LOGGER = LoggerFactory.getLogger(Distributer.class);

  public static final long SNAPSHOT_STREAMING_CATALOG_HANDLE = 9223372036854775803L;

  public static final long SNAPSHOT_STREAMING_TABLE_CHUNK_HANDLE = 9223372036854775802L;

  /**
   * One open connection to a server host.
   */
  private class Connection {
    final Socket m_socket;
    final DataInputStream m_in;
    final DataOutputStream m_out;
    final int m_hostId;
    final int m_partitionCount;
    /**
     * The callbacks of the calls sent on this connection that wait for their replies.
     */
    final Map<Long, ProcedureCallback> m_callbacks = new ConcurrentHashMap<>();

    Connection(final Socket socket) throws IOException {
      this.m_socket = socket;
      this.m_in = new DataInputStream(socket.getInputStream());
      this.m_out = new DataOutputStream(socket.getOutputStream());
      final ByteBuffer hello = readMessage();
      this.m_hostId = hello.getInt();
      this.m_partitionCount = hello.getInt();
    }

    ByteBuffer readMessage() throws IOException {
      final byte[] message = new byte[this.m_in.readInt()];
      this.m_in.readFully(message);
      return ByteBuffer.wrap(message);
    }

    void readReplies() {
      try {
        while (true) {
          route(readMessage(), this.m_callbacks);
        }
      } catch (final IOException e) {
        LOGGER.debug("Connection to host {} closed", this.m_hostId, e);
      }
      // A call still waiting for its reply on this connection would otherwise wait for ever.
      m_connections.remove(this);
      this.m_callbacks.forEach((handle, callback) -> deliver(callback, new ClientResponseImpl(
          ClientResponse.CONNECTION_LOST, "Connection to host " + this.m_hostId + " lost", (byte) 0, null,
          new VoltTable[0], handle)));
      this.m_callbacks.clear();
    }
  }

  private final List<Connection> m_connections = new CopyOnWriteArrayList<>();

  private final AtomicLong m_nextHandle = new AtomicLong();

  /**
   * The name of the streaming snapshot in progress, LATEST_SNAPSHOT_REQUESTED when it has none, or
   * NO_STREAMING_SNAPSHOT.
   */
  private String m_snapshotInProgress = StreamingSnapshotClientUtils.NO_STREAMING_SNAPSHOT;

  private volatile StreamingSnapshotTrackingCallback m_snapshotTrackingCallback;

  Distributer() {
  }

  void createConnection(final String host, final int port) throws IOException {
    final Connection connection = new Connection(new Socket(host, port));
    this.m_connections.add(connection);
    final Thread reader = new Thread(connection::readReplies, "galdevo-reader-" + host + ":" + port);
    reader.setDaemon(true);
    reader.start();
  }

  /**
   * Sends a call on the first connection; the callback gets the reply.
   */
  void queue(final ProcedureCallback callback, final String procName, final Object... parameters)
      throws IOException {
    if (this.m_connections.isEmpty()) {
      throw new IOException("No connection to a galdevo server");
    }
    final Connection connection = this.m_connections.get(0);
    final long handle = this.m_nextHandle.getAndIncrement();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream message = new DataOutputStream(bytes);
    message.writeLong(handle);
    VoltType.STRING.write(message, procName);
    ParameterSet.fromArrayNoCopy(parameters).write(message);
    connection.m_callbacks.put(handle, callback);
    synchronized (connection.m_out) {
      connection.m_out.writeInt(bytes.size());
      bytes.writeTo(connection.m_out);
      connection.m_out.flush();
    }
  }

  /**
   * Routes a reply by its handle: the snapshot catalog and chunk handles to the tracking callback,
   * any other to the callback of its call on the connection.
   */
  private void route(final ByteBuffer reply, final Map<Long, ProcedureCallback> callbacks) {
    final long handle = reply.getLong(0);
    try {
      if (handle == SNAPSHOT_STREAMING_CATALOG_HANDLE) {
        this.m_snapshotTrackingCallback.processSnapshotCatalogCallback(ClientResponseImpl.fromBuffer(reply));
      } else if (handle == SNAPSHOT_STREAMING_TABLE_CHUNK_HANDLE) {
        this.m_snapshotTrackingCallback.processSnapshotChunkCallback(SnapshotClientResponseImpl.fromBuffer(reply));
      } else {
        deliver(callbacks.remove(handle), ClientResponseImpl.fromBuffer(reply));
      }
    } catch (final Exception e) {
      LOGGER.error("Failed to process the reply on handle {}", handle, e);
    }
  }

  private static void deliver(final ProcedureCallback callback, final ClientResponse response) {
    try {
      callback.clientCallback(response);
    } catch (final Exception e) {
      LOGGER.error("Procedure callback failed", e);
    }
  }

  int getPartitionCount() {
    return this.m_connections.get(0).m_partitionCount;
  }

  boolean startStreamingSnapshot(final String snapshotName, final String tablesToInclude, final String tablesToSkip,
      final ClientSnapshotCallback callback) {
    synchronized (this) {
      if (!StreamingSnapshotClientUtils.NO_STREAMING_SNAPSHOT.equals(this.m_snapshotInProgress)) {
        return false;
      }
      this.m_snapshotInProgress = (snapshotName == null || snapshotName.isEmpty())
          ? StreamingSnapshotClientUtils.LATEST_SNAPSHOT_REQUESTED : snapshotName;
    }
    final List<Integer> hostIds = new ArrayList<>();
    for (final Connection connection : this.m_connections) {
      hostIds.add(connection.m_hostId);
    }
    final StreamingSnapshotTrackingCallback tracking = new StreamingSnapshotTrackingCallback(tablesToInclude,
        callback, this, hostIds);
    this.m_snapshotTrackingCallback = tracking;
    final CompletableFuture<ClientResponse> reply = new CompletableFuture<>();
    final ClientResponse response;
    try {
      queue(reply::complete, "@StartStreamingSnapshot",
          StreamingSnapshotClientUtils.convertSnapshotParamsToJsonString(snapshotName, tablesToInclude, tablesToSkip));
      response = reply.get(StreamingSnapshotClientUtils.STREAMING_SNAPSHOT_PROC_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      tracking.clientCallback(response);
    } catch (final Exception e) {
      resetSnapshotInProgressStatus("@StartStreamingSnapshot failed: " + e);
      return false;
    }
    if (response.getStatus() != ClientResponse.SUCCESS) {
      resetSnapshotInProgressStatus("@StartStreamingSnapshot failed: " + response.getStatusString());
      return false;
    }
    if (StreamingSnapshotClientUtils.hasFileWithSameNonceError((ClientResponseImpl) response)) {
      resetSnapshotInProgressStatus("A snapshot with the nonce " + snapshotName + " exists already");
      return false;
    }
    return true;
  }

  public synchronized void resetSnapshotInProgressStatus(final String reason) {
    LOGGER.info("Streaming snapshot {} ended: {}", this.m_snapshotInProgress, reason);
    this.m_snapshotInProgress = StreamingSnapshotClientUtils.NO_STREAMING_SNAPSHOT;
  }

  void close() throws IOException {
    for (final Connection connection : this.m_connections) {
      connection.m_socket.close();
    }
  }
}
