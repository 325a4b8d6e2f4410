/*
 * Holds one table column's settings: column index, width, column type, two integer parameters,
 * caption and string parameter, a sort code and an extra flag. The nine values go positionally to
 * ProtoWrite and are parsed back through a ProtoRead builder keyed by wire tag. emptyArray gives
 * the shared zero-length default that ProtoTable.cols starts with.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoTableCol extends MessageNano {

    private static volatile ProtoTableCol[] emptyArray;

    /**
     * Creates one zero-length array while the volatile field is null and returns it on every later
     * call.
     */
    static ProtoTableCol[] emptyArray() {
        return ProtoWrite.lockEmptyArray(emptyArray, () -> {
            if (emptyArray == null) {
                emptyArray = new ProtoTableCol[0];
            }
            return emptyArray;
        });
    }

    public int col = 0, width = 0, coltype = 0;
    public int intParam1 = 0;
    public int intParam2 = 0;
    public String caption = "", strParam = "";
    public int sort = 0;
    public boolean isExtra = false;

    public ProtoTableCol() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // No tags are passed, so each value's position must match its tag in mergeFrom.
        ProtoWrite.write(output, col, width, coltype, intParam1, intParam2, caption, strParam, sort, isExtra);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(col, width, coltype, intParam1, intParam2, caption, strParam, sort, isExtra);
    }

    @Override
    public ProtoTableCol mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // 50 = 6·8+2 and 58 = 7·8+2 are the string fields caption and strParam. 72 = 9·8+0 reads
        // isExtra as a varint boolean.
        return ProtoRead.of(input, this)
                .withInt(       8,  c -> col = c)
                .withInt(       16, c -> width = c)
                .withInt(       24, c -> coltype = c)
                .withInt(       32, c -> intParam1 = c)
                .withInt(       40, c -> intParam2 = c)
                .withString(    50, c -> caption = c)
                .withString(    58, c -> strParam = c)
                .withInt(       64, c -> sort = c)
                .withBool(      72, c -> isExtra = c)
                .read();
    }
}
