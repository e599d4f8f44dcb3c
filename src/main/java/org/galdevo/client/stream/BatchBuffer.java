package org.galdevo.client.stream;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.galdevo.VoltTable;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;

/**
 * A partition aware buffer to batch rows together
 * before sending to galdevo.
 */
public class BatchBuffer {

    /**
     * Index of the table currently being filled; a fresh table always replaces the head, so
     * index 0 is always the open one.
     */
    private static final int CURRENT_PART = 0;

    // buffer sender instance
    private final BufferSender sender;
    // buffer table columns
    private final ColumnInfo[] columns;
    // maximum batch size
    private final int maxBatchSize;

    /**
     * Every row buffered here carries this batch id in its first column, whatever batch id later
     * inserts pass to the owner.
     */
    private final long batchId;

    // every thing is buffered by partition
    private final Map<Long, List<VoltTable>> perPartitionBuffer = new HashMap<>();

    public BatchBuffer(BufferSender sender, ColumnInfo[] columns,
            int maxBatchSize, long batchId) {
        this.sender = sender;
        this.columns = columns;
        this.maxBatchSize = maxBatchSize;
        this.batchId = batchId;
    }

    /**
     * The caller supplies the partition id. The first row for a partition creates its list with
     * one empty table.
     */
    public void insert(long partition, Object ... parameters) {
        List<VoltTable> parts = perPartitionBuffer.computeIfAbsent(partition, x -> {
            LinkedList<VoltTable> tables = new LinkedList<>();
            tables.add(new VoltTable(columns));
            return tables;
        });

        // Two leading values are added so the row matches the column layout of batchId, producer,
        // then parameters; 3 parameters give a 5-value row.
        Object[] extended = extendWith(batchId, "any-useful-name", parameters);
        // now we get the current part
        VoltTable part = parts.get(CURRENT_PART);
        part.addRow(extended);
        // Once the open table reaches maxBatchSize rows, a fresh table takes the head before the
        // full one is sent, so later inserts never touch a table in flight. A maxBatchSize of 1 or
        // less sends on every insert.
        if (part.getRowCount() >= maxBatchSize) {
            parts.set(CURRENT_PART, new VoltTable(columns));
            // schedule send one part
            send(batchId, (int) partition, part);
        }
    }

    private Object[] extendWith(long batchId, String producer, Object[] parameters) {
        Object[] extended = new Object[2 + parameters.length];
        extended[0] = batchId;
        extended[1] = producer;
        System.arraycopy(parameters, 0, extended, 2, parameters.length);
        return extended;
    }

    /**
     * Sends only each partition's open table, and only when it has rows; tables already sent on
     * reaching maxBatchSize are not sent again.
     */
    public void drain() {
        for (Entry<Long, List<VoltTable>> entry : perPartitionBuffer.entrySet()) {
            long partitionId = entry.getKey();
            List<VoltTable> parts = entry.getValue();
            VoltTable voltTable = parts.get(CURRENT_PART);
            if (voltTable.getRowCount() > 0) {
                send(batchId, (int) partitionId, voltTable);
            }
        }
    }

    /**
     * Turns the server reply into exactly one sender.response call. A non-success status becomes a
     * RuntimeException carrying the status string.
     */
    private void send(long batchId, int partition, VoltTable part) {
        ProcedureCallback batchCall = clientResponse -> {
            // check if response was acceptable
            if (clientResponse.getStatus() == ClientResponse.SUCCESS) {
                // check the results
                VoltTable[] results = clientResponse.getResults();
                // read the tables
                VoltTable infoTable = results[0];
                // The first result table holds metadata. When it has a row, its partition and
                // failedCount are reported instead of the locally known partition.
                if (infoTable.getRowCount() > 0) {
                    // for the metadata table there should be an exact partition
                    // associated to the data
                    infoTable.advanceRow();
                    int partitionId = (int) infoTable.getLong("partition");
                    // parse the failed inserts data
                    Exception ex = null;
                    int failedCount = (int) infoTable.getLong("failedCount");
                    // Failures are read only when a second result table exists; otherwise ex stays
                    // null even if failedCount is positive.
                    if (failedCount > 0 && results.length > 1) {
                        VoltTable failedInsertsTable = results[1];
                        // Reads exactly failedCount rows, so the second table must hold at least
                        // that many.
                        long[] ids = new long[failedCount];
                        String[] cause = new String[failedCount];
                        for (int i = 0; i < failedCount; i++) {
                            failedInsertsTable.advanceRow();
                            ids[i] = failedInsertsTable.getLong("id");
                            cause[i] = failedInsertsTable.getString("cause");
                        }

                        ex = new BatchPartialFailException(ids, batchId, cause);
                    }
                    // call the response
                    sender.response(batchId, partitionId, clientResponse, ex);
                } else {
                    // empty message?
                    sender.response(batchId, partition, clientResponse, null);
                }
            }
            else {
                // this is a hard error
                sender.response(batchId, partition, clientResponse, new RuntimeException(clientResponse.getStatusString()));
            }
        };
        // The callback runs only when the sender's client delivers the reply for this part.
        sender.send(batchCall, batchId, part);
    }

}
