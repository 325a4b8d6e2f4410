/*
 * Reads one value serialized in Redis's RDB format, as the DUMP command gives it and as a DM2 dump
 * record holds it: the type byte, then the value. Returns it as the flat list that KeyCommon reads:
 * a hash as field, value, field, value..., a set or list as its members, a string as one element.
 * Integers kept in compact encodings come back as their decimal text, as Redis answers them.
 * A type that holds none of these (sorted sets, streams, modules) gives null, which the caller
 * skips.
 */
package datamaster.utils.binaryparser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one dumped value from the wrapped stream. Each readDump call takes one type byte and its
 * payload, and close closes the wrapped stream.
 */
public class RdbParser implements AutoCloseable {

    /**
     * RDB object type codes, read from the first byte of a dump. Any code not listed here falls to
     * the default branch of readDump, which returns null.
     */
    private static final int TYPE_STRING = 0;
    private static final int TYPE_LIST = 1;
    private static final int TYPE_SET = 2;
    private static final int TYPE_HASH = 4;
    private static final int TYPE_HASH_ZIPMAP = 9;
    private static final int TYPE_LIST_ZIPLIST = 10;
    private static final int TYPE_SET_INTSET = 11;
    private static final int TYPE_HASH_ZIPLIST = 13;
    private static final int TYPE_LIST_QUICKLIST = 14;
    private static final int TYPE_HASH_LISTPACK = 16;
    private static final int TYPE_LIST_QUICKLIST_2 = 18;
    private static final int TYPE_SET_LISTPACK = 20;

    /**
     * Formats carried in the low 6 bits of a length byte whose top two bits are 11. readLength
     * returns them as -1 - format, and readString maps them back to these values.
     */
    private static final int ENC_INT8 = 0;
    private static final int ENC_INT16 = 1;
    private static final int ENC_INT32 = 2;
    private static final int ENC_LZF = 3;

    /**
     * Container code of a quicklist node that holds one raw element rather than a packed listpack.
     */
    private static final int QUICKLIST_NODE_PLAIN = 1;

    private final DataInputStream in;

    public RdbParser(InputStream is) {
        in = new DataInputStream(is);
    }

