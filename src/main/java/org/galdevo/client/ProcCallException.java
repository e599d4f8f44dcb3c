package org.galdevo.client;

/**
 * Thrown by a synchronous call whose reply is not {@link ClientResponse#SUCCESS}.
 */
public class ProcCallException extends Exception {

  private final ClientResponse m_response;

  public ProcCallException(final ClientResponse response) {
    super(response.getStatusString());
    this.m_response = response;
  }

  public ClientResponse getClientResponse() {
    return this.m_response;
  }
}
