package org.galdevo.client.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.galdevo.ClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.VoltType;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;

public class BatchBufferTest {

    private static final ColumnInfo[] COLUMNS = { new ColumnInfo("batchId", VoltType.BIGINT),
            new ColumnInfo("producer", VoltType.STRING), new ColumnInfo("id", VoltType.BIGINT) };

    /**
     * Keeps what the buffer sends and the responses it hands back, with no galdevo server.
     */
    private static class RecordingSender implements BufferSender {
        final List<ProcedureCallback> callbacks = new ArrayList<>();
        final List<VoltTable> parts = new ArrayList<>();
        final List<Object[]> responses = new ArrayList<>();

        @Override
        public void send(ProcedureCallback batchCallback, long batchId, VoltTable part) {
            callbacks.add(batchCallback);
            parts.add(part);
        }

        @Override
        public void response(long batchId, int partitionId, ClientResponse response, Throwable ex) {
            responses.add(new Object[] { batchId, partitionId, response, ex });
        }
    }

    @Test
    public void sendsAPartitionsPartWhenFullAndDrainsOnlyOpenPartsWithRows() {
        RecordingSender sender = new RecordingSender();
        BatchBuffer buffer = new BatchBuffer(sender, COLUMNS, 2, 7);
        buffer.insert(0, 1L);
        buffer.insert(1, 2L);
        buffer.insert(0, 3L);
        assertEquals(1, sender.parts.size());
        assertEquals(List.of(1L, 3L), ids(sender.parts.get(0)));

        buffer.drain();
        assertEquals(2, sender.parts.size());
        assertEquals(List.of(2L), ids(sender.parts.get(1)));
        VoltTable part = sender.parts.get(1);
        part.resetRowPosition();
        part.advanceRow();
        assertEquals(7L, part.getLong("batchId"));
    }

    @Test
    public void turnsRepliesIntoResponses() throws Exception {
        RecordingSender sender = new RecordingSender();
        BatchBuffer buffer = new BatchBuffer(sender, COLUMNS, 1, 7);
        buffer.insert(2, 1L);

        VoltTable info = new VoltTable(new ColumnInfo("partition", VoltType.INTEGER), new ColumnInfo("failedCount", VoltType.INTEGER));
        info.addRow(3, 1);
        VoltTable failed = new VoltTable(new ColumnInfo("id", VoltType.BIGINT), new ColumnInfo("cause", VoltType.STRING));
        failed.addRow(4, "duplicate");
        ClientResponse partial = reply(ClientResponse.SUCCESS, null, info, failed);
        sender.callbacks.get(0).clientCallback(partial);
        Object[] response = sender.responses.get(0);
        assertEquals(7L, response[0]);
        assertEquals(3, response[1]);
        assertSame(partial, response[2]);
        BatchPartialFailException ex = (BatchPartialFailException) response[3];
        assertArrayEquals(new long[] { 4 }, ex.getFailedRows());
        assertArrayEquals(new String[] { "duplicate" }, ex.getCauses());

        sender.callbacks.get(0).clientCallback(reply(ClientResponse.GRACEFUL_FAILURE, "no such procedure"));
        response = sender.responses.get(1);
        assertEquals(2, response[1]);
        assertEquals("no such procedure", ((RuntimeException) response[3]).getMessage());

        sender.callbacks.get(0).clientCallback(reply(ClientResponse.SUCCESS, null, new VoltTable(COLUMNS)));
        assertNull(sender.responses.get(2)[3]);
    }

    private static ClientResponse reply(byte status, String statusString, VoltTable... results) {
        return new ClientResponseImpl(status, statusString, (byte) 0, null, results, 0);
    }

    private static List<Long> ids(VoltTable part) {
        List<Long> ids = new ArrayList<>();
        part.resetRowPosition();
        while (part.advanceRow()) {
            ids.add(part.getLong("id"));
        }
        return ids;
    }
}
