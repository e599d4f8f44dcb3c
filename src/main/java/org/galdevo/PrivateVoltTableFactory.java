package org.galdevo;

import java.nio.ByteBuffer;

/**
 * Builds tables from the byte form that {@link VoltTable#toBytes()} writes.
 */
public class PrivateVoltTableFactory {

  private PrivateVoltTableFactory() {
  }

  /**
   * @param buffer   holds a table's byte form from its position on
   * @param readOnly true to leave the buffer's position where it was; false to move it past the
   *                 table, so that what follows it can be read next
   */
  public static VoltTable createVoltTableFromBuffer(final ByteBuffer buffer, final boolean readOnly) {
    final ByteBuffer in = readOnly ? buffer.duplicate() : buffer;
    final VoltTable.ColumnInfo[] columns = new VoltTable.ColumnInfo[in.getInt()];
    final VoltType[] types = new VoltType[columns.length];
    for (int i = 0; i < columns.length; i++) {
      types[i] = VoltType.typeFromValue(in.get());
      columns[i] = new VoltTable.ColumnInfo((String) VoltType.STRING.read(in), types[i]);
    }
    final VoltTable table = new VoltTable(columns);
    final int rowCount = in.getInt();
    for (int r = 0; r < rowCount; r++) {
      final Object[] row = new Object[columns.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = types[i].read(in);
      }
      table.addRow(row);
    }
    return table;
  }
}
