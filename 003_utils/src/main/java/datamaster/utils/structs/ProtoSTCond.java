/*
 * Holds one condition record as a protobuf nano message: operand and value strings, integer op and
 * attribute codes, two flags, two repeated int lists, and ordering fields. writeTo and
 * computeSerializedSize hand the same twelve values, in the same sequence, to ProtoWrite.
 * mergeFrom registers one setter per wire tag on a ProtoRead builder and then runs it with read().
 * The static emptyArray supplies one shared zero-length array of this type.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoSTCond extends MessageNano {

    private static volatile ProtoSTCond[] emptyArray;

    /**
     * Returns a single zero-length instance; the supplier creates it only while the volatile field
     * is still null, then returns the stored array.
     */
    static ProtoSTCond[] emptyArray() {
        return ProtoWrite.lockEmptyArray(emptyArray, () -> {
            if (emptyArray == null) {
                emptyArray = new ProtoSTCond[0];
            }
            return emptyArray;
        });
    }

    public String operand = "", value = "";
    public int op = 0, atp = 0, attr = 0;
    public boolean isAnd = false;
    public boolean isTree = false;
    public int[] attrs = WireFormatNano.EMPTY_INT_ARRAY;
    public int type = 0;
    public int[] types = WireFormatNano.EMPTY_INT_ARRAY;
    public int statAttr = 0;
    public int order = 0;

    public ProtoSTCond() {
        // MessageNano treats -1 as a size not yet computed, so the first size query falls through
        // to computeSerializedSize.
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // ProtoWrite gets only values, no tags, so argument position is what ties each value to
        // its field; keep this order matched to the tags in mergeFrom.
        ProtoWrite.write(output, operand, value, op, atp, attr, isAnd, isTree, attrs, type, types, statAttr, order);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(operand, value, op, atp, attr, isAnd, isTree, attrs, type, types, statAttr, order);
    }

    @Override
    public ProtoSTCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // Each tag is field number times eight plus wire type. For example, 10 = 1·8+2 is field 1,
        // length-delimited (operand); 24 = 3·8+0 is field 3, varint (op); 96 = 12·8+0 is field 12
        // (order). attrs and types also pass their current arrays.
        return ProtoRead.of(input, this)
                .withString(   10, c -> operand = c)
                .withString(   18, c -> value = c)
                .withInt(      24, c -> op = c)
                .withInt(      32, c -> atp = c)
                .withInt(      40, c -> attr = c)
                .withBool(     48, c -> isAnd = c)
                .withBool(     56, c -> isTree = c)
                .withIntArray( 64, attrs, c-> attrs = c)
                .withInt(      72, c -> type = c)
                .withIntArray( 80, types, c -> types = c)
                .withInt(      88, c -> statAttr = c)
                .withInt(96, c -> order = c)
                .read();
    }
}
