/*
 * Runs the HBase import and export jobs against a mini cluster that is started once for the class
 * and shut down afterwards. DM3 input is built with BinaryExport. Results are compared through
 * records, which decodes a binary into sorted maps so that record order does not matter. The tests
 * cover a DM3 file round trip, a configuration bundle merged into an existing target, a DM2 dump
 * with its value file, and a configuration import with the reports and tasks flags off.
 */
package datamaster.utils.hbase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.binaryparser.BinaryExport;
import datamaster.utils.sql.ImportSqlDM3;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import and export jobs against HBase itself: the mini cluster that stubs/hbase starts, with
 * ZooKeeper on 127.0.0.1:2181, reached through HBaseClient by the quorum as the DataMaster server
 * does. Each test works in its own namespace.
 */
class HBaseJobsTest {

    /**
     * The tests hand clients only this address, so it must match the mini ZooKeeper started in
     * startCluster.
     */
    private static final String QUORUM = "127.0.0.1";
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Shared by all tests; created in startCluster and shut down in stopCluster.
     */
    private static HBaseTestingUtility cluster;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startCluster() throws Exception {
        // Places the cluster's data under the JUnit temporary folder. It is set before the testing
        // utility is created.
        System.setProperty("test.build.data.basedirectory", dir.toString());
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", QUORUM);
        // Turns off the check that the file system supports hflush and hsync, which the local file
        // system would otherwise fail.
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        // -1 turns off the master and region server web UIs, so no HTTP ports are taken.
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);
        cluster = new HBaseTestingUtility(conf);
        // One ZooKeeper server on port 2181, then the HBase cluster, which registers with it.
        cluster.startMiniZKCluster(1, 2181);
        cluster.startMiniHBaseCluster(StartMiniClusterOption.builder().build());
        // Creates every namespace the tests use before any test runs. The zip test uses two of
        // them.
        for (String ns : List.of("dm3", "zsrc", "zdst", "dm2", "zkeep")) {
            cluster.getAdmin().createNamespace(NamespaceDescriptor.create(ns).build());
        }
    }

    @AfterAll
    static void stopCluster() throws Exception {
        // Closes the shared client pools before the cluster goes down.
        HBaseClient.closePools();
        cluster.shutdownMiniCluster();
    }

    /** One record of each configuration table, in the forms the .zip bundle carries. */
    private static void conf(BinaryExport out) {
        // Covers options 3 and 5, attribute 7, type 2, role 3, task 1, modal 1, the modal -1
        // folder tree, style "main" and rest 1. The zip test builds its expected records from role
        // 3 and attribute 7.
        out.options(Map.of(3, Map.of("dlong", Bytes.toBytes(7L), "str_val1", DMUtils.toBytes("main")),
                5, Map.of("int_val1", DMUtils.toBytes(2))));
        out.attrs(Map.of(7, Map.of("str_name", DMUtils.toBytes("Title"), "id_attrtype", DMUtils.toBytes(1),
                "dict", DMUtils.toBytes(List.of("a", "b")), "dict2", DMUtils.toBytes(List.of("c")))));
        out.types(Map.of(2, Map.of("str_name", DMUtils.toBytes("Document"), "n_order", DMUtils.toBytes(1))));
        out.role(3, Map.of("str_name", DMUtils.toBytes("Editors"), "id_startnode", DMUtils.toBytes(100L),
                "role_mode", DMUtils.toBytes(1)));
        out.task(1, Map.of("str_name", DMUtils.toBytes("Nightly"), "id_attr", DMUtils.toBytes(7),
                "is_enabled", DMUtils.toBytes(true), "time_interval", DMUtils.toBytes(3600L)));
        out.modal(1, Map.of("str_name", DMUtils.toBytes("Card"), "n_order", DMUtils.toBytes(1),
                "id_folder", DMUtils.toBytes(2)));
        // The folder tree is a list of serialized maps stored under modal key -1. The DM2 test
        // expects the same form on forms key -1.
        out.modal(-1, Map.of("tree", DMUtils.toBytes(List.of(DMUtils.toBytes(new java.util.HashMap<>(
                Map.of("ID_FOLDER", "2", "STR_LABEL", "Folder", "ID_PARENT", "0")))))));
        out.style("main", Map.of("css", DMUtils.toBytes("body{}")));
        out.rest(1, Map.of("str_name", DMUtils.toBytes("ping"), "str_path", DMUtils.toBytes("/ping"),
                "data", IOWorker.zip("{}")));
    }

    /** Records of a DM3 binary by "table code:key", each with its decoded columns as hex. */
    private static Map<String, Map<String, String>> records(byte[] data) throws Exception {
        // Both levels are TreeMaps so comparison does not depend on order. Values are stored as
        // hex because byte arrays compare by identity in equals.
        Map<String, Map<String, String>> res = new TreeMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        long count = in.readLong();
        for (int i = 0; i < count; i++) {
            int tb = in.readInt();
            List<byte[]> kv = ImportSqlDM3.readData(i, null, count, in);
            Map<String, String> cols = new TreeMap<>();
            DMUtils.toMap(String.class, byte[].class, IOWorker.unzip(kv.get(1))).forEach((k, v) -> cols.put(k, HEX.formatHex(v)));
            // Example key: role 3 gives "4:" followed by the hex of DMUtils.toBytes(3L).
            res.put(tb + ":" + HEX.formatHex(kv.get(0)), cols);
        }
        return res;
    }

    @Test
    void dm3FileImportedAndExportedBack() throws Exception {
        String in = dir.resolve("db.dat").toString();
        String out = dir.resolve("db-out.dat").toString();
        BinaryExport dm3 = new BinaryExport(in);
        conf(dm3);
        dm3.fileattr("doc.pdf", Map.of("str_comment", DMUtils.toBytes("scan")));
        dm3.group(7, Map.of("str_name", DMUtils.toBytes("Staff")));
        dm3.user(5, Map.of("str_login", DMUtils.toBytes("ivan"), "sex", DMUtils.toBytes(1)));
        dm3.node(100, Map.of("SL", DMUtils.toBytes("Root"), "ST", DMUtils.toBytes(2)));
        dm3.biblio(100, Map.of("marc", DMUtils.toBytes("001 x")));
        dm3.defParents(100, Map.of(7, List.of(200L)));
        // Writes the real record count into the file before ImportHbase reads it.
        dm3.finalize(in);

        HBaseClient client = new HBaseClient(QUORUM, "dm3");
        ImportHbase.db(client.hConnection(), "dm3", in, null);
        // Exports everything just imported into a second file.
        ExportHbase.db(client.hConnection(), "dm3", out);

        // Compares the decoded maps, so the files may differ in record order and zipped bytes but
        // must hold the same records.
        assertEquals(records(Files.readAllBytes(Path.of(in))), records(Files.readAllBytes(Path.of(out))));
    }

    @Test
    void zipConfigurationRoundTrip() throws Exception {
        HBaseClient src = new HBaseClient(QUORUM, "zsrc");
        src.reconstructDB();
        BinaryExport data = new BinaryExport("");
        conf(data);
        // All three flags are on here. The last test sets the second and third to false, which
        // keeps stored reports and tasks.
        ImportHbase.confBinary(src, "zsrc", data.bytes(), 0, new boolean[] {true, true, true});
        String zip = dir.resolve("conf.zip").toString();
        // Writes the source configuration as the .zip bundle that is imported into the target
        // below.
        ExportHbase.conf(src.hConnection(), "zsrc", zip);

        // the target already holds a configuration: its role start node and attribute lists stay
        // (dicts off), and its keys the bundle does not name go
        HBaseClient dst = new HBaseClient(QUORUM, "zdst");
        dst.reconstructDB();
        BinaryExport old = new BinaryExport("");
        // The target's attribute 7 has its own dict and dict4, and option 9 is not in the bundle.
        old.attrs(Map.of(7, Map.of("str_name", DMUtils.toBytes("Old"), "dict", DMUtils.toBytes(List.of("x")),
                "dict4", DMUtils.toBytes(List.of("z")))));
        old.options(Map.of(9, Map.of("str_val1", DMUtils.toBytes("stale"))));
        ImportHbase.confBinary(dst, "zdst", old.bytes(), 0, new boolean[] {true, true, true});
        // Set after the binary import, so the target's start node differs from the bundle's value
        // of 100.
        dst.put("roles", 3L, "id_startnode", 555L);
        ImportHbase.conf(dst.hConnection(), "zdst", zip, null, false, true, true);

        // The expected records start from the source's own export and are adjusted for what the
        // target keeps.
        Map<String, Map<String, String>> expected = records(ExportHbase.confBinary(src, "zsrc", 0));
        Map<String, String> role = expected.get("4:" + HEX.formatHex(DMUtils.toBytes(3L)));
        role.put("id_startnode", HEX.formatHex(DMUtils.toBytes(555L)));
        Map<String, String> attr = expected.get("1:" + HEX.formatHex(DMUtils.toBytes(7)));
        // With dicts off, attribute 7 keeps the target's dict and dict4 and does not take dict2
        // from the bundle.
        attr.remove("dict2");
        attr.put("dict", HEX.formatHex(DMUtils.toBytes(List.of("x"))));
        attr.put("dict4", HEX.formatHex(DMUtils.toBytes(List.of("z"))));
        // Option 9 is absent from the expected records, so this also checks that keys the bundle
        // does not name are removed.
        assertEquals(expected, records(ExportHbase.confBinary(dst, "zdst", 0)));
    }

    @Test
    void dm2DumpImportedAndReadBack() throws Exception {
        // DUMP payloads Redis 7.0 gave for each key (commands in the comments)
        String[][] dump = {
            // HSET user:5 STR_LOGIN ivan FULL_NAME "Ivan Petrov" SEX 1 ROLELIST 3,
            {"user:5", "104045450000000800895354525f4c4f47494e0a846976616e058946554c4c5f4e414d450a8b4976616e20506574726f760c8353455804010188524f4c454c4953540982332c03ff0a004e71a451c52fe928"},
            // HSET role:3 STR_NAME Editors ID_STARTNODE 100
            {"role:3", "102a2a0000000400885354525f4e414d450987456469746f7273088c49445f53544152544e4f44450d6401ff0a00e4449853ac3b7280"},
            // SADD usergroup:5 7
            {"usergroup:5", "0b0a020000000100000007000a00ac90cee9b052a963"},
            // HSET group:7 STR_NAME Staff
            {"group:7", "1018180000000200885354525f4e414d450985537461666606ff0a00f0dfc67f018eb24f"},
            // HSET formfolder:2 STR_LABEL Folder ID_PARENT 0
            {"formfolder:2", "1027270000000400895354525f4c4142454c0a86466f6c646572078949445f504152454e540a0001ff0a0047c5c81c5faf195e"},
            // SET seq 42
            {"seq", "00c02a0a0081fb5cfa86634f50"},
            // HSET n:100 SL <int 1> ST <int 2> AC1 <int 2> AT2 <int 3>: value-file keys, little-endian
            {"n:100", "10c32c310b31000000080082534c038401200a06058253540384024009048341433104c00a04543204840320150105ff0a00744c1bc91c45a343"},
        };
        // DM2 database file layout: an int record count, then per record the length-prefixed key
        // and the length-prefixed DUMP payload.
        String dbFile = dir.resolve("dm2.dat").toString();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dbFile))) {
            out.writeInt(dump.length);
            for (String[] rec : dump) {
                byte[] key = DMUtils.toBytes(rec[0]);
                byte[] val = HEX.parseHex(rec[1]);
                out.writeInt(key.length);
                out.write(key);
                out.writeInt(val.length);
                out.write(val);
            }
        }
        String valueFile = dir.resolve("dm2-values.dat").toString();
        // Value file layout: per value an int id, then the length-prefixed zipped text. Ids run
        // from 1 upwards.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(valueFile))) {
            String[] values = {"Title", "Dict value", "Long text"};
            for (int i = 0; i < values.length; i++) {
                byte[] text = IOWorker.zip(values[i]);
                out.writeInt(i + 1);
                out.writeInt(text.length);
                out.write(text);
            }
        }

        HBaseClient client = new HBaseClient(QUORUM, "dm2");
        new ImportHbaseDM2(client.hConnection(), "dm2").run(dbFile, valueFile, null);

        assertEquals("Ivan Petrov", client.sscalar("users", "full_name", 5L));
        assertEquals(1, client.lscalar("users", "sex", 5L));
        // The user's roles and groups are stored as id lists. The group and the role also list
        // user 5 in their users column.
        assertEquals(List.of(3L), DMUtils.toList(Long.class, client.binScalar("users", "roles", 5L)));
        assertEquals(List.of(7L), DMUtils.toList(Long.class, client.binScalar("users", "groups", 5L)));
        assertEquals(List.of(5L), DMUtils.toList(Long.class, client.binScalar("groups", "users", 7L)));
        assertEquals("Editors", client.sscalar("roles", "str_name", 3L));
        assertEquals(100, client.lscalar("roles", "id_startnode", 3L));
        assertEquals(List.of(5L), DMUtils.toList(Long.class, client.binScalar("roles", "users", 3L)));
        // the folder tree sits on forms key -1 as an int, like every forms key
        List<byte[]> tree = DMUtils.toListBytes(client.binScalar("forms", "tree", -1));
        assertEquals(Map.of("ID_FOLDER", "2", "STR_LABEL", "Folder", "ID_PARENT", "0"),
                DMUtils.toMap(String.class, String.class, tree.get(0)));
        // The "seq" counter of the dump comes back as dlong on options key 4.
        assertEquals(42, client.binScalarLong("options", "dlong", 4));
        assertEquals("Title", client.sscalar("node", "SL", 100L));
        // SL, AC1 and AT2 come back as the first, second and third value-file texts. AT2 is read
        // with unzipToStr, so it stays zipped in HBase.
        assertEquals("Dict value", client.sscalar("node", "AC1", 100L));
        assertEquals("Long text", IOWorker.unzipToStr(client.binScalar("node", "AT2", 100L)));
    }

    @Test
    void confImportWithoutReportsAndTasksFlags() throws Exception {
        HBaseClient dst = new HBaseClient(QUORUM, "zkeep");
        dst.reconstructDB();
        BinaryExport old = new BinaryExport("");
        // A report stored before the second import, to check that it survives.
        old.report(1, Map.of("str_label", DMUtils.toBytes("Kept")));
        ImportHbase.confBinary(dst, "zkeep", old.bytes(), 0, new boolean[] {true, true, true});
        BinaryExport next = new BinaryExport("");
        next.task(2, Map.of("str_name", DMUtils.toBytes("New"), "id_attr", DMUtils.toBytes(7), "task_action", DMUtils.toBytes(1)));
        // reports and tasks flags off: stored reports stay, a task new to the target is written
        ImportHbase.confBinary(dst, "zkeep", next.bytes(), 0, new boolean[] {true, false, false});
        // Confirms the stored report was neither replaced nor removed.
        assertEquals("Kept", dst.sscalar("reports", "str_label", 1));
        assertEquals("New", dst.sscalar("tasks", "str_name", 2));
    }
}
