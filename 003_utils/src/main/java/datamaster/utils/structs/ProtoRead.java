/*
 * Decodes protobuf nano messages through a per-message table that maps each full wire tag to a
 * reader lambda. A message's mergeFrom builds one with of, registers its fields with the with
 * methods, and then calls read once. read pulls tags until the input ends and sends each tag to
 * its reader or skips it. Each reader catches its own exceptions and stores a fallback such as 0,
 * an empty string or an empty array instead of failing the parse. The static readArray and
 * readMessage helpers serve nested message fields.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

class ProtoRead<T> {
  private final CodedInputByteBufferNano input;
  private final T item;
  /**
   * Keyed by the full tag, which is the field number times 8 plus the wire type. A known field
   * arriving with a different wire type is therefore not matched and is skipped as unknown.
   */
  private final Map<Integer, Consumer<CodedInputByteBufferNano>> mpRead = new HashMap<>();

  public static <T> ProtoRead<T> of(CodedInputByteBufferNano input, T item) {
    return new ProtoRead<>(input, item);
  }

  private ProtoRead(CodedInputByteBufferNano input, T item) {
    this.input = input;
    this.item = item;
  }

  public ProtoRead<T> withInt(int tag, Consumer<Integer> reader) {
    mpRead.put(tag, input -> reader.accept(readInt()));
    return this;
  }

  public ProtoRead<T> withIntArray(int tag, int[] lst, Consumer<int[]> reader) {
    final int[][] cur = {lst};
    mpRead.put(tag, input -> reader.accept(cur[0] = readIntArray(tag, cur[0])));
    // tag + 2 turns varint wire type 0 into length-delimited type 2 for the same field, so 8
    // becomes 10. That is the packed form of the list.
    mpRead.put(tag + 2, input -> reader.accept(cur[0] = readIntArrayVariant(cur[0])));
    return this;
  }

  public ProtoRead<T> withLong(int tag, Consumer<Long> reader) {
    mpRead.put(tag, input -> reader.accept(readLong()));
    return this;
  }

  public ProtoRead<T> withString(int tag, Consumer<String> reader) {
    mpRead.put(tag, input -> reader.accept(readString()));
    return this;
  }

  public ProtoRead<T> withBytes(int tag, Consumer<byte[]> reader) {
    mpRead.put(tag, input -> reader.accept(readBytes()));
    return this;
  }

  public ProtoRead<T> withBool(int tag, Consumer<Boolean> reader) {
    mpRead.put(tag, input -> reader.accept(readBool()));
    return this;
  }

  public ProtoRead<T> withField(int tag, Consumer<CodedInputByteBufferNano> reader) {
    mpRead.put(tag, reader);
    return this;
  }

  public ProtoRead<T> withBytesArray(int tag, byte[][] lst, Consumer<byte[][]> reader) {
    final byte[][][] cur = {lst};
    mpRead.put(tag, input -> reader.accept(cur[0] = readBytesArray(tag, cur[0])));
    return this;
  }

  public ProtoRead<T> withStringArray(int tag, String[] lst, Consumer<String[]> reader) {
    final String[][] cur = {lst};
    mpRead.put(tag, input -> reader.accept(cur[0] = readStringArray(tag, cur[0])));
    return this;
  }

  public T read() throws IOException {
    for (; ; ) {
      int tag = input.readTag();
      if (tag == 0) {
        // Done.
        break;
      }
      if (mpRead.containsKey(tag)) {
        // Only the reader for this tag runs, and it consumes the value that follows the tag
        // already read here.
        mpRead.get(tag).accept(input);
      } else if (!WireFormatNano.parseUnknownField(input, tag)) {
        // Unknown field could not be skipped, stop parsing.
        break;
      }
    }

    return item;
  }

  /**
   * A read error yields 0 so that one damaged value does not abort the rest of the message. The
   * readers below follow the same pattern with 0L, an empty string, empty bytes and false.
   */
  private int readInt() {
    try {
      return input.readInt32();
    } catch (Exception ex) {
      return 0;
    }
  }

  private long readLong() {
    try {
      return input.readInt64();
    } catch (Exception ex) {
      return 0L;
    }
  }

  private String readString() {
    try {
      return input.readString();
    } catch (Exception ex) {
      return "";
    }
  }

  private byte[] readBytes() {
    try {
      return input.readBytes();
    } catch (Exception ex) {
      return WireFormatNano.EMPTY_BYTES;
    }
  }

  private boolean readBool() {
    try {
      return input.readBool();
    } catch (Exception ex) {
      return false;
    }
  }

  private int[] readIntArray(int tag, int[] oldArray) {
    try {
      // Counts this entry and the directly following entries with the same tag, then rewinds, so
      // the values can be read in one pass. Example: three tag-8 entries 5, 6 and 7 added to an
      // array of 2 give an array of length 5, with 5, 6 and 7 at indexes 2 to 4.
      int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, tag);
      int i = oldArray == null ? 0 : oldArray.length;
      int[] newArray = new int[i + arrayLength];
      if (i != 0) {
        System.arraycopy(oldArray, 0, newArray, 0, i);
      }
      for (; i < newArray.length - 1; i++) {
        newArray[i] = input.readInt32();
        // Consumes the repeated tag of the next element. The last element is read after the loop
        // without this step, which leaves the following tag for read().
        input.readTag();
      }
      newArray[i] = input.readInt32();
      return newArray;
    } catch (Exception ex) {
      // Any failure also drops the values collected earlier, leaving the field empty.
      return WireFormatNano.EMPTY_INT_ARRAY;
    }
  }

  // packed encoding: count the values first, then rewind and read them
  private int[] readIntArrayVariant(int[] oldArray) {
    int limit = -1;
    try {
      int length = input.readRawVarint32();
      limit = input.pushLimit(length);
      int arrayLength = 0;
      int startPos = input.getPosition();
      // Counting first, inside the pushed limit, sizes the array exactly, because varints have no
      // fixed width.
      while (input.getBytesUntilLimit() > 0) {
        input.readInt32();
        arrayLength++;
      }
      input.rewindToPosition(startPos);
      int i = oldArray == null ? 0 : oldArray.length;
      int[] newArray = new int[i + arrayLength];
      if (i != 0) {
        System.arraycopy(oldArray, 0, newArray, 0, i);
      }
      for (; i < newArray.length; i++) {
        newArray[i] = input.readInt32();
      }
      // Restores the outer limit so that the rest of the message can be read.
      input.popLimit(limit);
      return newArray;
    } catch (Exception ex) {
      if (limit != -1) {
        // Skips the rest of the packed bytes and restores the outer limit.
        try {
          input.skipRawBytes(input.getBytesUntilLimit());
        } catch (Exception ignored) {
        }
        input.popLimit(limit);
      }
      return WireFormatNano.EMPTY_INT_ARRAY;
    }
  }

  private String[] readStringArray(int tag, String[] oldArray) {
    try {
      int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, tag);
      int i = oldArray == null ? 0 : oldArray.length;
      String[] newArray = new String[i + arrayLength];
      if (i != 0) {
        System.arraycopy(oldArray, 0, newArray, 0, i);
      }
      for (; i < newArray.length - 1; i++) {
        newArray[i] = input.readString();
        input.readTag();
      }
      newArray[i] = input.readString();
      return newArray;
    } catch (Exception ex) {
      return WireFormatNano.EMPTY_STRING_ARRAY;
    }
  }

  private byte[][] readBytesArray(int tag, byte[][] oldArray) {
    try {
      int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, tag);
      int i = oldArray == null ? 0 : oldArray.length;
      byte[][] newArray = new byte[i + arrayLength][];
      if (i != 0) {
        System.arraycopy(oldArray, 0, newArray, 0, i);
      }
      for (; i < newArray.length - 1; i++) {
        newArray[i] = input.readBytes();
        input.readTag();
      }
      newArray[i] = input.readBytes();
      return newArray;
    } catch (Exception ex) {
      return WireFormatNano.EMPTY_BYTES_ARRAY;
    }
  }

  /**
   * Reads one length-delimited message into mVal, creating it with initMessage when mVal is null.
   * Any failure returns null instead of the message.
   */
  static <T extends MessageNano> T readMessage(CodedInputByteBufferNano input, T mVal, Supplier<T> initMessage) {
    try {
      if (mVal == null)
        mVal = initMessage.get();
      input.readMessage(mVal);
      return mVal;
    } catch (Exception ex) {
      return null;
    }
  }

  static <T extends MessageNano> T[] readArray(CodedInputByteBufferNano input, int tag, T[] oldArray, Function<Integer, T[]> initArray, Supplier<T> initElem, Supplier<T[]> initEmpty) {
    try {
      int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, tag);
      int i = oldArray == null ? 0 : oldArray.length;
      // initArray builds an array of the caller's element type.
      T[] newArray = initArray.apply(i + arrayLength);
      if (i != 0) {
        System.arraycopy(oldArray, 0, newArray, 0, i);
      }
      for (; i < newArray.length - 1; i++) {
        newArray[i] = initElem.get();
        input.readMessage(newArray[i]);
        input.readTag();//读入标签 因为其后可能还有
      }
      newArray[i] = initElem.get();//最后一个
      input.readMessage(newArray[i]);
      return newArray;
    } catch (Exception ex) {
      // On failure, the caller's shared empty array replaces the whole field, including earlier
      // elements.
      return initEmpty.get();
    }
  }
}
