/*
 * A display-level condition as a protobuf-nano message: a comparison string, column type, operator
 * and column numbers, isVal and isAnd flags, and an order number, as fields 1 to 7. The three
 * methods keep the same field order, and emptyArray lazily supplies a shared zero-length array.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoFaceCond extends MessageNano {
  /**
   * Значение для сравнения
   */
  public String val;
  public int colType;
  public int op;
  public int col;
  /**
   * AtpVal - Alt type pos value
   */
  public boolean isVal;
  public boolean isAnd;
  public int order;
  static ProtoFaceCond[] emptyArray() {
    return ProtoWrite.lockEmptyArray(emptyArray, () -> {
      if (emptyArray == null) {
        emptyArray = new ProtoFaceCond[0];
      }
      return emptyArray;
    });
  }

  public ProtoFaceCond() {
    val = "";
    colType = 0;
    op = 0;
    col = 0;
    isVal = false;
    isAnd = false;
    order = 0;
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, val, colType, op, col, isVal, isAnd, order);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(val, colType, op, col, isVal, isAnd, order);
  }

  @Override
  public ProtoFaceCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // The first lambda names its parameter vl because a parameter named val would shadow the
    // field, which would turn the assignment into the parameter assigning itself.
    return ProtoRead.of(input, this).withString(10, vl -> val = vl).withInt(16, val -> colType = val).withInt(24, val -> op = val).withInt(32, val -> col = val).withBool(40, val -> isVal = val).withBool(48, val -> isAnd = val).withInt(56, val -> order = val).read();
  }
  private volatile static ProtoFaceCond[] emptyArray;
}
