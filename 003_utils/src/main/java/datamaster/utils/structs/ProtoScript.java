/*
 * Holds a script record: integer id and mode codes, three string parameters, an attr code, and two
 * nested lists of ProtoScriptObject and ProtoScriptAction messages. Serialization passes all ten
 * fields, in tag order, to ProtoWrite. Parsing maps scalar tags to setters. The two message-list
 * tags go to private helpers that rebuild the arrays through ProtoRead.readArray, using each
 * element class's constructor and shared empty array.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public class ProtoScript extends MessageNano {

    public int id = 0, mode = 0, typeEvent = 0, type = 0;
    public String strParam1 ="", strParam2 = "", strParam3 = "";
    public int attr = 0;

    /**
     * Both lists start as the element classes' shared empty arrays rather than null.
     */
    public ProtoScriptObject[] objects = ProtoScriptObject.emptyArray();
    public ProtoScriptAction[] actions = ProtoScriptAction.emptyArray();

    public ProtoScript() {
        cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        ProtoWrite.write(output, id, mode, typeEvent, type, strParam1, strParam2, strParam3, attr, objects, actions);
    }

    @Override
    protected int computeSerializedSize() {
        return ProtoWrite.size(id, mode, typeEvent, type, strParam1, strParam2, strParam3, attr, objects, actions);
    }

    @Override
    public ProtoScript mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // 42 is field 5 with wire type 2 (strParam1). 74 and 82 are fields 9 and 10 with wire type
        // 2, each an embedded message handled by readObjects or readActions.
        return ProtoRead.of(input, this)
                .withInt(       8,  c -> id = c)
                .withInt(      16,  c -> mode = c)
                .withInt(      24,  c -> typeEvent = c)
                .withInt(      32,  c -> type = c)
                .withString(   42,  c -> strParam1 = c)
                .withString(   50,  c -> strParam2 = c)
                .withString(   58,  c -> strParam3 = c)
                .withInt(      64,  c -> attr = c)
                .withField(    74,  this::readObjects)
                .withField(    82,  this::readActions)
                .read();
    }

    private void readObjects(CodedInputByteBufferNano input) {
        // The tag 74 here must match the one registered in mergeFrom. The current array, an array
        // constructor, an element constructor and the empty-array supplier let readArray build the
        // replacement list.
        objects = ProtoRead.readArray(input, 74, objects, ProtoScriptObject[]::new, ProtoScriptObject::new, ProtoScriptObject::emptyArray);
    }

    private void readActions(CodedInputByteBufferNano input) {
        actions = ProtoRead.readArray(input, 82, actions, ProtoScriptAction[]::new, ProtoScriptAction::new, ProtoScriptAction::emptyArray);
    }
}
