/*
 * Holds a report definition as a seven-field protobuf nano message: id, name, a template as text
 * and as raw bytes, an isWord flag, an order number and an XML string. ProtoRead reads the fields
 * under tags 8 to 58. ProtoWrite writes and sizes them from the same list.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ProtoReport extends MessageNano {
  public int id = 0;
  public String name = "";
  public String template = "";
  public byte[] templateBytes = WireFormatNano.EMPTY_BYTES;
  public boolean isWord = false;
  public int order = 0;
  public String xml = ""; // 报表定义XML

  public ProtoReport() {
    cachedSize = -1;
  }

  @Override public void writeTo(CodedOutputByteBufferNano output)
      throws IOException {
    ProtoWrite.write(output, id, name, template,
        templateBytes, isWord, order, xml);
  }

  @Override protected int computeSerializedSize() {
    return ProtoWrite.size(id, name, template,
        templateBytes, isWord, order, xml);
  }

  @Override public ProtoReport mergeFrom(CodedInputByteBufferNano input)
      throws IOException {
    // templateBytes is field 4, tag 34. The text and byte template fields are read independently,
    // so either one can be present without the other.
    return ProtoRead.<ProtoReport> of(input, this)
        .withInt(8, val -> id = val)
        .withString(18, val -> name = val)
        .withString(26, val -> template = val)
        .withBytes(34, val -> templateBytes = val)
        .withBool(40, val -> isWord = val)
        .withInt(48, val -> order = val)
        .withString(58, val -> xml = val)
        .read();
  }

}
