package org.galdevo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The types a column or a procedure parameter can have, each with the byte code that stands for
 * it on the wire.
 */
public enum VoltType {
  TINYINT(1),
  SMALLINT(2),
  INTEGER(3),
  BIGINT(4),
  FLOAT(5),
  STRING(6),
  VARBINARY(7);

  private final byte m_value;

  VoltType(final int value) {
    this.m_value = (byte) value;
  }

  public byte getValue() {
    return this.m_value;
  }

  /**
   * The name this type has in DDL; STRING is VARCHAR there.
   */
  public String toSQLString() {
    return this == STRING ? "VARCHAR" : name();
  }

  /**
   * @param name the enum name or the SQL name, in any case; VARCHAR gives STRING
   * @throws IllegalArgumentException for a name that is neither
   */
  public static VoltType typeFromString(final String name) {
    final String upper = name.trim().toUpperCase();
    return "VARCHAR".equals(upper) ? STRING : valueOf(upper);
  }

  /**
   * @throws IllegalArgumentException for a code no type has
   */
  public static VoltType typeFromValue(final int value) {
    for (final VoltType type : values()) {
      if (type.m_value == value) {
        return type;
      }
    }
    throw new IllegalArgumentException("No type has the code " + value);
  }

  /**
   * The type that holds a Java value of this class, as a parameter is sent.
   */
  static VoltType typeFromObject(final Object value) {
    if (value instanceof Byte) {
      return TINYINT;
    } else if (value instanceof Short) {
      return SMALLINT;
    } else if (value instanceof Integer) {
      return INTEGER;
    } else if (value instanceof Long) {
      return BIGINT;
    } else if (value instanceof Double) {
      return FLOAT;
    } else if (value instanceof String) {
      return STRING;
    } else if (value instanceof byte[]) {
      return VARBINARY;
    }
    throw new IllegalArgumentException("No type holds a " + value.getClass().getName());
  }

  /**
   * The value as a column of this type holds it: a number becomes this type's Java class, any
   * other value, null among them, is returned as it is.
   */
  public Object coerce(final Object value) {
    if (!(value instanceof Number)) {
      return value;
    }
    final Number number = (Number) value;
    switch (this) {
      case TINYINT:
        return number.byteValue();
      case SMALLINT:
        return number.shortValue();
      case INTEGER:
        return number.intValue();
      case BIGINT:
        return number.longValue();
      case FLOAT:
        return number.doubleValue();
      default:
        return value;
    }
  }

  /**
   * Long 8 bytes, Integer 4, Short 2, Byte 1, Double 8, all big-endian; a String as UTF-8; a
   * byte[] as it is.
   */
  public static byte[] valueToBytes(final Object value) {
    if (value instanceof byte[]) {
      return (byte[]) value;
    } else if (value instanceof String) {
      return ((String) value).getBytes(StandardCharsets.UTF_8);
    } else if (value instanceof Long) {
      return ByteBuffer.allocate(8).putLong((Long) value).array();
    } else if (value instanceof Integer) {
      return ByteBuffer.allocate(4).putInt((Integer) value).array();
    } else if (value instanceof Short) {
      return ByteBuffer.allocate(2).putShort((Short) value).array();
    } else if (value instanceof Byte) {
      return new byte[] { (Byte) value };
    } else if (value instanceof Double) {
      return ByteBuffer.allocate(8).putDouble((Double) value).array();
    }
    throw new IllegalArgumentException("No byte form for " + value);
  }

  /**
   * Writes a value of this type in its wire form: a byte that says whether it is present, then
   * its bytes, with a length before those of STRING and VARBINARY.
   */
  public void write(final DataOutputStream out, final Object value) throws IOException {
    out.writeBoolean(value != null);
    if (value != null) {
      final byte[] bytes = valueToBytes(coerce(value));
      if (this == STRING || this == VARBINARY) {
        out.writeInt(bytes.length);
      }
      out.write(bytes);
    }
  }

  /**
   * Reads back a value that {@link #write} wrote for this type.
   */
  public Object read(final ByteBuffer buffer) {
    if (buffer.get() == 0) {
      return null;
    }
    switch (this) {
      case TINYINT:
        return buffer.get();
      case SMALLINT:
        return buffer.getShort();
      case INTEGER:
        return buffer.getInt();
      case BIGINT:
        return buffer.getLong();
      case FLOAT:
        return buffer.getDouble();
      default:
        final byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return this == STRING ? new String(bytes, StandardCharsets.UTF_8) : bytes;
    }
  }
}
