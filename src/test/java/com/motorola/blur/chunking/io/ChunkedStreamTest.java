/*
 * Round-trips bytes through ChunkedOutputStream and ChunkedInputStream and checks three things.
 * The data reads back unchanged whatever the chunk sizes. A stream continued by a second writer
 * after a short first chunk still reads as one. A one-bit change in a signature makes reading
 * fail. Both sides are given the same token, and the reader recovers the key the first writer set.
 */
package com.motorola.blur.chunking.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

public class ChunkedStreamTest {

    /**
     * Covers the bulk write, single-byte write and tail write paths in turn, so data must be
     * longer than 301 bytes. complete() ends the stream with the end chunk that the third test
     * tampers with.
     */
    private static byte[] chunked(byte[] data, int chunkSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkedOutputStream chunks = new ChunkedOutputStream(out, 0, "photo-1", "token", chunkSize, false);
        chunks.write(data, 0, 300);
        chunks.write(data[300]);
        chunks.write(data, 301, data.length - 301);
        chunks.complete();
        return out.toByteArray();
    }

    private static byte[] readAll(ChunkedInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[100];
        // Reads in 100-byte pieces until read returns zero or less, so every chunk boundary is
        // crossed many times.
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void bytesWrittenInChunksReadBackEqual() throws IOException {
        byte[] data = new byte[1000];
        new Random(7).nextBytes(data);

        // 1000 bytes in 256-byte chunks makes the data span several chunks.
        ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(chunked(data, 256)), "token");

        assertArrayEquals(data, readAll(in));
        assertEquals("photo-1", in.getKey());
        // The reader counts the payload bytes it handed out, not the framing or signature bytes.
        assertEquals(1000, in.getConsumed());
    }

    @Test
    public void aStreamGoingOnInLargerChunksAfterAPaddedOneReadsBack() throws IOException {
        byte[] data = new byte[400];
        new Random(7).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the first 100 bytes go in a chunk padded to the minimum length
        new ChunkedOutputStream(out, 0, "photo-1", "token", 100, false).write(data, 0, 100);
        // the stream goes on from there in chunks long enough to need no padding
        ChunkedOutputStream rest = new ChunkedOutputStream(out, 100, null, "token", 300, false);
        rest.write(data, 100, 300);
        rest.complete();

        ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(out.toByteArray()), "token");

        assertArrayEquals(data, readAll(in));
    }

    @Test
    public void aChunkWithAnAlteredSignatureIsRefused() throws IOException {
        byte[] data = new byte[1000];
        new Random(7).nextBytes(data);
        byte[] stream = chunked(data, 256);
        // the last byte of the stream is the last byte of the end chunk's signature
        stream[stream.length - 1] ^= 1;

        ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(stream), "token");
        try {
            readAll(in);
            fail("altered signature accepted");
        } catch (ChunkedInputStream.BadSignatureException expected) {
            // refused
        }
    }
}
