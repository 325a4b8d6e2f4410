/*
 * Describes one card field as a protobuf-nano message: a linked attribute number, repeated
 * ProtoBpmnCardLinkView entries, a style string and a mode number. Serialization passes the four
 * fields to ProtoWrite in declaration order, and mergeFrom reads them back by tag, sending tag 18
 * to readViews.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoBpmnCardField extends MessageNano {
  public int linkAttr;
  public ProtoBpmnCardLinkView[] views;
  public String style;
  /**
   * Template / AuxOfTemplate
   */
  public int mode;

  public ProtoBpmnCardField() {
    linkAttr = 0;
    views = ProtoBpmnCardLinkView.emptyArray();
    style = "";
    mode = 0;
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, linkAttr, views, style, mode);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(linkAttr, views, style, mode);
  }

  @Override
  public ProtoBpmnCardField mergeFrom(CodedInputByteBufferNano input) throws IOException {
    return ProtoRead.of(input, this).withInt(8, val -> linkAttr = val).withField(18, this::readViews).withString(26, val -> style = val).withInt(32, val -> mode = val).read();
  }

  private void readViews(CodedInputByteBufferNano input) {
    // Passes the same tag 18, the current views array and the ProtoBpmnCardLinkView factories to
    // ProtoRead.readArray, whose result replaces views.
    views = ProtoRead.readArray(input, 18, views, ProtoBpmnCardLinkView[]::new, ProtoBpmnCardLinkView::new, ProtoBpmnCardLinkView::emptyArray);
  }
}
