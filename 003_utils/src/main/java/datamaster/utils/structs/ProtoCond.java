/*
 * A filter condition as a protobuf-nano message: operand and value strings, op and atp numbers,
 * isAnd and isTree flags, a repeated int array types, and type, statAttr and order numbers.
 * Besides the usual write, size and merge methods, static helpers use DMUtils to decode a list of
 * conditions from bytes, and a map from string keys to such lists.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ProtoCond extends MessageNano {
  public String operand;
  public String value;
  public int op;
  public int atp;
  public boolean isAnd;
  public boolean isTree;
  public int[] types;
  public int type;
  public int statAttr;
  public int order;

  public ProtoCond() {
    operand = "";
    value = "";
    op = 0;
    atp = 0;
    isAnd = false;
    isTree = false;
    types = WireFormatNano.EMPTY_INT_ARRAY;
    type = 0;
    statAttr = 0;
    order = 0;
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, operand, value, op, atp, isAnd, isTree, types, type, statAttr, order);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(operand, value, op, atp, isAnd, isTree, types, type, statAttr, order);
  }

  @Override
  public ProtoCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // The types array is tag 56, field 7 as varints. Unlike the scalar setters, withIntArray also
    // receives the current types array.
    return ProtoRead.of(input, this).withString(10, val -> operand = val).withString(18, val -> value = val).withInt(24, val -> op = val).withInt(32, val -> atp = val).withBool(40, val -> isAnd = val).withBool(48, val -> isTree = val).withIntArray(56, types, val -> types = val).withInt(64, val -> type = val).withInt(72, val -> statAttr = val).withInt(80, val -> order = val).read();
  }
  private volatile static ProtoCond[] emptyArray;

  static ProtoCond[] emptyArray() {
    return ProtoWrite.lockEmptyArray(emptyArray, () -> {
      if (emptyArray == null) {
        emptyArray = new ProtoCond[0];
      }
      return emptyArray;
    });
  }


  public static List<ProtoCond> list(byte[] bytes) {
    return DMUtils.toList(ProtoCond.class, bytes);
  }

  /**
   * Decodes buf into string keys with byte[] values, and returns null rather than an empty map
   * when DMUtils.isEmpty reports no entries. Otherwise it keeps each key and turns each value into
   * a condition list with list.
   */
  public static Map<String, List<ProtoCond>> map(byte[] buf) {
    Map<String, byte[]> mBytes = DMUtils.toMap(String.class, byte[].class, buf);
    if (DMUtils.isEmpty(mBytes))
      return null;
    return StreamMap.streamMap(mBytes).toMap(key -> key, ProtoCond::list);
  }
}
