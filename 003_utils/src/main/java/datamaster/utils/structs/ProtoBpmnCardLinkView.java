/*
 * A message of two integers, type as field 1 and view as field 2, used as the repeated element
 * inside ProtoBpmnCardField.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoBpmnCardLinkView extends MessageNano {
  /**
   * or LinkInfo
   */
  public int type;
  /**
   * or LinkView
   */
  public int view;
  /**
   * Returns one shared zero-length array. The lambda creates it only while the static field is
   * still null, so the empty views default in ProtoBpmnCardField is the same instance each time.
   */
  static ProtoBpmnCardLinkView[] emptyArray() {
    return ProtoWrite.lockEmptyArray(emptyArray, () -> {
      if (emptyArray == null) {
        emptyArray = new ProtoBpmnCardLinkView[0];
      }
      return emptyArray;
    });
  }

  public ProtoBpmnCardLinkView() {
    type = 0;
    view = 0;
    // -1 tells MessageNano that the serialized size has not been computed yet.
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, type, view);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(type, view);
  }

  @Override
  public ProtoBpmnCardLinkView mergeFrom(CodedInputByteBufferNano input) throws IOException {
    return ProtoRead.of(input, this).withInt(8, val -> type = val).withInt(16, val -> view = val).read();
  }
  private volatile static ProtoBpmnCardLinkView[] emptyArray;
}
