package org.galdevo.client;

/**
 * Receives the reply to an asynchronous procedure call.
 */
public interface ProcedureCallback {

  /**
   * Runs on the connection's reader thread; an exception thrown here is logged and the connection
   * goes on.
   */
  void clientCallback(ClientResponse response) throws Exception;
}
