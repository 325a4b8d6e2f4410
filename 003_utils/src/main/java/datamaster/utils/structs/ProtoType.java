package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * Holds a named type entry with an id, a string parameter, a boolean flag and an order. The five
 * values are written positionally through ProtoWrite and read back through ProtoRead by wire tag.
 * The static OF factory builds an instance from just an id and a name.
 */
public class ProtoType extends MessageNano {
    public String name = "";
    public int id = 0;
    public String strParam = "";
    public boolean boolParam = false;
    public int order = 0;

    public ProtoType() {
        cachedSize = -1;
    }

    /**
     * Sets only id and name; strParam, boolParam and order keep their defaults of "", false and 0.
     */
    public static ProtoType OF (int id, String name) {
        ProtoType ti = new ProtoType();
        ti.id = id;
        ti.name = name;
        return ti;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Name comes first because it is field 1 (tag 10); keep this order aligned with mergeFrom.
        ProtoWrite.write(output, name, id, strParam, boolParam, order);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(name, id, strParam, boolParam, order);
    }

    @Override
    public ProtoType mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // 10 and 26 are length-delimited fields 1 and 3. 16, 32 and 40 are varint fields 2, 4 and
        // 5.
        return ProtoRead.of(input, this)
                .withString( 10, c-> name = c)
                .withInt(    16, c-> id = c)
                .withString( 26, c-> strParam = c)
                .withBool(   32, c-> boolParam = c)
                .withInt(    40, c-> order = c)
                .read();
    }
}
