/*
 * Reads an InputStream through the DataInput methods, where the order field picks the byte order
 * of multi-byte numbers. With order 0, ints, longs, shorts, floats and doubles come from
 * DataInputStream in big-endian order. With any other value they are assembled little-endian from
 * an 8-byte scratch buffer. Booleans, bytes, chars, UTF strings and lines are always read by
 * DataInputStream whatever the order. The plain read calls go straight to the source stream, and
 * skips go through DataInputStream, which keeps no buffer of its own, so every method advances the
 * same stream position.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class OrderedDataInput extends InputStream implements DataInput {
    private DataInputStream dataStream;
    private byte[] scratch;
    private InputStream source;
    /**
     * Package-visible, so it can be changed between reads to switch the order mid-stream.
     */
    int order; // byte order: 0 = big-endian, non-zero = little-endian

    public OrderedDataInput(InputStream is) {
        source = is;
        dataStream = new DataInputStream(source);
        // Eight bytes, enough for a long. Every little-endian read reuses this one buffer.
        scratch = new byte[8];
    }

    /**
     * Example: bytes 01 02 03 04 give 0x04030201. The top byte is left unmasked because its sign
     * belongs in bit 31 anyway.
     */
    private final int readIntLE() throws IOException {
        dataStream.readFully(scratch, 0, 4);
        return scratch[3] << 24 | (scratch[2] & 0xff) << 16 | (scratch[1] & 0xff) << 8 | scratch[0] & 0xff;
    }

    /**
     * Each byte is widened to long before shifting. An int shifted by 56 would only shift by 56
     * mod 32, so the cast is what puts the bytes in the upper half.
     */
    private final long readLongLE() throws IOException {
        dataStream.readFully(scratch, 0, 8);
        return (long) scratch[7] << 56 |
                (long) (scratch[6] & 0xff) << 48 |
                (long) (scratch[5] & 0xff) << 40 |
                (long) (scratch[4] & 0xff) << 32 |
                (long) (scratch[3] & 0xff) << 24 |
                (long) (scratch[2] & 0xff) << 16 |
                (long) (scratch[1] & 0xff) << 8 |
                scratch[0] & 0xff;
    }

    @Override
    public final int available() throws IOException {
        return dataStream.available();
    }

    @Override
    public final void close() throws IOException {
        dataStream.close();
    }

    @Override
    public final int read() throws IOException {
        // Bypasses dataStream. Because DataInputStream holds no buffer, the source position stays
        // in step with the other reads.
        return source.read();
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return source.read(buffer, offset, length);
    }

    @Override
    public final boolean readBoolean() throws IOException {
        return dataStream.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException {
        return dataStream.readByte();
    }

    @Override
    public final char readChar() throws IOException {
        return dataStream.readChar();
    }

    @Override
    public final double readDouble() throws IOException {
        // The 8 bytes are read in the chosen order first, and then the bits are reinterpreted as a
        // double. readFloat does the same with 4 bytes.
        return order == 0 ? Double.longBitsToDouble(readLong()) : Double.longBitsToDouble(readLongLE());
    }

    @Override
    public final float readFloat() throws IOException {
        return order == 0 ? Float.intBitsToFloat(readInt()) : Float.intBitsToFloat(readIntLE());
    }

    @Override
    public final void readFully(byte[] buffer) throws IOException {
        dataStream.readFully(buffer, 0, buffer.length);
    }

    @Override
    public final void readFully(byte[] buffer, int offset, int length) throws IOException {
        dataStream.readFully(buffer, offset, length);
    }

    @Override
    public final int readInt() throws IOException {
        return order == 0 ? dataStream.readInt() : readIntLE();
    }

    /**
     * Reads up to the next line end as DataInput specifies, one byte per char.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final String readLine() throws IOException {
        return dataStream.readLine();
    }

    @Override
    public final long readLong() throws IOException {
        return order == 0 ? dataStream.readLong() : readLongLE();
    }

    @Override
    public final short readShort() throws IOException {
        short value;
        if (order == 0) {
            value = dataStream.readShort();
        } else {
            dataStream.readFully(scratch, 0, 2);
            // Example: bytes FF 7F give 0x7FFF = 32767. Bytes 00 80 give -32768 after the cast to
            // short.
            value = (short) ((scratch[1] & 0xff) << 8 | scratch[0] & 0xff);
        }

        return value;
    }

    @Override
    public final String readUTF() throws IOException {
        return dataStream.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        return dataStream.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        int value;
        if (order == 0) {
            value = dataStream.readUnsignedShort();
        } else {
            dataStream.readFully(scratch, 0, 2);
            // Same little-endian assembly without the short cast, so the result stays in 0 to
            // 65535. For example, bytes 00 80 give 32768.
            value = (scratch[1] & 0xff) << 8 | scratch[0] & 0xff;
        }

        return value;
    }

    @Override
    public final int skipBytes(int count) throws IOException {
        return dataStream.skipBytes(count);
    }
}
