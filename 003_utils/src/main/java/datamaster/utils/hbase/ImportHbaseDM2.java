/*
 * Imports a dump of key/value records into the HBase tables of one namespace. run optionally loads
 * a value dictionary, then reads the dump chunk by chunk and hands each pair to a KeyCommon
 * parser. The parser writes rows through batch and fills the shared collections declared below.
 * Those collections hold data that several records add to one row, and commitBatches turns them
 * into puts only after the whole stream is read, then flushes every table's pending list. The
 * instance keeps all of this state between calls, so run clears it first.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.sql.ImportSqlDM2;
import datamaster.utils.sql.ImportSqlDM3;
import datamaster.utils.sql.KeyCommon;
import datamaster.utils.structs.ProtoReport;
import datamaster.utils.structs.ProtoScript;
import datamaster.utils.structs.ProtoScriptAction;
import datamaster.utils.structs.ProtoScriptActionCond;
import datamaster.utils.structs.ProtoScriptActionFile;
import datamaster.utils.structs.ProtoScriptObject;

import java.io.DataInput;
import java.io.EOFException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;

public class ImportHbaseDM2 extends HBaseClient {

    /**
     * Kept alongside the superclass copy so batch and commitBatches can open tables directly.
     */
    private final Connection client;
    /**
     * Namespace passed with each table name to TableName.valueOf.
     */
    private final String nms;

    public ImportHbaseDM2(Connection conn, String nms) {
        super(conn, nms);
        this.client = conn;
        this.nms = nms;
    }

    /**
     * Becomes true once a value file is read, which switches dmStrVal and dmTextVal to dictionary
     * lookups.
     */
    private boolean isDM2 = false;

    /**
     * Parsers check dicts before writing dictionary rows; run sets it back to true on every
     * import.
     */
    boolean dicts = true;
    boolean reports = true;

    /**
     * Dictionary from integer key to text, filled by readValuesDat.
     */
    private Map<Integer, String> mpValues = new HashMap<>();

    // типы
    final Map<String, List<Put>> batches = new HashMap<>();

    /**
     * Per-type lists built up record by record and written whole by commitBatches.
     */
    final Map<Integer, List<Long>> typeRoles = new HashMap<>();
    final Map<Integer, List<Integer>> typeReports = new HashMap<>();
    /**
     * typeReports is written only for type ids found in this set.
     */
    final Set<Integer> createdTypes = new HashSet<>();

    final Map<Long, List<Long>> userGroups = new HashMap<>();
    final Map<Long, List<Long>> groupUsers = new HashMap<>();
    final Map<Long, List<ProtoReport>> queries = new HashMap<>();

    /**
     * Script parts keyed by event id; commitBatches assembles them into one ProtoScript per
     * scriptActions entry.
     */
    final Map<Integer, ProtoScriptAction> createdActions = new HashMap<>();
    final Map<Integer, List<ProtoScriptObject>> scriptObjects = new HashMap<>();
    final Map<Integer, List<ProtoScriptActionCond>> scriptConds = new HashMap<>();
    final Map<Integer, List<ProtoScriptActionFile>> scriptFileConds = new HashMap<>();
    final Map<Integer, Set<Integer>> scriptActions = new HashMap<>();

    /**
     * BPMN lists keyed by process guid or id, each written as one column of a bpmn or bpmn_run
     * row.
     */
    final Map<String, List<byte[]>> bpmnTimers = new HashMap<>();
    final Map<String, List<byte[]>> bpmnTasks = new HashMap<>();
    final Map<String, List<byte[]>> bpmnActiveTasks = new HashMap<>();
    final Map<Integer, List<Long>> bpmnRightsRun = new HashMap<>();
    final Map<Integer, List<Long>> bpmnRightsBuild = new HashMap<>();

    // отображения
    final Map<Integer, Map<String, byte[]>> createdViews = new HashMap<>();
    final List<byte[]> formFolders = new ArrayList<>();
    final Map<Integer, List<byte[]>> typeFolders = new HashMap<>();

    /**
     * Control maps per type, per type and role, and per view; view entries need a matching
     * createdViews entry to find their type.
     */
    final Map<Integer, Map<String, byte[]>> ctrlsType = new HashMap<>();
    final Map<Integer, Map<Long, Map<String, byte[]>>> ctrlsTypeRole = new HashMap<>();
    final Map<Integer, Map<String, byte[]>> ctrlsTypeView = new HashMap<>();
    final Map<Integer, Map<String, byte[]>> ctrlsCondsView = new HashMap<>();

    // картинки по хэшу
    final Map<String, byte[]> mpImages = new HashMap<>();

    // узлы
    final Map<Long, Map<Integer, List<Long>>> defaultParents = new HashMap<>();
    /**
     * Reverse index from role to users, written as the users column of the roles table.
     */
    final Map<Long, List<Long>> roleUsers = new HashMap<>();

    /**
     * The funct callback, if given, receives progress values, with 100 sent once the stream
     * completes.
     */
    public void run(final String dbFile, final String valueFile, final Consumer<Integer> funct) throws Exception {
        reconstructDB();
        clearStructs();

        dicts = true;
        reports = true;

        //прочитать словарь
        isDM2 = false;
        if (DMUtils.isNotEmpty(valueFile)) {
            mpValues = readValuesDat(valueFile);
            if (mpValues == null) {
                throw new Exception("ImportHbaseDM2.run: cannot read value file " + valueFile);
            }
            isDM2 = true;
        }

        String res;
        try (final RandomAccessFile stream = new RandomAccessFile(dbFile, "r")) {
            res = processStream(stream, funct);
        }

        // записать batches
        commitBatches();
        // завершить
        if (DMUtils.isNotEmpty(res)) {
            // Batches are committed before this point, so rows parsed before a failure are still
            // written, and the error text from processStream is then raised.
            throw new Exception(res);
        }
    }

    /**
     * The file is a sequence of entries: int key, int length, then that many zipped bytes unpacked
     * to a string.
     */
    private Map<Integer, String> readValuesDat(final String valueFile) {
        Map<Integer, String> mpValues = new HashMap<>();
        try (final RandomAccessFile strm = new RandomAccessFile(valueFile, "r")) {

            while (true) {
                int key = strm.readInt();
                final byte[] data = new byte[strm.readInt()];
                strm.readFully(data, 0, data.length);
                // On duplicate keys the first entry wins.
                if (!mpValues.containsKey(key)) {
                    mpValues.put(key, IOWorker.unzipToStr(data));
                }
            }
        } catch (EOFException e) {
            // The loop has no other exit, so reaching end of file is the normal way to finish.
            return mpValues;
        } catch (final Exception ex) {
            // Any other read or unzip failure gives null instead of a map.
            return null;
        }
    }

    /**
     * Empties every accumulator so a second run on the same instance starts fresh.
     */
    private void clearStructs() {
        Arrays.asList(
                batches, typeRoles, userGroups, groupUsers, queries, createdActions,
                scriptObjects, scriptConds, scriptFileConds, scriptActions, typeReports,
                bpmnTimers, bpmnTasks, bpmnActiveTasks, bpmnRightsRun, bpmnRightsBuild,
                createdViews, typeFolders, ctrlsType, ctrlsTypeRole, ctrlsTypeView,
                ctrlsCondsView, mpImages, defaultParents, roleUsers
        ).forEach(Map::clear);

        createdTypes.clear();
        formFolders.clear();
    }

    /**
     * In DM2 mode the bytes hold an int dictionary key, so a key with no entry returns def.
     * Otherwise the bytes are the string itself.
     */
    String dmStrVal(final byte[] bytes, final String def) {
        if (isDM2) {
            return mpValues.getOrDefault(DMUtils.toInt(bytes), def);
        } else {
            return DMUtils.toStr(bytes);
        }
    }

    /**
     * In DM2 mode the dictionary text is zipped, and a missing key zips an empty string. Otherwise
     * the bytes are returned unchanged.
     */
    byte[] dmTextVal(final byte[] bytes) {
        if (isDM2) {
            return IOWorker.zip(mpValues.getOrDefault(DMUtils.toInt(bytes), ""));
        } else {
            return bytes;
        }
    }

    /**
     * The stream starts with a chunk count. Each chunk gives a key in element 0 and a value in
     * element 1. Any exception stops the loop and becomes the returned message, while an empty
     * string means success.
     */
    private String processStream(final DataInput stream, final Consumer<Integer> funct) {
        byte[] key = null;
        try {
            final int chunksRead = stream.readInt();

            for (int i = 0; i < chunksRead; i++) {

                final List<byte[]> data = ImportSqlDM3.readData(i, funct, chunksRead, stream);

                // Records with an empty value are skipped without parsing.
                if (data.get(1).length > 0) {
                    key = data.get(0);
                    // A null result means the key matched no known parser, and the record is
                    // dropped.
                    final KeyCommon tc = KeyCommon.hbase(this, client, key, data.get(1));
                    if (tc != null) {
                        tc.parse();
                    }
                }
            }

            if (funct != null) {
                funct.accept(100);
            }

            return "";
        } catch (Exception ex) {
            // key is the last non-empty record reached, which places the failure.
            return "ImportHbaseDM2.processStream(" + DMUtils.toStr(key) + "): " + ex;
        }
    }

    /**
     * Queues a put per table and writes the list once it exceeds 1000 entries. For example, the
     * 1001st put to "node" triggers a write of all 1001 and empties the list.
     */
    public void batch(final String tbl, final Put cmd) {
        if (cmd == null) {
            return;
        }
        try {
            batches.computeIfAbsent(tbl, key -> new ArrayList<>());
            batches.get(tbl).add(cmd);
            if (batches.get(tbl).size() > 1000) {
                try (Table table = client.getTable(TableName.valueOf(nms, tbl))) {
                    table.put(batches.get(tbl));
                }
                batches.get(tbl).clear();
            }
        } catch (Exception ex) {
            // Write failures are only printed, and the import continues.
            System.out.println("ImportHbaseDM2.batch: " + tbl);
        }
    }

    /**
     * Converts each accumulator into puts through batch, which may itself flush full lists. The
     * loop at the end then writes what remains for every table.
     */
    private void commitBatches() throws Exception {
        // проверить все структуры на наличие данных и записать
        // списки ролей
        typeRoles.forEach((id, roles)-> batch("types", new PutCmd(DMUtils.toBytes(id)).add("roles", roles).result()));

        // Report lists for types that were never created are dropped.
        typeReports.forEach((id, reports)-> {
            if (createdTypes.contains(id)) {
                batch("types", new PutCmd(DMUtils.toBytes(id)).add("reports", reports).result());
            }
        });

        //списки групп пользователей
        userGroups.forEach((id, groups) -> batch("users", new PutCmd(DMUtils.toBytes(id)).add("groups", groups).result()));
        //списки пользователей групп пользователей
        groupUsers.forEach((id, users) -> batch("groups", new PutCmd(DMUtils.toBytes(id)).add("users", users).result()));
        //списки пользователей ролей
        roleUsers.forEach((id, users) -> batch("roles", new PutCmd(DMUtils.toBytes(id)).add("users", users).result()));
        //полнотекстовые запросы
        queries.forEach((id, lst) -> batch("users", new PutCmd(DMUtils.toBytes(id)).add("queries", lst).result()));

        //скрипты событий
        scriptActions.forEach((id, actions) -> {
            // Joins the event's actions with their objects and conditions into one script, stored
            // zipped in the data column.
            final ProtoScript script = ImportSqlDM2.batchScript(id, actions, scriptObjects, createdActions, scriptConds, scriptFileConds);
            batch("events", new PutCmd(DMUtils.toBytes(id)).add("data", IOWorker.zip(DMUtils.toBytes(script))).result());
        });


        // bpmn
        bpmnTimers.forEach((guid, lst) -> batch("bpmn_run", new PutCmd(DMUtils.toBytes(guid)).add("timers", lst).result()));
        bpmnTasks.forEach((guid, lst) -> batch("bpmn_run", new PutCmd(DMUtils.toBytes(guid)).add("tasks", lst).result()));
        bpmnActiveTasks.forEach((guid, lst) -> batch("bpmn_run", new PutCmd(DMUtils.toBytes(guid)).add("active_tasks", lst).result()));
        bpmnRightsRun.forEach((id, lst) -> batch("bpmn", new PutCmd(DMUtils.toBytes(id)).add("right_run", lst).result()));
        bpmnRightsBuild.forEach((id, lst) -> batch("bpmn", new PutCmd(DMUtils.toBytes(id)).add("right_build", lst).result()));

        // отображения
        createdViews.forEach((lview, mp) -> {
            // A view lands on the row of its type under column "v" plus the view id, e.g. view 7
            // becomes "v7". Negative type ids are skipped.
            int itype = DMUtils.toInt(mp.get("id_type"));
            if (itype >= 0) {
                batch("types", new PutCmd(DMUtils.toBytes(Integer.valueOf(itype))).add("v" + lview, DMUtils.toBytes(mp)).result());
            }
        });

        // fill form trees
        if (DMUtils.isNotEmpty(formFolders)) {
            // The form folder tree goes to the fixed row key -1, an int like every forms key.
            batch("forms", new PutCmd(DMUtils.toBytes(Integer.valueOf(-1))).add("tree", formFolders).result());
        }
        typeFolders.forEach((id, lst) -> batch("types", new PutCmd(DMUtils.toBytes(id)).add("tree", lst).result()));

        // заполнить контролы
        ctrlsType.forEach((id, mp) -> batch("types", new PutCmd(DMUtils.toBytes(id)).add("ctrls", mp).result()));

        // One column per role, e.g. role 12 on type 3 becomes "r12ctrls" on row 3.
        ctrlsTypeRole.forEach((id, mp) -> {
            mp.forEach((role, ctrls) -> {
                batch("types", new PutCmd(DMUtils.toBytes(id)).add("r" + role + "ctrls", mp.get(role)).result());
            });
        });

        // View controls have no type of their own, so the type comes from createdViews. A view
        // without an entry there is dropped.
        ctrlsTypeView.forEach((view, mp) -> {
            Map<String, byte[]> mpView = createdViews.getOrDefault(view, null);
            if (mpView != null) {
                int itype = DMUtils.toInt(mpView.get("id_type"));
                if (itype >= 0) {
                    batch("types", new PutCmd(DMUtils.toBytes(Integer.valueOf(itype))).add("v" + view + "ctrls", mp).result());
                }
            }
        });

        // Each condition field becomes its own column "v" plus view id plus field id on the type
        // row.
        ctrlsCondsView.forEach((view, mp) -> {
            Map<String, byte[]> mpView = createdViews.getOrDefault(view, null);
            if (mpView != null) {
                int itype = DMUtils.toInt(mpView.get("id_type"));
                if (itype >= 0) {
                    mp.forEach((fid, val) -> {
                        batch("types", new PutCmd(DMUtils.toBytes(Integer.valueOf(itype))).add("v" + view + fid, val).result());
                    });
                }
            }
        });

        // The row key joins parent id and "d". Each attribute adds a "dp" plus attribute id column
        // listing the nodes that default to this parent.
        defaultParents.forEach((idp, mp) -> mp.forEach((ida, nodes) -> batch("node", new PutCmd(DMUtils.toBytes(idp), DMUtils.toBytes("d")).add("dp" + ida, nodes).result())));

        // сохранить всё
        Set<String> tbls = batches.keySet();
        // Final flush of every table's remaining puts, including those queued just above.
        for (String tbl : tbls) {
            try (Table table = client.getTable(TableName.valueOf(nms, tbl))) {
                table.put(batches.get(tbl));
            }
        }

        // Clearing keeps a later run from writing these puts again.
        batches.clear();

    }

}
