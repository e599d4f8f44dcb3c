/*
 * Stand-in for the JSON library that the client's files import (org.json_voltpatches): its
 * JSONObject is org.json's, under this name.
 */
package org.json_voltpatches;

public class JSONObject extends org.json.JSONObject {
}
