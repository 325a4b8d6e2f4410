/*
 * Models one node of a search-condition tree. A node holds an attribute and its type, two string
 * values each with its own int flag, a column, negation, whole-word and case flags, an isAnd flag,
 * and child conditions of the same type. Children nest recursively and each is parsed by its own
 * mergeFrom, so a whole tree comes from one byte stream.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * @description lucene索引条件集合
 */
public class ProtoLuceneCond extends MessageNano {

    public int attr = 0;//属性
    public int atp = 0;//属性类型
    public String moreVal = "";//更多
    public int moreInclude = 0;//含等
    public String lessVal = "";//更少
    public int lessInclude = 0;//含等
    public int col = 0;//列id
    public boolean notFlag = false;//非
    public boolean wordFlag = false;//全词
    public boolean caseFlag = false;//大小写
    public boolean isAnd = false;//是否与
    public ProtoLuceneCond[] children = emptyArray();//下级

    /**
     * Shared zero-length array used as the default for children and as the fallback when reading
     * children fails. It is volatile so that, once set, every thread sees the same instance.
     */
    private static volatile ProtoLuceneCond[] __emptyArray;
    static ProtoLuceneCond[] emptyArray() {
        return ProtoWrite.lockEmptyArray(__emptyArray, () -> {
            // The array is created only while the field is still null, so later calls return the
            // instance already stored.
            if (__emptyArray == null)
                __emptyArray = new ProtoLuceneCond[0];
            return __emptyArray;
        });
    }

    public ProtoLuceneCond() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        ProtoWrite.write(output,
            attr, atp,
            moreVal, moreInclude,
            lessVal, lessInclude,
            col,
            notFlag, wordFlag, caseFlag,
            isAnd, children);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(
            attr, atp,
            moreVal, moreInclude,
            lessVal, lessInclude,
            col,
            notFlag, wordFlag, caseFlag,
            isAnd, children);
    }

    @Override
    public ProtoLuceneCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // Fields 1 to 11 map to tags 8 to 88 in steps of 8. The string fields 3 and 5 carry wire
        // type 2 (tags 26 and 42). children is field 12, tag 98.
        return ProtoRead.<ProtoLuceneCond> of(input, this)
            .withInt(8, val -> attr = val)
            .withInt(16, val -> atp = val)
            .withString(26, val -> moreVal = val)
            .withInt(32, val -> moreInclude = val)
            .withString(42, val -> lessVal = val)
            .withInt(48, val -> lessInclude = val)
            .withInt(56, val -> col = val)
            .withBool(64, val -> notFlag = val)
            .withBool(72, val -> wordFlag = val)
            .withBool(80, val -> caseFlag = val)
            .withBool(88, val -> isAnd = val)
            .withField(98, this::readChildren)
            .read();
    }

    private void readChildren(CodedInputByteBufferNano input) {
        // Reads the run of consecutive tag-98 entries and appends them after any children already
        // held. On a read error, children becomes the shared empty array.
        children = ProtoRead.readArray(input, 98, children, ProtoLuceneCond[]::new, ProtoLuceneCond::new, ProtoLuceneCond::emptyArray);
    }

}
