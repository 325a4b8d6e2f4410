/*
 * Decodes and encodes a formatting item: parallel color, font and fontColor string lists, a row
 * flag and nested ProtoFaceCond conditions. list turns stored byte arrays into items. It first
 * tries each array as a ProtoFaceDataOld wrapper whose data field carries the item, and otherwise
 * parses the array as an item itself.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProtoFaceItem extends MessageNano {
  public String[] color = WireFormatNano.EMPTY_STRING_ARRAY;
  public String[] font = WireFormatNano.EMPTY_STRING_ARRAY;
  public String[] fontColor = WireFormatNano.EMPTY_STRING_ARRAY;
  public boolean isRow = false;
  public ProtoFaceCond[] conds = new ProtoFaceCond[0];

  public ProtoFaceItem() {
    cachedSize = -1;
  }

  public static List<ProtoFaceItem> list(byte[][] bvis) {
    // Empty input, as DMUtils.isEmpty judges it, gives null rather than an empty list.
    if (DMUtils.isEmpty(bvis)) return null;
    List<byte[]> lBytes = StreamDM.arrayToList(bvis);
    List<ProtoFaceItem> l2 = new ArrayList<>();
    // An exception from the fallback parse below escapes to this outer try and ends the loop. The
    // items decoded before it are still returned.
    try {
      for (byte[] bd : lBytes) {
        try {
          ProtoFaceDataOld mi = ProtoFaceDataOld.parseFrom(bd);
          byte[] buf = DMUtils.toBytes(mi.data);
          // A converted payload of zero or one byte is treated as absent, and the outer bytes are
          // parsed as the item instead.
          if (buf != null && buf.length > 1)
            l2.add(parseFrom(buf));
          else
            l2.add(parseFrom(bd));
        } catch (Exception ex) {
          // When wrapper parsing fails, the raw bytes are tried as an item and kept only if they
          // hold at least one condition. Items taken through the wrapper path are kept with or
          // without conditions.
          ProtoFaceItem cgd = parseFrom(bd);
          if (cgd.conds.length > 0)
            l2.add(cgd);
        }
      }
    } catch (Exception e) {
    }
    return l2;
  }

  @Override public void writeTo(CodedOutputByteBufferNano output)
      throws IOException {
    ProtoWrite.write(output, color, font, fontColor, isRow, conds);
  }

  @Override protected int computeSerializedSize() {
    return ProtoWrite.size(color, font, fontColor, isRow, conds);
  }

  @Override public ProtoFaceItem mergeFrom(CodedInputByteBufferNano input)
      throws IOException {
    // color, font and fontColor are fields 1 to 3 (tags 10, 18, 26), isRow is field 4 (tag 32),
    // and conds is field 5 (tag 42), read through readConds.
    return ProtoRead.<ProtoFaceItem> of(input, this)
        .withStringArray(10, color, val -> color = val)
        .withStringArray(18, font, val -> font = val)
        .withStringArray(26, fontColor, val -> fontColor = val)
        .withBool(32, val -> isRow = val)
        .withField(42, this::readConds)
        .read();
  }

  private void readConds(CodedInputByteBufferNano input) {
    // Passes the current conds, so a later run of field 5 is appended to the conditions already
    // read.
    conds = ProtoRead.readArray(input, 42, conds, ProtoFaceCond[]::new, ProtoFaceCond::new, ProtoFaceCond::emptyArray);
  }

  public static ProtoFaceItem parseFrom(byte[] data)
      throws InvalidProtocolBufferNanoException {
    return mergeFrom(new ProtoFaceItem(), data);
  }
}
