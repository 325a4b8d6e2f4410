/*
 * Describes a tree node as an eight-field protobuf nano message: id, label, type, child flag, file
 * marker, mode, order and notes. id and type start at -1 rather than 0. They are the only values
 * handed to ProtoWrite wrapped in DefLong and DefInt.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class ProtoNode extends MessageNano {
  public long id = -1L;         //唯一id
  public String label = "";                //标记
  public int type = -1;        //节点类型
  public boolean hasChild = false;//是否有下级
  public String file = "";      //文件标记
  public int mode = 0;         //模式
  public int order = 0;        //排序号
  /**
   * Package-private, unlike the other fields, yet still written and read as field 8 (tag 66).
   */
  String notes = "";        //注释

  public ProtoNode() {
    cachedSize = -1;
  }

  @Override public void writeTo(CodedOutputByteBufferNano output)
      throws IOException {
    ProtoWrite.write(output,
        ProtoWrite.DefLong.of(id), label, ProtoWrite.DefInt.of(type), hasChild,
        file, mode, order, notes);
  }

  @Override protected int computeSerializedSize() {
    return ProtoWrite.size(ProtoWrite.DefLong.of(id), label, ProtoWrite.DefInt.of(type), hasChild,
        file, mode, order, notes);
  }

  @Override public ProtoNode mergeFrom(CodedInputByteBufferNano input)
      throws IOException {
    // id is read as a 64-bit varint under tag 8. A field missing from the input keeps its initial
    // value, such as -1 for id and type.
    return ProtoRead.<ProtoNode> of(input, this)
        .withLong(8, val -> id = val)
        .withString(18, val -> label = val)
        .withInt(24, val -> type = val)
        .withBool(32, val -> hasChild = val)
        .withString(42, val -> file = val)
        .withInt(48, val -> mode = val)
        .withInt(56, val -> order = val)
        .withString(66, val -> notes = val)
        .read();
  }

}
