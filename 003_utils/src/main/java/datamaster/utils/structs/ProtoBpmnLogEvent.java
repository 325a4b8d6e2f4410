/*
 * Records one logged process event as a protobuf-nano message: event text, a numeric code,
 * details, a date and user stored as longs, and repeated ProtoBpmnVar entries. The field order in
 * writeTo and computeSerializedSize matches the tag order in mergeFrom, and tag 50 goes to
 * readVars.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoBpmnLogEvent extends MessageNano {
  public String event;
  public int code;
  public String details;
  public long date;
  public long user;
  public ProtoBpmnVar[] vars;

  public ProtoBpmnLogEvent() {
    event = "";
    code = 0;
    details = "";
    date = 0;
    user = 0;
    vars = ProtoBpmnVar.emptyArray();
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, event, code, details, date, user, vars);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(event, code, details, date, user, vars);
  }

  @Override
  public ProtoBpmnLogEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // Here event is field 1 with tag 10. The date and user fields are 64-bit, so they are read
    // with withLong from tags 32 and 40 rather than with withInt.
    return ProtoRead.of(input, this).withString(10, val -> event = val).withInt(16, val -> code = val).withString(26, val -> details = val).withLong(32, val -> date = val).withLong(40, val -> user = val).withField(50, this::readVars).read();
  }

  private void readVars(CodedInputByteBufferNano input) {
    vars = ProtoRead.readArray(input, 50, vars, ProtoBpmnVar[]::new, ProtoBpmnVar::new, ProtoBpmnVar::emptyArray);
  }
}
