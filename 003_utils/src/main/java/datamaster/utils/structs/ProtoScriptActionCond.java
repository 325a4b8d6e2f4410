/*
 * Holds one condition attached to a script action: attribute, operator and mode codes, a string
 * value, and integer references to a value attribute and value object. It also holds an and/or
 * code, a spare integer and an order. Serialization sends the nine fields positionally to
 * ProtoWrite. mergeFrom binds each wire tag to its setter through ProtoRead. emptyArray supplies
 * the shared default for ProtoScriptAction.conds.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoScriptActionCond extends MessageNano {
    private static volatile ProtoScriptActionCond[] emptyArray;

    /**
     * Lazily creates one zero-length array, rechecking for null inside the supplier.
     */
    static ProtoScriptActionCond[] emptyArray() {
        return ProtoWrite.lockEmptyArray(emptyArray, () -> {
            if (emptyArray == null) {
                emptyArray = new ProtoScriptActionCond[0];
            }
            return emptyArray;
        });
    }

    public int attr = 0, op = 0, mode = 0;
    public String value = "";
    public int valueAttr = 0, valueObject = 0;
    public int andor = 0, intParam = 0, order = 0;

    public ProtoScriptActionCond() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Argument order must follow the tag sequence in mergeFrom, because no tags are passed
        // here.
        ProtoWrite.write(output, attr, op, mode, value, valueAttr, valueObject, andor, intParam, order);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(attr, op, mode, value, valueAttr, valueObject, andor, intParam, order);
    }

    @Override
    public ProtoScriptActionCond mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Only value is length-delimited: 34 = 4·8+2. Every other tag ends in wire type 0, for
        // example 72 = 9·8+0 for order.
        return ProtoRead.of(input, this)
                .withInt(       8, c-> attr = c)
                .withInt(      16, c-> op = c)
                .withInt(      24, c-> mode = c)
                .withString(   34, c-> value = c)
                .withInt(      40, c-> valueAttr = c)
                .withInt(      48, c-> valueObject = c)
                .withInt(      56, c-> andor = c)
                .withInt(      64, c-> intParam = c)
                .withInt(      72, c-> order = c)
                .read();
    }
}
