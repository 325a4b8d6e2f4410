/*
 * A named form with notes and a repeated list of ProtoBpmnField entries, encoded as a
 * protobuf-nano message. mergeFrom reads name from tag 10 and notes from tag 18, and hands tag 26
 * to readFields, which rebuilds the fields array through ProtoRead.readArray.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoBpmnForm extends MessageNano {
  public String name;
  public String notes;
  public ProtoBpmnField[] fields;
  /**
   * Shared zero-length array used as the default forms value in ProtoBpmn. It is built on the
   * first call, while the static field is still null.
   */
  static ProtoBpmnForm[] emptyArray() {
    return ProtoWrite.lockEmptyArray(emptyArray, () -> {
      if (emptyArray == null) {
        emptyArray = new ProtoBpmnForm[0];
      }
      return emptyArray;
    });
  }

  public ProtoBpmnForm() {
    name = "";
    notes = "";
    fields = ProtoBpmnField.emptyArray();
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, name, notes, fields);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(name, notes, fields);
  }

  @Override
  public ProtoBpmnForm mergeFrom(CodedInputByteBufferNano input) throws IOException {
    return ProtoRead.of(input, this).withString(10, val -> name = val).withString(18, val -> notes = val).withField(26, this::readFields).read();
  }

  private void readFields(CodedInputByteBufferNano input) {
    fields = ProtoRead.readArray(input, 26, fields, ProtoBpmnField[]::new, ProtoBpmnField::new, ProtoBpmnField::emptyArray);
  }
  private volatile static ProtoBpmnForm[] emptyArray;
}
