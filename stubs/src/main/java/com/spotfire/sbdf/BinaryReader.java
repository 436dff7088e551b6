// Stand-in for the SBDF library's binary reader, written from ../shared/sbdf-format.md: little-endian
// primitives, single values and value arrays of the Spotfire Binary Data Format.
package com.spotfire.sbdf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class BinaryReader {

    /** Milliseconds from 0001-01-01T00:00 UTC, where SBDF dates count from, to the Java epoch. */
    static final long EPOCH_OFFSET = 62135596800000L;

    private final DataInputStream in;

    public BinaryReader(InputStream is) {
        in = new DataInputStream(is);
    }

    ByteBuffer read(int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    int readByte() throws IOException {
        return in.readUnsignedByte();
    }

    int readInt() throws IOException {
        return read(4).getInt();
    }

    /** Reads the section magic 0x5BDF and the section type byte. */
    int readSection() throws IOException {
        if ((read(2).getShort() & 0xFFFF) != 0x5BDF) {
            throw new IOException("Not an SBDF section");
        }
        return readByte();
    }

    void expectSection(int type) throws IOException {
        int found = readSection();
        if (found != type) {
            throw new IOException("Expected SBDF section " + type + " but found " + found);
        }
    }

    private static int size(int type) throws IOException {
        switch (type) {
            case 1: return 1;
            case 2: case 4: return 4;
            case 3: case 5: case 6: case 7: case 8: case 9: return 8;
            case 0x0d: return 16;
            default: throw new IOException("Unknown SBDF value type " + type);
        }
    }

    /** Decodes one value of the given type; decimals stay as their 16 raw bytes. */
    private static Object decode(int type, ByteBuffer b) {
        switch (type) {
            case 1: return b.get() != 0;
            case 2: return b.getInt();
            case 4: return b.getFloat();
            case 5: return b.getDouble();
            case 6: case 7: return new Date(b.getLong() - EPOCH_OFFSET);
            case 0x0d: byte[] raw = new byte[16]; b.get(raw); return raw;
            default: return b.getLong();
        }
    }

    private Object readVariable(int type, int length) throws IOException {
        byte[] bytes = read(length).array();
        return type == 0x0a ? new String(bytes, StandardCharsets.UTF_8) : bytes;
    }

    /** Reads a single value: strings and binaries carry an Int32 length, the rest a fixed size. */
    Object readValue(int type) throws IOException {
        if (type == 0x0a || type == 0x0c) {
            return readVariable(type, readInt());
        }
        return decode(type, read(size(type)));
    }

    /** Reads a value array in the plain or bit-array encoding. */
    Object[] readArray() throws IOException {
        int encoding = readByte();
        int type = readByte();
        Object[] values = new Object[readInt()];
        if (encoding == 3) {
            ByteBuffer bits = read((values.length + 7) / 8);
            for (int i = 0; i < values.length; i++) {
                values[i] = (bits.get(i / 8) & (0x80 >> (i % 8))) != 0;
            }
        } else if (encoding != 1) {
            throw new IOException("Unknown SBDF array encoding " + encoding);
        } else if (type == 0x0a || type == 0x0c) {
            readInt();
            for (int i = 0; i < values.length; i++) {
                values[i] = readVariable(type, readPacked());
            }
        } else {
            ByteBuffer b = read(values.length * size(type));
            for (int i = 0; i < values.length; i++) {
                values[i] = decode(type, b);
            }
        }
        return values;
    }

    private int readPacked() throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
