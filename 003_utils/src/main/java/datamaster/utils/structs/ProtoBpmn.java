/*
 * Holds one process definition as a protobuf-nano message: an integer id, name and notes text, raw
 * icon bytes, repeated nested ProtoBpmnVar and ProtoBpmnForm messages, and an active flag. writeTo
 * and computeSerializedSize hand the fields to ProtoWrite in one fixed order, and mergeFrom sends
 * each wire tag to a setter through ProtoRead.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoBpmn extends MessageNano {
  public int id;
  public String name;
  public String notes;
  public byte[] icon;
  public ProtoBpmnVar[] vars;
  public ProtoBpmnForm[] forms;
  public boolean active;

  public ProtoBpmn() {
    id = 0;
    name = "";
    notes = "";
    icon = WireFormatNano.EMPTY_BYTES;
    vars = ProtoBpmnVar.emptyArray();
    forms = ProtoBpmnForm.emptyArray();
    active = false;
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, id, name, notes, icon, vars, forms, active);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(id, name, notes, icon, vars, forms, active);
  }

  @Override
  public ProtoBpmn mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // Each tag is the field number times eight plus the wire type: 8 is field 1 as a varint, 18 is
    // field 2 length-delimited, and 56 is field 7 as a varint. The repeated message fields at tags
    // 42 and 50 go through the read helpers below.
    return ProtoRead.of(input, this).withInt(8, val -> id = val).withString(18, val -> name = val).withString(26, val -> notes = val).withBytes(34, val -> icon = val).withField(42, this::readVars).withField(50, this::readForms).withBool(56, val -> active = val).read();
  }

  private void readVars(CodedInputByteBufferNano input) {
    vars = ProtoRead.readArray(input, 42, vars, ProtoBpmnVar[]::new, ProtoBpmnVar::new, ProtoBpmnVar::emptyArray);
  }
  private void readForms(CodedInputByteBufferNano input) {
    forms = ProtoRead.readArray(input, 50, forms, ProtoBpmnForm[]::new, ProtoBpmnForm::new, ProtoBpmnForm::emptyArray);
  }
}
