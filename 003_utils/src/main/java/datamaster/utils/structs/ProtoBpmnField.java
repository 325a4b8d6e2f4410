/*
 * Describes one form input as a protobuf-nano message: a type number, default value, variable
 * name, notes, caption, icon and option byte blobs, and a required flag. writeTo,
 * computeSerializedSize and mergeFrom all walk the eight fields in the same order, fields 1 to 8,
 * and the lazily created empty array is the default for ProtoBpmnForm.fields.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoBpmnField extends MessageNano {
  public int type;
  public String defValue;
  public String var;
  public String notes;
  public String caption;
  public byte[] icon;
  public byte[] option;
  public boolean required;
  static ProtoBpmnField[] emptyArray() {
    return ProtoWrite.lockEmptyArray(emptyArray, () -> {
      if (emptyArray == null) {
        emptyArray = new ProtoBpmnField[0];
      }
      return emptyArray;
    });
  }

  public ProtoBpmnField() {
    type = 0;
    defValue = "";
    var = "";
    notes = "";
    caption = "";
    icon = WireFormatNano.EMPTY_BYTES;
    option = WireFormatNano.EMPTY_BYTES;
    required = false;
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, type, defValue, var, notes, caption, icon, option, required);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(type, defValue, var, notes, caption, icon, option, required);
  }

  @Override
  public ProtoBpmnField mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // Strings and byte blobs use wire type 2, so field 6 (icon) is tag 50 and field 7 (option) is
    // tag 58. The required flag is field 8, read as the varint tag 64.
    return ProtoRead.of(input, this).withInt(8, val -> type = val).withString(18, val -> defValue = val).withString(26, val -> var = val).withString(34, val -> notes = val).withString(42, val -> caption = val).withBytes(50, val -> icon = val).withBytes(58, val -> option = val).withBool(64, val -> required = val).read();
  }
  private volatile static ProtoBpmnField[] emptyArray;
}
