/*
 * Describes a calculated attribute as a protobuf-nano message: five integers (attr, fun, funAttr,
 * type and col) as fields 1 to 5, then an expression string as field 6.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoCalcAttr extends MessageNano {
  public int attr;
  public int fun;
  public int funAttr;
  public int type;
  public int col;
  public String expression;

  public ProtoCalcAttr() {
    attr = 0;
    fun = 0;
    funAttr = 0;
    type = 0;
    col = 0;
    expression = "";
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, attr, fun, funAttr, type, col, expression);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(attr, fun, funAttr, type, col, expression);
  }

  @Override
  public ProtoCalcAttr mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // The five integers use varint tags 8 to 40 in steps of 8. The expression string is
    // length-delimited, so its tag is 6*8+2 = 50.
    return ProtoRead.of(input, this).withInt(8, val -> attr = val).withInt(16, val -> fun = val).withInt(24, val -> funAttr = val).withInt(32, val -> type = val).withInt(40, val -> col = val).withString(50, val -> expression = val).read();
  }
}
