package org.galdevo.client.stream;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.galdevo.VoltTable;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.VoltType;
import org.galdevo.client.Client;
import org.galdevo.client.ClientImpl;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcCallException;
import org.galdevo.client.ProcedureCallback;

/**
 * Bulk procedure is a utility to insert massive amount of
 * data into Volt. This structure leverages Volt @BulkProcedure
 * which inserts tuples in vectorized form.
 */
public class VoltBulkProcedure implements BufferSender {

    private static final Logger LOGGER = LoggerFactory.getLogger("STREAM");

    /**
     * The constructor casts the given Client, so any other Client type fails there with
     * ClassCastException.
     */
    private final ClientImpl client;
    private final String targetProcedureName;
    /**
     * Lower-cased "<procedure>_buffer", e.g. "Orders" gives "orders_buffer".
     */
    private final String targetProcedureBufferName;

    private final int maxBatchSize;

    private final ResponseCallback callback;

    // the parameters which can be put into the database
    private final Map<Integer, Parameter> parameters = new TreeMap<>(Comparator.naturalOrder());

    /**
     * Sentinel until a partition parameter is found; initialize rejects the procedure if it stays
     * NONE.
     */
    private Parameter partitionKey = Parameter.NONE;

    // columns of the buffer table
    private ColumnInfo[] columns;

    // the buffer which holds and accumulates the incoming parameters
    private BatchBuffer buffer;

    /**
     * Runs catalog queries and possibly DDL synchronously; any failure surfaces as a
     * RuntimeException. maxBatchSize is not checked.
     */
    public VoltBulkProcedure(Client client, String targetProcedureName, int maxBatchSize, ResponseCallback callback) {
        // ensure the client and procedure are both sane
        this.client = (ClientImpl) Objects.requireNonNull(client, "Client cannot be null");
        this.targetProcedureName = Objects.requireNonNull(targetProcedureName, "Procedure cannot be null");
        // create target and the buffer name
        this.targetProcedureBufferName = String.format("%s_buffer", targetProcedureName).toLowerCase();
        this.maxBatchSize = maxBatchSize;
        this.callback = callback;
        // now we will prepare the bulk buffer
        initialize();
    }

    void initialize() {
        try {
            // PROCEDURECOLUMNS returns one row per parameter of every procedure, so rows are
            // filtered by name, ignoring case.
            VoltTable procedureInfo = client.callProcedure("@SystemCatalog", "PROCEDURECOLUMNS").getResults()[0];
            // start iterating over procedure columns
            while (procedureInfo.advanceRow()) {
                String procedureName = procedureInfo.getString("PROCEDURE_NAME");
                if (procedureName.equalsIgnoreCase(targetProcedureName)) {
                    // this is our targeted procedure,
                    Parameter parameter = createParameter(procedureInfo);
                    // Keyed by zero-based position; the TreeMap keeps parameters in call order.
                    parameters.put(parameter.getPosition(), parameter);
                    // now we check if this parameter was actually a partition key
                    if (isPartitionKey(procedureInfo)) {
                        // If several parameters are flagged, the last one read wins.
                        partitionKey = parameter;
                    }
                }
            }
            // all the parameters were read and if there no parameter we have a problem
            if (parameters.isEmpty()) {
                // Thrown inside the try, so callers see it wrapped in the RuntimeException below.
                throw new IllegalArgumentException("Given " + targetProcedureName + " does not exists");
            }
            // now we check if a partition parameter was discovered
            if (partitionKey == Parameter.NONE) {
                throw new IllegalArgumentException("Given " + targetProcedureName + " is not partitioned");
            }
            // now everthing is fine and schema is present we need to create a bridge to galdevo
            // create the schema
            createVoltSchema();
            // create buffer schema
            createBufferSchema();
        } catch (Exception e) {
            throw new RuntimeException("Could not initialize bulk procedure streaming.", e);
        }
    }

    /**
     * The buffer must exist, so at least one insert is needed since the last flush. The next
     * insert starts a new buffer with its own batch id.
     */
    public void flush() {
        buffer.drain();
        buffer = null;
    }

