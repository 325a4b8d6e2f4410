/*
 * Carries a generic set of parameters as a protobuf nano message: three byte arrays, three ints
 * and two strings. The ints start at -1 and go to ProtoWrite wrapped in DefInt, while the bytes
 * and strings start empty. mergeFrom ties each field to its tag through ProtoRead.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public class ProtoOption extends MessageNano {
  public byte[] bytesParam1 = WireFormatNano.EMPTY_BYTES;
  public int intParam1 = -1;
  public int intParam2 = -1;
  public int intParam3 = -1;
  public String strParam1 = "";
  public String strParam2 = "";
  public byte[] bytesParam2 = WireFormatNano.EMPTY_BYTES;
  public byte[] bytesParam3 = WireFormatNano.EMPTY_BYTES;

  public ProtoOption() {
    cachedSize = -1;
  }

  @Override public void writeTo(CodedOutputByteBufferNano output)
      throws IOException {
    ProtoWrite.write(output, bytesParam1,
        ProtoWrite.DefInt.of(intParam1), ProtoWrite.DefInt.of(intParam2), ProtoWrite.DefInt.of(intParam3),
        strParam1, strParam2, bytesParam2, bytesParam3);
  }

  @Override protected int computeSerializedSize() {
    return ProtoWrite.size(bytesParam1,
        ProtoWrite.DefInt.of(intParam1), ProtoWrite.DefInt.of(intParam2), ProtoWrite.DefInt.of(intParam3),
        strParam1, strParam2, bytesParam2, bytesParam3);
  }

  @Override public ProtoOption mergeFrom(CodedInputByteBufferNano input)
      throws IOException {
    // Wire order differs from the grouping of the declarations. bytesParam1 is field 1 (tag 10),
    // the ints are fields 2 to 4 (tags 16, 24, 32) and the strings are fields 5 and 6 (tags 42,
    // 50). bytesParam2 and bytesParam3 are fields 7 and 8 (tags 58, 66).
    return ProtoRead.<ProtoOption> of(input, this)
        .withBytes(10, val -> bytesParam1 = val)
        .withInt(16, val -> intParam1 = val)
        .withInt(24, val -> intParam2 = val)
        .withInt(32, val -> intParam3 = val)
        .withString(42, val -> strParam1 = val)
        .withString(50, val -> strParam2 = val)
        .withBytes(58, val -> bytesParam2 = val)
        .withBytes(66, val -> bytesParam3 = val)
        .read();
  }

}
