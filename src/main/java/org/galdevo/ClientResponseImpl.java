/*
 * Holds one procedure reply and converts it to and from bytes. The write method and the ByteBuffer
 * constructor keep one field order: handle, status, status string, app status, app status string,
 * result count, then each table. Snapshot chunk replies add their bytes after these fields. Any
 * change to the order must be made on both sides.
 */
package org.galdevo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.client.ClientResponse;

/**
 * The reply to one procedure call, as the server sends it.
 */
public class ClientResponseImpl implements ClientResponse {

  private final byte m_status;
  private final String m_statusString;
  private final byte m_appStatus;
  private final String m_appStatusString;
  private final VoltTable[] m_results;
  private final long m_clientHandle;

  public ClientResponseImpl(final byte status, final String statusString, final byte appStatus,
      final String appStatusString, final VoltTable[] results, final long clientHandle) {
    this.m_status = status;
    this.m_statusString = statusString;
    this.m_appStatus = appStatus;
    this.m_appStatusString = appStatusString;
    this.m_results = results;
    this.m_clientHandle = clientHandle;
  }

  /**
   * Reads the fields that {@link #write} wrote, moving the buffer past them.
   */
  protected ClientResponseImpl(final ByteBuffer buffer) {
    // The handle comes first so the distributer can read it at offset zero to route the reply
    // before the rest is parsed.
    this.m_clientHandle = buffer.getLong();
    this.m_status = buffer.get();
    this.m_statusString = (String) VoltType.STRING.read(buffer);
    this.m_appStatus = buffer.get();
    this.m_appStatusString = (String) VoltType.STRING.read(buffer);
    // The count is read before the tables; a count of zero gives an empty results array.
    this.m_results = new VoltTable[buffer.getInt()];
    for (int i = 0; i < this.m_results.length; i++) {
      // Passing false moves the buffer past each table, so the next table, or a subclass's
      // trailing bytes, is read from the right place.
      this.m_results[i] = PrivateVoltTableFactory.createVoltTableFromBuffer(buffer, false);
    }
  }

  public static ClientResponseImpl fromBuffer(final ByteBuffer buffer) {
    return new ClientResponseImpl(buffer);
  }

  /**
   * Writes the client handle first, then the statuses and the result tables.
   */
  public void write(final DataOutputStream out) throws IOException {
    out.writeLong(this.m_clientHandle);
    out.writeByte(this.m_status);
    VoltType.STRING.write(out, this.m_statusString);
    out.writeByte(this.m_appStatus);
    VoltType.STRING.write(out, this.m_appStatusString);
    // The count goes first because the reader sizes its array from it before reading any table.
    out.writeInt(this.m_results.length);
    for (final VoltTable result : this.m_results) {
      out.write(result.toBytes());
    }
  }

  @Override
  public byte getStatus() {
    return this.m_status;
  }

  @Override
  public String getStatusString() {
    return this.m_statusString;
  }

  @Override
  public byte getAppStatus() {
    return this.m_appStatus;
  }

  @Override
  public String getAppStatusString() {
    return this.m_appStatusString;
  }

  @Override
  public VoltTable[] getResults() {
    return this.m_results;
  }

  public long getClientHandle() {
    return this.m_clientHandle;
  }
}
