/*
 * Exports the HBase tables of one namespace, either as a binary chunk stream or as a text archive
 * built by TxtExport. Binary output starts with an 8-byte chunk count, followed by one chunk per
 * row; each chunk carries a table number, the row key and the row's zipped column map. The count
 * is only known at the end, so it is patched in afterwards, on disk by finalizeChunk or in memory
 * by bytes. The static entry points build an instance, choose the mode and run exportDB or
 * exportConf, and each instance serves one export.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.binaryparser.BinaryExport;
import datamaster.utils.xml.TxtExport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Connection;

public class ExportHbase extends HBaseClient {
    /**
     * When this is empty, the binary stream is kept in memory and no file is written; in text mode
     * an empty value means writeZip is never called with a path.
     */
    private final String exportFile;
    private OutputStream stream;
    /**
     * Wraps stream; both stay null in text mode, so the binary methods must not run then.
     */
    private DataOutputStream os;

    /**
     * A full database dump is always binary, since isZip is passed as false.
     */
    public static void db(Connection dbClient, String ns, String exportFile) throws Exception {
        ExportHbase main=new ExportHbase(dbClient, ns, exportFile, false);
        main.exportDB();
    }

    /**
     * A name ending in ".zip", in any letter case, selects the text archive; any other name yields
     * the binary file.
     */
    public static void conf(Connection dbClient, String ns, String exportFile) throws Exception {
        boolean isZip=DMUtils.lower(exportFile).endsWith(".zip");
        ExportHbase main=new ExportHbase(dbClient, ns, exportFile, isZip);
        main.exportConf();
    }

    /**
     * exportFile is empty, so output stays in memory; format 0 gives the binary stream with its
     * count patched by bytes(), and any other value gives the zip from TxtExport.
     */
    public static byte[] confBinary(HBaseClient dbClient, String ns, int format) throws Exception {
        boolean isZip=format!=0;
        ExportHbase main=new ExportHbase(dbClient.hConnection(), ns, "", isZip);
        main.exportConf();
        return main.bytes();
    }

    //-----------------------

    private ExportHbase(Connection dbClient, String ns, String exportFile, boolean isZip) throws Exception {
        // Field initializers such as chunkCount and exceptions run right after this call and
        // before the body below, even though they are declared further down.
        super(dbClient, ns);
        this.exportFile=exportFile;
        if(isZip){
            xmlCore=new TxtExport();
        }else {
            if(DMUtils.isEmpty(exportFile))stream=new ByteArrayOutputStream(); else stream=new FileOutputStream(exportFile);
            os=new DataOutputStream(stream);
            // placeholder for the chunk count, filled in when the export is finished
            os.writeLong(Long.MAX_VALUE);
        }
    }

    /**
     * Number of addChunk calls so far; it becomes the leading 8 bytes of the binary output.
     */
    private long chunkCount=0;
    /**
     * Failures gathered by BinaryExport.addChunkCore; on the file path they are thrown as one
     * exception after the stream is closed and before the count is written.
     */
    private final List<String> exceptions=new ArrayList<>();

    private TxtExport xmlCore;

    /**
     * In binary mode this only works after an export with an empty exportFile, because stream is
     * cast to ByteArrayOutputStream.
     */
    private byte[] bytes() throws Exception {
        if(xmlCore!=null)return xmlCore.writeZip();
        byte[] byteChunk=DMUtils.toBytes(chunkCount);
        byte[] bres=((ByteArrayOutputStream) stream).toByteArray();
        if(byteChunk != null) {
            // Copies the 8 bytes of the count over the placeholder in reverse order, so
            // byteChunk[0] goes to bres[7] and byteChunk[7] to bres[0].
            StreamDM.intRange(0, 8, i -> bres[7 - i] = byteChunk[i]);
        }
        return bres;
    }

    /**
     * Tables are written in a fixed order and each row is tagged with its table's number; events
     * (6) come before charts (5), so readers must go by tag rather than by position. The node
     * table is read three times, and the second and third scans take an extra argument built from
     * "b" and "d".
     */
    private void exportDB() throws Exception {
        // tb=0
        scanAll("options", (bkey, mp) -> addChunk(0, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=1
        scanAll("attrs", (bkey, mp) -> addChunk(1, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=2
        scanAll("types", (bkey, mp) -> addChunk(2, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=3
        scanAll("bpmn", (bkey, mp) -> addChunk(3, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=4
        scanAll("roles", (bkey, mp) -> addChunk(4, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=6
        scanAll("events", (bkey, mp) -> addChunk(6, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=5
        scanAll("charts", (bkey, mp) -> addChunk(5, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=7
        scanAll("reports", (bkey, mp) -> addChunk(7, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=8
        scanAll("tasks", (bkey, mp) -> addChunk(8, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=9
        scanAll("forms", (bkey, mp) -> addChunk(9, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=10
        scanAll("fileattrs", (bkey, mp) -> addChunk(10, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=11
        scanAll("groups", (bkey, mp) -> addChunk(11, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=12
        scanAll("users", (bkey, mp) -> addChunk(12, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=13
        scanAll("node", (bkey, mp) -> addChunk(13, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=14
        scanAll("node", (bkey, mp) -> addChunk(14, bkey, IOWorker.zip(DMUtils.toBytes(mp))), DMUtils.toBytes("b"));
        // tb=15
        scanAll("node", (bkey, mp) -> addChunk(15, bkey, IOWorker.zip(DMUtils.toBytes(mp))), DMUtils.toBytes("d"));
        // tb=16
        scanAll("styles", (bkey, mp) -> addChunk(16, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=17
        scanAll("rest", (bkey, mp) -> addChunk(17, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // Must run last, because it closes the stream and, for a file, writes the final count.
        finalizeChunk();
    }

    /**
     * Strips the same fields as exportConf but hands rows to TxtExport instead of writing chunks.
     */
    private void exportConfText() throws Exception {
        // One map is reused for options, attrs and types; it is cleared after each hand-off so
        // rows of one table do not reach the next call.
        Map<Integer, Map<String, byte[]>> build=new HashMap<>();
        scanAll("options", (bkey, mp) ->{
            // "val" is always dropped, and "dlong" is kept only for the option whose key decodes
            // to 3; for example, key 5 loses both fields while key 3 keeps dlong.
            mp.remove("val");
            int ikey=DMUtils.toInt(bkey);
            if(ikey!=3)mp.remove("dlong");
            build.put(ikey,mp);
        });
        xmlCore.options(build);
        build.clear();
        scanAll("attrs", (bkey, mp) -> build.put(DMUtils.toInt(bkey),mp));
        xmlCore.attrs(build);
        build.clear();
        scanAll("types", (bkey, mp) -> build.put(DMUtils.toInt(bkey),mp));
        xmlCore.types(build);
        scanAll("bpmn", (bkey, mp) -> {
            mp.remove("right_run");
            mp.remove("right_build");
            xmlCore.bpmn(DMUtils.toInt(bkey), mp);
        });
        scanAll("roles", (bkey, mp) -> {
            mp.remove("users");
            xmlCore.role(DMUtils.toLong(bkey), mp);
        });
        scanAll("charts", (bkey, mp) -> xmlCore.chart(DMUtils.toInt(bkey), mp));
        scanAll("events", (bkey, mp) -> xmlCore.scripts(DMUtils.toInt(bkey), mp));
        scanAll("reports", (bkey, mp) -> xmlCore.report(DMUtils.toInt(bkey), mp));
        scanAll("tasks", (bkey, mp) -> xmlCore.task(DMUtils.toInt(bkey), mp));
        scanAll("forms", (bkey, mp) -> xmlCore.modal(DMUtils.toInt(bkey), mp));
        scanAll("styles", (bkey, mp) -> xmlCore.style(DMUtils.toStr(bkey), mp));
        scanAll("rest", (bkey, mp) -> xmlCore.rest(DMUtils.toInt(bkey), mp));

        // With no path, the archive stays in xmlCore for bytes() to collect.
        if(DMUtils.isNotEmpty(exportFile))xmlCore.writeZip(exportFile);
    }

    /**
     * Covers the same tables as exportDB, except fileattrs, groups, users and node, with the same
     * tb numbers.
     */
    private void exportConf() throws Exception {
        if(xmlCore!=null){
            exportConfText();
            return;
        }
        // tb=0
        scanAll("options", (bkey, mp) -> {
            mp.remove("val");
            int ikey=DMUtils.toInt(bkey);
            if(ikey!=3)mp.remove("dlong");
            addChunk(0, bkey, IOWorker.zip(DMUtils.toBytes(mp)));
        });
        // tb=1
        scanAll("attrs", (bkey, mp) -> addChunk(1, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=2
        scanAll("types", (bkey, mp) -> addChunk(2, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=3
        scanAll("bpmn", (bkey, mp) -> {
            // right_run and right_build are left out of exported bpmn rows.
            mp.remove("right_run");
            mp.remove("right_build");
            addChunk(3, bkey, IOWorker.zip(DMUtils.toBytes(mp)));
        });
        // tb=4
        scanAll("roles", (bkey, mp) -> {
            // Role rows are exported without their users column.
            mp.remove("users");
            addChunk(4, bkey, IOWorker.zip(DMUtils.toBytes(mp)));
        });
        // tb=5
        scanAll("charts", (bkey, mp) -> addChunk(5, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=6
        scanAll("events", (bkey, mp) -> addChunk(6, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=7
        scanAll("reports", (bkey, mp) -> addChunk(7, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=8
        scanAll("tasks", (bkey, mp) -> addChunk(8, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=9
        scanAll("forms", (bkey, mp) -> addChunk(9, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=16
        scanAll("styles", (bkey, mp) -> addChunk(16, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        // tb=17
        scanAll("rest", (bkey, mp) -> addChunk(17, bkey, IOWorker.zip(DMUtils.toBytes(mp))));
        finalizeChunk();
    }

    private void finalizeChunk() throws Exception {
        // Closing os first flushes the buffered chunk bytes before the file is reopened.
        os.close();
        // For in-memory output nothing more happens here, since bytes() patches the count instead.
        if (DMUtils.isNotEmpty(exportFile)) {
            stream.close();
            if (DMUtils.isNotEmpty(exceptions))throw new Exception(exceptions.toString());
            // overwrite the leading placeholder with the real chunk count
            try (RandomAccessFile raf = new RandomAccessFile(exportFile, "rw")) {
                // RandomAccessFile starts at offset 0, so this big-endian long overwrites exactly
                // the Long.MAX_VALUE placeholder.
                raf.writeLong(chunkCount);
            }
        }
    }

    private void addChunk(int tb, byte[] key, byte[] vals) {
        BinaryExport.addChunkCore(os, exceptions, tb, key, vals);
        // Counted on every call, giving one count per scanned row.
        chunkCount++;
    }
}
