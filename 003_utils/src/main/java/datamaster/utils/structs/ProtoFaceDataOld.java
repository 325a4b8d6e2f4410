/*
 * Wraps an older record as a two-field protobuf nano message holding an integer id and a string
 * payload. ProtoFaceItem.list parses raw bytes with it first and, when data converts to usable
 * bytes, reads those bytes as the item itself. ProtoRead does the reading, and ProtoWrite does the
 * writing and sizing.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * @description 旧版本数据接口层
 */
public final class ProtoFaceDataOld extends MessageNano {
    public int id = 0;
    public String data = "";

    public ProtoFaceDataOld() {
        // -1 marks the serialized size as not yet computed, so MessageNano recomputes it on first
        // use.
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        ProtoWrite.write(output, id, data);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(id, data);
    }

    @Override
    public ProtoFaceDataOld mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // Tag 8 is field 1 as a varint and tag 18 is field 2 as length-delimited. Any other tag is
        // skipped.
        return ProtoRead.<ProtoFaceDataOld> of(input, this)
            .withInt(8, val -> id = val)
            .withString(18, val -> data = val)
            .read();
    }

    public static ProtoFaceDataOld parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoFaceDataOld(), data);
    }

}
