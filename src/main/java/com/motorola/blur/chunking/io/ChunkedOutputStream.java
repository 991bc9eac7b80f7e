/*
 * Writes data as signed chunks in the format that ChunkedInputStream reads. Bytes collect in a
 * fixed-size buffer, and each time it fills, writeChunk signs it with ChunkSignature and emits the
 * offset, key, data, random padding and signature as varints and raw bytes. Callers must finish
 * with complete(), which sends any partial chunk and then the zero-length chunk that the reader
 * treats as the end.
 */
package com.motorola.blur.chunking.io;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.util.Random;

public class ChunkedOutputStream extends OutputStream {

    private static final int MINIMUM_CHUNK_LENGTH = 128;

    private final OutputStream out;
    private final CodedOutputStream encoder;
    private final String key;
    private final String authToken;

    private int currentOffset;
    private int startOffset;
    private ByteBuffer chunk;

    public ChunkedOutputStream(OutputStream out, int startOffset, String key, String authToken, int chunkSize, boolean skipOffset) {
        this.out = out;
        encoder = CodedOutputStream.newInstance(out);
        this.authToken = authToken;
        this.startOffset = startOffset;
        // With skipOffset the count starts at 0 and the first startOffset bytes written are
        // dropped; without it nothing is dropped, and the first chunk is labelled startOffset.
        this.currentOffset = skipOffset ? 0 : startOffset;
        this.key = key;
        chunk = ByteBuffer.allocate(chunkSize);
    }

    @Override
    public void write(int b) throws IOException {
        if (currentOffset < startOffset) {
            currentOffset++;
        } else {
            // Flushing both before and after the put means a full buffer is sent as soon as it
            // fills.
            writeChunkIfFull();
            chunk.put((byte)(b & 0xff));
            writeChunkIfFull();
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if ((currentOffset + len) <= startOffset) {
            currentOffset += len;
        } else {

            // Drops the part of the range that lies before startOffset. Example: currentOffset 90,
            // startOffset 100 and len 30 give newlen 20 and diff 10, so the first 10 bytes are
            // skipped and 20 are buffered.
            if (currentOffset < startOffset) {
                int loffset = currentOffset + len;
                int newlen = loffset - startOffset;
                int diff = len - newlen;
                off += diff;
                currentOffset += diff;
                len = newlen;
            }

            int remainingBytesToWrite = len;
            while (remainingBytesToWrite > 0) {
                if (chunk.hasRemaining()) {
                    int bytesToWrite = remainingBytesToWrite;
                    if (bytesToWrite > chunk.remaining()) {
                        bytesToWrite = chunk.remaining();
                    }
                    chunk.put(b, off, bytesToWrite);
                    off += bytesToWrite;
                    remainingBytesToWrite -= bytesToWrite;
                }
                writeChunkIfFull();
            }
        }
    }

    public void complete() throws IOException {
        // Whatever is leftover in the current chunk needs
        // to be flushed before closing the stream
        if (chunk.position() > 0) {
            writeChunk();
        }
        // Write a terminal chunk to represent the end of the
        // streamed data
        writeChunk();
    }

    public OutputStream getInternal() {
        return out;
    }

    private void writeChunkIfFull() throws IOException {
        if (!chunk.hasRemaining()) {
            writeChunk();
        }
    }

    private void writeChunk() throws IOException {
        ((Buffer) chunk).flip();

        // After flip the position is 0 and remaining is the number of buffered bytes, so the chunk
        // covers the array from its start.
        int offset = chunk.position();
        int length = chunk.remaining();
        byte[] bytes = chunk.array();

        String dataKey = "";
        // include the data key in the first chunk that's transmitted
        if (currentOffset == startOffset) {
            dataKey = (key == null) ? "" : key;
        }

        // pad if the number of bytes being written is less than the minimum
        // chunk length MINIMUM_CHUNK_LENGTH
        byte[] padding = (length < MINIMUM_CHUNK_LENGTH) ?
                new byte[MINIMUM_CHUNK_LENGTH - length] : new byte[0];
        // Randomize all padding bytes
        if (padding.length > 0) {
            Random rand = new Random(System.currentTimeMillis());
            rand.nextBytes(padding);
        }

        byte[] sig;
        try {
            sig = ChunkSignature.calculate(authToken, dataKey, currentOffset, bytes, offset,
                   length, padding);
        }
        catch (InvalidKeyException e) {
            throw new IOException(e.toString());
        }

        // The field order must match Chunk.loadFromInputStream exactly, and the signature covers
        // the same fields, including the padding.
        encoder.writeRawVarint32(currentOffset);
        encoder.writeRawVarint32(dataKey.length());
        if (dataKey.length() > 0) {
            encoder.writeRawBytes(dataKey.getBytes("UTF-8"));
        }
        encoder.writeRawVarint32(length);
        if (length > 0) {
            encoder.writeRawBytes(bytes, offset, length);
        }
        encoder.writeRawVarint32(padding.length);
        if (padding.length > 0) {
            encoder.writeRawBytes(padding);
        }
        encoder.writeRawVarint32(sig.length);
        encoder.writeRawBytes(sig);
        encoder.flush();

        // Advances by data bytes only, so the offset of the next keyless chunk is exactly what the
        // reader expects.
        currentOffset += length;
        ((Buffer) chunk).clear();
    }
}
