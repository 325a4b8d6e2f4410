/*
 * Holds one dictionary entry: an id, a name, two integer parameters, a string parameter and an
 * order. Serialization hands them to ProtoWrite in wire order, and parsing binds each tag to a
 * setter through ProtoRead.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoTableDict extends MessageNano {

    public int id = 0, intParam1 = 0;
    /**
     * Package-private, yet it is still written and read as field 4 (tag 32).
     */
    int intParam2 = 0;
    public String name = "", strParam = "";
    public int order = 0;

    public ProtoTableDict() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Wire order differs from declaration order: name is field 2 (tag 18) ahead of intParam1,
        // so this argument list follows the tags, not the fields above.
        ProtoWrite.write(output, id, name, intParam1, intParam2, strParam, order);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(id, name, intParam1, intParam2, strParam, order);
    }

    @Override
    public ProtoTableDict mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        return ProtoRead.of(input, this)
                .withInt(       8,  c -> id = c)
                .withString(    18, c -> name = c)
                .withInt(       24, c -> intParam1 = c)
                .withInt(       32, c -> intParam2 = c)
                .withString(    42, c -> strParam = c)
                .withInt(       48, c -> order = c)
                .read();
    }
}
