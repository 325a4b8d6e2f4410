/*
 * Holds one object entry of a script: order and type codes, a repeated int list of types with
 * parallel-looking string names, and parent node and object references. It also holds an
 * all-levels flag and three caption or notes strings. writeTo and computeSerializedSize give the
 * ten values to ProtoWrite in tag order. mergeFrom registers setters, including two repeated-field
 * readers, on ProtoRead. emptyArray is the shared default for ProtoScript.objects.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoScriptObject extends MessageNano {
    private static volatile ProtoScriptObject[] emptyArray;

    /**
     * Returns one shared zero-length array, created only while the volatile field is null.
     */
    static ProtoScriptObject[] emptyArray() {
        return ProtoWrite.lockEmptyArray(emptyArray, () -> {
            if (emptyArray == null) {
                emptyArray = new ProtoScriptObject[0];
            }
            return emptyArray;
        });
    }

    public int order = 0, type = 0;
    /**
     * Both repeated fields start as the library's shared empty arrays instead of null.
     */
    public int[] types = WireFormatNano.EMPTY_INT_ARRAY;
    public String[] typeNames = WireFormatNano.EMPTY_STRING_ARRAY;
    public int parentNode = 0, parentObject = 0;
    public boolean allLevels = false;
    public String typeCaption = "";
    public String objectCaption = "";
    public String notes = "";

    public ProtoScriptObject() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Positional arguments; keep this order identical to the tag order in mergeFrom.
        ProtoWrite.write(output, order, type, types, typeNames, parentNode, parentObject, allLevels, typeCaption, objectCaption, notes);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(order, type, types, typeNames, parentNode, parentObject, allLevels, typeCaption, objectCaption, notes);
    }

    @Override
    public ProtoScriptObject mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // 24 = 3·8+0 reads types as varint entries. 34 = 4·8+2 reads typeNames as length-delimited
        // strings. Both readers get the current array, so what they add to depends on ProtoRead.
        return ProtoRead.of(input, this)
                .withInt(       8,  c -> order = c)
                .withInt(       16, c -> type = c)
                .withIntArray(  24, types, c -> types = c )
                .withStringArray(34,typeNames, c-> typeNames = c )
                .withInt(       40, c -> parentNode = c)
                .withInt(       48, c -> parentObject = c)
                .withBool(      56, c -> allLevels = c)
                .withString(    66, c -> typeCaption = c)
                .withString(    74, c -> objectCaption = c)
                .withString(    82, c -> notes = c)
                .read();
    }
}
