/*
 * A repeated list of ProtoBytesPair entries under tag 10, with a static parseFrom that decodes a
 * byte buffer into a new instance.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoBytesPairList extends MessageNano {
  public ProtoBytesPair[] list;

  public ProtoBytesPairList() {
    list = ProtoBytesPair.emptyArray();
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    // As in ProtoBytesList, the Object cast passes the array as one argument instead of spreading
    // its elements.
    ProtoWrite.write(output, (Object)list);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size((Object)list);
  }

  @Override
  public ProtoBytesPairList mergeFrom(CodedInputByteBufferNano input) throws IOException {
    return ProtoRead.of(input, this).withField(10, this::readList).read();
  }

  private void readList(CodedInputByteBufferNano input) {
    // Hands tag 10, the current list and the ProtoBytesPair factories to ProtoRead.readArray,
    // whose result replaces list.
    list = ProtoRead.readArray(input, 10, list, ProtoBytesPair[]::new, ProtoBytesPair::new, ProtoBytesPair::emptyArray);
  }

  public static ProtoBytesPairList parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
    return MessageNano.mergeFrom(new ProtoBytesPairList(), data);
  }
}
