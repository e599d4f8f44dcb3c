package org.galdevo.client.stream;

import org.galdevo.client.ClientResponse;

/**
 * Response callback from the client. Each response callback should
 * consume the response otherwise response queue gets clogged.
 */
public interface ResponseCallback {

    /**
     * response is null when the call could not be made; ex is null when the batch fully succeeded.
     */
    void response(long batchId, int partitionId, ClientResponse response, Throwable ex);

}
