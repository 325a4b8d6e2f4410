/*
 * Holds one script action: id, type and object codes, message and notes text, parent and order
 * values, and two nested lists of ProtoScriptActionCond and ProtoScriptActionFile messages.
 * writeTo and computeSerializedSize pass the nine values in tag order to ProtoWrite. mergeFrom
 * maps each tag to a setter or a list reader. The static emptyArray gives the shared zero-length
 * array that ProtoScript uses as its default actions list.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoScriptAction extends MessageNano {
    private static volatile ProtoScriptAction[] emptyArray;

    /**
     * Creates the zero-length array only while the volatile field is null and returns the stored
     * instance afterwards.
     */
    static ProtoScriptAction[] emptyArray() {
        return ProtoWrite.lockEmptyArray(emptyArray, () -> {
            if (emptyArray == null) {
                emptyArray = new ProtoScriptAction[0];
            }
            return emptyArray;
        });
    }

    public int id = 0, type = 0, object = 0;
    public String mess = "", notes = "";

    /**
     * The condition and file-condition lists default to their element classes' shared empty
     * arrays, not null.
     */
    public ProtoScriptActionCond[] conds = ProtoScriptActionCond.emptyArray();
    public int parent = 0, order = 0;

    public ProtoScriptActionFile[] fileConds = ProtoScriptActionFile.emptyArray();

    public ProtoScriptAction() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Values are positional here, so this order must match the field sequence read in
        // mergeFrom.
        ProtoWrite.write(output, id, type, object, mess, notes, conds, parent, order,fileConds);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(id, type, object, mess, notes, conds, parent, order, fileConds);
    }

    @Override
    public ProtoScriptAction mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // 34 = 4·8+2 is field 4, a string (mess). 50 = 6·8+2 and 74 = 9·8+2 carry embedded
        // condition and file-condition messages. 56 and 64 are varint fields 7 and 8.
        return ProtoRead.of(input, this)
                .withInt(     8,    c -> id = c)
                .withInt(    16,    c -> type = c)
                .withInt(    24,    c -> object = c)
                .withString( 34,    c -> mess = c)
                .withString( 42,    c -> notes = c)
                .withField(  50,    this::readConds)
                .withInt(    56,    c -> parent = c)
                .withInt(    64,    c -> order = c)
                .withField(  74,    this::readFileConds)
                .read();
    }

    private void readConds(CodedInputByteBufferNano input) {
        // Tag 50 must equal the one registered in mergeFrom for conds.
        conds = ProtoRead.readArray(input, 50, conds, ProtoScriptActionCond[]::new, ProtoScriptActionCond::new, ProtoScriptActionCond::emptyArray);
    }

    private void readFileConds(CodedInputByteBufferNano input) {
        fileConds = ProtoRead.readArray(input, 74, fileConds, ProtoScriptActionFile[]::new, ProtoScriptActionFile::new, ProtoScriptActionFile::emptyArray);
    }
}
