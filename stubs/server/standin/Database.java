/*
 * Stand-in for the storage and SQL of a galdevo server, for the stand-in server in this folder:
 * tables held in memory with NOT NULL and primary keys enforced, partitioned by the hash of the
 * partitioning column's bytes, and the few DDL statements that the schema file and
 * VoltBulkProcedure write.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galdevo.VoltTable;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.VoltType;

class Database {

  static final int PARTITIONS = 4;

  private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
  private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+(\\w+)\\s*\\((.*)\\)", FLAGS);
  private static final Pattern CREATE_STREAM = Pattern.compile(
      "CREATE\\s+STREAM\\s+(\\w+)\\s+PARTITION\\s+ON\\s+COLUMN\\s+(\\w+)\\s+EXPORT\\s+TO\\s+TOPIC\\s+\\w+\\s*\\((.*)\\)", FLAGS);
  private static final Pattern PARTITION_TABLE = Pattern.compile(
      "PARTITION\\s+TABLE\\s+(\\w+)\\s+ON\\s+COLUMN\\s+(\\w+)", FLAGS);
  private static final Pattern CREATE_PROCEDURE = Pattern.compile(
      "CREATE\\s+PROCEDURE\\s+(\\w+)(?:\\s+PARTITION\\s+ON\\s+TABLE\\s+\\w+\\s+COLUMN\\s+(\\w+))?\\s+AS\\s+"
          + "(?:INSERT\\s+INTO\\s+(\\w+)\\s+VALUES\\s*\\(([?,\\s]*)\\)|DELETE\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(\\w+)\\s*=\\s*\\?)",
      FLAGS);
  private static final Pattern COLUMN = Pattern.compile(
      "(\\w+)\\s+(\\w+)(?:\\s*\\(\\d+\\))?(\\s+NOT\\s+NULL)?(\\s+PRIMARY\\s+KEY)?", FLAGS);
  private static final Pattern PRIMARY_KEY = Pattern.compile("PRIMARY\\s+KEY\\s*\\((.*)\\)", FLAGS);

  /**
   * A table, or a stream, which is a table whose rows nothing inserts here.
   */
  static class Table {
    final String m_name;
    final List<String> m_columnNames = new ArrayList<>();
    final List<VoltType> m_types = new ArrayList<>();
    final List<Boolean> m_notNull = new ArrayList<>();
    final List<Integer> m_primaryKey = new ArrayList<>();
    int m_partitionColumn = -1;
    final List<Object[]> m_rows = new ArrayList<>();

    /**
     * @param columns the column definitions and PRIMARY KEY clause between the parentheses of
     *                the DDL
     */
    Table(final String name, final String columns) {
      this.m_name = name;
      // Commas inside parentheses, as in VARCHAR(32) or PRIMARY KEY (a, b), do not split.
      for (final String definition : columns.split(",(?![^(]*\\))")) {
        final Matcher key = PRIMARY_KEY.matcher(definition.trim());
        final Matcher column = COLUMN.matcher(definition.trim());
        if (key.matches()) {
          for (final String keyColumn : key.group(1).split(",")) {
            this.m_primaryKey.add(column(keyColumn.trim()));
          }
        } else if (column.matches()) {
          this.m_columnNames.add(column.group(1));
          this.m_types.add(VoltType.typeFromString(column.group(2)));
          this.m_notNull.add(column.group(3) != null || column.group(4) != null);
          if (column.group(4) != null) {
            this.m_primaryKey.add(this.m_columnNames.size() - 1);
          }
        } else {
          throw new IllegalArgumentException("Unsupported column definition in " + name + ": " + definition.trim());
        }
      }
    }

    int column(final String name) {
      for (int i = 0; i < this.m_columnNames.size(); i++) {
        if (this.m_columnNames.get(i).equalsIgnoreCase(name)) {
          return i;
        }
      }
      throw new IllegalArgumentException("Table " + this.m_name + " has no column " + name);
    }

    /**
     * A row of a table with no partitioning column lies in partition 0.
     */
    int partitionOf(final Object[] row) {
      return this.m_partitionColumn < 0 ? 0 : partition(VoltType.valueToBytes(row[this.m_partitionColumn]));
    }

    void insert(final Object[] values) {
      if (values.length != this.m_types.size()) {
        throw new IllegalArgumentException(values.length + " values for the " + this.m_types.size() + " columns of " + this.m_name);
      }
      final Object[] row = new Object[values.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = this.m_types.get(i).coerce(values[i]);
        if (row[i] == null && this.m_notNull.get(i)) {
          throw new IllegalArgumentException("Constraint violation: " + this.m_name + "." + this.m_columnNames.get(i) + " cannot be null");
        }
      }
      if (!this.m_primaryKey.isEmpty()) {
        for (final Object[] other : this.m_rows) {
          if (this.m_primaryKey.stream().allMatch(k -> Objects.deepEquals(other[k], row[k]))) {
            throw new IllegalArgumentException("Constraint violation: duplicate primary key " + this.m_primaryKey.stream()
                .map(k -> this.m_columnNames.get(k) + "=" + row[k]).toList() + " in " + this.m_name);
          }
        }
      }
      this.m_rows.add(row);
    }

    VoltTable rowsOf(final int partition) {
      final ColumnInfo[] columns = new ColumnInfo[this.m_columnNames.size()];
      for (int i = 0; i < columns.length; i++) {
        columns[i] = new ColumnInfo(this.m_columnNames.get(i), this.m_types.get(i));
      }
      final VoltTable table = new VoltTable(columns);
      for (final Object[] row : this.m_rows) {
        if (partitionOf(row) == partition) {
          table.addRow(row);
        }
      }
      return table;
    }
  }

  /**
   * A procedure of one statement: an INSERT of all of a table's columns, or a DELETE by one column.
   */
  static class Procedure {
    final String m_name;
    final Table m_table;
    final boolean m_insert;
    /**
     * The table column that each parameter gives a value for.
     */
    final int[] m_columns;
    int m_partitionParameter = -1;

    Procedure(final String name, final Table table, final boolean insert, final int[] columns) {
      this.m_name = name;
      this.m_table = table;
      this.m_insert = insert;
      this.m_columns = columns;
    }

    /**
     * Runs the statement in the partition of the partitioning parameter, or in every partition
     * when there is none.
     */
    void call(final Object[] params) {
      run(params, this.m_partitionParameter < 0 ? -1 : partition(VoltType.valueToBytes(
          this.m_table.m_types.get(this.m_columns[this.m_partitionParameter]).coerce(params[this.m_partitionParameter]))));
    }

    /**
     * @param partition where a DELETE removes rows; -1 for every partition
     */
    void run(final Object[] params, final int partition) {
      if (params.length != this.m_columns.length) {
        throw new IllegalArgumentException(this.m_name + " takes " + this.m_columns.length + " parameters, not " + params.length);
      }
      if (this.m_insert) {
        this.m_table.insert(params);
      } else {
        final int column = this.m_columns[0];
        final Object value = this.m_table.m_types.get(column).coerce(params[0]);
        this.m_table.m_rows.removeIf(row -> Objects.deepEquals(row[column], value)
            && (partition < 0 || this.m_table.partitionOf(row) == partition));
      }
    }
  }

  final Map<String, Table> m_tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  final Map<String, Procedure> m_procedures = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  static int partition(final byte[] bytes) {
    return Math.floorMod(Arrays.hashCode(bytes), PARTITIONS);
  }

  Table table(final String name) {
    final Table table = this.m_tables.get(name);
    if (table == null) {
      throw new IllegalArgumentException("Table " + name + " does not exist");
    }
    return table;
  }

  Procedure procedure(final String name) {
    final Procedure procedure = this.m_procedures.get(name);
    if (procedure == null) {
      throw new IllegalArgumentException("Procedure " + name + " was not found");
    }
    return procedure;
  }

  /**
   * Applies DDL statements separated by semicolons; '--' starts a comment.
   */
  void execute(final String ddl) {
    for (final String text : ddl.replaceAll("--[^\n]*", "").split(";")) {
      final String statement = text.trim();
      Matcher m;
      if (statement.isEmpty()) {
        continue;
      } else if ((m = CREATE_TABLE.matcher(statement)).matches()) {
        add(new Table(m.group(1), m.group(2)));
      } else if ((m = CREATE_STREAM.matcher(statement)).matches()) {
        final Table stream = new Table(m.group(1), m.group(3));
        stream.m_partitionColumn = stream.column(m.group(2));
        add(stream);
      } else if ((m = PARTITION_TABLE.matcher(statement)).matches()) {
        final Table table = table(m.group(1));
        table.m_partitionColumn = table.column(m.group(2));
      } else if ((m = CREATE_PROCEDURE.matcher(statement)).matches()) {
        createProcedure(m);
      } else {
        throw new IllegalArgumentException("Unsupported statement: " + statement);
      }
    }
  }

  private void add(final Table table) {
    if (this.m_tables.putIfAbsent(table.m_name, table) != null) {
      throw new IllegalArgumentException("Table " + table.m_name + " exists already");
    }
  }

  private void createProcedure(final Matcher m) {
    final boolean insert = m.group(3) != null;
    final Table table = table(insert ? m.group(3) : m.group(5));
    final int[] columns;
    if (insert) {
      columns = new int[m.group(4).replaceAll("[^?]", "").length()];
      if (columns.length != table.m_columnNames.size()) {
        throw new IllegalArgumentException("INSERT INTO " + table.m_name + " needs one ? for each of its columns");
      }
      Arrays.setAll(columns, i -> i);
    } else {
      columns = new int[] { table.column(m.group(6)) };
    }
    final Procedure procedure = new Procedure(m.group(1), table, insert, columns);
    if (m.group(2) != null) {
      final int partitionColumn = table.column(m.group(2));
      for (int i = 0; i < columns.length; i++) {
        if (columns[i] == partitionColumn) {
          procedure.m_partitionParameter = i;
        }
      }
    }
    if (this.m_procedures.putIfAbsent(procedure.m_name, procedure) != null) {
      throw new IllegalArgumentException("Procedure " + procedure.m_name + " exists already");
    }
  }

  /**
   * @param selector TABLES (TABLE_NAME) or PROCEDURECOLUMNS (PROCEDURE_NAME, COLUMN_NAME,
   *                 TYPE_NAME, ORDINAL_POSITION from 1, REMARKS)
   */
  VoltTable catalog(final String selector) {
    if ("TABLES".equalsIgnoreCase(selector)) {
      final VoltTable tables = new VoltTable(new ColumnInfo("TABLE_NAME", VoltType.STRING));
      this.m_tables.keySet().forEach(tables::addRow);
      return tables;
    } else if ("PROCEDURECOLUMNS".equalsIgnoreCase(selector)) {
      final VoltTable columns = new VoltTable(new ColumnInfo("PROCEDURE_NAME", VoltType.STRING),
          new ColumnInfo("COLUMN_NAME", VoltType.STRING), new ColumnInfo("TYPE_NAME", VoltType.STRING),
          new ColumnInfo("ORDINAL_POSITION", VoltType.INTEGER), new ColumnInfo("REMARKS", VoltType.STRING));
      for (final Procedure procedure : this.m_procedures.values()) {
        for (int i = 0; i < procedure.m_columns.length; i++) {
          final int column = procedure.m_columns[i];
          columns.addRow(procedure.m_name, procedure.m_table.m_columnNames.get(column),
              procedure.m_table.m_types.get(column).toSQLString(), i + 1,
              i == procedure.m_partitionParameter ? "PARTITION_PARAMETER" : null);
        }
      }
      return columns;
    }
    throw new IllegalArgumentException("Unknown @SystemCatalog selector " + selector);
  }
}
