/*
 * Reads a stream framed as signed chunks and hands back only their data bytes.
 * Chunk.loadFromInputStream reads each chunk as varints and raw bytes in the order offset, key
 * length, key, data length, data, padding length, padding, signature length, signature, and checks
 * it against ChunkSignature.calculate before keeping its fields. The read methods pull a new chunk
 * whenever the current buffer is used up, and a chunk with a data length of 0 marks the end, after
 * which they return -1. Along the way the stream records the first chunk offset, the latest
 * non-empty key and a count of the bytes returned.
 */
package com.motorola.blur.chunking.io;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;

public class ChunkedInputStream extends InputStream {

    /**
     * These cap the lengths read from the wire: keys and signatures may be up to 1024 bytes, and
     * data and padding up to 512 KiB each.
     */
    private static final int MAX_KEY_SIZE = 1024;
    private static final int MAX_DATA_SIZE = 512 * 1024;
    private static final int MAX_STREAM_SIZE = Integer.MAX_VALUE;

    private InputStream input;
    private CodedInputStream decoder;
    private Chunk chunk = new Chunk();
    private String key;
    private String authToken;
    private int consumed = 0;
    private int initialOffset = -1;

    public ChunkedInputStream(InputStream in, String authToken) {
        input = in;
        decoder = CodedInputStream.newInstance(input);
        // Raises the protobuf reader's total size limit to the largest int, so that streams longer
        // than its default limit can be read.
        decoder.setSizeLimit(MAX_STREAM_SIZE);
        this.authToken = authToken;
    }

    public int getConsumed() {
        return consumed;
    }

    public int getInitialOffset() {
        return initialOffset;
    }

