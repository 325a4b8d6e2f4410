/*
 * Loads a DataMaster export into relational tables, either as a full database restore or as a
 * configuration-only import. Each static entry point builds an instance and clears the shared
 * maps. It then prepares the schema through inherited calls and reads records that each carry a
 * table code, a key and a property map. addKey routes every record to a per-table method that
 * turns its properties into batched inserts; batches are committed only after every record has
 * been dispatched, and a collected error text is thrown at the very end. Attribute options stored
 * by attrs feed later type rows, and configuration imports keep existing task schedules and role
 * start nodes read from the database.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoCalcAttr;
import datamaster.utils.structs.ProtoCond;
import datamaster.utils.structs.ProtoFaceCond;
import datamaster.utils.structs.ProtoFaceItem;
import datamaster.utils.structs.ProtoReport;
import datamaster.utils.structs.ProtoST;
import datamaster.utils.structs.ProtoTable;
import datamaster.utils.structs.ProtoTableCol;
import datamaster.utils.structs.ProtoType;
import datamaster.utils.structs.ProtoTypeAttr;
import datamaster.utils.xml.ImportConfText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public class ImportSqlDM3 extends ImportSql {
    
    /**
     * Path of the export file; an empty value makes processData read importData instead.
     */
    private final String importFile;
    /**
     * In-memory export passed only by confBinary; the file-based entry points pass null here.
     */
    private final byte[] importData;
    /**
     * Receives percentages from 0 to 100 while records are read; null turns progress reporting
     * off, as confBinary does.
     */
    private final Consumer<Integer> progressor;
    
    /**
     * Full restore: importDB processes the stream with conf set to false, so users, groups, file
     * attributes and nodes are written along with the configuration tables.
     */
    public static void db(Connection dbClient, String dbType, String importFile, Consumer<Integer> progressor) throws Exception {
        var main = new ImportSqlDM3(dbClient, dbType, importFile, null, progressor);
        main.importDB();
    }
    
    /**
     * The extension check lowercases the name first, so "CONF.ZIP" also goes to the text importer;
     * any other name is read as the binary record format. The three flags decide whether
     * dictionaries, reports and task schedules from the file replace what the configuration import
     * would otherwise drop or keep.
     */
    public static void conf(Connection dbClient, String dbType, String importFile, Consumer<Integer> progressor, boolean dictsParam, boolean reportsParam, boolean tasksParam) throws Exception {
        var main = new ImportSqlDM3(dbClient, dbType, importFile, null, progressor);
        if (DMUtils.lower(importFile).endsWith(".zip")) {
            main.importConfText(dictsParam, reportsParam, tasksParam);
        } else {
            main.importConf(dictsParam, reportsParam, tasksParam);
        }
    }
    
    /**
     * Same choice as conf but from a byte array: importFile is "" so processData reads importData.
     * format 1 selects the text importer and any other value the binary one. params must hold at
     * least three flags, in the order dicts, reports, tasks. ns is passed to the superclass in the
     * dbType position, and no progress consumer is used.
     */
    public static void confBinary(Connection dbClient, String ns, byte[] data, int format, boolean[] params) throws Exception {
        var main = new ImportSqlDM3(dbClient, ns, "", data, null);
        if (format == 1) {
            main.importConfText(params[0], params[1], params[2]);
        } else {
            main.importConf(params[0], params[1], params[2]);
        }
    }
    
    private ImportSqlDM3(Connection conn, String dbType, String importFile, byte[] importData, Consumer<Integer> progressor) {
        super(conn, dbType);
        this.importFile = importFile;
        this.importData = importData;
        this.progressor = progressor;
    }
    
    /**
     * Set by the two configuration imports before any record is handled; importDB leaves them
     * false, which has no effect there because every check using them also tests conf.
     */
    private boolean dictsParam = false, reportsParam = false, tasksParam = false;
    
    /**
     * Indexed by the table code read before each record, so a name's position is part of the file
     * format. Codes 13, 14 and 15 all map to "node"; addKey then tells them apart by code. A code
     * outside 0..17 throws IndexOutOfBoundsException, which processStream returns as its error
     * text.
     */
    final List<String> tables = List.of("options", "attrs", "types", "bpmn", "roles", "charts", "events", "reports", "tasks",
            "forms", "fileattrs", "groups", "users", "node", "node", "node", "styles", "rest");
    
    /**
     * Attribute id -> item type id -> {"options", "add_options"} integers. attrs fills it from
     * "t<type>options" keys and types reads it when writing type_attr rows, so only attrs records
     * handled before a types record contribute to it.
     */
    private final Map<Integer, Map<Integer, Map<String, Object>>> mpTypeAttrs = new HashMap<>();
    /**
     * Task id -> scheduling fields already in the database, stored as bytes in the same form as
     * import property maps so tasks can merge them in directly.
     */
    private final Map<Integer, Map<String, byte[]>> mpTasks = new HashMap<>();
    /**
     * Role id -> id_startnode already in the database, used by roles to keep start nodes during
     * configuration imports.
     */
    private final Map<Long, Long> mpRoleStartNodes = new HashMap<>();
    
    private void importDB() throws Exception {
        // Clearing the shared maps keeps values from an earlier import on the same instance out of
        // this one.
        mpTypeAttrs.clear();
        mpTasks.clear();
        mpRoleStartNodes.clear();
        createScheme();
        String res;
        // processStream never throws; it returns "" on success or an error text, and the file is
        // closed before the batches are committed.
        try (var stream = new RandomAccessFile(importFile, "r")) {
            res = processStream(stream, progressor, false);
        }
        // Commit and foreign keys run even when res holds an error, so every record dispatched
        // before the failure is still written before the exception is raised.
        commitBatches();
        setForeignKey();
        if (DMUtils.isNotEmpty(res)) {
            throw new Exception(res);
        }
    }
    
    private void importConf(boolean dictsParam, boolean reportsParam, boolean tasksParam) throws Exception {
        this.dictsParam = dictsParam;
        this.reportsParam = reportsParam;
        this.tasksParam = tasksParam;
        mpTypeAttrs.clear();
        mpTasks.clear();
        mpRoleStartNodes.clear();
        // The snapshot is taken before createSchemeConf, so the preserved task schedules and role
        // start nodes are the values present before the schema step.
        collectTasksRoles();
        createSchemeConf(dictsParam, reportsParam); // таблицы и схема для дизайна
        // conf set to true makes addKey drop file attributes, groups, users and node records.
        var res = processData(importFile, importData, stream -> processStream(stream, progressor, true));
        commitBatches();
        updateSchemeConf(); // таблицы и схема для дизайна
        if (DMUtils.isNotEmpty(res)) {
            throw new Exception(res);
        }
    }
    
    /**
     * RandomAccessFile and DataInputStream both implement DataInput, so the processor reads the
     * same way from either source. A non-empty file name takes priority over importData. Both
     * sources are closed after the processor returns, and its string result is passed back
     * unchanged.
     */
    public static String processData(String importFile, byte[] importData, Function<DataInput, String> processor) throws Exception {
        String res;
        if (DMUtils.isNotEmpty(importFile)) {
            try(var stream = new RandomAccessFile(importFile, "r")) {
                res = processor.apply(stream);
            }
        } else {
            try(var bstream = new ByteArrayInputStream(importData); var stream = new DataInputStream(bstream)) {
                res = processor.apply(stream);
            }
        }
        return res;
    }
    
    private void importConfText(boolean dictsParam, boolean reportsParam, boolean tasksParam) throws Exception {
        this.dictsParam = dictsParam;
        this.reportsParam = reportsParam;
        this.tasksParam = tasksParam;
        mpTypeAttrs.clear();
        mpTasks.clear();
        mpRoleStartNodes.clear();
        collectTasksRoles();
        createSchemeConf(dictsParam, reportsParam); // таблицы и схема для дизайна
        // ImportConfText calls back with an Object array: index 0 the table code as Integer, index
        // 1 the key, converted with DMUtils.toBytes, and index 2 the already decoded property map.
        // Every record goes through addKey with conf true.
        var importConf = new ImportConfText(importData, importFile, array -> {
            int tbCode = (Integer)array[0];
            addKey(tbCode, tables.get(tbCode), DMUtils.toBytes(array[1]), (Map<String, byte[]>)array[2], true);
        });
        // The keys reported by startImport are copied into a list. The batches are still committed
        // and the schema updated before the list's text is thrown.
        var errorKeys = new ArrayList<>(importConf.startImport());
        commitBatches();
        updateSchemeConf(); // таблицы и схема для дизайна
        if (DMUtils.isNotEmpty(errorKeys)) {
            throw new Exception(errorKeys.toString());
        }
    }
    
    /**
     * Reads the current tasks and roles tables into mpTasks and mpRoleStartNodes. Row positions
     * follow the SELECT list, so 0 is id_task and 8 is is_repeated. Values are turned into bytes
     * with DMUtils.toBytes so tasks can put them straight into an import map. Optional columns are
     * added through row callbacks, so a task's map holds only the keys those callbacks supplied.
     */
    private void collectTasksRoles() {
        rows("SELECT id_task, is_enabled, time_start, time_end, time_interval, max_processing_timeout, groups, mails, is_repeated FROM tasks", row -> {
            int iTask = row.ival(0);
            Map<String, byte[]> mp = new HashMap<>();
            mp.put("is_enabled", DMUtils.toBytes(row.bool(1)));
            row.lval(2, lval ->  mp.put("time_start", DMUtils.toBytes(lval)));
            row.lval(3, lval ->  mp.put("time_end", DMUtils.toBytes(lval)));
            row.lval(4, lval -> mp.put("time_interval", DMUtils.toBytes(lval)));
            row.lval(5, lval -> mp.put("max_processing_timeout", DMUtils.toBytes(lval)));
            row.sval(6, sval -> mp.put("groups", DMUtils.toBytes(sval)));
            row.sval(7, sval -> mp.put("mails", DMUtils.toBytes(sval)));
            row.ival(8, ival -> mp.put("is_repeated", DMUtils.toBytes(ival)));
            mpTasks.put(iTask, mp);
        });
        // If a role id were returned twice, the last id_startnode read would win.
        rows("SELECT id_role, id_startnode FROM roles", row -> {
            long lRole = row.lval(0);
            long lnode = row.lval(1);
            mpRoleStartNodes.put(lRole, lnode);
        });
    }
    
    /**
     * Binary layout: a long record count, then per record an int table code and two
     * length-prefixed blocks, the key and a zipped property map. A record whose value block is
     * empty is skipped without calling addKey. Any exception ends the loop and is returned as text
     * naming the key of the last record read, so earlier records stay batched. 100 is reported
     * only after a complete read.
     */
    private String processStream(DataInput stream, Consumer<Integer> progressor, boolean conf) {
        byte[] key = null;
        try {
            long chunksRead = stream.readLong();
            for (int i = 0; i < chunksRead; ++i) {
                int tbCode = stream.readInt();
                var data = readData(i, progressor, chunksRead, stream);
                key = data.get(0);
                if (data.get(1).length > 0) {
                    // The value block is unzipped, then decoded into a String -> byte[] map before
                    // dispatch.
                    addKey(tbCode, tables.get(tbCode), key, DMUtils.toMap(String.class, byte[].class, IOWorker.unzip(data.get(1))), conf);
                }
            }
            if (progressor != null) {
                progressor.accept(100);
            }
            return "";
        } catch (Exception ex) {
            return "ImportSqlDM3.processStream(" + DMUtils.toStr(key) + "): " + ex;
        }
    }
    
    /**
     * Reports progress before reading record i, as 100*i/size computed in long arithmetic so large
     * counts cannot overflow int. For example, i=5 of size=20 gives 25, and the first record
     * always reports 0. Returns a two-element list with the key first and the value second.
     */
    public static List<byte[]> readData(int i, Consumer<Integer> progressor, long size, DataInput stream) throws Exception {
        if (progressor != null) {
            progressor.accept(Long.valueOf(100L * i / size).intValue());
        }
        var key = readBlock(stream);
        var bytesValue = readBlock(stream);
        return StreamDM.listDM(new byte[][] {key, bytesValue});
    }
    
    /**
     * Reads an int length, then that many bytes. A negative length is rejected, and a length of 0
     * returns an empty array. Bytes are copied through a buffer of at most 65536, so a large
     * declared length is not allocated in full before its data arrives: 150000 is read as 65536,
     * 65536 and 18928. readFully throws EOFException if the stream ends early.
     */
    private static byte[] readBlock(DataInput stream) throws IOException {
        int len = stream.readInt();
        if (len < 0) {
            throw new IOException("Invalid block length: " + len);
        }
        int chunk = Math.min(len, 65536);
        var out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int left = len;
        while (left > 0) {
            int n = Math.min(left, buf.length);
            stream.readFully(buf, 0, n);
            out.write(buf, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }
    
    /**
     * Dispatches by table name, except within "node", where the code decides. Keys are decoded per
     * table: int for most, long for roles, groups, users and nodes, and string for styles and file
     * attributes. With conf true, fileattrs, groups, users and node records match no branch and
     * are dropped, as is any unlisted name.
     */
    private void addKey(int code, String tbl, byte[] key, Map<String, byte[]> mp, boolean conf) {
        if ("options".equals(tbl)) {
            options(DMUtils.toInt(key), mp, conf);
        } else if ("attrs".equals(tbl)) {
            attrs(DMUtils.toInt(key), mp, conf);
        } else if ("types".equals(tbl)) {
            types(DMUtils.toInt(key), mp);
        } else if ("bpmn".equals(tbl)) {
            bpmn(DMUtils.toInt(key), mp, conf);
        } else if ("roles".equals(tbl)) {
            roles(DMUtils.toLong(key), mp, conf);
        } else if ("charts".equals(tbl)) {
            charts(DMUtils.toInt(key), mp);
        } else if ("events".equals(tbl)) {
            events(DMUtils.toInt(key), mp);
        } else if ("reports".equals(tbl)) {
            reports(DMUtils.toInt(key), mp, conf);
        } else if ("tasks".equals(tbl)) {
            tasks(DMUtils.toInt(key), mp, conf);
        } else if ("forms".equals(tbl)) {
            forms(DMUtils.toInt(key), mp);
        } else if ("styles".equals(tbl)) {
            styles(DMUtils.toStr(key), mp);
        } else if ("rest".equals(tbl)) {
            rests(DMUtils.toInt(key), mp);
        } else if ("fileattrs".equals(tbl) && !conf) {
            fileattrs(DMUtils.toStr(key), mp);
        } else if ("groups".equals(tbl) && !conf) {
            groups(DMUtils.toLong(key), mp);
        } else if ("users".equals(tbl) && !conf) {
            users(DMUtils.toLong(key), mp);
        } else if ("node".equals(tbl) && !conf) {
            // Code 15 also maps to "node" but matches neither branch, so its records write
            // nothing.
            if (code == 14) {
                biblio(DMUtils.toLong(key), mp);
            } else if (code == 13) {
                nodes(DMUtils.toLong(key), mp);
            }
        }
    }
    
    private void options(int ikey, Map<String, byte[]> mp, boolean conf) {
        // A full import writes the sequence value for every key; a configuration import writes it
        // only for key 3.
        if (mp.containsKey("dlong") && (!conf || ikey == 3)) {
            batch(insert("seq_params").col("id", ikey).col("dlong", ExportSql.toLongBytes(mp.get("dlong"))));
        }
        // Storage parameters and bibliographic patterns are written in both import modes.
        if (mp.containsKey("storage_param")) {
            batch(insert("storage_config").col("id_param", ikey).col("int_param", DMUtils.toInt(mp.get("storage_param"))));
        }
        if (mp.containsKey("bib_pattern")) {
            batch(insert("biblio_patterns").col("id_pattern", ikey).col("txt_pattern", DMUtils.toStr(mp.get("bib_pattern"))));
        }
        // The val setting is restored only in a full import.
        if (mp.containsKey("val") && !conf) {
            batch(insert("asconf").col("id", ikey).col("val", DMUtils.toStr(mp.get("val"))));
        }
        List<String> fields = List.of("b_options", "int_val1", "int_val2", "int_val3", "str_val1", "str_val2", "menu_xml");
        // The options row is written only when at least one of its own fields is present, so a
        // record holding only dlong adds no options row.
        if (StreamDM.streamDM(fields).anyMatch(mp::containsKey)) {
            byte[] bmenu = mp.get("menu_xml");
            if (bmenu != null) {
                // For keys 2, 3 and 4 the menu is stored zipped and is unpacked here; if unzipping
                // yields null, the raw bytes are kept. Other keys pass the menu through unchanged.
                if (ikey == 2 || ikey == 3 || ikey == 4) {
                    bmenu = IOWorker.unzip(bmenu);
                    if (bmenu == null) { // возможно, там старое, а не сжатое
                        bmenu = mp.get("menu_xml");
                    }
                }
            }
            // Absent fields become NULL columns rather than defaults.
            batch(insert("options").col("id", ikey).col("str_val1", mp.containsKey("str_val1") ? DMUtils.toStr(mp.get("str_val1")) : null)
                    .col("str_val2", mp.containsKey("str_val2") ? DMUtils.toStr(mp.get("str_val2")) : null)
                    .col("int_val1", mp.containsKey("int_val1") ? DMUtils.toInt(mp.get("int_val1")) : null)
                    .col("int_val2", mp.containsKey("int_val2") ? DMUtils.toInt(mp.get("int_val2")) : null)
                    .col("int_val3", mp.containsKey("int_val3") ? DMUtils.toInt(mp.get("int_val3")) : null)
                    .col("b_options", mp.get("b_options"))
                    .col("menu_xml", bmenu));
        }
    }
    
    /**
     * Builds, without queuing, the table_cols insert for column col of table attribute attr;
     * callers pass the result to batch. num_sort prefers the override in mpCols, then ptc.sort
     * when nonzero, otherwise NULL. For example, mpCols {2=1} gives column 2 a sort of 1 whatever
     * ptc.sort is. A width of 0 or less, an empty formula and a false isExtra are stored as NULL.
     */
    public static IInsertCmd tableColsInsert(JdbcClient client, int attr, int col, ProtoTableCol ptc, Map<Integer, Integer> mpCols) {
        return client.insert("table_cols")
                .col("id_attr", attr).col("id_col", col)
                .col("str_name", ptc.caption).col("coltype", ptc.coltype)
                .col("int_from", ptc.intParam1).col("int_to", ptc.intParam2)
                .col("int_width", ptc.width > 0 ? ptc.width : null)
                .col("str_formul", DMUtils.isEmpty(ptc.strParam) ? null : ptc.strParam)
                .col("num_sort", mpCols.containsKey(col) ? mpCols.get(col) : ptc.sort != 0 ? ptc.sort : null)
                .col("is_add", ptc.isExtra ? true : null);
    }
    
    /**
     * Writes one searchtable_vis row per face item, numbered by list position, and one
     * searchtable_visconds row per condition. Condition rows link to their item by vis_order, the
     * item index, and are numbered by n_order, the condition index. Colour and font arrays are
     * joined with ":", so {"255","0","0"} becomes "255:0:0", and empty arrays become NULL. Null or
     * empty input, or a null decode, writes nothing.
     */
    public static void importFaceData(JdbcClient client, byte[][] bfaceData, int attr) {
        if (bfaceData != null && bfaceData.length > 0) {
            List<ProtoFaceItem> faceData = ProtoFaceItem.list(bfaceData);
            if (faceData != null) {
                StreamDM.intRange(0, faceData.size(), i -> {
                    client.batch(client.insert("searchtable_vis")
                            .col("id_attr", attr).col("n_order", i)
                            .col("is_row", faceData.get(i).isRow)
                            .col("color", DMUtils.isEmpty(faceData.get(i).color) ? null : String.join(":", faceData.get(i).color))
                            .col("font", DMUtils.isEmpty(faceData.get(i).font) ? null : String.join(":", faceData.get(i).font))
                            .col("font_color", DMUtils.isEmpty(faceData.get(i).fontColor) ? null : String.join(":", faceData.get(i).fontColor))
                            );
                    if (faceData.get(i).conds.length > 0) {
                        StreamDM.intRange(0, faceData.get(i).conds.length, j -> {
                            ProtoFaceCond cnd = faceData.get(i).conds[j];
                            client.batch(client.insert("searchtable_visconds")
                                    .col("id_attr", attr).col("vis_order", i).col("n_order", j)
                                    .col("id_col", cnd.col).col("col_type", cnd.colType).col("id_op", cnd.op)
                                    .col("is_and", cnd.isAnd ? true : null).col("is_val", cnd.isVal ? true : null)
                                    .col("val", DMUtils.isEmpty(cnd.val) ? null : cnd.val));
                        });
                    }
                });
            }
        }
    }
    
    /**
     * Writes one searchtables row per query element, numbered by position. It also fills mo with
     * values the caller later puts into tableconfig. stypes comes from KeyType.collectTypes and
     * treeTypes is joined with ":", so [3, 7] gives "3:7". id_statattr and is_tree are read only
     * from the first query element. A null st leaves mo untouched and writes nothing.
     */
    public static void importST(JdbcClient client, ProtoST st, Map<String, Object> mo, int attr) {
        if (st != null) {
            if (DMUtils.isNotEmpty(st.query)) {
                StreamDM.intRange(0, st.query.length, i -> {
                    client.batch(client.insert("searchtables")
                            .col("id_attr", attr).col("n_order", i)
                            .col("op_cond", st.query[i].op)
                            .col("str_cond", st.query[i].operand)
                            .col("str_value", DMUtils.isEmpty(st.query[i].value) ? null : st.query[i].value)
                            .col("is_and", st.query[i].isAnd ? true : null));
                });
            }
            mo.put("stypes", KeyType.collectTypes(st));
            if (DMUtils.isNotEmpty(st.treeTypes)) {
                mo.put("treeTypes", StreamDM.streamDM(st.treeTypes).map(Object::toString).join(":"));
            }
            if (st.query.length > 0 && st.query[0].statAttr > 0) {
                mo.put("id_statattr", st.query[0].statAttr);
            }
            if (st.query.length > 0 && st.query[0].isTree) {
                mo.put("is_tree", true);
            }
        }
    }
    
    private void attrs(int ikey, Map<String, byte[]> mp, boolean conf) {
        // The attrs row is always written, with a NULL name or type when the key is absent.
        batch(insert("attrs").col("id_attr", ikey)
                .col("str_name", mp.containsKey("str_name") ? DMUtils.toStr(mp.get("str_name")) : null)
                .col("id_attrtype", mp.containsKey("id_attrtype") ? DMUtils.toInt(mp.get("id_attrtype")) : null));
        if (mp.containsKey("funct") || mp.containsKey("funct_param")) {
            batch(insert("attr_functions")
                    .col("id_attr", ikey)
                    .col("id_function", mp.containsKey("funct") ? DMUtils.toInt(mp.get("funct")) : null)
                    .col("funct_param", mp.containsKey("funct_param") ? DMUtils.toStr(mp.get("funct_param")) : null));
        }
        // A configuration import replaces dictionaries only when dictsParam is set. Key "dict"
        // holds the attribute's own list, written with id_col -1. "dict<col>" holds a table
        // column's list, so "dict4" goes to id_col 4. Each entry keeps its list position as
        // n_order.
        if (!conf || dictsParam) {
            StreamMap.streamMap(mp).filterKey(k -> k.startsWith("dict")).forEach((k, v) -> {
                List<String> lval = DMUtils.toListStr(v);
                if (DMUtils.isNotEmpty(lval)) {
                    int col = "dict".equals(k) ? -1 : DMUtils.parseInt(k.substring(4));
                    StreamDM.intRange(0, lval.size(), i -> {
                        batch(insert("dictionaries").col("id_attr", ikey).col("id_col", col).col("n_order", i).col("str_name", lval.get(i)));
                    });
                }
            });
        }
        if (mp.containsKey("event")) {
            batch(insert("events_attrs").col("id_event", DMUtils.toInt(mp.get("event"))).col("id_attr", ikey));
        }
        // importST fills moTable and the tableconfig insert reads it, so the st block must run
        // before the table block. Without an "st" key those tableconfig columns are NULL.
        Map<String, Object> moTable = new HashMap<>();
        if (mp.containsKey("st")) {
            importST(this, DMUtils.toClass(ProtoST.class, mp.get("st")), moTable, ikey);
        }
        if (mp.containsKey("table")) {
            ProtoTable table = DMUtils.toClass(ProtoTable.class, mp.get("table"));
            if (table != null) {
                if (table.cols != null && table.cols.length > 0) {
                    // Sort overrides parsed from table.sorts, keyed by column index, for
                    // tableColsInsert.
                    Map<Integer, Integer> mpCols = KeyType.parseSortColumns(table.sorts);
                    StreamDM.intRange(0, table.cols.length, i -> {
                        batch(tableColsInsert(this, ikey, i, table.cols[i], mpCols));
                    });
                }
                importFaceData(this, table.faceData, ikey);
                // op_val1 uses -1 for "not set" and stores NULL for it.
                batch(insert("tableconfig")
                        .col("id_attr", ikey)
                        .col("op_val1", table.intParam != -1 ? table.intParam : null)
                        // добавляем xml менюшки
                        .col("xml_menu", DMUtils.isEmpty(table.menu) ? null : table.menu)
                        .col("xml_params", DMUtils.isEmpty(table.bytesParam) ? null : table.bytesParam)
                        .col("stypes", moTable.getOrDefault("stypes", null))
                        .col("treeTypes", moTable.getOrDefault("treeTypes", null))
                        .col("id_statattr", moTable.getOrDefault("id_statattr", null))
                        .col("is_tree", moTable.getOrDefault("is_tree", null))
                        );
            }
        }
        // Type-specific properties use keys of the form "t<type><suffix>", and this pass collects
        // the type ids. For "t12calcConds" the suffix "calcConds" is cut off and "12" is parsed.
        // Because the ids go into a set, a type reached through several suffixes is handled once
        // below.
        Set<Integer> types = new HashSet<>();
        List<String> tpFields = List.of("add_options", "options", "calc", "calcConds", "child");
        StreamMap.streamMap(mp).filterKey(k -> k.startsWith("t")).forEach((k, v) -> {
            tpFields.forEach(f -> {
                String tField = k.endsWith(f) ? f : "";
                if (DMUtils.isNotEmpty(tField)) {
                    int type = DMUtils.parseInt(k.substring(1, k.length() - tField.length()));
                    if (type != -1) {
                        types.add(type);
                    }
                }
            });
        });
        // options and add_options are not inserted here; they are kept in mpTypeAttrs for the
        // type_attr rows written by types. Calculation, calculation conditions and child links are
        // inserted directly.
        types.forEach(tp -> {
            if (mp.containsKey("t" + tp + "options") || mp.containsKey("t" + tp + "add_options")) { // запомним для таблицы
                mpTypeAttrs.computeIfAbsent(ikey, k -> new HashMap<>());
                mpTypeAttrs.get(ikey).computeIfAbsent(tp, k -> new HashMap<>());
                if (mp.containsKey("t" + tp + "options")) {
                    mpTypeAttrs.get(ikey).get(tp).put("options", DMUtils.toInt(mp.get("t" + tp + "options")));
                }
                if (mp.containsKey("t" + tp + "add_options")) {
                    mpTypeAttrs.get(ikey).get(tp).put("add_options", DMUtils.toInt(mp.get("t" + tp + "add_options")));
                }
            }
            if (mp.containsKey("t" + tp + "calc")) {
                ProtoCalcAttr calc = DMUtils.toClass(ProtoCalcAttr.class, mp.get("t" + tp + "calc"));
                if (calc != null) {
                    // Fields holding -1 are stored as NULL, as is an empty expression.
                    batch(insert("virtual_attrs").col("id_attr", ikey).col("id_type", tp)
                            .col("id_fun", calc.fun != -1 ? calc.fun : null)
                            .col("id_col", calc.col != -1 ? calc.col : null)
                            .col("id_funattr", calc.funAttr != -1 ? calc.funAttr : null)
                            .col("str_concat", DMUtils.isEmpty(calc.expression) ? null : calc.expression));
                }
            }
            if (mp.containsKey("t" + tp + "calcConds")) {
                List<ProtoCond> conds = ProtoCond.list(mp.get("t" + tp + "calcConds"));
                if (DMUtils.isNotEmpty(conds)) {
                    StreamDM.intRange(0, conds.size(), i -> {
                        // Conditions keep their list position as n_order, and empty value or
                        // operand strings become NULL.
                        batch(insert("virtual_conds").col("id_attr", ikey).col("id_type", tp).col("n_order", i)
                                .col("is_and", conds.get(i).isAnd ? true : null).col("op_cond", conds.get(i).op)
                                .col("id_col", conds.get(i).type)
                                .col("str_value", DMUtils.isEmpty(conds.get(i).value) ? null : conds.get(i).value)
                                .col("str_cond", DMUtils.isEmpty(conds.get(i).operand) ? null : conds.get(i).operand));
                    });
                }
            }
            if (mp.containsKey("t" + tp + "child")) {
                ProtoTypeAttr child = DMUtils.toClass(ProtoTypeAttr.class, mp.get("t" + tp + "child"));
                if (child != null) {
                    batch(insert("child_attrs").col("id_attr", ikey).col("id_type", tp)
                            .col("child_mode", child.childMode).col("id_refattr", child.linkAttr).col("id_parentattr", child.parentAttr)
                            .col("is_noconnect", child.childParam != -1 ? child.childParam : null));
                }
            }
        });
    }
    
    private void types(int ikey, Map<String, byte[]> mp) {
        // The itemtypes row needs a real key and a name, but every section below is processed even
        // when this row is skipped.
        if (ikey != -1 && mp.containsKey("str_name")) { // сам тип
            batch(insert("itemtypes").col("id", ikey)
                    .col("str_name", DMUtils.toStr(mp.get("str_name")))
                    .col("b_not_search", mp.containsKey("b_not_search") && DMUtils.toBool(mp.get("b_not_search")) ? true : null)
                    .col("biblio_type", mp.containsKey("biblio_type") && DMUtils.toBool(mp.get("biblio_type")) ? true : null)
                    .col("file_type", mp.containsKey("file_type") ? DMUtils.toInt(mp.get("file_type")) : null)
                    .col("n_order", mp.containsKey("n_order") ? DMUtils.toInt(mp.get("n_order")) : null)
                    .col("form_xml", mp.get("form_xml"))
                    .col("web_xml", mp.get("web_xml"))
                    .col("toolbar_xml", mp.get("toolbar_xml"))
                    .col("icon", mp.get("icon"))
                    .col("iconfile", mp.get("iconfile"))
                    .col("iconsel", mp.get("iconsel"))
                    .col("iconimage", mp.get("iconimage"))
                    .col("iconfileimage", mp.get("iconfileimage"))
                    );
        }
        if (mp.containsKey("childtypes")) { // дети
            List<Integer> lst = DMUtils.toList(Integer.class, mp.get("childtypes"));
            if (DMUtils.isNotEmpty(lst)) {
                lst.forEach(t -> batch(insert("itemtype_ref")
                        .col("id_itemtype1", ikey).col("id_itemtype2", t)));
            }
        }
        // Either field alone creates the catalog row. A missing label becomes "" and a missing
        // type -1, not NULL.
        if (mp.containsKey("catalog_label") || mp.containsKey("catalog_type")) { // catalogs
            String cl = mp.containsKey("catalog_label") ? DMUtils.toStr(mp.get("catalog_label")) : "";
            int ct = mp.containsKey("catalog_type") ? DMUtils.toInt(mp.get("catalog_type")) : -1;
            batch(insert("catalog_types").col("id_type", ikey).col("label_name", cl).col("catalog_type", ct));
        }
        if (mp.containsKey("catalog_rules")) {
            List<String> lst = DMUtils.toListStr(mp.get("catalog_rules"));
            if (DMUtils.isNotEmpty(lst)) {
                StreamDM.intRange(0, lst.size(), i -> {
                    // Rules take the form "folderType%alf%name": "2%1%Docs" gives folder_type 2,
                    // is_alf from is1("1") and folder_name "Docs". Entries with fewer than three
                    // parts are skipped, but their index still counts, so n_order can have gaps.
                    String[] ssplit = lst.get(i).split("[%]");
                    if (ssplit.length >= 3) {
                        batch(insert("catalog_rules").col("id_type", ikey)
                            .col("n_order", i)
                            .col("folder_type", DMUtils.parseInt(ssplit[0]))
                            .col("is_alf", DMUtils.is1(ssplit[1]))
                            .col("folder_name", ssplit[2]));
                    }
                });
            }
        }
        if (mp.containsKey("faceconfig")) {
            Map<String, String> mpf = DMUtils.toMap(String.class, String.class, mp.get("faceconfig"));
            if (!DMUtils.isEmpty(mpf)) {
                mpf.forEach((key, value) -> {
                    // Values take the form "attr:width:fileOrder" and are keyed by position;
                    // missing trailing parts become -1. Key "0" with "15:120" gives n_order 0,
                    // id_attr 15, width 120 and file_order -1.
                    String[] ssplit = value.split("[:]");
                    batch(insert("faceconfig").col("id_type", ikey).col("n_order", DMUtils.parseInt(key))
                            .col("id_attr", DMUtils.parseInt(ssplit[0]))
                            .col("int_width", ssplit.length < 2 ? -1 : DMUtils.parseInt(ssplit[1]))
                            .col("file_order", ssplit.length < 3 ? -1 : DMUtils.parseInt(ssplit[2])));
                });
            }
        }
        if (mp.containsKey("filecells")) {
            List<ProtoType> lst = DMUtils.toList(ProtoType.class, mp.get("filecells"));
            if (DMUtils.isNotEmpty(lst)) {
                // Null entries are skipped, while the others keep their original index as n_order.
                StreamDM.intRange(0, lst.size()).withAll(i -> lst.get(i) != null, i -> {
                    batch(insert("filesconfig").col("id_type", ikey)
                            .col("n_order", i).col("filetype", lst.get(i).id).col("str_name", lst.get(i).name));
                });
            }
        }
        // The same control and condition set is written at three levels, told apart by which ids
        // are filled. The type level uses view -1, role -1 and this type. Each view uses its view
        // id with type -1. Each role uses its role id with this type. id 0 marks the "CondsVis"
        // key and 1 the "CondsEn" key.
        controls(mp, "ctrls", -1, -1, ikey);
        controlConds(mp, "ctrlsCondsVis", 0, -1, -1, ikey);
        controlConds(mp, "ctrlsCondsEn", 1, -1, -1, ikey);
        if (mp.containsKey("views")) { // process any views of type
            List<Integer> lst = DMUtils.toList(Integer.class, mp.get("views"));
            if (DMUtils.isNotEmpty(lst)) {
                // Control entries for a listed view are processed even when no "v<view>" form map
                // exists.
                lst.forEach(view -> {
                    if (mp.containsKey("v" + view)) {
                        Map<String, byte[]> mpv = DMUtils.toMap(String.class, byte[].class, mp.get("v" + view));
                        if (!DMUtils.isEmpty(mpv)) {
                            batch(insert("type_views").col("id_type", ikey).col("id_view", view)
                                    .col("str_name", DMUtils.toStr(mpv.get("STR_NAME")))
                                    .col("form_xml", mpv.get("FORM_XML"))
                                    .col("web_xml", mpv.get("WEB_XML"))
                                    .col("toolbar_xml", mpv.get("TOOLBAR_XML"))
                                    );
                        }
                    }
                    controls(mp, "v" + view + "ctrls", view, -1, -1);
                    controlConds(mp, "v" + view + "ctrlsCondsVis", 0, view, -1, -1);
                    controlConds(mp, "v" + view + "ctrlsCondsEn", 1, view, -1, -1);
                });
            }
        }
        if (mp.containsKey("roles")) { // process any roles of type
            List<Long> lst = DMUtils.toList(Long.class, mp.get("roles"));
            if (DMUtils.isNotEmpty(lst)) {
                lst.forEach(role -> {
                    // A role_forms row is written for every listed role, and missing XML keys give
                    // NULL columns.
                    batch(insert("role_forms").col("id_role", role).col("id_type", ikey)
                            .col("form_xml", mp.get("r" + role + "form_xml"))
                            .col("web_xml", mp.get("r" + role + "web_xml"))
                            .col("toolbar_xml", mp.get("r" + role + "toolbar_xml"))
                            );
                    controls(mp, "r" + role + "ctrls", -1, role, ikey);
                    controlConds(mp, "r" + role + "ctrlsCondsVis", 0, -1, role, ikey);
                    controlConds(mp, "r" + role + "ctrlsCondsEn", 1, -1, role, ikey);
                });
            }
        }
        if (mp.containsKey("tree")) {
            List<byte[]> ltree = DMUtils.toList(byte[].class, mp.get("tree"));
            var lm = StreamDM.streamDM(ltree).mapList(b -> DMUtils.toMap(String.class, String.class, b));
            StreamDM.streamDM(lm).withAll(mf -> !DMUtils.isEmpty(mf), mf -> {
                batch(insert("itemtypes_tree")
                    .col("id_folder", DMUtils.parseInt(mf.get("ID_FOLDER")))
                    .col("STR_LABEL", mf.get("STR_LABEL"))
                    .col("IS_FOLDER", DMUtils.is1(mf.get("IS_FOLDER")) ? true : null)
                    .col("HAS_SEARCH", DMUtils.is1(mf.get("HAS_SEARCH")) ? true : null)
                    .col("ID_PARENT", mf.containsKey("ID_PARENT") ? DMUtils.parseInt(mf.get("ID_PARENT")) : null)
                    .col("ID_ITEMTYPE", ikey)
                    .col("ID_ATTR", mf.containsKey("ID_ATTR") ? DMUtils.parseInt(mf.get("ID_ATTR")) : null)
                    .col("N_ORDER", mf.containsKey("N_ORDER") ? DMUtils.parseInt(mf.get("N_ORDER")) : null));
            });
        }
        if (mp.containsKey("attrs")) {
            List<Integer> lst = DMUtils.toList(Integer.class, mp.get("attrs"));
            if (DMUtils.isNotEmpty(lst)) {
                StreamDM.intRange(0, lst.size(), i -> {
                    // Options are looked up in mpTypeAttrs by attribute, then by this type. When
                    // the attrs record for that attribute came later or had no options for this
                    // type, both columns are NULL.
                    batch(insert("type_attr").col("id_attr", lst.get(i)).col("id_type", ikey).col("n_order", i)
                        .col("options", mpTypeAttrs.containsKey(lst.get(i)) && mpTypeAttrs.get(lst.get(i)).containsKey(ikey) ? mpTypeAttrs.get(lst.get(i)).get(ikey).get("options") : null)
                        .col("add_options", mpTypeAttrs.containsKey(lst.get(i)) && mpTypeAttrs.get(lst.get(i)).containsKey(ikey) ? mpTypeAttrs.get(lst.get(i)).get(ikey).get("add_options") : null));
                });
            }
        }
        // Keys "event<mode>" link an event id to this type: "event2" with value 7 writes event 7
        // in mode 2.
        StreamMap.streamMap(mp).filterKey(k -> k.startsWith("event")).forEach((k, v) -> {
            int event = DMUtils.toInt(v);
            int mode = DMUtils.parseInt(k.substring(5));
            batch(insert("events_types").col("id_event", event).col("id_type", ikey).col("event_mode", mode));
        });
    }
    
    /**
     * Each entry maps a control name to an integer list [attribute, isDefault, parentAttribute]. A
     * missing isDefault is stored as 0, and a parent that is missing or not above 0 is stored as
     * NULL. Empty lists are skipped. view, role and type are written as passed, -1 included.
     */
    private void controls(Map<String, byte[]> mp, String key, int view, long role, int type) {
        if (mp.containsKey(key)) {
            Map<String, byte[]> mctrls = DMUtils.toMap(String.class, byte[].class, mp.get(key));
            if (!DMUtils.isEmpty(mctrls)) {
                mctrls.forEach((sn, sv) -> {
                    List<Integer> ainfo = DMUtils.toList(Integer.class, sv);
                    if (DMUtils.isNotEmpty(ainfo)) {
                        batch(insert("controls_xml")
                                .col("id_view", view)
                                .col("id_role", role)
                                .col("id_type", type)
                                .col("str_name", sn).col("id_attr", ainfo.get(0))
                                .col("is_default", ainfo.size() > 1 ? ainfo.get(1) : 0)
                                .col("id_parentattr", ainfo.size() > 2 && ainfo.get(2) > 0 ? ainfo.get(2) : null));
                    }
                });
            }
        }
    }
    
    /**
     * Writes one controls_condition row per non-null condition, grouped by control name, with id
     * stored as id_fun. n_order is the list index, so a null in the middle leaves a gap. An empty
     * or null map writes nothing.
     */
    public static void importCtrlConds(JdbcClient client, Map<String, List<ProtoCond>> mconds, int id, int view, long role, int type) {
        if (!DMUtils.isEmpty(mconds)) {
            mconds.forEach((sn, conds) -> {
                StreamDM.intRange(0, conds.size(), i -> {
                    if (conds.get(i) != null) {
                        client.batch(client.insert("controls_condition").col("id_type", type).col("id_view", view)
                            .col("id_role", role)
                            .col("str_name", sn).col("id_fun", id).col("n_order", i)
                            .col("op_cond", conds.get(i).op)
                            .col("str_cond", DMUtils.isEmpty(conds.get(i).operand) ? null : conds.get(i).operand)
                            .col("str_value", DMUtils.isEmpty(conds.get(i).value) ? null : conds.get(i).value)
                            );
                    }
                });
            });
        }
    }

    /**
     * The condition map is decoded only when the key exists.
     */
    private void controlConds(Map<String, byte[]> mp, String key, int id, int view, long role, int type) {
        if (mp.containsKey(key)) {
            importCtrlConds(this, ProtoCond.map(mp.get(key)), id, view, role, type);
        }
    }
    
    /**
     * The model row is written in both modes; access rights are restored only in a full import.
     */
    private void bpmn(int ikey, Map<String, byte[]> mp, boolean conf) {
        batch(insert("bpmn")
                .col("id_model", ikey)
                .col("str_name", DMUtils.toStr(mp.get("str_name")))
                .col("is_active", mp.containsKey("is_active") && DMUtils.toBool(mp.get("is_active")) ? true : null)
                .col("bdata", mp.get("bdata"))
                .col("json", mp.get("json"))
                .col("png", mp.get("png"))
                .col("svg", mp.get("svg")));
        if (!conf) {
            List<Long> lstRun = mp.containsKey("right_run") ? DMUtils.toList(Long.class, mp.get("right_run")) : null;
            List<Long> lstBuild = mp.containsKey("right_build") ? DMUtils.toList(Long.class, mp.get("right_build")) : null;
            // The run and build lists are merged per group into {run, build}. With run [5, 7] and
            // build [7, 9], group 5 can only run, group 7 can do both and group 9 can only build.
            // Each group then gets one bpmn_rights row, with false flags stored as NULL.
            Map<Long, Boolean[]> rights = new HashMap<>();
            StreamDM.streamDM(lstRun).forEach(group -> {
                rights.put(group, new Boolean[] {true, false});
            });
            StreamDM.streamDM(lstBuild).forEach(group -> {
                if (rights.containsKey(group)) {
                    rights.get(group)[1] = true;
                } else {
                    rights.put(group, new Boolean[] {false, true});
                }
            });
            rights.forEach((group, bools) -> {
                batch(insert("bpmn_rights")
                    .col("id_model", ikey).col("id_group", group)
                    .col("is_run", bools[0] ? true : null)
                    .col("is_build", bools[1] ? true : null)
                    );
            });
        }
    }
    
    private void roles(long lkey, Map<String, byte[]> mp, boolean conf) {
        // In a configuration import the file's start node is replaced by the database's current
        // value for this role, or by -1 when the role was not there. That -1 is then written as-is
        // rather than as NULL, because the key is now present.
        if (conf) {
            mp.put("id_startnode", DMUtils.toBytes(mpRoleStartNodes.getOrDefault(lkey, -1L)));
        }
        // A key of -1 writes nothing. Panel and menu XML arrive zipped and are stored as unzipped
        // strings.
        if (lkey != -1) {
            batch(insert("roles")
                    .col("id_role", lkey)
                    .col("str_name", mp.containsKey("str_name") ? DMUtils.toStr(mp.get("str_name")) : null)
                    .col("txt_description", mp.containsKey("txt_description") ? DMUtils.toStr(mp.get("txt_description")) : null)
                    .col("panels_xml", mp.containsKey("panels_xml") ? IOWorker.unzipToStr(mp.get("panels_xml")) : null)
                    .col("menu_xml", mp.containsKey("menu_xml") ? IOWorker.unzipToStr(mp.get("menu_xml")) : null)
                    .col("id_startnode", mp.containsKey("id_startnode") ? DMUtils.toLong(mp.get("id_startnode")) : null)
                    .col("role_mode", mp.containsKey("role_mode") ? DMUtils.toInt(mp.get("role_mode")) : null));
        }
    }
    
    private void charts(int ikey, Map<String, byte[]> mp) {
        batch(insert("charts")
                .col("id_chart", ikey).col("str_name", DMUtils.toStr(mp.get("str_name")))
                .col("chart_type", mp.containsKey("chart_type") ? DMUtils.toInt(mp.get("chart_type")) : null)
                .col("form_xml", mp.get("form_xml")));
    }
    
    private void styles(String name, Map<String, byte[]> mp) {
        batch(insert("styles").col("name", name).col("css", DMUtils.toStr(mp.get("css"))));
    }
    
    private void events(int ikey, Map<String, byte[]> mp) {
        batch(insert("events").col("id_event", ikey).col("data", mp.get("data")));
    }
    
    /**
     * In a configuration import, report records are written only when reportsParam is set;
     * otherwise they are dropped.
     */
    private void reports(int ikey, Map<String, byte[]> mp, boolean conf) {
        if (!conf || reportsParam) {
            batch(insert("reports")
                    .col("id_report", ikey)
                    .col("str_label", mp.containsKey("str_label") ? DMUtils.toStr(mp.get("str_label")) : null)
                    .col("n_order", mp.containsKey("n_order") ? DMUtils.toInt(mp.get("n_order")) : null)
                    .col("id_itemtype", mp.containsKey("id_itemtype") ? DMUtils.toInt(mp.get("id_itemtype")) : null)
                    .col("is_pdf", mp.containsKey("is_pdf") ? DMUtils.toInt(mp.get("is_pdf")) : null)
                    .col("file_shablon", mp.get("file_shablon"))
                    .col("file_shablon_docx", mp.get("file_shablon_docx")));
        }
    }
    
    /**
     * In a configuration import without tasksParam, the file's scheduling and notification fields
     * are removed and replaced with those read from the database by collectTasksRoles. A task that
     * did not exist there keeps none of them, so those columns, is_enabled included, become NULL.
     * The name, action and attribute always come from the file.
     */
    private void tasks(int ikey, Map<String, byte[]> mp, boolean conf) {
        if (conf && !tasksParam) {
            List.of("is_enabled", "time_start", "time_end", "time_interval", "max_processing_timeout", "groups", "mails", "is_repeated")
                    .forEach(mp::remove);
            if (mpTasks.containsKey(ikey)) {
                mp.putAll(mpTasks.get(ikey));
            }
        }
        batch(insert("tasks")
                .col("id_task", ikey)
                .col("is_enabled", mp.containsKey("is_enabled") && DMUtils.toBool(mp.get("is_enabled")) ? true : null)
                .col("str_name", mp.containsKey("str_name") ? DMUtils.toStr(mp.get("str_name")) : null)
                .col("mails", mp.containsKey("mails") ? DMUtils.toStr(mp.get("mails")) : null)
                .col("groups", mp.containsKey("groups") ? DMUtils.toStr(mp.get("groups")) : null)
                .col("task_action", mp.containsKey("task_action") ? DMUtils.toInt(mp.get("task_action")) : null)
                .col("id_attr", mp.containsKey("id_attr") ? DMUtils.toInt(mp.get("id_attr")) : null)
                .col("is_repeated", mp.containsKey("is_repeated") ? DMUtils.toInt(mp.get("is_repeated")) : null)
                .col("time_start", mp.containsKey("time_start") ? DMUtils.toLong(mp.get("time_start")) : null)
                .col("time_end", mp.containsKey("time_end") ? DMUtils.toLong(mp.get("time_end")) : null)
                .col("time_interval", mp.containsKey("time_interval") ? DMUtils.toLong(mp.get("time_interval")) : null)
                .col("max_processing_timeout", mp.containsKey("max_processing_timeout") ? DMUtils.toLong(mp.get("max_processing_timeout")) : null)
                .col("last_run_date_time", mp.containsKey("last_run_date_time") ? DMUtils.toLong(mp.get("last_run_date_time")) : null)
                );
    }
    
    /**
     * Key -1 is reserved for the folder tree; any other key that has a name is a form. Tree
     * entries are string maps with ID_FOLDER, ID_PARENT and STR_LABEL, and empty maps are skipped.
     */
    private void forms(int ikey, Map<String, byte[]> mp) {
        if (ikey != -1 && mp.containsKey("str_name")) {
            batch(insert("forms").col("id_form", ikey)
                    .col("str_name", DMUtils.toStr(mp.get("str_name")))
                    .col("str_caption", mp.containsKey("str_caption") ? DMUtils.toStr(mp.get("str_caption")) : null)
                    .col("n_order", mp.containsKey("n_order") ? DMUtils.toInt(mp.get("n_order")) : null)
                    .col("id_folder", mp.containsKey("id_folder") ? DMUtils.toInt(mp.get("id_folder")) : null)
                    .col("is_modal", mp.containsKey("is_modal") && DMUtils.toBool(mp.get("is_modal")) ? true : null)
                    .col("b_icon", mp.get("b_icon"))
                    .col("form_xml", mp.get("form_xml"))
                    .col("web_xml", mp.get("web_xml"))
                    .col("toolbar_xml", mp.get("toolbar_xml"))
                    );
        }
        if (ikey == -1 && mp.containsKey("tree")) {
            List<byte[]> ltree = DMUtils.toList(byte[].class, mp.get("tree"));
            var lm = StreamDM.streamDM(ltree).mapList(b -> DMUtils.toMap(String.class, String.class, b));
            StreamDM.streamDM(lm).withAll(mf -> !DMUtils.isEmpty(mf), mf -> {
                batch(insert("forms_folder")
                        .col("id_folder", DMUtils.parseInt(mf.get("ID_FOLDER")))
                        .col("id_parent", mf.containsKey("ID_PARENT") ? DMUtils.parseInt(mf.get("ID_PARENT")) : null)
                        .col("str_label", mf.get("STR_LABEL")));
            });
        }
    }
    
    /**
     * Follows the same pattern as forms: key -1 carries the rest_folder tree, and any other key
     * with a name is a rest row.
     */
    private void rests(int ikey, Map<String, byte[]> mp) {
        if (ikey != -1 && mp.containsKey("str_name")) {
            batch(insert("rest")
                    .col("id_rest", ikey)
                    .col("str_name", DMUtils.toStr(mp.get("str_name")))
                    .col("str_path", mp.containsKey("str_path") ? DMUtils.toStr(mp.get("str_path")) : null)
                    .col("id_fun", mp.containsKey("id_fun") ? DMUtils.toInt(mp.get("id_fun")) : null)
                    .col("id_folder", mp.containsKey("id_folder") ? DMUtils.toInt(mp.get("id_folder")) : null)
                    .col("data", mp.get("data")));
        }
        if (ikey == -1 && mp.containsKey("tree")) {
            List<byte[]> ltree = DMUtils.toList(byte[].class, mp.get("tree"));
            var lm = StreamDM.streamDM(ltree).mapList(b -> DMUtils.toMap(String.class, String.class, b));
            StreamDM.streamDM(lm).withAll(mf -> !DMUtils.isEmpty(mf), mf -> {
                batch(insert("rest_folder")
                        .col("id_folder", DMUtils.parseInt(mf.get("ID_FOLDER")))
                        .col("id_parent", mf.containsKey("ID_PARENT") ? DMUtils.parseInt(mf.get("ID_PARENT")) : null)
                        .col("str_label", mf.get("STR_LABEL")));
            });
        }
    }
    
    /**
     * skey is the stored file name. "data" holds a string map of file metadata, in which dates are
     * parsed as local date-times and image fields as integers, with absent ones stored as NULL.
     * Keys "r<right>" store a user list for that right, so "r2" writes n_right 2.
     */
    private void fileattrs(String skey, Map<String, byte[]> mp) {
        if (mp.containsKey("data")) { // есть файл
            Map<String, String> mps = DMUtils.toMap(String.class, String.class, mp.get("data"));
            if (!DMUtils.isEmpty(mps)) {
                batch(insert("storage_attrs").col("str_file", skey)
                    .col("STR_ORIGINNAME", mps.get("STR_ORIGINNAME"))
                    .col("STR_COMMENT", mps.get("STR_COMMENT"))
                    .col("AUTHOR_ORIGIN", mps.get("AUTHOR_ORIGIN"))
                    .col("USER_ATTACH", mps.get("USER_ATTACH"))
                    .col("USER_EDIT", mps.get("USER_EDIT"))
                    .col("FILE_HASH", mps.get("FILE_HASH"))
                    .col("FILE_PATH", mps.get("FILE_PATH"))
                    .col("IS_EXPORT", DMUtils.is1(mps.get("IS_EXPORT")) ? true : null)
                    .col("IS_ACCESS", DMUtils.is1(mps.get("IS_ACCESS")) ? true : null)
                    .col("IMAGE_DPI", mps.containsKey("IMAGE_DPI") ? DMUtils.parseInt(mps.get("IMAGE_DPI")) : null)
                    .col("IMAGE_HEIGHT", mps.containsKey("IMAGE_HEIGHT") ? DMUtils.parseInt(mps.get("IMAGE_HEIGHT")) : null)
                    .col("IMAGE_WIDTH", mps.containsKey("IMAGE_WIDTH") ? DMUtils.parseInt(mps.get("IMAGE_WIDTH")) : null)
                    .col("IMAGE_COLOR", mps.containsKey("IMAGE_COLOR") ? DMUtils.parseInt(mps.get("IMAGE_COLOR")) : null)
                    .col("DATE_ORIGIN", mps.containsKey("DATE_ORIGIN") ? new Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mps.get("DATE_ORIGIN")))) : null)
                    .col("DATE_ATTACH", mps.containsKey("DATE_ATTACH") ? new Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mps.get("DATE_ATTACH")))) : null));
            }
        }
        StreamMap.streamMap(mp).filterKey(k -> k.startsWith("r")).forEach((key, val) -> { // есть право
            int right = DMUtils.parseInt(key.substring(1));
            batch(insert("storage_userlist").col("n_right", right).col("str_file", skey).col("user_list", DMUtils.toStr(val)));
        });
    }
    
    /**
     * A group row is written only when a name is present; other keys are ignored.
     */
    private void groups(long lkey, Map<String, byte[]> mp) {
        if (mp.containsKey("str_name")) { // имя группы
            batch(insert("groups").col("id_group", lkey)
                    .col("str_name", DMUtils.toStr(mp.get("str_name")))
                    .col("description", mp.containsKey("description") ? DMUtils.toStr(mp.get("description")) : null)
                    .col("n_right", mp.containsKey("n_right") ? DMUtils.toLong(mp.get("n_right")) : null));
        }
    }
    
    private void users(long lkey, Map<String, byte[]> mp) {
        // The user row requires a login, but the sections below run even without one.
        if (mp.containsKey("str_login")) {
            batch(insert("users")
                    .col("id_user", lkey).col("str_login", DMUtils.toStr(mp.get("str_login")))
                    .col("full_name", mp.containsKey("full_name") ? DMUtils.toStr(mp.get("full_name")) : null)
                    .col("description", mp.containsKey("description") ? DMUtils.toStr(mp.get("description")) : null)
                    .col("folder", mp.containsKey("folder") ? DMUtils.toStr(mp.get("folder")) : null)
                    .col("is_messages", mp.containsKey("is_messages") && DMUtils.toBool(mp.get("is_messages")) ? true : null)
                    .col("b_disabled", mp.containsKey("b_disabled") && DMUtils.toBool(mp.get("b_disabled")) ? true : null)
                    .col("chief", mp.containsKey("chief") ? DMUtils.toStr(mp.get("chief")) : null)
                    .col("active_directory", mp.containsKey("active_directory") && DMUtils.toBool(mp.get("active_directory")) ? true : null)
                    .col("secondary_name", mp.containsKey("secondary_name") ? DMUtils.toStr(mp.get("secondary_name")) : null)
                    .col("given_name", mp.containsKey("given_name") ? DMUtils.toStr(mp.get("given_name")) : null)
                    .col("when_created", mp.containsKey("when_created") ? new Timestamp(DMUtils.toLong(mp.get("when_created"))) : null)
                    .col("when_changed", mp.containsKey("when_changed") ? new Timestamp(DMUtils.toLong(mp.get("when_changed"))) : null)
                    .col("when_expires", mp.containsKey("when_expires") ? new Timestamp(DMUtils.toLong(mp.get("when_expires"))) : null)
                    .col("mail", mp.containsKey("mail") ? DMUtils.toStr(mp.get("mail")) : null)
                    .col("personal_phone", mp.containsKey("personal_phone") ? DMUtils.toStr(mp.get("personal_phone")) : null)
                    .col("work_phone", mp.containsKey("work_phone") ? DMUtils.toStr(mp.get("work_phone")) : null)
                    .col("job_title", mp.containsKey("job_title") ? DMUtils.toStr(mp.get("job_title")) : null)
                    .col("sex", mp.containsKey("sex") ? DMUtils.toLong(mp.get("sex")) : null)
                    .col("birth_day", mp.containsKey("birth_day") ? new Timestamp(DMUtils.toLong(mp.get("birth_day"))) : null)
                    .col("administrator_note", mp.containsKey("administrator_note") ? DMUtils.toStr(mp.get("administrator_note")) : null)
                    .col("patronymic_name", mp.containsKey("patronymic_name") ? DMUtils.toStr(mp.get("patronymic_name")) : null)
                    .col("last_authorize", mp.containsKey("last_authorize") ? new Timestamp(DMUtils.toLong(mp.get("last_authorize"))) : null)
                    .col("bin_password", mp.get("bin_password"))
                    .col("image_user", mp.get("image_user")));
        }
        if (mp.containsKey("queries")) {
            List<ProtoReport> lq = DMUtils.toList(ProtoReport.class, mp.get("queries"));
            StreamDM.streamDM(lq).forEach(r -> {
                batch(insert("queries").col("id_user", lkey).col("id_query", r.id).col("str_name", r.name)
                        .col("text_query", r.xml).col("query_type", r.order));
            });
        }
        // Keys "a<attr>" hold per-attribute configuration. The two real fields that begin with "a"
        // are excluded by name, and ids parsed as -1 are skipped.
        StreamMap.streamMap(mp).filterKey(k -> k.startsWith("a") && !k.equals("active_directory") && !k.equals("administrator_note")).forEach((k, v) -> {
            int ida = DMUtils.parseInt(k.substring(1));
            if (ida != -1) {
                batch(insert("user_stconf").col("id_user", lkey).col("id_attr", ida).col("conf", DMUtils.toStr(v)));
            }
        });
        // A single user_config row is written if any one of its seven fields is present.
        if (mp.containsKey("id_start_node")
                || mp.containsKey("id_node")
                || mp.containsKey("b_list")
                || mp.containsKey("b_navpanel")
                || mp.containsKey("xml_mon")
                || mp.containsKey("conf_design")
                || mp.containsKey("xml_import_config")
                ) {
            batch(insert("user_config")
                    .col("id_user", lkey).col("xml_mon", mp.containsKey("xml_mon") ? DMUtils.toStr(mp.get("xml_mon")) : null)
                    .col("conf_design", mp.containsKey("conf_design") ? DMUtils.toStr(mp.get("conf_design")) : null)
                    .col("xml_import_config", mp.containsKey("xml_import_config") ? DMUtils.toStr(mp.get("xml_import_config")) : null)
                    .col("b_list", mp.containsKey("b_list") && DMUtils.toBool(mp.get("b_list")) ? true : null)
                    .col("id_start_node", mp.containsKey("id_start_node") ? DMUtils.toLong(mp.get("id_start_node")) : null)
                    .col("id_node", mp.containsKey("id_node") ? DMUtils.toLong(mp.get("id_node")) : null)
                    .col("b_navpanel", mp.containsKey("b_navpanel") ? DMUtils.toInt(mp.get("b_navpanel")) : null));
        }
        if (mp.containsKey("auth_mode") || mp.containsKey("auth_address")) {
            batch(insert("user_auth")
                    .col("id_user", lkey).col("auth_mode", mp.containsKey("auth_mode") ? DMUtils.toInt(mp.get("auth_mode")) : null)
                    .col("auth_address", mp.containsKey("auth_address") ? DMUtils.toStr(mp.get("auth_address")) : null));
        }
        if (mp.containsKey("roles")) { // роли
            List<Long> lq = DMUtils.toList(Long.class, mp.get("roles"));
            StreamDM.streamDM(lq).forEach(r -> batch(insert("user_role").col("id_user", lkey).col("id_role", r)));
        }
        if (mp.containsKey("groups")) { // группы
            List<Long> lq = DMUtils.toList(Long.class, mp.get("groups"));
            StreamDM.streamDM(lq).forEach(g -> batch(insert("user_group").col("id_user", lkey).col("id_group", g)));
        }
    }
    
    /**
     * Code 14 node records contribute only their "bib" text.
     */
    private void biblio(long lkey, Map<String, byte[]> mp) {
        if (mp.containsKey("bib")) {
            batch(insert("biblio_itemmarc")
                    .col("id_node", lkey).col("rusmarc_xml", DMUtils.toStr(mp.get("bib"))));
        }
    }
    
    /**
     * A node record needs its label SL and its type ST; otherwise nothing at all is written for
     * it, access and attribute values included. A parent SP of -1 becomes NULL. The remaining keys
     * with non-empty values are decoded by prefix in the loop below.
     */
    private void nodes(long lkey, Map<String, byte[]> mp) {
        if (!mp.containsKey("SL") || !mp.containsKey("ST")) {
            return;
        }
        long parent = DMUtils.toLong(mp.get("SP"));
        batch(insert("node").col("id_node", lkey)
                .col("str_label", DMUtils.toStr(mp.get("SL")))
                .col("id_itemtype", DMUtils.toInt(mp.get("ST")))
                .col("id_parent", parent == -1L ? null : parent)
                .col("date_last", mp.containsKey("SD") ? new Timestamp(DMUtils.timeJavaLong(DMUtils.toLong(mp.get("SD")))) : null)
                .col("date_create", mp.containsKey("SC") ? new Timestamp(DMUtils.timeJavaLong(DMUtils.toLong(mp.get("SC")))) : null)
                .col("n_mode", mp.containsKey("SM") ? DMUtils.toInt(mp.get("SM")) : null)
                .col("n_order", mp.containsKey("SN") ? DMUtils.toInt(mp.get("SN")) : null)
                .col("id_user", mp.containsKey("SU") ? DMUtils.toLong(mp.get("SU")) : null)
                .col("id_oldparent", mp.containsKey("SO") ? DMUtils.toLong(mp.get("SO")) : null));
        // exAttrs allows at most one attrval row per attribute. If "AC5" and "T5" are both
        // present, they map to attribute 5 and only the first one visited, by map iteration order,
        // is written.
        Set<Integer> exAttrs = new HashSet<>();
        StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
            if (key.startsWith("G")) { // access
                batch(insert("node_group").col("id_node", lkey)
                        .col("id_group", DMUtils.parseLong(key.substring(1)))
                        .col("n_rights", DMUtils.toLong(val)));
            } else if (key.startsWith("AC") || key.startsWith("AT") || key.startsWith("AI")
                    || key.startsWith("AF") || key.startsWith("AD") || key.startsWith("RS")
                    || key.startsWith("RM") || key.startsWith("RU") || key.startsWith("AM")
                    || key.charAt(0) == 'T') {
                // 'T' keys carry the id after one character, as in "T5"; the others carry it after
                // two, as in "AC5".
                int ida = key.charAt(0) == 'T' ? DMUtils.parseInt(key.substring(1)) : DMUtils.parseInt(key.substring(2));
                if (!exAttrs.contains(ida)) {
                    batch(insert("attrval").col("id_node", lkey).col("id_attr", ida).col("data", val));
                    exAttrs.add(ida);
                }
            } else if (key.startsWith("df")) { // default values
                batch(insert("default_values").col("id_node", lkey).col("id_attr", DMUtils.parseInt(key.substring(2))).col("id_parent", DMUtils.toLong(val)));
            } else if ("cells".equals(key)) { // filescells
                List<String> cells = DMUtils.toListStr(val);
                if (DMUtils.isNotEmpty(cells)) {
                    StreamDM.intRange(0, cells.size(), i -> {
                        // Cells take the form "type==name"; without "==" the name is "". The index
                        // i becomes n_order.
                        String[] ssplit = cells.get(i).split("==");
                        String cellname = ssplit.length > 1 ? ssplit[1] : "";
                        batch(insert("filesconfig_node").col("id_node", lkey).col("n_order", i)
                            .col("filetype", DMUtils.parseInt(ssplit[0]))
                            .col("str_name", cellname));
                    });
                }
            } else if (key.startsWith("ua")) { // user cards
                // "ua<user>" holds a user's card XML for this node.
                batch(insert("user_attrs").col("id_user", DMUtils.parseLong(key.substring(2))).col("id_node", lkey).col("xml_card", DMUtils.toStr(val)));
            } else if ("files".equals(key)) { // files
                Map<String, String> mpf = DMUtils.toMap(String.class, String.class, val);
                if (!DMUtils.isEmpty(mpf)) {
                    // In the file map, "s<n>" holds the file name, "e<n>" the edit time and
                    // "sz<n>" the size. "sz" keys are excluded when collecting orders because they
                    // also start with "s". So {s0, e0, sz0} yields a single storage row with
                    // n_order 0.
                    List<String> orders = StreamMap.streamMap(mpf).filterKey(k -> k.startsWith("s") && !k.startsWith("sz")).mapList((k, v) -> k.substring(1));
                    orders.forEach(sorder -> {
                        batch(insert("storage").col("id_node", lkey).col("n_order", DMUtils.parseInt(sorder))
                                .col("str_docfile", mpf.get("s" + sorder))
                                .col("edit_time", mpf.containsKey("e" + sorder) ? new Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mpf.get("e" + sorder)))) : null)
                                .col("size", mpf.containsKey("sz" + sorder) ? DMUtils.parseLong(mpf.get("sz" + sorder)) : null));
                    });
                }
            } else if (key.startsWith("fvers")) { // versions
                // "fvers<n>" holds the versions of file n as version name -> string map of fields.
                // A map that does not decode gives NULL fields but still a row.
                Map<String, byte[]> dict = DMUtils.toMap(String.class, byte[].class, val);
                StreamMap.streamMap(dict).forEach((skey, bval) -> {
                    Map<String, String> mv = DMUtils.toMap(String.class, String.class, bval);
                    batch(insert("storage_version").col("id_node", lkey)
                            .col("n_order", DMUtils.parseInt(key.substring(5)))
                            .col("str_version", skey)
                            .col("STR_FILE", mv == null ? null : mv.getOrDefault("STR_FILE", null))
                            .col("STR_USER", mv == null ? null : mv.getOrDefault("STR_USER", null))
                            .col("TXT_COMMENT", mv == null ? null : mv.getOrDefault("TXT_COMMENT", null))
                            .col("IS_ACTUAL", mv != null && mv.containsKey("IS_ACTUAL") && DMUtils.is1(mv.get("IS_ACTUAL")) ? true : null)
                            .col("IS_CHECKOUT", mv != null && mv.containsKey("IS_CHECKOUT") && DMUtils.is1(mv.get("IS_CHECKOUT")) ? true : null)
                            .col("IS_OFFICIAL", mv != null && mv.containsKey("IS_OFFICIAL") && DMUtils.is1(mv.get("IS_OFFICIAL")) ? true : null)
                            .col("DATE_CREATE", mv != null && mv.containsKey("DATE_CREATE") ? new Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mv.get("DATE_CREATE")))) : null)
                            .col("DATE_LAST", mv != null && mv.containsKey("DATE_LAST") ? new Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mv.get("DATE_LAST")))) : null)
                            );
                });
            }
        });
    }
    
}