    /**
     * Plain lists, sets and hashes are a count followed by that many strings, two per hash pair.
     * Each compact type is a single string blob passed to its decoder. Every decoder appends to
     * res in stored order.
     */
    public List<byte[]> readDump() throws IOException {
        int type = in.readUnsignedByte();
        List<byte[]> res = new ArrayList<>();
        switch (type) {
            case TYPE_STRING:
                res.add(readString());
                break;
            case TYPE_LIST:
            case TYPE_SET:
                // Each member is an ordinary RDB string, so readString also expands members that
                // are integer-encoded or LZF-compressed.
                for (long i = readLength(), j = 0; j < i; j++) {
                    res.add(readString());
                }
                break;
            case TYPE_HASH:
                // Reading the field and then the value for each pair keeps the flat order field,
                // value, field, value.
                for (long i = readLength(), j = 0; j < i; j++) {
                    res.add(readString());
                    res.add(readString());
                }
                break;
            case TYPE_HASH_ZIPMAP:
                zipmap(ByteBuffer.wrap(readString()), res);
                break;
            case TYPE_LIST_ZIPLIST:
            case TYPE_HASH_ZIPLIST:
                ziplist(readString(), res);
                break;
            case TYPE_SET_INTSET:
                intset(readString(), res);
                break;
            case TYPE_LIST_QUICKLIST:
                // A quicklist is a count of nodes, and each node is a whole ziplist. Their entries
                // are appended node after node, so the list order is kept.
                for (long i = readLength(), j = 0; j < i; j++) {
                    ziplist(readString(), res);
                }
                break;
            case TYPE_HASH_LISTPACK:
            case TYPE_SET_LISTPACK:
                listpack(readString(), res);
                break;
            case TYPE_LIST_QUICKLIST_2:
                for (long i = readLength(), j = 0; j < i; j++) {
                    // Each node's container code comes before its bytes. A plain node is added as
                    // one element, unchanged.
                    long container = readLength();
                    byte[] node = readString();
                    if (container == QUICKLIST_NODE_PLAIN) {
                        res.add(node);
                    } else {
                        listpack(node, res);
                    }
                }
                break;
            default:
                // For an unhandled type the rest of the payload is left unread.
                return null;
        }
        return res;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * The RDB length: 6 bits, 14 bits, or a 32 or 64 bit big-endian number after a marker byte.
     * Returns -1 - format for the special string encodings, whose format sits in the low 6 bits.
     */
    private long readLength() throws IOException {
        int first = in.readUnsignedByte();
        // The top two bits choose the form. 00 keeps the length in the low 6 bits, 01 adds the
        // next byte for 14 bits, 10 means a following 32 or 64 bit number, and 11 marks a special
        // encoding. Example: 0x45 then 0x10 gives (5 << 8) | 16 = 1296.
        switch (first >> 6) {
            case 0:
                return first & 0x3f;
            case 1:
                return ((first & 0x3f) << 8) | in.readUnsignedByte();
            case 2:
                // The mask keeps a 32-bit length unsigned, so a value above Integer.MAX_VALUE
                // stays positive.
                if (first == 0x80) return in.readInt() & 0xffffffffL;
                if (first == 0x81) return in.readLong();
                throw new IOException("RdbParser: unknown length " + first);
            default:
                // Example: 0xC3 has format 3 (LZF) and returns -4. readString turns that back into
                // 3 by computing -1 - len.
                return -1 - (first & 0x3f);
        }
    }

    private byte[] readString() throws IOException {
        long len = readLength();
        // A non-negative length means a raw byte string of that size.
        if (len >= 0) {
            byte[] data = new byte[(int) len];
            in.readFully(data);
            return data;
        }
        switch ((int) (-1 - len)) {
            case ENC_INT8:
                // Integer encodings are stored little-endian, while DataInputStream reads
                // big-endian, hence the byte reversal. Example: int16 bytes 0x01 0x02 read as
                // 0x0102, reverse to 0x0201, and give the text "513".
                return text(in.readByte());
            case ENC_INT16:
                return text(Short.reverseBytes(in.readShort()));
            case ENC_INT32:
                return text(Integer.reverseBytes(in.readInt()));
            case ENC_LZF:
                // The LZF form is the compressed length, then the uncompressed length, then the
                // compressed bytes. lzf sizes its output array from the uncompressed length.
                int clen = (int) readLength();
                int ulen = (int) readLength();
                byte[] cdata = new byte[clen];
                in.readFully(cdata);
                return lzf(cdata, ulen);
            default:
                throw new IOException("RdbParser: unknown string encoding " + (-1 - len));
        }
    }

    /**
     * Uses decimal ASCII text, so a negative value keeps its sign; for example, -5 becomes the two
     * bytes "-5".
     */
    private static byte[] text(long val) {
        return Long.toString(val).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Each control byte starts either a literal run or a copy from bytes already written. Decoding
     * stops when the input is used up, and the output array is exactly ulen long.
     */
    private static byte[] lzf(byte[] in, int ulen) throws IOException {
        byte[] out = new byte[ulen];
        int ip = 0, op = 0;
        while (ip < in.length) {
            int ctrl = in[ip++] & 0xff;
            if (ctrl < 32) {
                // a literal run of ctrl + 1 bytes
                System.arraycopy(in, ip, out, op, ctrl + 1);
                ip += ctrl + 1;
                op += ctrl + 1;
            } else {
                // a back reference: length in the top 3 bits (7 means one more length byte)
                int len = ctrl >> 5;
                if (len == 7) len += in[ip++] & 0xff;
                // The offset is 13 bits: the low 5 bits of ctrl, then the next byte, plus one.
                // Example: ctrl 0x40 with next byte 0x02 gives len 2, so 4 bytes are copied from
                // op - 3.
                int ref = op - ((ctrl & 0x1f) << 8) - (in[ip++] & 0xff) - 1;
                if (ref < 0) throw new IOException("RdbParser: bad LZF reference");
                // Copies one byte at a time because the source may overlap the bytes being
                // written. With offset 3 and 4 bytes, "abc" becomes "abcabca".
                for (int k = 0; k < len + 2; k++) {
                    out[op++] = out[ref++];
                }
            }
        }
        return out;
    }

    /**
     * Zipmap hash encoding: key/value pairs up to the 0xff end marker. Each value length is
     * followed by a count of padding bytes, which are skipped after the value.
     */
    private static void zipmap(ByteBuffer buf, List<byte[]> res) {
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // The pair count is not used; only the end marker ends the loop.
        buf.get(); // zmlen, the count when below 254
        while (true) {
            int keyLen = zipmapLength(buf);
            if (keyLen < 0) return;
            res.add(take(buf, keyLen));
            int valLen = zipmapLength(buf);
            int free = buf.get() & 0xff;
            res.add(take(buf, valLen));
            buf.position(buf.position() + free);
        }
    }

    /**
     * A length below 254 is one byte. 254 is followed by a four-byte length in the buffer's
     * little-endian order. 0xff is the end marker and returns -1.
     */
    private static int zipmapLength(ByteBuffer buf) {
        int first = buf.get() & 0xff;
        if (first == 0xff) return -1;
        return first < 254 ? first : buf.getInt();
    }

    /**
     * zlbytes, zltail, zllen, then entries, each with its previous length, its encoding and data.
     */
    private static void ziplist(byte[] data, List<byte[]> res) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 10-byte header: two four-byte fields and a two-byte count. Entries are then
        // read until the 0xff end byte.
        buf.position(10);
        while (true) {
            int prev = buf.get() & 0xff;
            if (prev == 0xff) return;
            // The previous entry length is either one byte or 254 followed by four bytes. A
            // forward walk does not need it, so it is skipped.
            if (prev == 254) buf.getInt();
            int enc = buf.get() & 0xff;
            // Top bits 00, 01 and 10 mark strings with 6-bit, 14-bit and 32-bit lengths. 11 marks
            // an integer, which is handled after the switch.
            switch (enc >> 6) {
                case 0:
                    res.add(take(buf, enc & 0x3f));
                    continue;
                case 1:
                    res.add(take(buf, ((enc & 0x3f) << 8) | (buf.get() & 0xff)));
                    continue;
                case 2:
                    // This 32-bit length is big-endian, unlike the rest of the ziplist. The order
                    // is switched for one read and restored before the next entry.
                    res.add(take(buf, buf.order(ByteOrder.BIG_ENDIAN).getInt()));
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    continue;
                default:
                    break;
            }
            // Integer encodings, all signed and little-endian: 0xc0 is 16-bit, 0xd0 32-bit, 0xe0
            // 64-bit, 0xf0 24-bit and 0xfe 8-bit.
            if (enc == 0xc0) {
                res.add(text(buf.getShort()));
            } else if (enc == 0xd0) {
                res.add(text(buf.getInt()));
            } else if (enc == 0xe0) {
                res.add(text(buf.getLong()));
            } else if (enc == 0xf0) {
                res.add(text(signed(littleEndian(buf, 3), 24)));
            } else if (enc == 0xfe) {
                res.add(text(buf.get()));
            } else {
                // 1111xxxx: the value xxxx - 1, from 0 to 12
                res.add(text((enc & 0x0f) - 1));
            }
        }
    }

    /**
     * Total bytes, element count, then entries, each with its encoding, data and back length.
     */
    private static void listpack(byte[] data, List<byte[]> res) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the four-byte total size and the two-byte element count.
        buf.position(6);
        while (true) {
            int start = buf.position();
            int enc = buf.get() & 0xff;
            if (enc == 0xff) return;
            // The prefix of the encoding byte decides the entry. 0 is a 7-bit unsigned integer, 10
            // a string of up to 63 bytes, 110 a 13-bit signed integer, and 1110 a string of up to
            // 4095 bytes. For 1111, the exact byte picks a wider string or integer.
            if ((enc & 0x80) == 0) {
                res.add(text(enc & 0x7f));
            } else if ((enc & 0xc0) == 0x80) {
                res.add(take(buf, enc & 0x3f));
            } else if ((enc & 0xe0) == 0xc0) {
                // Example: 0xDF 0xFF gives 0x1FFF = 8191. That is at least 4096, so signed returns
                // 8191 - 8192 = -1.
                res.add(text(signed(((enc & 0x1f) << 8) | (buf.get() & 0xff), 13)));
            } else if ((enc & 0xf0) == 0xe0) {
                res.add(take(buf, ((enc & 0x0f) << 8) | (buf.get() & 0xff)));
            } else if (enc == 0xf0) {
                res.add(take(buf, buf.getInt()));
            } else if (enc == 0xf1) {
                res.add(text(buf.getShort()));
            } else if (enc == 0xf2) {
                res.add(text(signed(littleEndian(buf, 3), 24)));
            } else if (enc == 0xf3) {
                res.add(text(buf.getInt()));
            } else if (enc == 0xf4) {
                res.add(text(buf.getLong()));
            }
            // Each entry ends with its own length (encoding plus data) stored for reverse walks.
            // Its size follows from that length, so it is skipped rather than parsed.
            int entryLen = buf.position() - start;
            buf.position(buf.position() + backLenSize(entryLen));
        }
    }

