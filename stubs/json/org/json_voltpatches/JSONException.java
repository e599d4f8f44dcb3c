/*
 * Stand-in for the JSON library that the client's files import (org.json_voltpatches): its
 * JSONException is org.json's, under this name.
 */
package org.json_voltpatches;

public class JSONException extends org.json.JSONException {

  public JSONException(final String message) {
    super(message);
  }
}
