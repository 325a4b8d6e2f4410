/*
 * A small DataMaster database as a DM3 binary file, written through BinaryExport the way
 * ExportSql.db writes one, and a reader that turns a DM3 file or byte array into
 * "tableCode:key" -> field -> Base64 value, so two exports compare with assertEquals.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.binaryparser.BinaryExport;
import datamaster.utils.structs.ProtoBpmn;
import datamaster.utils.structs.ProtoScript;
import datamaster.utils.structs.ProtoScriptAction;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds one fixed DM3 file with a record in each BinaryExport section. It also reads any DM3 file
 * or byte array back through ImportSqlDM3.processData and readData into a sorted map keyed by
 * table code and Base64 key. Tests call write, import the file, export it again and compare the
 * two read results. confOnly trims the full expected map to what a configuration export keeps. Ids
 * link the records: type 10, attribute 5, group 7, role 2, user 100 and nodes 0 and 10 refer to
 * one another.
 */
final class Dm3Sample {

    /** Menus in the form a .zip bundle gives them back: text files end in a line break, XML is rewritten. */
    private static final String ROLE_MENU = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<m/>\n";

    /** Values are passed through DMUtils.toBytes, byte arrays as they are. */
    static HashMap<String, byte[]> map(Object... kv) {
        HashMap<String, byte[]> mp = new HashMap<>();
        // Arguments come as key, value pairs; an odd count makes kv[i + 1] run past the end, and a
        // repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            mp.put((String) kv[i], DMUtils.toBytes(kv[i + 1]));
        }
        return mp;
    }

    /** Filled in the order ExportSql fills it, so both serialize alike. */
    private static HashMap<String, String> strMap(String... kv) {
        HashMap<String, String> mp = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            mp.put(kv[i], kv[i + 1]);
        }
        return mp;
    }

    static void write(String file) throws Exception {
        ProtoBpmn bpmn = new ProtoBpmn();
        bpmn.id = 1;
        bpmn.name = "Flow";
        bpmn.active = true;
        ProtoScriptAction action = new ProtoScriptAction();
        action.id = 1;
        action.type = 2;
        action.mess = "saved";
        ProtoScript script = new ProtoScript();
        script.actions = new ProtoScriptAction[] {action};
        // One moment feeds both the user's when_created and, through timeWinLong, node 10's SD, so
        // the two records stay tied to it.
        long created = DMUtils.time(java.time.LocalDateTime.of(2020, 2, 1, 10, 0));

        BinaryExport out = new BinaryExport(file);
        out.options(Map.of(
                3, map("dlong", ExportSql.toBytesLong(42), "int_val1", 1, "int_val2", 2, "int_val3", 3,
                        "str_val1", "a", "str_val2", "b", "b_options", new byte[] {1, 2}, "menu_xml", IOWorker.zip("<menu/>\n")),
                4, map("dlong", ExportSql.toBytesLong(1000)),
                5, map("storage_param", 7, "bib_pattern", "%a", "val", "on"),
                6, map("int_val1", -1, "int_val2", -1, "int_val3", -1, "str_val1", "", "str_val2", "",
                        "menu_xml", DMUtils.toBytes("<x/>\n"))));
        out.attrs(Map.of(5, map("str_name", "Title", "id_attrtype", 0, "dict", List.of("x", "y"),
                "t10options", 1, "t10add_options", 0)));
        // -1 is the nameless type that dbForeignKeysConf.sql adds for nodes of unknown types
        out.types(Map.of(10, map("str_name", "Doc", "n_order", 1, "attrs", List.of(5)), -1, map("str_name", "")));
        out.bpmn(1, map("str_name", "Flow", "is_active", true, "bdata", bpmn, "right_run", List.of(7L)));
        // The role's users list and the user's roles list both name 100 and 2, and the group and
        // user do the same with 7, so each link exists from both sides.
        out.role(2L, map("str_name", "Admin", "txt_description", "all", "id_startnode", 10L, "role_mode", 1,
                "menu_xml", IOWorker.zip(ROLE_MENU), "users", List.of(100L)));
        out.chart(1, map("str_name", "Chart", "chart_type", 1));
        out.scripts(9, map("data", IOWorker.zip(DMUtils.toBytes(script))));
        out.report(1, map("id_itemtype", 10, "n_order", 1, "str_label", "Report", "is_pdf", 1));
        out.modal(1, map("str_name", "Form", "n_order", 2, "is_modal", false));
        out.task(1, map("str_name", "Task", "is_enabled", true, "time_start", 5L, "groups", "7", "task_action", 2, "is_repeated", 1));
        out.style("main", map("css", "a{}"));
        out.rest(1, map("str_path", "/x", "str_name", "api", "id_fun", 3));
        out.group(7L, map("str_name", "Staff", "users", List.of(100L)));
        out.user(100L, map("str_login", "ivan", "full_name", "Ivan", "when_created", created, "sex", 1,
                "id_start_node", 10L, "a5", "cols", "roles", List.of(2L), "groups", List.of(7L)));
        out.fileattr("f1.pdf", map("data", strMap("STR_ORIGINNAME", "a.pdf", "STR_COMMENT", "note",
                "DATE_ATTACH", "01.02.2020 10:00:00"), "r2", "100"));
        out.biblio(10L, map("bib", "<marc/>"));
        out.defParents(0L, Map.of(5, List.of(10L)));
        out.node(0L, map("SP", -1L, "SL", "root", "ST", 10));
        // Node 10 hangs under root 0, carries attribute 5 and group 7, and its files entry s0
        // names the f1.pdf record above.
        out.node(10L, map("SP", 0L, "SL", "doc", "ST", 10, "SN", 1, "SD", DMUtils.timeWinLong(created),
                "AC5", "hello", "G7", 3L, "df5", 0L, "files", strMap("s0", "f1.pdf", "sz0", "12")));
        out.finalize(file);
    }

    /** Records a configuration export keeps of a full one (ExportSql.startWork). */
    static Map<String, Map<String, String>> confOnly(Map<String, Map<String, String>> db) {
        Map<String, Map<String, String>> res = new TreeMap<>();
        // Table codes a configuration export writes; a key's code is the text before its first
        // colon.
        Set<String> confCodes = Set.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "16", "17");
        db.forEach((key, mp) -> {
            if (!confCodes.contains(key.substring(0, key.indexOf(':')))) return;
            Map<String, String> conf = new TreeMap<>(mp);
            // Fields a configuration export leaves out of every kept record.
            conf.keySet().removeAll(List.of("val", "right_run", "right_build", "users"));
            // In table 0 only the record whose key is the bytes of the int 3 keeps dlong.
            if (key.startsWith("0:") && !key.equals("0:" + b64(DMUtils.toBytes(3)))) conf.remove("dlong");
            // A record that had only removed fields ends empty and is dropped rather than kept as
            // an empty map.
            if (!conf.isEmpty()) res.put(key, conf);
        });
        return res;
    }

    /** A file name, or null and the bytes. */
    static Map<String, Map<String, String>> read(String file, byte[] data) throws Exception {
        Map<String, Map<String, String>> res = new TreeMap<>();
        // processData reads from the file when one is named, else from data; the callback returns
        // an empty string on success or the exception text, which becomes the thrown message.
        String err = ImportSqlDM3.processData(file, data, stream -> {
            try {
                // The stream starts with a long record count; each record is an int table code and
                // then what readData gives: the key bytes first, the zipped field map second.
                long count = stream.readLong();
                for (int i = 0; i < count; i++) {
                    int tb = stream.readInt();
                    List<byte[]> rec = ImportSqlDM3.readData(i, null, count, stream);
                    Map<String, String> mp = new TreeMap<>();
                    // Values go to Base64 text because byte arrays compare by identity in equals,
                    // so two maps of equal bytes would still differ.
                    DMUtils.toMap(String.class, byte[].class, IOWorker.unzip(rec.get(1))).forEach((k, v) -> mp.put(k, b64(v)));
                    res.put(tb + ":" + b64(rec.get(0)), mp);
                }
                return "";
            } catch (Exception ex) {
                return ex.toString();
            }
        });
        if (!err.isEmpty()) throw new Exception(err);
        return res;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
