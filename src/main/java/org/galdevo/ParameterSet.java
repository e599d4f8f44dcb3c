package org.galdevo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The parameters of one procedure call: Strings, the integer types, Doubles, byte arrays,
 * VoltTables and nulls.
 */
public class ParameterSet {

  /**
   * Wire code of a VoltTable parameter; the other values are sent under their VoltType's code.
   */
  private static final byte TABLE_CODE = 0;

  private final Object[] m_params;

  private ParameterSet(final Object[] params) {
    this.m_params = params;
  }

  /**
   * The set keeps the given array itself.
   */
  public static ParameterSet fromArrayNoCopy(final Object... params) {
    return new ParameterSet(params);
  }

  public Object[] toArray() {
    return this.m_params;
  }

  /**
   * Writes the count, then each parameter as its type code and its value.
   */
  public void write(final DataOutputStream out) throws IOException {
    out.writeInt(this.m_params.length);
    for (final Object param : this.m_params) {
      if (param instanceof VoltTable) {
        out.writeByte(TABLE_CODE);
        out.write(((VoltTable) param).toBytes());
      } else {
        // A null goes as a STRING that is not present.
        final VoltType type = param == null ? VoltType.STRING : VoltType.typeFromObject(param);
        out.writeByte(type.getValue());
        type.write(out, param);
      }
    }
  }

  /**
   * Reads a set that {@link #write} wrote, moving the buffer past it.
   */
  public static ParameterSet fromBuffer(final ByteBuffer buffer) {
    final Object[] params = new Object[buffer.getInt()];
    for (int i = 0; i < params.length; i++) {
      final byte code = buffer.get();
      params[i] = code == TABLE_CODE ? PrivateVoltTableFactory.createVoltTableFromBuffer(buffer, false)
          : VoltType.typeFromValue(code).read(buffer);
    }
    return new ParameterSet(params);
  }
}
