/*
 * Serializes a flat list of values into protobuf nano wire format, taking each argument's position
 * plus one as its field number, and computes the matching encoded size. write and size share the
 * same type dispatch and skip rules: empty strings and arrays, false booleans, default numbers,
 * nulls and unrecognized types produce nothing. A caller can therefore use size to reserve space
 * and write to fill it. DefInt and DefLong carry an explicit default so callers choose which
 * number is omitted, and lockEmptyArray builds a lazy array under the library's shared init lock.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Supplier;

class ProtoWrite {

    /**
     * Argument order is the field layout: argc[0] becomes field 1, argc[1] field 2, and so on; a
     * null argument matches no branch, so its field number stays unused rather than shifting later
     * fields.
     */
    static void write(CodedOutputByteBufferNano output, Object... argc) throws IOException {
        for (int idx = 0; idx < argc.length; idx++) {
            Object val = argc[idx];
            int num = idx + 1;
            if (val instanceof String) {
                String sval = (String) val;
                if (DMUtils.isNotEmpty(sval)) {
                    output.writeString(num, sval);
                }
            } else if (val instanceof DefInt || val instanceof Integer) {
                // A bare Integer is treated as having default 0, so Integer 0 is skipped while
                // DefInt.of(0) is written.
                DefInt.write(output, val, num);
            } else if (val instanceof DefLong || val instanceof Long) {
                DefLong.write(output, val, num);
            } else if (val instanceof String[]) {
                // Each non-null element is written as its own unpacked entry under the same field
                // number.
                String [] sarray = (String[]) val;
                if (DMUtils.isNotEmpty(sarray)) {
                    for (String element : sarray) {
                        if (element != null) {
                            output.writeString(num, element);
                        }
                    }
                }
            } else if (val instanceof int[]) {
                // Ints are written unpacked, one tag per element, and zeros are included.
                int [] iarray = (int[]) val;
                if (DMUtils.isNotEmpty(iarray)) {
                    for (int i1 : iarray) {
                        output.writeInt32(num, i1);
                    }
                }
            } else if (val instanceof byte[][]) {
                byte[][] barray = (byte[][]) val;
                if (DMUtils.isNotEmpty(barray)) {
                    for (byte[] bytes : barray) {
                        if (bytes != null) {
                            output.writeBytes(num, bytes);
                        }
                    }
                }
            } else if (val instanceof byte[]) {
                byte[] bval = (byte[]) val;
                // Only an array equal to WireFormatNano.EMPTY_BYTES is skipped; a null byte[]
                // never gets here because null fails instanceof.
                if (!Arrays.equals(bval, WireFormatNano.EMPTY_BYTES)) {
                    output.writeBytes(num, bval);
                }
            } else if (val instanceof Boolean) {
                Boolean bval = (Boolean) val;
                // false is the protobuf default, so only true is emitted.
                if (bval) {
                    output.writeBool(num, true);
                }
            } else if (val instanceof MessageNano) {
                // A single message is always written, with its tag and length, even when all of
                // its own fields are defaults.
                output.writeMessage(num, (MessageNano) val);
            } else if (val instanceof MessageNano[]) {
                MessageNano[] sarray = (MessageNano[]) val;
                if (DMUtils.isNotEmpty(sarray)) {
                    for (MessageNano messageNano : sarray) {
                        if (messageNano != null) {
                            output.writeMessage(num, messageNano);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums over the same positional fields as write, each branch mirroring the matching write
     * branch so the total equals the bytes written.
     */
    static int size(Object... argc) {
        return StreamDM.intRange(0, argc.length).mapToInt(idx -> {
            Object val = argc[idx.intValue()];
            int num = idx.intValue() + 1;
            if (val instanceof String) {
                String sval = (String) val;
                return DMUtils.isEmpty(sval) ? 0 : CodedOutputByteBufferNano.computeStringSize(num, sval);
            } else if (val instanceof DefInt || val instanceof Integer) {
                return DefInt.size(val, num);
            } else if (val instanceof DefLong || val instanceof Long) {
                return DefLong.size(val, num);
            } else if (val instanceof String[]) {
                String [] sarray = (String[]) val;
                if (DMUtils.isNotEmpty(sarray)) {
                    int dataCount = (int) StreamDM.streamDM(sarray).nonNull().count();
                    int dataSize = StreamDM.streamDM(sarray).nonNull().mapToInt(CodedOutputByteBufferNano::computeStringSizeNoTag).sum();
                    // Adds one byte per non-null element for the tag, which equals the real tag
                    // size only while num is at most 15; for example "ab" and "c" at field 1 give
                    // (3 + 2) + 2 = 7.
                    return dataSize + dataCount;
                }
            } else if (val instanceof int[]) {
                int [] sarray = (int[]) val;
                // Same one-byte-tag rule as for strings; each negative int costs ten bytes through
                // computeInt32SizeNoTag.
                return DMUtils.isEmpty(sarray) ? 0 : StreamDM.streamDM(sarray).mapToInt(CodedOutputByteBufferNano::computeInt32SizeNoTag).sum() + sarray.length;
            } else if (val instanceof byte[][]) {
                byte[][] barray = (byte[][]) val;
                if (DMUtils.isNotEmpty(barray)) {
                    int dataCount = (int) StreamDM.streamDM(barray).nonNull().count();
                    int dataSize = StreamDM.streamDM(barray).nonNull().mapToInt(CodedOutputByteBufferNano::computeBytesSizeNoTag).sum();
                    return dataSize + dataCount;
                }
            } else if (val instanceof byte[]) {
                byte[] bval = (byte[]) val;
                return Arrays.equals(bval, WireFormatNano.EMPTY_BYTES) ? 0 : CodedOutputByteBufferNano.computeBytesSize(num, bval);
            } else if (val instanceof Boolean) {
                Boolean bval = (Boolean) val;
                return bval ? CodedOutputByteBufferNano.computeBoolSize(num, true) : 0;
            } else if (val instanceof MessageNano) {
                return CodedOutputByteBufferNano.computeMessageSize(num, (MessageNano) val);
            } else if (val instanceof MessageNano[]) {
                MessageNano[] array = (MessageNano[]) val;
                // computeMessageSize already includes each element's tag, so no separate count is
                // added here.
                return DMUtils.isEmpty(array) ? 0 : StreamDM.streamDM(array).nonNull().mapToInt(messageNano -> CodedOutputByteBufferNano.computeMessageSize(num, messageNano)).sum();
            }
            // Reached by null, unrecognized types, and String[] or byte[][] arrays rejected by
            // DMUtils.isNotEmpty.
            return 0;
        }).sum();
    }

    /**
     * A non-null array comes back unchanged; otherwise init runs under InternalNano.LAZY_INIT_LOCK
     * and its result is returned without being stored, so the caller must keep it, or init runs
     * again on the next null.
     */
    static <T extends MessageNano> T[] lockEmptyArray(T[] array, Supplier<T[]> init) {
        if (array == null) {
            T[] nanos;
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                nanos = init.get();
            }
            return nanos;
        }
        return array;
    }

    /**
     * Pairs an int with the value treated as absent: of uses -1, so zero is written and -1 is
     * suppressed.
     */
    static class DefInt {

        static DefInt of(int value) {
            return new DefInt(value, -1);
        }

        final int value;
        final int def;
        private DefInt(int value, int def) {
            this.value = value;
            this.def = def;
        }

        private int size(int num) {
            return value == def ? 0 : CodedOutputByteBufferNano.computeInt32Size(num, value);
        }

        private void write(CodedOutputByteBufferNano output, int num) throws IOException {
            if (value != def) {
                output.writeInt32(num, value);
            }
        }

        private static int size(Object val, int num) {
            // Only DefInt or Integer are routed here by the dispatch in write and size, so the
            // cast cannot meet another type.
            DefInt di = val instanceof Integer ? new DefInt((int)val, 0) : (DefInt) val;
            return di.size(num);
        }

        private static void write(CodedOutputByteBufferNano output, Object val, int num) throws IOException {
            DefInt di = val instanceof Integer ? new DefInt((int)val, 0) : (DefInt) val;
            di.write(output, num);
        }
    }

    /**
     * 64-bit counterpart of DefInt with the same defaults: -1 from of, 0 for a bare Long.
     */
    static class DefLong {

        static DefLong of(long value) {
            return new DefLong(value, -1);
        }

        final long value;
        final long def;
        private DefLong(long value, long def) {
            this.value = value;
            this.def = def;
        }

        private int size(int num) {
            return value == def ? 0 : CodedOutputByteBufferNano.computeInt64Size(num, value);
        }

        private void write(CodedOutputByteBufferNano output, int num) throws IOException {
            if (value != def) {
                output.writeInt64(num, value);
            }
        }

        private static int size(Object val, int num) {
            // Example: Long 0L at field 2 sizes to 0 and writes nothing, while DefLong.of(0L)
            // costs 2 bytes, one for the tag and one for the value.
            DefLong di = val instanceof Long ? new DefLong((long)val, 0) : (DefLong) val;
            return di.size(num);
        }

        private static void write(CodedOutputByteBufferNano output, Object val, int num) throws IOException {
            DefLong di = val instanceof Long ? new DefLong((long)val, 0) : (DefLong) val;
            di.write(output, num);
        }
    }
}
