package org.galdevo.client;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.galdevo.VoltType;

/**
 * The client: calls go out through its {@link Distributer}.
 */
public class ClientImpl implements Client {

  private final Distributer m_distributer = new Distributer();

  public ClientImpl() {
  }

  @Override
  public void createConnection(final String host, final int port) throws IOException {
    this.m_distributer.createConnection(host, port);
  }

  @Override
  public ClientResponse callProcedure(final String procName, final Object... parameters)
      throws IOException, ProcCallException {
    final CompletableFuture<ClientResponse> reply = new CompletableFuture<>();
    this.m_distributer.queue(reply::complete, procName, parameters);
    final ClientResponse response = reply.join();
    if (response.getStatus() != ClientResponse.SUCCESS) {
      throw new ProcCallException(response);
    }
    return response;
  }

  @Override
  public boolean callProcedure(final ProcedureCallback callback, final String procName, final Object... parameters)
      throws IOException {
    this.m_distributer.queue(callback, procName, parameters);
    return true;
  }

  @Override
  public boolean startStreamingSnapshot(final String snapshotName, final String tablesToInclude,
      final String tablesToSkip, final ClientSnapshotCallback callback) {
    return this.m_distributer.startStreamingSnapshot(snapshotName, tablesToInclude, tablesToSkip, callback);
  }

  /**
   * The partition that holds a value of the partitioning parameter: the hash of the value's bytes,
   * the value first taken as the parameter's type, over the server's partition count.
   *
   * @param typeValue the code of the parameter's VoltType
   */
  public long getPartitionForParameter(final int typeValue, final Object value) {
    final byte[] bytes = VoltType.valueToBytes(VoltType.typeFromValue(typeValue).coerce(value));
    return Math.floorMod(Arrays.hashCode(bytes), this.m_distributer.getPartitionCount());
  }

  @Override
  public void close() throws IOException {
    this.m_distributer.close();
  }
}
