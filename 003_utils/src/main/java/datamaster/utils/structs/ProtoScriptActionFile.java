/*
 * Holds one file operation inside a script action: source and destination object, type and
 * cell-position codes, an action code, a spare integer and an order. All nine fields are integers.
 * They are written positionally through ProtoWrite and read back through a ProtoRead builder keyed
 * by wire tag. emptyArray provides the shared zero-length default used by
 * ProtoScriptAction.fileConds.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoScriptActionFile extends MessageNano {
    private static volatile ProtoScriptActionFile[] emptyArray;

    /**
     * The supplier creates the array only when the volatile field is still null, so later calls
     * return the same instance.
     */
    static ProtoScriptActionFile[] emptyArray() {
        return ProtoWrite.lockEmptyArray(emptyArray, () -> {
            if (emptyArray == null) {
                emptyArray = new ProtoScriptActionFile[0];
            }
            return emptyArray;
        });
    }

    public int sourceObject = 0, sourceType = 0, sourceCellPos = 0;
    public int destObject = 0, destType = 0, destCellPos = 0;
    public int action = 0, intParam = 0, order = 0;

    public ProtoScriptActionFile() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // The source trio, then the destination trio, then action, intParam and order; the
        // position of each value must match its tag in mergeFrom.
        ProtoWrite.write(output, sourceObject, sourceType, sourceCellPos, destObject, destType, destCellPos, action, intParam, order);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(sourceObject, sourceType, sourceCellPos, destObject, destType, destCellPos, action, intParam, order);
    }

    @Override
    public ProtoScriptActionFile mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Tags run 8 to 72 in steps of eight: fields 1 through 9, all varint (wire type 0).
        return ProtoRead.of(input, this)
                .withInt(   8, c -> sourceObject = c)
                .withInt(   16, c -> sourceType = c)
                .withInt(   24, c -> sourceCellPos = c)
                .withInt(   32, c -> destObject = c)
                .withInt(   40, c -> destType = c)
                .withInt(   48, c -> destCellPos = c)
                .withInt(   56, c -> action = c)
                .withInt(   64, c -> intParam = c)
                .withInt(   72, c -> order = c)
                .read();
    }
}
