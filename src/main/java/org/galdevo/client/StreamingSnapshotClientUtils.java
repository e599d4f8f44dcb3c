package org.galdevo.client;

import java.util.Arrays;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.galdevo.ClientResponseImpl;
import org.galdevo.VoltTable;

/**
 * Utility class containing constants and helper methods for streaming snapshot functionality. Consolidates streaming
 * snapshot constants and client response analysis utilities.
 */
public class StreamingSnapshotClientUtils {

  public static final String LATEST_SNAPSHOT_REQUESTED = "LATEST_SNAPSHOT_REQUESTED";

  public static final String NO_STREAMING_SNAPSHOT = "NONE";

  /**
   * This is a compile-time constant, so debug output can only be switched on by changing it and
   * rebuilding. The tracking callback copies it into its own field.
   */
  public static final boolean STREAMING_SNAPSHOT_DEBUG = false;

  /**
   * The value is read once from a JVM system property when the class loads. A missing or
   * non-numeric property gives 500 ms. The field is not final, so it can still be reassigned at
   * run time.
   */
  public static int STREAMING_SNAPSHOT_PROC_CALL_TIMEOUT_MS = Integer.getInteger(
      "STREAMING_SNAPSHOT_PROC_CALL_TIMEOUT_MS", 500);

  /**
   * The value is read once from a system property at class load, falling back to 100 seconds when
   * the property is missing or not a number.
   */
  public static int SNAPSHOT_STREAMING_LATCH_WAIT_TIMEOUT_SECONDS = Integer.getInteger(
      "SNAPSHOT_STREAMING_LATCH_WAIT_TIMEOUT_SECONDS", 100);

  /**
   * Helper method to convert snapshot parameters to a JSON string. Converts tablesToIncude and tablesToSkip from
   * comma-separated strings to JSON arrays under the "data" node.
   *
   * @param snapshotName  the snapshot name (will also be used as snapshot nonce)
   * @param tablesToInclude comma-separated list of tables to include (converted to JSON array)
   * @param tablesToSkip    comma-separated list of tables to skip (converted to JSON array)
   * @return JSON string representation of the parameters
   * @throws JSONException if JSON construction fails
   */
  public static String convertSnapshotParamsToJsonString(final String snapshotName, final String tablesToInclude,
      final String tablesToSkip) throws JSONException {

    final JSONObject jsonObj = new JSONObject();

    // Add snapshot name/nonce if provided
    if (snapshotName != null && !snapshotName.isEmpty()) {
      // Only a non-empty name is sent. Otherwise the nonce key is left out entirely.
      jsonObj.put("nonce", snapshotName);
    }

    // Create data object for table filters
    final JSONObject dataNodeObj = new JSONObject();

    // Convert tablesToInclude string to JSON array (skip if null/empty)
    if (tablesToInclude != null && !tablesToInclude.isEmpty()) {
      // The split is on bare commas with no trimming, so "A, B" yields "A" and " B". A trailing
      // comma adds no empty name, because String.split drops trailing empty strings. The tracking
      // callback trims its own copy of the list.
      dataNodeObj.put("tables", Arrays.asList(tablesToInclude.split(",")));
    }

    // Convert tablesToSkip string to JSON array (skip if null/empty)
    if (tablesToSkip != null && !tablesToSkip.isEmpty()) {
      dataNodeObj.put("skiptables", Arrays.asList(tablesToSkip.split(",")));
    }

    // Only add data node if it has entries
    if (dataNodeObj.length() > 0) {
      // With no filters the data node is left out rather than sent empty. A name alone gives
      // {"nonce":"x"}.
      jsonObj.put("data", dataNodeObj);
    }

    return jsonObj.toString();
  }

  public static void printClientResponseImpl(final ClientResponseImpl response) {
    System.out.println("\nStart of ClientResponseImpl debug info");

    if (response == null) {
      System.out.println("Client response is null");
      return;
    }

    System.out.println("response.getStatus() = " + response.getStatus());
    System.out.println("response.getStatusString() = " + response.getStatusString());
    System.out.println("response.getAppStatus() = " + response.getAppStatus());
    System.out.println("response.getAppStatusString() = " + response.getAppStatusString());

    final long handle = response.getClientHandle();
    System.out.println("handle = " + handle);

    if (handle == Distributer.SNAPSHOT_STREAMING_CATALOG_HANDLE) {
      System.out.println("handle is SNAPSHOT_STREAMING_CATALOG_HANDLE");
    } else if (handle == Distributer.SNAPSHOT_STREAMING_TABLE_CHUNK_HANDLE) {
      System.out.println("handle is SNAPSHOT_STREAMING_TABLE_CHUNK_HANDLE");
    } else {
      System.out.println("handle is neither CATALOG nor CHUNK ");
    }

    final VoltTable[] results = response.getResults();
    if (results != null && results.length > 0) {
      System.out.println("VoltTable[] results contains " + results.length + " table(s)");
      for (int i = 0; i < results.length; i++) {
        final VoltTable resultTable = results[i];
        if (resultTable == null) {
          System.out.println("VoltTable[" + i + "] is null");
        } else {
          // Use toFormattedString for better readability
          System.out.println("VoltTable[" + i + "] = " + resultTable.toFormattedString(true));
        }
      }

      System.out.println("End of ClientResponseImpl debug info\n");

    } else {
      System.out.println("VoltTable[] results is null or empty");
    }

  }

  /**
   * The response must not be null. Only its results array is null-checked.
   */
  public static boolean hasFileWithSameNonceError(final ClientResponseImpl response) {
    final VoltTable[] results = response.getResults();
    if (results == null || results.length == 0) {
      return false;
    }

    // Each table's row cursor is advanced here and not reset afterwards, so later readers start
    // wherever this loop stopped.
    for (final VoltTable result : results) {
      int resultColumnIndex = -1;
      int errMsgColumnIndex = -1;

      // Find column indices
      try {
        // A table missing either column ends the whole check with false, even if a later table
        // would match.
        resultColumnIndex = result.getColumnIndex("RESULT");
        errMsgColumnIndex = result.getColumnIndex("ERR_MSG");
      } catch (final IllegalArgumentException e) {
        // Columns not found
        return false;
      }

      // Check each row
      while (result.advanceRow()) {
        // Any exception reading a row ends the check with false instead of moving on to the next
        // row.
        try {
          final String resultValue = result.getString(resultColumnIndex);
          final String errMsg = result.getString(errMsgColumnIndex);

          // Both strings must match exactly, including case.
          if ("FAILURE".equals(resultValue)
              && "SNAPSHOT FILE WITH SAME NONCE ALREADY EXISTS".equals(errMsg)) {
            return true;
          }
        } catch (final Exception e) {
          // Malformed row
          return false;
        }
      }
    }
    return false;
  }

}
