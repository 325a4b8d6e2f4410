/*
 * A key/value pair of raw byte arrays as a protobuf-nano message, with key at tag 10 and value at
 * tag 18, used as the element of ProtoBytesPairList.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoBytesPair extends MessageNano {
  public byte[] key;
  public byte[] value;
  /**
   * Supplies the shared empty default for ProtoBytesPairList.list, creating it on the first call.
   */
  static ProtoBytesPair[] emptyArray() {
    return ProtoWrite.lockEmptyArray(emptyArray, () -> {
      if (emptyArray == null) {
        emptyArray = new ProtoBytesPair[0];
      }
      return emptyArray;
    });
  }

  public ProtoBytesPair() {
    key = WireFormatNano.EMPTY_BYTES;
    value = WireFormatNano.EMPTY_BYTES;
    // Both arrays start as WireFormatNano.EMPTY_BYTES, so neither is null before a read.
    cachedSize = -1;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    ProtoWrite.write(output, key, value);
  }

  @Override
  protected int computeSerializedSize() {
    return ProtoWrite.size(key, value);
  }

  @Override
  public ProtoBytesPair mergeFrom(CodedInputByteBufferNano input) throws IOException {
    return ProtoRead.of(input, this).withBytes(10, val -> key = val).withBytes(18, val -> value = val).read();
  }
  private volatile static ProtoBytesPair[] emptyArray;
}
