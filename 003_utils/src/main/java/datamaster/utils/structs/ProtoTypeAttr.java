/*
 * Holds one attribute's settings within a type: eight integer codes, a string parameter and an
 * optional nested ProtoCalcAttr message. writeTo and computeSerializedSize pass all ten values
 * positionally to ProtoWrite. mergeFrom maps integer and string tags to setters and sends tag 82
 * to readCalc, which decodes the embedded message through ProtoRead.readMessage.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoTypeAttr extends MessageNano {
    public int attr = 0, order = 0, intParam1 = 0, intParam2 = 0,
                        childMode = 0, linkAttr = 0, parentAttr = 0, childParam = 0;
    String strParam = "";
    /**
     * Starts as null rather than an empty instance, so ProtoWrite receives null when no calc was
     * set or read.
     */
    public ProtoCalcAttr calc = null;

    public ProtoTypeAttr() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Positional; calc is last because it is field 10 (tag 82 = 10·8+2).
        ProtoWrite.write(output, attr, order, intParam1, intParam2, childMode, linkAttr, parentAttr, childParam, strParam, calc);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(attr, order, intParam1, intParam2, childMode, linkAttr, parentAttr, childParam, strParam, calc);
    }

    @Override
    public ProtoTypeAttr mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        return ProtoRead.of(input, this)
                .withInt(8, c -> attr = c)
                .withInt(16, c -> order = c)
                .withInt(24, c -> intParam1 = c)
                .withInt(32, c -> intParam2 = c)
                .withInt(40, c -> childMode = c)
                .withInt(48, c -> linkAttr = c)
                .withInt(56, c -> parentAttr = c)
                .withInt(64, c -> childParam = c)
                .withString(74, c -> strParam = c)
                .withField(82, this::readCalc)
                .read();
    }

    private void readCalc(CodedInputByteBufferNano input) {
        // Passes the current calc along with a constructor, so readMessage has both the existing
        // instance and a way to create one when it is null.
        calc = ProtoRead.readMessage(input, calc, ProtoCalcAttr::new);
    }
}
