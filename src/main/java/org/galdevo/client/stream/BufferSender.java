package org.galdevo.client.stream;

import org.galdevo.VoltTable;
import org.galdevo.client.ProcedureCallback;

/**
 * This is the interface between batch buffer and galdevo link
 * creating an interface through which we can execute tests without
 * a live galdevo instance.
 */
public interface BufferSender extends ResponseCallback {

    /**
     * part holds rows of a single partition; batchCallback turns the reply into a response call.
     */
    void send(ProcedureCallback batchCallback, long batchId, VoltTable part);

}
