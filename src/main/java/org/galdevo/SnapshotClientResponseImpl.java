package org.galdevo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A reply on the snapshot chunk handle: the chunk's metadata in its results, and the chunk's bytes,
 * which a completion signal does not have.
 */
public class SnapshotClientResponseImpl extends ClientResponseImpl {

  private final byte[] m_chunk;

  public SnapshotClientResponseImpl(final byte appStatus, final VoltTable[] results, final long clientHandle,
      final byte[] chunk) {
    super(SUCCESS, null, appStatus, null, results, clientHandle);
    this.m_chunk = chunk;
  }

  private SnapshotClientResponseImpl(final ByteBuffer buffer) {
    super(buffer);
    this.m_chunk = (byte[]) VoltType.VARBINARY.read(buffer);
  }

  public static SnapshotClientResponseImpl fromBuffer(final ByteBuffer buffer) {
    return new SnapshotClientResponseImpl(buffer);
  }

  @Override
  public void write(final DataOutputStream out) throws IOException {
    super.write(out);
    VoltType.VARBINARY.write(out, this.m_chunk);
  }

  /**
   * @return the chunk's bytes, or null for a completion signal
   */
  public ByteBuffer getSnapshotTableChunkBuffer() {
    return this.m_chunk == null ? null : ByteBuffer.wrap(this.m_chunk);
  }
}
