/*
 * Carries one process task as a flat protobuf-nano message of fourteen scalar fields. These are
 * id, user and model numbers, guid and name strings, start, due and end dates as longs, a form
 * name, a priority, and variables kept as raw bytes. With no nested messages, writeTo,
 * computeSerializedSize and mergeFrom simply list the fields in the same order, numbered 1 to 14.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoBpmnTask extends MessageNano {
  public int id;
  public long user;
  public int model;
  public String bpmnGuid;
  public String bpmnName;
  public String guid;
  public String name;
  public String startUser;
  public long startDate;
  public long dueDate;
  public String form;
  public int priority;
  /**
   * Variables are an opaque byte blob here, not ProtoBpmnVar entries; mergeFrom stores whatever
   * bytes arrive under tag 106.
   */
  public byte[] vars;
  public long endDate;

  public ProtoBpmnTask() {
    id = 0;
    user = 0;
    model = 0;
    bpmnGuid = "";
    bpmnName = "";
    guid = "";
    name = "";
    startUser = "";
    startDate = 0;
    dueDate = 0;
    form = "";
    priority = 0;
    vars = WireFormatNano.EMPTY_BYTES;
    endDate = 0;
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, id, user, model, bpmnGuid, bpmnName, guid, name, startUser, startDate, dueDate, form, priority, vars, endDate);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(id, user, model, bpmnGuid, bpmnName, guid, name, startUser, startDate, dueDate, form, priority, vars, endDate);
  }

  @Override
  public ProtoBpmnTask mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // Worked tags: 106 is 13*8+2, the length-delimited field 13, and 112 is 14*8+0, the varint
    // endDate.
    return ProtoRead.of(input, this).withInt(8, val -> id = val).withLong(16, val -> user = val).withInt(24, val -> model = val).withString(34, val -> bpmnGuid = val).withString(42, val -> bpmnName = val).withString(50, val -> guid = val).withString(58, val -> name = val).withString(66, val -> startUser = val).withLong(72, val -> startDate = val).withLong(80, val -> dueDate = val).withString(90, val -> form = val).withInt(96, val -> priority = val).withBytes(106, val -> vars = val).withLong(112, val -> endDate = val).read();
  }
}
