/*
 * Writes the DM3 binary format that ImportSqlDM3.processStream and ImportHbase.processStream read:
 * a big-endian long record count, then per record an int table code, the length-prefixed key and
 * the length-prefixed zipped property map. The table codes are the positions in
 * ImportSqlDM3.tables. An empty file name keeps the result in memory for bytes().
 */
package datamaster.utils.binaryparser;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.xml.IExportCore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryExport implements IExportCore {

    private final String exportFile;
    private final OutputStream stream;
    private final DataOutputStream os;
    private final List<String> exceptions = new ArrayList<>();
    private long chunkCount = 0;

    public BinaryExport(String exportFile) throws IOException {
        this.exportFile = exportFile;
        stream = DMUtils.isEmpty(exportFile) ? new ByteArrayOutputStream() : new FileOutputStream(exportFile);
        os = new DataOutputStream(stream);
        // placeholder for the record count, filled in by finalize or bytes
        os.writeLong(Long.MAX_VALUE);
    }

    /**
     * Writes one record; a null key or value is written as an empty block, which the readers skip.
     */
    public static void addChunkCore(DataOutputStream os, List<String> exceptions, int tb, byte[] key, byte[] vals) {
        try {
            os.writeInt(tb);
            writeBlock(os, key);
            writeBlock(os, vals);
        } catch (IOException ex) {
            exceptions.add("BinaryExport.addChunkCore(" + tb + ", " + DMUtils.toStr(key) + "): " + ex);
        }
    }

    private static void writeBlock(DataOutputStream os, byte[] data) throws IOException {
        if (data == null) {
            os.writeInt(0);
        } else {
            os.writeInt(data.length);
            os.write(data);
        }
    }

    private void addChunk(int tb, Object key, Map<String, byte[]> mp) {
        addChunkCore(os, exceptions, tb, DMUtils.toBytes(key), IOWorker.zip(DMUtils.toBytes(new HashMap<>(mp))));
        chunkCount++;
    }

    @Override
    public byte[] bytes() throws Exception {
        os.flush();
        byte[] bres = ((ByteArrayOutputStream) stream).toByteArray();
        ByteBuffer.wrap(bres).putLong(chunkCount);
        return bres;
    }

    @Override
    public void finalize(String path) throws Exception {
        os.close();
        if (!exceptions.isEmpty()) throw new Exception(exceptions.toString());
        // overwrite the leading placeholder with the real record count
        try (RandomAccessFile raf = new RandomAccessFile(exportFile, "rw")) {
            raf.writeLong(chunkCount);
        }
    }

    @Override
    public void options(Map<Integer, Map<String, byte[]>> xdocs) {
        xdocs.forEach((key, mp) -> addChunk(0, key, mp));
    }

    @Override
    public void attrs(Map<Integer, Map<String, byte[]>> xdocs) {
        xdocs.forEach((key, mp) -> addChunk(1, key, mp));
    }

    @Override
    public void types(Map<Integer, Map<String, byte[]>> xdocs) {
        xdocs.forEach((key, mp) -> addChunk(2, key, mp));
    }

    @Override
    public void bpmn(int bpmnid, Map<String, byte[]> xdocs) {
        addChunk(3, bpmnid, xdocs);
    }

    @Override
    public void role(long roleid, Map<String, byte[]> xdocs) {
        addChunk(4, roleid, xdocs);
    }

    @Override
    public void chart(int chartid, Map<String, byte[]> xdocs) {
        addChunk(5, chartid, xdocs);
    }

    @Override
    public void scripts(int scriptsid, Map<String, byte[]> xdocs) {
        addChunk(6, scriptsid, xdocs);
    }

    @Override
    public void report(int reportid, Map<String, byte[]> xdocs) {
        addChunk(7, reportid, xdocs);
    }

    @Override
    public void task(int taskid, Map<String, byte[]> xdocs) {
        addChunk(8, taskid, xdocs);
    }

    @Override
    public void modal(int modalid, Map<String, byte[]> xdocs) {
        addChunk(9, modalid, xdocs);
    }

    @Override
    public void fileattr(String file, Map<String, byte[]> mp) {
        addChunk(10, file, mp);
    }

    @Override
    public void group(long group, Map<String, byte[]> mp) {
        addChunk(11, group, mp);
    }

    @Override
    public void user(long user, Map<String, byte[]> mp) {
        addChunk(12, user, mp);
    }

    @Override
    public void node(long node, Map<String, byte[]> mp) {
        addChunk(13, node, mp);
    }

    @Override
    public void biblio(long node, Map<String, byte[]> mp) {
        addChunk(14, node, mp);
    }

    /**
     * Stored as the node family "d" holds them: one "dp<attr>" column per attribute with its list
     * of node ids.
     */
    @Override
    public void defParents(long user, Map<Integer, List<Long>> mp) {
        Map<String, byte[]> mpRes = new HashMap<>();
        mp.forEach((attr, nodes) -> mpRes.put("dp" + attr, DMUtils.toBytes(nodes)));
        addChunk(15, user, mpRes);
    }

    @Override
    public void style(String name, Map<String, byte[]> xdocs) {
        addChunk(16, name, xdocs);
    }

    @Override
    public void rest(int restid, Map<String, byte[]> xdocs) {
        addChunk(17, restid, xdocs);
    }
}
