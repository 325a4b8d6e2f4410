/*
 * A process variable as a protobuf-nano message of three strings, name, notes and start value,
 * read as fields 1 to 3 from tags 10, 18 and 26. It is the repeated element of ProtoBpmn.vars and
 * ProtoBpmnLogEvent.vars, and both default to the array from emptyArray.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoBpmnVar extends MessageNano {
  public String name;
  public String notes;
  public String startValue;
  /**
   * The static field starts null; the first call fills it with a zero-length array, and later
   * calls return that same array.
   */
  static ProtoBpmnVar[] emptyArray() {
    return ProtoWrite.lockEmptyArray(emptyArray, () -> {
      if (emptyArray == null) {
        emptyArray = new ProtoBpmnVar[0];
      }
      return emptyArray;
    });
  }

  public ProtoBpmnVar() {
    name = "";
    notes = "";
    startValue = "";
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, name, notes, startValue);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(name, notes, startValue);
  }

  @Override
  public ProtoBpmnVar mergeFrom(CodedInputByteBufferNano input) throws IOException {
    return ProtoRead.of(input, this).withString(10, val -> name = val).withString(18, val -> notes = val).withString(26, val -> startValue = val).read();
  }
  private volatile static ProtoBpmnVar[] emptyArray;
}