    /**
     * Each backlen byte carries 7 bits of the length. For example, an entry of 200 bytes needs 2
     * bytes.
     */
    private static int backLenSize(int len) {
        if (len <= 127) return 1;
        if (len < 16383) return 2;
        if (len < 2097151) return 3;
        if (len < 268435455) return 4;
        return 5;
    }

    /**
     * The header is the element width in bytes and the count, both little-endian. A width other
     * than 2 or 4 is read as 8.
     */
    private static void intset(byte[] data, List<byte[]> res) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int width = buf.getInt();
        int count = buf.getInt();
        for (int i = 0; i < count; i++) {
            res.add(text(width == 2 ? buf.getShort() : width == 4 ? buf.getInt() : buf.getLong()));
        }
    }

    /**
     * A length past the end of the buffer throws BufferUnderflowException.
     */
    private static byte[] take(ByteBuffer buf, int len) {
        byte[] res = new byte[len];
        buf.get(res);
        return res;
    }

    /**
     * Builds the value least significant byte first. It serves the 3-byte integers, for which
     * ByteBuffer has no getter.
     */
    private static long littleEndian(ByteBuffer buf, int size) {
        long val = 0;
        for (int i = 0; i < size; i++) {
            val |= (long) (buf.get() & 0xff) << (8 * i);
        }
        return val;
    }

    /**
     * Two's complement for a value of the given bit width. Example: the 24-bit value 0xFFFFFE =
     * 16777214 gives 16777214 - 16777216 = -2.
     */
    private static long signed(long val, int bits) {
        return val >= 1L << (bits - 1) ? val - (1L << bits) : val;
    }
}
