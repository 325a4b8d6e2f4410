/*
 * Holds a single repeated int field as a protobuf nano message. parseFrom is the public way in,
 * because the constructor is package-private.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoIntList extends MessageNano {
  public int[] list = WireFormatNano.EMPTY_INT_ARRAY;//列表

  ProtoIntList() {
    cachedSize = -1;
  }

  @Override public void writeTo(CodedOutputByteBufferNano output)
      throws IOException {
    ProtoWrite.write(output, new Object[]{list});
  }

  @Override protected int computeSerializedSize() {
    return ProtoWrite.size(new Object[]{list});
  }

  @Override public ProtoIntList mergeFrom(CodedInputByteBufferNano input)
      throws IOException {
    // Registering tag 8 also registers tag 10. The list is therefore read whether the writer used
    // one tag per value or the packed form.
    return ProtoRead.<ProtoIntList> of(input, this)
        .withIntArray(8, list, val -> list = val)
        .read();
  }

  public static ProtoIntList parseFrom(byte[] data)
      throws InvalidProtocolBufferNanoException {
    return mergeFrom(new ProtoIntList(), data);
  }
}