    @Override
    public int read() throws IOException {
        // Keep track of the most recent data key
        if (chunk.dataKey != null && chunk.dataKey.length() > 0) {
            key = chunk.dataKey;
        }

        // Load the next chunk if the buffer has been consumed
        if (chunk.depleted() && !chunk.isEndChunk()) {
            chunk.loadFromInputStream(authToken, decoder);
            // Only the first chunk loaded sets this value; it stays -1 until then.
            if (initialOffset < 0) {
                initialOffset = chunk.getOffset();
            }
        }

        // Return the data or end of stream
        int data = -1;
        if (!chunk.isEndChunk()) {
            byte b = chunk.buffer.get();
            consumed++;

            // Make sure we convert the value to an unsigned int instead of
            // returning negative numbers
            data = (0xff & b) | (0x80 & b);
        }

        return data;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A length of 0 reads nothing and returns 0. Otherwise it stays -1 if the end chunk is
        // reached before any byte is copied, or else it is the total copied across chunks.
        int output = (len == 0) ? 0 : -1;
        while (!chunk.isEndChunk() && len > 0) {
            if (chunk.depleted() && !chunk.isEndChunk()) {
                chunk.loadFromInputStream(authToken, decoder);
                if (initialOffset < 0) {
                    initialOffset = chunk.getOffset();
                }
                // Keep track of the most recent data key
                if (chunk.dataKey != null && chunk.dataKey.length() > 0) {
                    key = chunk.dataKey;
                }
            }

            if (chunk.isEndChunk()) {
                break;
            }

            // Copies no more than this chunk still holds and no more than the caller still wants;
            // anything left is taken from the next chunk on the next pass of the loop.
            int bufferTake = chunk.buffer.remaining();
            if (bufferTake > len) {
                bufferTake = len;
            }

            chunk.buffer.get(b, off, bufferTake);
            off += bufferTake;
            len -= bufferTake;
            if (output < 0) {
                output = 0;
            }
            output += bufferTake;
        }
        // Only count bytes actually read, not the end-of-stream marker
        if (output > 0) {
            consumed += output;
        }

        return output;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public Chunk getLastChunk() {
        return chunk;
    }

    public String getKey() {
        return key;
    }

    /**
     * Holds the most recently accepted chunk. Its offset, key, length and buffer change only after
     * a chunk passes every length check and its signature check.
     */
    public static class Chunk {

        private static final byte[] EMPTY_BUFFER = new byte[0];

        private int offset;
        private String dataKey;
        private int length;
        private ByteBuffer buffer;
        private byte[] padding;
        private boolean loaded = false;

        private Chunk() {
        }

        private void loadFromInputStream(String authToken, CodedInputStream input) throws IOException {
            // Load the next chunk of data
            // Remembered so that a chunk without a key can be checked to continue exactly where
            // this one ends.
            int end = offset + length;
            // Example: after a chunk at offset 100 with 50 bytes, a following chunk that carries
            // no key must claim offset 150, or BadChunkException is thrown. Before the first load
            // both values are 0, so a keyless first chunk must start at 0.
            int newOffset = input.readRawVarint32();
            int keyLength = input.readRawVarint32();
            if (keyLength > MAX_KEY_SIZE || keyLength < 0) {
                throw new BadKeyLengthException();
            }
            String newDataKey = null;
            if (keyLength > 0) {
                byte[] keyData = input.readRawBytes(keyLength);
                newDataKey = new String(keyData, "UTF-8");
            } else if (newOffset != end){
                throw new BadChunkException("Bad chunk found the expected offset of " + end +
                                            " does not match the chunk offset of " + newOffset);
            }
            int newLength = input.readRawVarint32();
            if (newLength > MAX_DATA_SIZE || newLength < 0) {
                throw new BadChunkLengthException();
            }
            ByteBuffer newBuffer = null;
            if (newLength > 0) {
                byte[] data = input.readRawBytes(newLength);
                newBuffer = ByteBuffer.wrap(data);
            }
            int paddingLength = input.readRawVarint32();
            if (paddingLength > MAX_DATA_SIZE || paddingLength < 0) {
                throw new BadChunkLengthException();
            }
            if (paddingLength > 0) {
                padding = input.readRawBytes(paddingLength);
            } else {
                // a chunk without padding is signed without any, whatever the chunk before it had
                padding = null;
            }
            int sigLength = input.readRawVarint32();
            if (sigLength > MAX_KEY_SIZE || sigLength < 0) {
                throw new BadSignatureException();
            }
            byte[] sig = input.readRawBytes(sigLength);

            byte[] calcedSig;
            try {
                calcedSig = ChunkSignature.calculate(authToken, newDataKey, newOffset,
                        (newBuffer == null) ? EMPTY_BUFFER : newBuffer.array(), 0,
                        (newBuffer == null) ? 0 : newBuffer.limit(), padding);
            }
            catch (InvalidKeyException e) {
                throw new IOException(e.toString());
            }

            // A mismatch throws BadSignatureException and leaves offset, key, length and buffer as
            // they were, although padding has already been replaced.
            if (!ChunkSignature.compare(sig, calcedSig)) {
                throw new BadSignatureException("The message signature in chunk with offset=" + newOffset +
                                                " does not match the calculated signature");
            }

            // All data is okay so lets commit
            offset = newOffset;
            // A chunk without a key inherits the previous key, and an end chunk with no data keeps
            // the old buffer, which by then has already been drained.
            dataKey = (newDataKey != null) ? newDataKey : dataKey;
            length = newLength;
            buffer = (newBuffer != null) ? newBuffer : buffer;
            loaded = true;
        }

        public int getOffset() {
            return offset;
        }

        public String getKey() {
            return dataKey;
        }

        public int getLength() {
            return length;
        }

        public int getNextOffset() {
            return (offset + length);
        }

        private boolean depleted() {
            // This is true before the first load, which is what makes the first read call load a
            // chunk.
            return (!loaded || !buffer.hasRemaining());
        }

        private boolean isEndChunk() {
            // A loaded chunk with a data length of zero ends the stream; the output side writes
            // such a chunk from complete().
            return (loaded && length == 0);
        }
    }

    public static class BadSignatureException extends IOException {

        private static final long serialVersionUID = 1L;

        public BadSignatureException(String msg) {
            super(msg);
        }

        public BadSignatureException(){}
    }

    public static class BadChunkLengthException extends IOException {

        private static final long serialVersionUID = 1L;
        public BadChunkLengthException() {}
    }

    public static class BadChunkException extends IOException {

        private static final long serialVersionUID = 1L;
        public BadChunkException(String msg) {
            super(msg);
        }

    }

    public static class BadKeyLengthException extends IOException {

        private static final long serialVersionUID = 1L;
        public BadKeyLengthException() {}

    }
}
