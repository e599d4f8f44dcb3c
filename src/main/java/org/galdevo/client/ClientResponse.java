package org.galdevo.client;

import org.galdevo.VoltTable;

/**
 * The reply to a procedure call.
 */
public interface ClientResponse {

  /**
   * The call ran and its results are here.
   */
  byte SUCCESS = 1;

  /**
   * The server refused or failed the call; the status string says why.
   */
  byte GRACEFUL_FAILURE = -2;

  /**
   * The connection closed before the reply came.
   */
  byte CONNECTION_LOST = -4;

  byte getStatus();

  String getStatusString();

  byte getAppStatus();

  String getAppStatusString();

  VoltTable[] getResults();
}
