/*
 * Reports a batch whose rows partly failed on insert; BatchBuffer fills it from the server's
 * failed-inserts table, one id per failed row.
 */
package org.galdevo.client.stream;

public class BatchPartialFailException extends RuntimeException {

    /**
     * Index-aligned with causes: failedRows[i] failed for the reason in causes[i].
     */
    private final long[]   failedRows;
    private final long     batchId;
    private final String[] causes;

    public BatchPartialFailException(long[] failedRows, long batchId, String[] causes) {
        super("Failed to process some or all rows from " + batchId);
        this.failedRows = failedRows;
        this.batchId = batchId;
        this.causes = causes;
    }

    public long[] getFailedRows() {
        return failedRows;
    }

    public long getBatchId() {
        return batchId;
    }

    public String[] getCauses() {
        return causes;
    }

}
