package org.galdevo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table of typed columns and rows, read through a row cursor that starts before the first row.
 */
public class VoltTable {

  /**
   * The name and type of one column.
   */
  public static class ColumnInfo {
    private final String m_name;
    private final VoltType m_type;

    public ColumnInfo(final String name, final VoltType type) {
      this.m_name = name;
      this.m_type = type;
    }
  }

  /**
   * One row, read by column name.
   */
  public class Row {
    private final Object[] m_values;

    private Row(final Object[] values) {
      this.m_values = values;
    }

    /**
     * @return the value of the named column as the given type holds it
     */
    public Object get(final String columnName, final VoltType type) {
      return type.coerce(this.m_values[getColumnIndex(columnName)]);
    }
  }

  private final ColumnInfo[] m_columns;

  private final List<Object[]> m_rows = new ArrayList<>();

  /**
   * Index of the current row; -1 before the first.
   */
  private int m_position = -1;

  public VoltTable(final ColumnInfo... columns) {
    this.m_columns = columns;
  }

  /**
   * Adds a row. Each number is stored as its column's type, so a BIGINT column holds a Long
   * whatever number was given.
   *
   * @throws IllegalArgumentException when the number of values is not the number of columns
   */
  public void addRow(final Object... values) {
    if (values.length != this.m_columns.length) {
      throw new IllegalArgumentException("Row has " + values.length + " values for " + this.m_columns.length + " columns");
    }
    final Object[] row = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      row[i] = this.m_columns[i].m_type.coerce(values[i]);
    }
    this.m_rows.add(row);
  }

  public int getRowCount() {
    return this.m_rows.size();
  }

  public int getColumnCount() {
    return this.m_columns.length;
  }

  /**
   * Moves the cursor to the next row.
   *
   * @return false when there is no next row
   */
  public boolean advanceRow() {
    if (this.m_position + 1 >= this.m_rows.size()) {
      return false;
    }
    this.m_position++;
    return true;
  }

  public void resetRowPosition() {
    this.m_position = -1;
  }

  /**
   * Column names are matched ignoring case.
   *
   * @throws IllegalArgumentException for a name no column has
   */
  public int getColumnIndex(final String name) {
    for (int i = 0; i < this.m_columns.length; i++) {
      if (this.m_columns[i].m_name.equalsIgnoreCase(name)) {
        return i;
      }
    }
    throw new IllegalArgumentException("No column named " + name);
  }

  /**
   * @return the current row's value in the column at this index
   */
  public Object get(final int index) {
    return this.m_rows.get(this.m_position)[index];
  }

  /**
   * Reads an integer column of any width.
   */
  public long getLong(final String columnName) {
    return ((Number) get(getColumnIndex(columnName))).longValue();
  }

  public String getString(final String columnName) {
    return getString(getColumnIndex(columnName));
  }

  public String getString(final int index) {
    return (String) get(index);
  }

  public byte[] getVarbinary(final String columnName) {
    return (byte[]) get(getColumnIndex(columnName));
  }

  public Row fetchRow(final int index) {
    return new Row(this.m_rows.get(index));
  }

  /**
   * One line a row, the values of each column padded to one width, under a header of column
   * names when asked for.
   */
  public String toFormattedString(final boolean includeColumnNames) {
    final List<String[]> lines = new ArrayList<>();
    final String[] header = new String[this.m_columns.length];
    for (int i = 0; i < header.length; i++) {
      header[i] = this.m_columns[i].m_name;
    }
    if (includeColumnNames) {
      lines.add(header);
    }
    final int[] widths = new int[header.length];
    for (final Object[] row : this.m_rows) {
      final String[] line = new String[row.length];
      for (int i = 0; i < row.length; i++) {
        line[i] = row[i] instanceof byte[] ? Arrays.toString((byte[]) row[i]) : String.valueOf(row[i]);
      }
      lines.add(line);
    }
    for (final String[] line : lines) {
      for (int i = 0; i < line.length; i++) {
        widths[i] = Math.max(widths[i], line[i].length());
      }
    }
    final StringBuilder sb = new StringBuilder();
    for (final String[] line : lines) {
      sb.append('\n');
      for (int i = 0; i < line.length; i++) {
        sb.append(String.format("%-" + (widths[i] + 1) + "s", line[i]));
      }
    }
    return sb.toString();
  }

  /**
   * The byte form that {@link PrivateVoltTableFactory#createVoltTableFromBuffer} reads back: the
   * column count, each column's type code and name, the row count, then each row's values.
   */
  public byte[] toBytes() {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeInt(this.m_columns.length);
      for (final ColumnInfo column : this.m_columns) {
        out.writeByte(column.m_type.getValue());
        VoltType.STRING.write(out, column.m_name);
      }
      out.writeInt(this.m_rows.size());
      for (final Object[] row : this.m_rows) {
        for (int i = 0; i < row.length; i++) {
          this.m_columns[i].m_type.write(out, row[i]);
        }
      }
    } catch (final IOException e) {
      // A ByteArrayOutputStream does not throw.
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }
}
