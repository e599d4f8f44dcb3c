/*
 * Stand-in for a galdevo server, for the client's tests and example: one host (id 0) with
 * Database.PARTITIONS partitions, all in memory, on 127.0.0.1. It speaks the client's wire and
 * answers @AdHoc (DDL), @SystemCatalog, the procedures that DDL defines, @BulkProcedure and
 * @StartStreamingSnapshot.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.galdevo.ClientResponseImpl;
import org.galdevo.ParameterSet;
import org.galdevo.SnapshotClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.VoltType;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.Distributer;

public class StandInServer implements Closeable {

  static final int HOST_ID = 0;

  private final ServerSocket m_serverSocket;

  private final Database m_database = new Database();

  /**
   * Nonces of the snapshots streamed so far.
   */
  private final Set<String> m_nonces = new HashSet<>();

  /**
   * @param port   0 for any free port
   * @param schema DDL applied at start
   */
  public StandInServer(final int port, final Path schema) throws IOException {
    this.m_database.execute(Files.readString(schema));
    this.m_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  /**
   * Arguments: the port (21212 by default) and the schema file (stubs/server/schema.sql).
   */
  public static void main(final String[] args) throws IOException {
    final StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 21212,
        Path.of(args.length > 1 ? args[1] : "stubs/server/schema.sql"));
    System.out.println("Stand-in galdevo server listening on 127.0.0.1:" + server.getPort());
    server.serve();
  }

  public int getPort() {
    return this.m_serverSocket.getLocalPort();
  }

  /**
   * Accepts connections until {@link #close()}, each served on a thread of its own.
   */
  public void serve() {
    try {
      while (true) {
        final Socket socket = this.m_serverSocket.accept();
        final Thread thread = new Thread(() -> talk(socket), "stand-in-" + socket.getPort());
        thread.setDaemon(true);
        thread.start();
      }
    } catch (final IOException e) {
      // closed
    }
  }

  @Override
  public void close() throws IOException {
    this.m_serverSocket.close();
  }

  private void talk(final Socket socket) {
    try (socket) {
      final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      out.writeInt(8);
      out.writeInt(HOST_ID);
      out.writeInt(Database.PARTITIONS);
      out.flush();
      while (true) {
        final byte[] message = new byte[in.readInt()];
        in.readFully(message);
        final ByteBuffer buffer = ByteBuffer.wrap(message);
        final long handle = buffer.getLong();
        final String procName = (String) VoltType.STRING.read(buffer);
        final Object[] params = ParameterSet.fromBuffer(buffer).toArray();
        final List<ClientResponseImpl> replies;
        synchronized (this.m_database) {
          replies = call(handle, procName, params);
        }
        for (final ClientResponseImpl reply : replies) {
          final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          reply.write(new DataOutputStream(bytes));
          out.writeInt(bytes.size());
          bytes.writeTo(out);
        }
        out.flush();
      }
    } catch (final IOException e) {
      // the client went away
    }
  }

  private static ClientResponseImpl success(final long handle, final VoltTable... results) {
    return new ClientResponseImpl(ClientResponse.SUCCESS, null, (byte) 0, null, results, handle);
  }

  private List<ClientResponseImpl> call(final long handle, final String procName, final Object[] params) {
    try {
      switch (procName) {
        case "@AdHoc":
          this.m_database.execute((String) params[0]);
          return List.of(success(handle));
        case "@SystemCatalog":
          return List.of(success(handle, this.m_database.catalog((String) params[0])));
        case "@BulkProcedure":
          return List.of(success(handle, bulk(params)));
        case "@StartStreamingSnapshot":
          return startStreamingSnapshot(handle, new JSONObject((String) params[0]));
        default:
          this.m_database.procedure(procName).call(params);
          return List.of(success(handle));
      }
    } catch (final RuntimeException e) {
      return List.of(new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, e.getMessage(), (byte) 0, null,
          new VoltTable[0], handle));
    }
  }

  /**
   * @param params partition value bytes, buffer table, action (0 = insert), rows, target
   *               procedure, batchId
   * @return (partition, failedCount), and (id, cause) for each row that failed, id being the row's
   *         index in the rows table
   */
  private VoltTable[] bulk(final Object[] params) {
    final int partition = Database.partition((byte[]) params[0]);
    final Database.Table buffer = this.m_database.table((String) params[1]);
    if (((Number) params[2]).intValue() != 0) {
      throw new IllegalArgumentException("@BulkProcedure action " + params[2] + " is not supported");
    }
    final VoltTable rows = (VoltTable) params[3];
    final Database.Procedure target = this.m_database.procedure((String) params[4]);
    final VoltTable failed = new VoltTable(new ColumnInfo("id", VoltType.BIGINT), new ColumnInfo("cause", VoltType.STRING));
    rows.resetRowPosition();
    for (int id = 0; rows.advanceRow(); id++) {
      final Object[] row = new Object[rows.getColumnCount()];
      Arrays.setAll(row, rows::get);
      try {
        buffer.insert(row);
        // The target takes the row's values after batchId and producer.
        target.run(Arrays.copyOfRange(row, 2, row.length), partition);
      } catch (final RuntimeException e) {
        failed.addRow(id, e.getMessage());
      }
    }
    // What the buffer's _delete procedure does: the batch's rows leave the buffer again.
    this.m_database.procedure(buffer.m_name + "_delete").run(new Object[] { params[5] }, partition);
    final VoltTable info = new VoltTable(new ColumnInfo("partition", VoltType.INTEGER),
        new ColumnInfo("failedCount", VoltType.INTEGER));
    info.addRow(partition, failed.getRowCount());
    return new VoltTable[] { info, failed };
  }

  /**
   * The reply, then the catalog, a chunk for each table and partition, and the completion signal.
   * A nonce streamed before gets a FAILURE row and nothing more.
   */
  private List<ClientResponseImpl> startStreamingSnapshot(final long handle, final JSONObject json) {
    final VoltTable result = new VoltTable(new ColumnInfo("RESULT", VoltType.STRING),
        new ColumnInfo("ERR_MSG", VoltType.STRING));
    if (json.has("nonce") && !this.m_nonces.add(json.getString("nonce"))) {
      result.addRow("FAILURE", "SNAPSHOT FILE WITH SAME NONCE ALREADY EXISTS");
      return List.of(success(handle, result));
    }
    result.addRow("SUCCESS", "");
    final List<ClientResponseImpl> replies = new ArrayList<>(List.of(success(handle, result)));
    final VoltTable catalog = new VoltTable(new ColumnInfo("metadataType", VoltType.STRING),
        new ColumnInfo("data", VoltType.VARBINARY));
    catalog.addRow("TABLES", this.m_database.catalog("TABLES").toBytes());
    replies.add(new ClientResponseImpl(ClientResponse.SUCCESS, null, (byte) 0, String.valueOf(HOST_ID),
        new VoltTable[] { catalog }, Distributer.SNAPSHOT_STREAMING_CATALOG_HANDLE));
    final JSONObject data = json.has("data") ? json.getJSONObject("data") : new JSONObject();
    final List<String> included = data.has("tables") ? names(data.getJSONArray("tables")) : null;
    final List<String> skipped = data.has("skiptables") ? names(data.getJSONArray("skiptables")) : List.of();
    for (final Database.Table table : this.m_database.m_tables.values()) {
      final String name = table.m_name.toLowerCase();
      if ((included != null && !included.contains(name)) || skipped.contains(name)) {
        continue;
      }
      for (int partition = 0; partition < Database.PARTITIONS; partition++) {
        final VoltTable chunk = new VoltTable(new ColumnInfo("tableName", VoltType.STRING),
            new ColumnInfo("partitionId", VoltType.INTEGER), new ColumnInfo("chunkNumber", VoltType.INTEGER),
            new ColumnInfo("isLastChunk", VoltType.TINYINT), new ColumnInfo("totalPartitionsNumber", VoltType.INTEGER),
            new ColumnInfo("leaderHostId", VoltType.INTEGER));
        chunk.addRow(table.m_name, partition, 0, 1, Database.PARTITIONS, HOST_ID);
        replies.add(new SnapshotClientResponseImpl((byte) 0, new VoltTable[] { chunk },
            Distributer.SNAPSHOT_STREAMING_TABLE_CHUNK_HANDLE, table.rowsOf(partition).toBytes()));
      }
    }
    final VoltTable completion = new VoltTable(new ColumnInfo("HOST_ID", VoltType.INTEGER));
    completion.addRow(HOST_ID);
    replies.add(new SnapshotClientResponseImpl((byte) 2, new VoltTable[] { completion },
        Distributer.SNAPSHOT_STREAMING_TABLE_CHUNK_HANDLE, null));
    return replies;
  }

  /**
   * The names of a JSON array, trimmed and in lower case.
   */
  private static List<String> names(final JSONArray array) {
    final List<String> names = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      names.add(array.getString(i).trim().toLowerCase());
    }
    return names;
  }
}
