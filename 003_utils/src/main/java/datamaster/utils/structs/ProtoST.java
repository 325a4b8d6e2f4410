/*
 * Bundles two int lists, repeated ProtoSTCond conditions and a byte parameter into one protobuf
 * nano message. Both int lists accept packed and unpacked encodings through withIntArray.
 * readQuery reads the conditions as a run of nested messages.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoST extends MessageNano {
  public int[] types = WireFormatNano.EMPTY_INT_ARRAY; // 节点集合
  public int[] treeTypes = WireFormatNano.EMPTY_INT_ARRAY; // 树类型集合
  public ProtoSTCond[] query = ProtoSTCond.emptyArray();//查询条件
  /**
   * Package-private, but still serialized as field 4, tag 34.
   */
  byte[] bytesParam = WireFormatNano.EMPTY_BYTES;

  public ProtoST() {
    cachedSize = -1;
  }

  @Override public void writeTo(CodedOutputByteBufferNano output)
      throws IOException {
    ProtoWrite.write(output, types, treeTypes, query, bytesParam);
  }

  @Override protected int computeSerializedSize() {
    return ProtoWrite.size(types, treeTypes, query, bytesParam);
  }

  @Override public ProtoST mergeFrom(CodedInputByteBufferNano input)
      throws IOException {
    // types uses tags 8 and 10, and treeTypes uses tags 16 and 18, so neither packed tag collides
    // with query's tag 26.
    return ProtoRead.<ProtoST> of(input, this)
        .withIntArray(8, types, val -> types = val)
        .withIntArray(16, treeTypes, val -> treeTypes = val)
        .withField(26, this::readQuery)
        .withBytes(34, val -> bytesParam = val)
        .read();
  }

  private void readQuery(CodedInputByteBufferNano input) {
    // Appends to the conditions already held. A read error leaves the shared empty ProtoSTCond
    // array.
    query = ProtoRead.readArray(input, 26, query, ProtoSTCond[]::new, ProtoSTCond::new, ProtoSTCond::emptyArray);
  }

}
