/*
 * Holds a table layout: a list of ProtoTableCol column messages, raw byte blobs for sorts,
 * parameters and menu, a repeated list of byte blobs, and an integer parameter. Serialization
 * passes the six values to ProtoWrite in tag order. Parsing sends the column tag to readCols,
 * which rebuilds the array through ProtoRead.readArray, and maps the byte and int tags to setters.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoTable extends MessageNano {

    public ProtoTableCol[] cols = ProtoTableCol.emptyArray();
    public byte[] sorts = WireFormatNano.EMPTY_BYTES;
    /**
     * Each element is a separate byte blob stored as its own repeated entry under tag 26.
     */
    public byte[][] faceData = WireFormatNano.EMPTY_BYTES_ARRAY;
    public byte[] bytesParam = WireFormatNano.EMPTY_BYTES;
    public byte[] menu = WireFormatNano.EMPTY_BYTES;
    public int intParam = 0;

    public ProtoTable() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        ProtoWrite.write(output, cols, sorts, faceData, bytesParam, menu, intParam);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(cols, sorts, faceData, bytesParam, menu, intParam);
    }

    @Override
    public ProtoTable mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // 10, 18, 26, 34 and 42 are fields 1 to 5, all wire type 2 (length-delimited). Only 48 =
        // 6·8+0 is a varint.
        return ProtoRead.of(input, this)
                .withField(10, this::readCols)
                .withBytes(18, c -> sorts = c)
                .withBytesArray(26, faceData, c -> faceData = c)
                .withBytes(34, c -> bytesParam = c)
                .withBytes(42, c -> menu = c)
                .withInt(48, c -> intParam = c)
                .read();
    }

    private void readCols(CodedInputByteBufferNano input) {
        // Tag 10 must stay equal to the one registered in mergeFrom.
        cols = ProtoRead.readArray(input, 10, cols, ProtoTableCol[]::new, ProtoTableCol::new, ProtoTableCol::emptyArray);
    }
}