    /**
     * parameters are in procedure order. batchId only counts on the first insert after
     * construction or flush; later inserts reuse that buffer's id.
     */
    public void insert(long batchId, Object ... parameters) {
        // find the partition of the row from its partition parameter
        Object partitionValue = parameters[partitionKey.getPosition()];
        long partitionId = client
                .getPartitionForParameter(partitionKey.getType().getValue(), partitionValue);
        // lazy initialize buffer
        if (buffer == null) {
            buffer = new BatchBuffer(this, columns, maxBatchSize, batchId);
        }
        // now with partition id search for corresponding partition buffer
        buffer.insert(partitionId, parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(ProcedureCallback batchCallback, long batchId, VoltTable part) {
        // All rows in a part share one partition, so the first row's partition value routes the
        // whole @BulkProcedure call. Parts are never empty because BatchBuffer sends only tables
        // with rows.
        try {
            // read partition parameter
            Object partitionValue = part.fetchRow(0)
                    .get(partitionKey.getName(), partitionKey.getType());
            // to send it to encoded as byte[]
            byte[] pvAsBytes = VoltType.valueToBytes(partitionValue);
            // we want to insert
            int insertAction = 0;
            // insert into certain partition
            client.callProcedure(batchCallback,
                    "@BulkProcedure",
                    pvAsBytes,
                    targetProcedureBufferName,
                    insertAction,
                    part,
                    targetProcedureName,
                    batchId);
        } catch (IOException e) {
            // an error occurred and call fail
            Object partitionValue = part.fetchRow(0).get(partitionKey.getName(), partitionKey.getType());
            // The partition is recomputed from the same value so the failure is reported against
            // the right partition, with no response.
            int partition = (int) client.getPartitionForParameter(partitionKey.getType().getValue(),
                    partitionValue);
            // now respond with error
            callback.response(batchId, partition, null, new RuntimeException("@BulkProcedure call failed", e));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void response(long batchId, int partitionId, ClientResponse fullResponse, Throwable ex) {
        callback.response(batchId, partitionId, fullResponse, ex);
    }

    private void createBufferSchema() {
        // prepare columns which stores batch data
        columns = new ColumnInfo[parameters.size() + 2];
        columns[0] = new ColumnInfo("batchId", VoltType.BIGINT);
        columns[1] = new ColumnInfo("producer", VoltType.STRING);
        // every column is transformed into one of this.
        for (int i = 0; i < parameters.size(); i++) {
            // Looks up by position, so parameter positions must run 0..n-1 without gaps; position
            // 0 lands in column 2.
            Parameter parameter = parameters.get(i);
            columns[i + 2] = new ColumnInfo(parameter.getName(), parameter.getType());
        }
    }

    private void createVoltSchema() throws IOException, ProcCallException {
        // When the buffer table already exists, both the table DDL and the stream creation are
        // skipped.
        if (!doesTableExists(targetProcedureBufferName)) {
            // now create the buffer table
            StringBuilder tableStm = new StringBuilder("CREATE TABLE ");
            // table name
            tableStm.append(targetProcedureBufferName);
            // columns
            tableStm.append(" (");
            // they must have batchId and at least one column
            tableStm.append("batchId BIGINT NOT NULL,");
            // BatchBuffer's producer value must fit in 32 characters.
            tableStm.append("producer VARCHAR(32) NOT NULL");
            // append parameters
            for (Parameter parameter : parameters.values()) {
                tableStm.append(",")
                        .append(parameter.getName())
                        .append(" ")
                        .append(parameter.getType().toSQLString());
                // is this parameter is partition then we must also tag it as non nullable
                if (parameter.equals(partitionKey)) {
                    tableStm.append(" NOT NULL");
                }
            }
            // No primary key: the rows of one batchId may share a partition value.
            tableStm.append(");");
            tableStm.append("\n");
            tableStm.append("PARTITION TABLE ")
                .append(targetProcedureBufferName)
                .append(" ON COLUMN ")
                .append(partitionKey.getName())
                .append(";")
                .append("\n");
            // Procedure that removes one batch's rows by batchId from every partition.
            tableStm.append("CREATE PROCEDURE ")
                .append(targetProcedureBufferName).append("_delete")
                .append(" AS DELETE FROM ")
                    .append(targetProcedureBufferName)
                    .append(" WHERE batchId=?")
                    .append(";").append("\n");

            LOGGER.info("creating schema for {}: {}", targetProcedureName, tableStm);
            // create table by calling
            client.callProcedure("@AdHoc", tableStm.toString());
            // reset string builder
            tableStm.setLength(0);
            // now create a stream
            tableStm.append("CREATE STREAM ")
                .append(targetProcedureName.toLowerCase())
                .append("_sq")
                .append(" PARTITION ON COLUMN batchId")
                .append(" EXPORT TO TOPIC ")
                .append(targetProcedureName.toLowerCase())
                .append("_topic")
                .append("(batchId BIGINT NOT NULL")
                .append(",insertTime BIGINT NOT NULL")
                .append(",status TINYINT NOT NULL")
                .append(",result VARBINARY NOT NULL")
                .append(");");
            LOGGER.info("creating stream for {}: {}", targetProcedureName, tableStm);
            // execute the create stream statement
            client.callProcedure("@AdHoc", tableStm.toString());
        }
    }

    /**
     * Scans the whole table catalog and compares names ignoring case.
     */
    private boolean doesTableExists(String tableName) throws IOException, ProcCallException {
        VoltTable tableInfo = client.callProcedure("@SystemCatalog", "TABLES").getResults()[0];
        while (tableInfo.advanceRow()) {
            String name = tableInfo.getString("TABLE_NAME");
            if (tableName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static Parameter createParameter(VoltTable procedureInfo) {
        // ORDINAL_POSITION is 1-based; subtracting 1 matches the positions used to index insert
        // parameters.
        int idx = (int) procedureInfo.getLong("ORDINAL_POSITION")-1;
        VoltType vtype = VoltType.typeFromString(procedureInfo.getString("TYPE_NAME"));
        String name = procedureInfo.getString("COLUMN_NAME");
        String remarks = procedureInfo.getString("REMARKS");
        // Array parameters are carried as VARBINARY in the buffer table.
        if ("ARRAY_PARAMETER".equals(remarks)) {
            vtype = VoltType.VARBINARY;
        }
        return new Parameter(idx, vtype, name);
    }

    private boolean isPartitionKey(VoltTable procedureInfo) {
        String remarks = procedureInfo.getString("REMARKS");
        // Null remarks mean the parameter is not the partition key.
        return remarks != null && remarks.equalsIgnoreCase("PARTITION_PARAMETER");
    }

}
