package org.galdevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.galdevo.ClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.VoltType;

public class StreamingSnapshotClientUtilsTest {

  @Test
  public void convertsSnapshotParamsToJson() {
    assertTrue(new JSONObject("{\"nonce\":\"snap\",\"data\":{\"tables\":[\"A\",\" B\"],\"skiptables\":[\"C\"]}}")
        .similar(new JSONObject(StreamingSnapshotClientUtils.convertSnapshotParamsToJsonString("snap", "A, B,", "C"))));
    assertEquals("{\"nonce\":\"snap\"}", StreamingSnapshotClientUtils.convertSnapshotParamsToJsonString("snap", null, ""));
  }

  @Test
  public void findsTheSameNonceFailure() {
    assertTrue(StreamingSnapshotClientUtils.hasFileWithSameNonceError(
        reply(result("SUCCESS", ""), result("FAILURE", "SNAPSHOT FILE WITH SAME NONCE ALREADY EXISTS"))));
    assertFalse(StreamingSnapshotClientUtils.hasFileWithSameNonceError(reply(result("FAILURE", "OTHER"))));
    final VoltTable other = new VoltTable(new ColumnInfo("RESULT", VoltType.STRING));
    other.addRow("FAILURE");
    assertFalse(StreamingSnapshotClientUtils.hasFileWithSameNonceError(
        reply(other, result("FAILURE", "SNAPSHOT FILE WITH SAME NONCE ALREADY EXISTS"))));
  }

  @Test
  public void printsAReply() {
    final PrintStream stdout = System.out;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      StreamingSnapshotClientUtils.printClientResponseImpl(new ClientResponseImpl(ClientResponse.SUCCESS, "done",
          (byte) 0, "0", new VoltTable[] { result("FAILURE", "boom") }, Distributer.SNAPSHOT_STREAMING_CATALOG_HANDLE));
    } finally {
      System.setOut(stdout);
    }
    final String text = printed.toString();
    assertTrue(text, text.contains("response.getStatus() = 1\nresponse.getStatusString() = done\n"));
    assertTrue(text, text.contains("handle is SNAPSHOT_STREAMING_CATALOG_HANDLE"));
    assertTrue(text, text.contains("VoltTable[0] = \nRESULT  ERR_MSG \nFAILURE boom"));
  }

  private static VoltTable result(final String result, final String errMsg) {
    final VoltTable table = new VoltTable(new ColumnInfo("RESULT", VoltType.STRING), new ColumnInfo("ERR_MSG", VoltType.STRING));
    table.addRow(result, errMsg);
    return table;
  }

  private static ClientResponseImpl reply(final VoltTable... results) {
    return new ClientResponseImpl(ClientResponse.SUCCESS, null, (byte) 0, null, results, 1);
  }
}
