/*
 * Wraps a repeated list of byte arrays as a protobuf-nano message, with one field at tag 10 and a
 * static parseFrom.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoBytesList extends MessageNano {
  public byte[][] list;

  public ProtoBytesList() {
    list = WireFormatNano.EMPTY_BYTES_ARRAY;
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    // The cast to Object keeps the byte[][] as a single argument to the variadic call; passed
    // bare, Java would spread its elements as separate arguments.
    ProtoWrite.write(output, (Object)list);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size((Object)list);
  }

  @Override
  public ProtoBytesList mergeFrom(CodedInputByteBufferNano input) throws IOException {
    return ProtoRead.of(input, this).withBytesArray(10, list, val -> list = val).read();
  }

  public static ProtoBytesList parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
    // Starts from a new instance, so a field missing from data keeps its constructor default.
    // Malformed input raises InvalidProtocolBufferNanoException.
    return MessageNano.mergeFrom(new ProtoBytesList(), data);
  }
}
