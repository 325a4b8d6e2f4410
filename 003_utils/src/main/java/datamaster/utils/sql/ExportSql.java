/*
 * Reads configuration and, optionally, all content tables of a database through JDBC and passes
 * them, section by section, to an IExportCore that writes either a text-based (TxtExport) or a
 * binary (BinaryExport) export. Each section method queries its tables with rows(...), groups the
 * results into maps keyed by entity id, and serializes every value to bytes with DMUtils.toBytes
 * before handing the map to the matching exportCore method. startWork exports the configuration
 * only, and exportDB also exports groups, users, file attributes and nodes. attrs() must run
 * before nodes(), because it fills attrTypes and userLinks, which extraNodes reads to pick a
 * prefix for each node attribute value.
 */
package datamaster.utils.sql;

import com.google.protobuf.nano.MessageNano;

import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.binaryparser.BinaryExport;
import datamaster.utils.structs.ProtoCalcAttr;
import datamaster.utils.structs.ProtoCond;
import datamaster.utils.structs.ProtoFaceCond;
import datamaster.utils.structs.ProtoFaceItem;
import datamaster.utils.structs.ProtoReport;
import datamaster.utils.structs.ProtoST;
import datamaster.utils.structs.ProtoSTCond;
import datamaster.utils.structs.ProtoTable;
import datamaster.utils.structs.ProtoTableCol;
import datamaster.utils.structs.ProtoType;
import datamaster.utils.structs.ProtoTypeAttr;
import datamaster.utils.xml.IExportCore;
import datamaster.utils.xml.TxtExport;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves one export run. The static entry points create it, call one of the two
 * section sequences, and then either finalize to a file or return the bytes.
 */
public class ExportSql extends JdbcClient {

    /**
     * Fixed in the constructor. Every section method writes into it, and doFinalize or bytes reads
     * out the finished result, so neither can be called before a section sequence has run.
     */
    private final IExportCore exportCore;

    /**
     * Configuration-only export to a file. A name ending in ".zip", in any case, selects the text
     * core, and any other name selects the binary core, which gets the file name at construction.
     */
    public static void conf(Connection client, String exportFile) throws Exception {
        // DMUtils.lower makes the extension test case-insensitive, so "CONF.ZIP" also selects
        // TxtExport.
        ExportSql main = new ExportSql(client, exportFile, DMUtils.lower(exportFile).endsWith(".zip"));
        main.startWork();
        main.doFinalize(exportFile);
    }

    /**
     * Configuration-only export returned in memory. A nonzero format selects TxtExport and format
     * 0 selects BinaryExport, which is built with an empty file name because nothing is written to
     * disk here.
     */
    public static byte[] confBinary(Connection client, int format) throws Exception {
        ExportSql main = new ExportSql(client, "",format != 0);
        main.startWork();
        return main.bytes();
    }

    /**
     * Full export to a file, always with the binary core, because isZip is hard-coded to false
     * whatever the file name.
     */
    public static void db(Connection dbClient, String exportFile) throws Exception {
        ExportSql main = new ExportSql(dbClient, exportFile, false);
        main.exportDB();
        main.doFinalize(exportFile);
    }

    /**
     * isZip only chooses the core. TxtExport takes no file name, while BinaryExport receives
     * exportFile already at construction.
     */
    private ExportSql(Connection client, String exportFile, boolean isZip) throws Exception {
        super(client);
        if (isZip) {
            exportCore = new TxtExport();
        } else {
            exportCore = new BinaryExport(exportFile);
        }
    }

    /**
     * Maps each attribute id to its id_attrtype. attrs() fills it and extraNodes reads it for
     * every attrval row, so attrs() must have run earlier in the same sequence.
     */
    private final Map<Integer,Integer>  attrTypes = new HashMap<>();
    /**
     * Ids of table attributes whose tableconfig stypes, after trimming, starts with "-6".
     * extraNodes uses the set to write type-8 values under "RU" instead of "RS".
     */
    private final Set<Integer>          userLinks = new HashSet<>();
    /**
     * Delegates to the core's finalize(String). This is not Object.finalize, and it must follow
     * exportDB or startWork.
     */
    private void doFinalize(String exportFile) throws Exception {
        exportCore.finalize(exportFile);
    }

    /**
     * Returns what the core has collected. It is only meaningful after startWork has fed it.
     */
    private byte[] bytes() throws Exception {
        return exportCore.bytes();
    }

    /**
     * The order of calls matters. attrs() fills attrTypes and userLinks, which nodes() needs at
     * the end. groups, users, fileattrs and nodes are the sections that startWork leaves out.
     */
    private void exportDB() {
        // The two shared collections are cleared first, so this full run sees only entries from
        // its own attrs() call.
        attrTypes.clear();
        userLinks.clear();
        // false lifts the configuration-only filters: options keeps every seq_params id and reads
        // asconf, and bpmn and roles add rights and user lists.
        options(false);
        attrs();
        types();
        bpmn(false);
        roles(false);
        charts();
        scripts();
        reports();
        modals();
        tasks();
        styles();
        rest();
        groups();
        users();
        fileattrs();
        nodes();
    }

    /**
     * Configuration-only sequence. true makes options keep seq_params id 3 only and skip asconf,
     * and makes bpmn and roles leave out group rights and role members. attrTypes and userLinks
     * are filled but not read, because nodes() is not called.
     */
    private void startWork() {
        options(true);
        attrs();
        types();
        bpmn(true);
        roles(true);
        charts();
        scripts();
        reports();
        modals();
        tasks();
        styles();
        rest();
    }

    /**
     * Merges rows from several tables into one map keyed by id, so rows from different tables that
     * share an id become fields of the same entry. For example, seq_params id 3 and options id 3
     * both end up in data.get(3), with "dlong" next to "b_options".
     */
    private void options(boolean conf) {
        Map<Integer, Map<String, byte[]>> data = new HashMap<>();
        // dlong is packed with toBytesLong, which is a fixed 8-byte big-endian encoding, and not
        // with DMUtils.toBytes like the other values.
        rows("SELECT id, dlong FROM seq_params",row ->{
            int id = row.ival(0);
            // In configuration mode every seq_params row except id 3 is skipped.
            if (conf && id != 3) return;
            data.computeIfAbsent(id, k -> new HashMap<>());
            data.get(id).put("dlong", toBytesLong(row.lval(1)));
        });
        rows("SELECT id, b_options, int_val1, int_val2, int_val3, str_val1, str_val2, menu_xml FROM options",row ->{
            int id = row.ival(0);
            data.computeIfAbsent(id, k -> new HashMap<>());
            row.bytes(1, bVal -> data.get(id).put("b_options", bVal));
            data.get(id).put("int_val1", DMUtils.toBytes(row.ival(2)));
            data.get(id).put("int_val2", DMUtils.toBytes(row.ival(3)));
            data.get(id).put("int_val3", DMUtils.toBytes(row.ival(4)));
            data.get(id).put("str_val1", DMUtils.toBytes(row.sval(5)));
            data.get(id).put("str_val2", DMUtils.toBytes(row.sval(6)));
            // Only ids 2, 3 and 4 have their menu_xml passed through IOWorker.zip before storing.
            // Every other id keeps the raw bytes.
            row.bytes(7, bVal -> {
                if (id == 2 || id == 3 || id == 4) bVal = IOWorker.zip(bVal);
                data.get(id).put("menu_xml", bVal);
            });
        });
        // Storage parameters share the same id space as options. A storage_config row with
        // id_param 2 adds "storage_param" to the entry built for options id 2.
        rows("SELECT id_param, int_param FROM storage_config",row ->{
            int id = row.ival(0);
            data.computeIfAbsent(id, k -> new HashMap<>());
            data.get(id).put("storage_param", DMUtils.toBytes(row.ival(1,0)));
        });
        // The entry for an id is created only inside the sval callback, so this query adds a map
        // for an id only when that callback runs.
        rows("SELECT id_pattern, txt_pattern FROM biblio_patterns",row ->{
            int id = row.ival(0);
            row.sval(1, sval -> {
                data.computeIfAbsent(id, k -> new HashMap<>());
                data.get(id).put("bib_pattern", DMUtils.toBytes(sval));
            });
        });
        // asconf is read only in a full export.
        if (!conf) {
            rows("SELECT id, val FROM asconf", row -> {
                int id = row.ival(0);
                data.computeIfAbsent(id, k -> new HashMap<>());
                data.get(id).put("val", DMUtils.toBytes(row.sval(1)));
            });
        }
        exportCore.options(data);
    }

    /**
     * Builds one byte map per attribute id. The attrs table creates the entries and every later
     * query adds fields to them with data.get(...) and no computeIfAbsent, so each id_attr in
     * those tables must already appear in attrs. Keys prefixed "t<type>" hold settings for one
     * attribute within one item type.
     */
    private void attrs() {
        Map<Integer, Map<String, byte[]>> data = new HashMap<>();
        // Each row also records the attribute type in attrTypes, which is later read for node
        // values.
        rows("SELECT id_attr, str_name, id_attrtype FROM attrs ", row -> {
            int id = row.ival(0);
            int atp = row.ival(2);
            data.computeIfAbsent(id, k -> new HashMap<>());
            data.get(id).put("str_name", DMUtils.toBytes(row.sval(1)));
            data.get(id).put("id_attrtype", DMUtils.toBytes(atp));
            attrTypes.put(id, atp);
        });
        // Only one function is kept per attribute, so a second attr_functions row for the same
        // attribute overwrites "funct" and "funct_param".
        rows("SELECT id_attr, id_function, funct_param FROM attr_functions", row -> {
            int attr = row.ival(0);
            data.get(attr).put("funct", DMUtils.toBytes(row.ival(1)));
            data.get(attr).put("funct_param", DMUtils.toBytes(row.sval(2)));
        });

        // Dictionary values grouped per attribute and per column. The ORDER BY n_order, str_name
        // decides the order of each stored list.
        Map<Integer, Map<Integer, List<String>>> dicts = new HashMap<>();
        rows("SELECT id_attr, n_order, id_col, str_name FROM dictionaries ORDER BY n_order, str_name", row -> {
            int attr = row.ival(0);
            int col = row.ival(2);
            dicts.computeIfAbsent(attr, k -> new HashMap<>());
            dicts.get(attr).computeIfAbsent(col, k -> new ArrayList<>());
            dicts.get(attr).get(col).add(row.sval(3));
        });
        // Column -1 is stored under the plain key "dict", and any other column under "dict" plus
        // its number. For example, column 2 of attribute 7 becomes "dict2" in data.get(7).
        dicts.forEach((attr, mp)-> mp.forEach((col, lst)-> data.get(attr).put("dict" + (col == -1 ? "" : DMUtils.assertNull(col)), DMUtils.toBytes(lst))));
        rows("SELECT id_attr, id_event FROM events_attrs", row ->{
            data.get(row.ival(0)).put("event", DMUtils.toBytes(row.ival(1)));
        });
        // ProtoTable objects per table attribute. They are filled by the tableconfig, table_cols
        // and searchtable_vis queries and serialized under "table" once all of them have run.
        Map<Integer, ProtoTable> tableMap = new HashMap<>();
        // Holds tableconfig values that do not go into ProtoTable, as [stypes, treetypes,
        // id_statattr, is_tree] at indexes 0 to 3. The searchtables step below reads them back by
        // these indexes.
        Map<Integer, Object[]> tableExtra = new HashMap<>();
        rows("SELECT id_attr, xml_menu, xml_params, op_val1, stypes, treetypes, id_statattr, is_tree FROM tableconfig", row -> {
            int attr = row.ival(0);
            ProtoTable table = new ProtoTable();
            row.bytes(1, buf -> table.menu = buf);
            row.bytes(2, buf -> table.bytesParam = buf);
            table.intParam = row.ival(3);
            String stypes = row.sval(4);
            tableExtra.put(attr, new Object[] { stypes,row.sval(5),row.ival(6),row.bool(7) });
            tableMap.put(attr, table);
            // The prefix test is done on the trimmed string, so " -6,3" also puts the attribute
            // into userLinks.
            if (DMUtils.isNotEmpty(stypes) && stypes.trim().startsWith("-6")) userLinks.add(attr);
        });
        // Columns of attributes without a tableconfig row are ignored. ORDER BY id_col makes both
        // the column array and the sort pairs follow id_col.
        rows("SELECT id_attr, id_col, str_name, coltype, int_from, int_to, int_width, str_formul, num_sort, is_add FROM table_cols ORDER BY id_col", row -> {
            int attr = row.ival(0);
            if (tableMap.containsKey(attr)) {
                ProtoTable table = tableMap.get(attr);
                ProtoTableCol col = new ProtoTableCol();
                col.col = row.ival(1);
                col.caption = row.sval(2);
                col.strParam = row.sval(7);
                col.coltype = row.ival(3);
                col.intParam1 = row.ival(4);
                col.intParam2 = row.ival(5);
                col.width = row.ival(6);
                col.sort = row.ival(8,0);
                col.isExtra = row.bool(9);
                // Each column with a nonzero sort is appended as a [col, sort] pair by decoding
                // the existing list, adding the pair and re-encoding it. Columns 1 with sort 2 and
                // 3 with sort -1 give [[1,2],[3,-1]].
                if (col.sort != 0) {
                    List<List<Integer>> sortCols = DMUtils.toDList(Integer.class,table.sorts);
                    if (sortCols == null) sortCols = new ArrayList<>();
                    sortCols.add(List.of(col.col, col.sort));
                    table.sorts = DMUtils.toBytes(sortCols);
                }
                // table.cols is an array, so each column is added by copying it to a list,
                // appending, and turning it back into an array.
                List<ProtoTableCol> cols = StreamDM.arrayToList(table.cols);
                cols.add(col);
                table.cols = cols.toArray(new ProtoTableCol[0]);
            }
        });
        // Per-table list of face items in n_order. An item's position in the list is the vis_order
        // value that searchtable_visconds uses to find it.
        Map<Integer, List<ProtoFaceItem>> faceData=new HashMap<>();
        rows("SELECT id_attr, is_row, color, font, font_color FROM searchtable_vis ORDER BY n_order", row ->{
            int attr = row.ival(0);
            if (tableMap.containsKey(attr)) {
                faceData.computeIfAbsent(attr, key -> new ArrayList<>());
                ProtoFaceItem item = new ProtoFaceItem();
                item.isRow = row.bool(1);
                // color, font and fontColor are each split on ':' into string arrays, so "1:2:3"
                // becomes {"1","2","3"}.
                item.color = row.sval(2).split("[:]");
                item.font = row.sval(3).split("[:]");
                item.fontColor = row.sval(4).split("[:]");
                faceData.get(attr).add(item);
            }
        });
        // Attaches each condition to the face item at index vis_order of its table's list.
        rows("SELECT id_attr, vis_order, id_col, col_type, is_val, id_op, val, is_and FROM searchtable_visconds ORDER BY n_order", row ->{
            int attr = row.ival(0);
            int order = row.ival(1);
            // A condition whose vis_order is not below the item count is dropped. With two items,
            // only orders 0 and 1 are kept.
            if (tableMap.containsKey(attr) && faceData.containsKey(attr) && faceData.get(attr).size() > order) {
                ProtoFaceItem item = faceData.get(attr).get(order);
                List<ProtoFaceCond> conds = new ArrayList<>();
                if (item.conds != null && item.conds.length > 0) conds.addAll(Arrays.asList(item.conds));
                ProtoFaceCond cond = new ProtoFaceCond();
                cond.col = row.ival(2);
                cond.colType = row.ival(3);
                cond.isVal = row.bool(4);
                cond.op = row.ival(5,0);
                cond.val = row.sval(6);
                cond.isAnd = row.bool(7);
                conds.add(cond);
                item.conds = conds.toArray(new ProtoFaceCond[0]);
            }
        });
        // Each face item is serialized on its own with MessageNano.toByteArray, so faceData is an
        // array of messages rather than one message.
        faceData.forEach((attr, conds) ->{
            tableMap.get(attr).faceData = StreamDM.streamDM(conds).map(MessageNano::toByteArray).toArray(byte[][]::new);
        });
        tableMap.forEach((attr, val)-> data.get(attr).put("table", DMUtils.toBytes(val)));

        // Builds a search definition (ProtoST) per attribute from searchtables rows, in n_order.
        Map<Integer, List<ProtoSTCond>> mpConds = new HashMap<>();
        Map<Integer, ProtoST> mpST = new HashMap<>();
        rows("SELECT id_attr, n_order, str_cond, str_value, op_cond, is_and FROM searchtables ORDER BY n_order", row ->{
            int attr = row.ival(0);
            int order = row.ival(1);
            mpConds.computeIfAbsent(attr, k-> new ArrayList<>());
            mpST.computeIfAbsent(attr, k -> new ProtoST());
            ProtoSTCond cond = new ProtoSTCond();
            // Only the condition with n_order 0 carries statAttr and isTree from tableconfig. They
            // are -1 and false when the attribute has no tableconfig row.
            if (order == 0) {
                cond.statAttr = tableExtra.containsKey(attr) ? (int) tableExtra.get(attr)[2] : -1;
                cond.isTree = tableExtra.containsKey(attr) && (boolean)tableExtra.get(attr)[3];
            }
            cond.order = order;
            cond.operand = row.sval(2);
            cond.value = row.sval(3);
            cond.op = row.ival(4,0);
            cond.isAnd = row.bool(5);
            mpConds.get(attr).add(cond);
        });
        // Adds the type lists to each search definition, parsed from tableExtra indexes 0 (stypes)
        // and 1 (treetypes).
        mpST.forEach((attr, sti)->{
            sti.query = mpConds.get(attr).toArray(new ProtoSTCond[0]);
            String sTypes = tableExtra.containsKey(attr) ? tableExtra.get(attr)[0].toString() : "";
            if (!sTypes.isEmpty()) {
                // Splits on both ':' and ',' and parses each piece with DMUtils.parseInt, so
                // "5,7:9" becomes [5, 7, 9].
                sti.types = StreamDM.streamDM(sTypes.split("[:,]")).mapToInt(DMUtils::parseInt).toArray();
            }
            String treeTypes = tableExtra.containsKey(attr) ? tableExtra.get(attr)[1].toString() : "";
            if (!treeTypes.isEmpty()) {
                sti.treeTypes = StreamDM.streamDM(treeTypes.split("[:,]")).mapToInt(DMUtils::parseInt).toArray();
            }
        });
        mpST.forEach((attr, val)-> data.get(attr).put("st", DMUtils.toBytes(val)));
        // Table attributes with no searchtables rows still get an "st" entry, holding only the
        // types, when their stypes is not empty.
        StreamDM.streamDM(tableMap.keySet()).withAll(iattr-> !mpST.containsKey(iattr), iattr ->{
            String types = tableExtra.containsKey(iattr) ? tableExtra.get(iattr)[0].toString() : "";
            if (!types.isEmpty()) {
                ProtoST sti = new ProtoST();
                sti.types = StreamDM.streamDM(types.split("[:,]")).mapToInt(DMUtils::parseInt).toArray();
                data.get(iattr).put("st", DMUtils.toBytes(sti));
            }
        });
        // Per-type options of an attribute. For type 4, the keys are "t4options" and
        // "t4add_options".
        rows("SELECT id_attr, id_type, options, add_options FROM type_attr", row -> {
            int attr = row.ival(0);
            int type = row.ival(1);
            data.get(attr).put("t" + type + "options", DMUtils.toBytes(row.ival(2)));
            data.get(attr).put("t" + type + "add_options", DMUtils.toBytes(row.ival(3)));
        });
        // One calculated-attribute definition per attribute and type pair. A later row for the
        // same pair overwrites "t<type>calc".
        rows("SELECT id_attr, id_type, id_fun, id_col, id_funattr, str_concat FROM virtual_attrs", row -> {
            int attr = row.ival(0);
            int type = row.ival(1);
            ProtoCalcAttr calcAttr = new ProtoCalcAttr();
            calcAttr.attr = row.ival(0);
            calcAttr.type = row.ival(1);
            calcAttr.fun = row.ival(2);
            calcAttr.col = row.ival(3);
            calcAttr.funAttr = row.ival(4);
            calcAttr.expression = row.sval(5);
            data.get(attr).put("t" + type + "calc", DMUtils.toBytes(calcAttr));
        });
        // Conditions of calculated attributes, grouped by attribute and then by type in n_order,
        // and stored as one list under "t<type>calcConds".
        Map<Integer, Map<Integer, List<ProtoCond>>> conds = new HashMap<>();
        rows("SELECT id_attr, id_type, n_order, op_cond, id_col, is_and, str_value, str_cond FROM virtual_conds ORDER BY n_order", row -> {
            int attr = row.ival(0);
            int type = row.ival(1);
            conds.computeIfAbsent(attr,k -> new HashMap<>());
            conds.get(attr).computeIfAbsent(type, k -> new ArrayList<>());
            ProtoCond cond = new ProtoCond();
            cond.order = row.ival(2);
            cond.op = row.ival(3,0);
            cond.type = row.ival(4);
            cond.isAnd = row.bool(5);
            cond.value = row.sval(6);
            cond.operand = row.sval(7);
            conds.get(attr).get(type).add(cond);
        });
        conds.forEach((attr,mp) -> mp.forEach((type,val) -> data.get(attr).put("t" + type + "calcConds", DMUtils.toBytes(val))));
        // Child-attribute settings per attribute and type, stored under "t<type>child". The
        // id_attr column is used both as the map key and as child.attr.
        rows("SELECT id_attr, id_type, child_mode, id_refattr, id_parentattr, is_noconnect FROM child_attrs", row -> {
            int attr = row.ival(0);
            int type = row.ival(1);
            ProtoTypeAttr child = new ProtoTypeAttr();
            child.attr = attr;
            child.childMode = row.ival(2,0);
            child.linkAttr = row.ival(3);
            child.parentAttr = row.ival(4);
            child.childParam = row.ival(5);
            data.get(attr).put("t" + type + "child", DMUtils.toBytes(child));
        });
        exportCore.attrs(data);
    }

    /**
     * Builds one byte map per item type id. itemtypes creates the entries, and later queries add
     * fields. Keys prefixed "v<view>" or "r<role>" hold settings that apply only to that view or
     * role of the type.
     */
    private void types() {
        Map<Integer, Map<String, byte[]>> data = new HashMap<>();
        rows("SELECT id, str_name, file_type, n_order, b_not_search," +
                " biblio_type, icon, iconfile, iconsel, iconimage, " +
                " iconfileimage, form_xml, web_xml, toolbar_xml FROM itemtypes", row ->
        {
            int id = row.ival(0);
            data.computeIfAbsent(id, k -> new HashMap<>());
            data.get(id).put("str_name", DMUtils.toBytes(row.sval(1)));
            row.ival(2, ival-> data.get(id).put("file_type", DMUtils.toBytes(ival)));
            row.ival(3, ival-> data.get(id).put("n_order", DMUtils.toBytes(ival)));
            // Boolean flags are written only when true, so a false flag leaves no key at all.
            if (row.bool(4))
                data.get(id).put("b_not_search", DMUtils.toBytes(true));
            if (row.bool(5))
                data.get(id).put("biblio_type", DMUtils.toBytes(true));
            row.bytes(6, buf -> data.get(id).put("icon", buf));
            row.bytes(7, buf -> data.get(id).put("iconfile", buf));
            row.bytes(8, buf -> data.get(id).put("iconsel", buf));
            row.bytes(9, buf -> data.get(id).put("iconimage", buf));
            row.bytes(10, buf -> data.get(id).put("iconfileimage", buf));
            row.bytes(11, buf -> data.get(id).put("form_xml", buf));
            row.bytes(12, buf -> data.get(id).put("web_xml", buf));
            row.bytes(13, buf -> data.get(id).put("toolbar_xml", buf));
        });
        // Child types of each type, in the order the rows arrive, stored as "childtypes".
        Map<Integer, List<Integer>> refTypes = new HashMap<>();
        rows("SELECT id_itemtype1, id_itemtype2 FROM itemtype_ref", row -> {
            int type = row.ival(0);
            int type2 = row.ival(1);
            refTypes.computeIfAbsent(type, key -> new ArrayList<>());
            refTypes.get(type).add(type2);
        });
        refTypes.forEach((type, lst)-> data.get(type).put("childtypes", DMUtils.toBytes(lst)));
        rows("SELECT id_type, label_name, catalog_type FROM catalog_types", row -> {
            int type = row.ival(0);
            data.get(type).put("catalog_label", DMUtils.toBytes(row.sval(1)));
            data.get(type).put("catalog_type", DMUtils.toBytes(row.ival(2)));
        });
        // Folder rules in n_order, each encoded as "folder_type%flag%folder_name" with the flag
        // "1" or "0".
        Map<Integer, List<String>> catalogRules = new HashMap<>();
        rows("SELECT id_type, folder_type, is_alf, folder_name FROM catalog_rules ORDER BY n_order", row -> {
            int type = row.ival(0);
            catalogRules.computeIfAbsent(type, key -> new ArrayList<>());
            // For example, folder_type 3, is_alf true and folder_name "A" give "3%1%A".
            catalogRules.get(type).add( row.ival(1) + "%" + (row.bool(2) ? "1" :"0") + "%" + row.sval(3)) ;
        });
        catalogRules.forEach((type, lst)-> {
            if (data.containsKey(type)) data.get(type).put("catalog_rules", DMUtils.toBytes(lst));
        });

        // Result-column layout per type, keyed by n_order as a string. Each value is
        // "id_attr:int_width:file_order", so attribute 12 with width 100 and file order 0 gives
        // "12:100:0".
        Map<Integer, Map<String,String>> resultConfig = new HashMap<>();
        rows("SELECT id_type, n_order, id_attr, int_width, file_order FROM faceconfig ORDER BY n_order", row -> {
            int type = row.ival(0);
            if (type == -1) data.computeIfAbsent(type, k-> new HashMap<>());
            int order = row.ival(1);
            String sValue = row.ival(2) + ":" + row.ival(3) + ":" + row.ival(4);
            resultConfig.computeIfAbsent(type, key -> new HashMap<>());
            resultConfig.get(type).put(DMUtils.assertNull(order), sValue);
        });
        resultConfig.forEach((type, mp)-> {
            if (data.containsKey(type)) data.get(type).put("faceconfig", DMUtils.toBytes(mp));
        });

        Map<Integer, List<ProtoType>> filesConfig = new HashMap<>();
        rows("SELECT id_type, n_order, filetype, str_name FROM filesconfig ORDER BY n_order", row -> {
            int itypet = row.ival(0);
            filesConfig.computeIfAbsent(itypet, key -> new ArrayList<>());
            filesConfig.get(itypet).add(ProtoType.OF(row.ival(2),row.sval(3)));
        });
        filesConfig.forEach((type, lst)-> data.get(type).put("filecells", DMUtils.toBytes(lst)));

        // mpViewTypes maps each view id to its owning type. The control and control-condition
        // steps below use it to resolve view-scoped rows to their type.
        Map<Integer, Integer> mpViewTypes=new HashMap<>();
        Map<Integer, List<Integer>> typeViews = new HashMap<>();
        rows("SELECT id_view, id_type, str_name, form_xml, web_xml, toolbar_xml FROM type_views",row -> {
            int view = row.ival(0);
            int type = row.ival(1);
            mpViewTypes.put(view, type);
            typeViews.computeIfAbsent(type, k -> new ArrayList<>());
            typeViews.get(type).add(view);
            Map<String, byte[]> mp = new HashMap<>();
            mp.put("STR_NAME", DMUtils.toBytes(row.sval(2)));
            row.bytes(3, buf -> mp.put("FORM_XML", buf));
            row.bytes(4, buf -> mp.put("WEB_XML", buf));
            row.bytes(5, buf -> mp.put("TOOLBAR_XML", buf));
            // Each view is stored as its own nested map under "v<view>" in the owning type's
            // entry, with uppercase field names.
            data.get(type).put("v" + view, DMUtils.toBytes(mp));
        });
        typeViews.forEach((type, lst)-> data.get(type).put("views", DMUtils.toBytes(lst)));
        // Role-specific forms of a type, with keys "r<role>form_xml" and so on. The role ids are
        // also listed under "roles".
        Map<Integer, List<Long>> typeRoles = new HashMap<>();
        rows("SELECT id_role, id_type, form_xml, web_xml, toolbar_xml FROM role_forms", row -> {
            long role = row.lval(0);
            int type = row.ival(1);
            typeRoles.computeIfAbsent(type, k -> new ArrayList<>());
            typeRoles.get(type).add(role);
            row.bytes(2, buf -> data.get(type).put("r" + role + "form_xml", buf));
            row.bytes(3, buf -> data.get(type).put("r" + role + "web_xml", buf));
            row.bytes(4, buf -> data.get(type).put("r" + role + "toolbar_xml", buf));
        });
        typeRoles.forEach((type, lst)-> data.get(type).put("roles", DMUtils.toBytes(lst)));

        // Control settings in three scopes: type-wide, per role and per view. Each scope is a map
        // from control name to serialized parameters, so a repeated name in the same scope keeps
        // only the last row.
        Map<Integer,Map<String,byte[]>> ctrlTypes = new HashMap<>();
        Map<Integer,Map<Long,Map<String,byte[]>>> ctrlRoles = new HashMap<>();
        Map<Integer,Map<Integer,Map<String,byte[]>>> ctrlViews = new HashMap<>();
        rows("SELECT id_type, id_view, id_role, str_name, id_attr, is_default, id_parentattr FROM controls_xml",row ->{
            int     type = row.ival(0);
            int     view = row.ival(1);
            long    role = row.lval(2);
            String  name = row.sval(3);
            // The parameters are [id_attr, is_default, id_parentattr], all read as ints.
            List<Integer> params = Arrays.asList(row.ival(4), row.ival(5), row.ival(6));
            // Both view and role are -1 means type-wide. A role other than -1 wins over a view, so
            // a row that names both is filed under the role.
            if (view == -1 && role == -1) {
                ctrlTypes.computeIfAbsent(type, k-> new HashMap<>());
                ctrlTypes.get(type).put(name, DMUtils.toBytes(params));
            } else if (role != -1) {
                ctrlRoles.computeIfAbsent(type, k-> new HashMap<>());
                ctrlRoles.get(type).computeIfAbsent(role, k-> new HashMap<>());
                ctrlRoles.get(type).get(role).put(name, DMUtils.toBytes(params));
            } else if (mpViewTypes.containsKey(view)) {
                type = mpViewTypes.get(view);
                ctrlViews.computeIfAbsent(type, k-> new HashMap<>());
                ctrlViews.get(type).computeIfAbsent(view, k-> new HashMap<>());
                ctrlViews.get(type).get(view).put(name, DMUtils.toBytes(params));
            }
        });
        ctrlTypes.forEach((type,mp) -> {
            if (data.containsKey(type)) data.get(type).put("ctrls", DMUtils.toBytes(mp));
        });
        ctrlRoles.forEach((type,mpr) -> {
            mpr.forEach((role,mp) -> {
                if (data.containsKey(type)) data.get(type).put("r" + role + "ctrls", DMUtils.toBytes(mp));
            });
        });
        ctrlViews.forEach((type,mpv) -> {
            mpv.forEach((view,mp) -> {
                if (data.containsKey(type)) data.get(type).put("v" + view + "ctrls", DMUtils.toBytes(mp));
            });
        });
        // Visibility and enable conditions per control, in the same three scopes as above.
        // TypeCtrls separates them by id_fun.
        Map<Integer, TypeCtrls> ctrlCondsTypes = new HashMap<>();
        Map<Integer, Map<Long, TypeCtrls>> ctrlCondsRoles = new HashMap<>();
        Map<Integer, Map<Integer, TypeCtrls>> ctrlCondsViews = new HashMap<>();
        rows("SELECT id_type, id_view, id_role, str_name, id_fun, n_order, str_cond, str_value, op_cond FROM controls_condition ORDER BY n_order",row ->{
            int     type = row.ival(0);
            int     view = row.ival(1);
            long    role = row.lval(2);
            // Any row with a view is resolved to the view's type before scoping, and it is
            // discarded if the view is unknown.
            if (view != -1) {
                if (!mpViewTypes.containsKey(view)) return;
                type = mpViewTypes.get(view);
            }
            String  name = row.sval(3);
            ProtoCond ci = new ProtoCond();
            ci.operand = row.sval(6);
            ci.value = row.sval(7);
            ci.op = row.ival(8);
            // id_fun 0 adds the condition to the visibility list and any other value adds it to
            // the enable list.
            int mode = row.ival(4);
            if (view == -1 && role == -1) {
                ctrlCondsTypes.computeIfAbsent(type, k-> new TypeCtrls());
                ctrlCondsTypes.get(type).add(mode, name, ci);
            } else if (role != -1) {
                ctrlCondsRoles.computeIfAbsent(type, k-> new HashMap<>());
                ctrlCondsRoles.get(type).computeIfAbsent(role, k-> new TypeCtrls());
                ctrlCondsRoles.get(type).get(role).add(mode, name, ci);
            } else {
                type = mpViewTypes.get(view);
                ctrlCondsViews.computeIfAbsent(type, k-> new HashMap<>());
                ctrlCondsViews.get(type).computeIfAbsent(view, k-> new TypeCtrls());
                ctrlCondsViews.get(type).get(view).add(mode, name, ci);
            }
        });
        // Unlike the controls step, these writes do not check containsKey, so every resolved type
        // must be an itemtypes id.
        ctrlCondsTypes.forEach((type,tc)-> {
            data.get(type).put("ctrlsCondsVis", DMUtils.toBytes(tc.ctrlVis));
            data.get(type).put("ctrlsCondsEn", DMUtils.toBytes(tc.ctrlEn));
        });
        ctrlCondsRoles.forEach((type,mpr)-> {
            mpr.forEach((role,tc)-> {
                data.get(type).put("r" + role + "ctrlsCondsVis", DMUtils.toBytes(tc.ctrlVis));
                data.get(type).put("r" + role + "ctrlsCondsEn", DMUtils.toBytes(tc.ctrlEn));
            });
        });
        ctrlCondsViews.forEach((type,mpr)-> {
            mpr.forEach((view,tc)-> {
                data.get(type).put("v" + view + "ctrlsCondsVis", DMUtils.toBytes(tc.ctrlVis));
                data.get(type).put("v" + view + "ctrlsCondsEn", DMUtils.toBytes(tc.ctrlEn));
            });
        });
        // Folder tree of item types in n_order, grouped by type and stored under "tree" as lists
        // of string maps.
        Map<Integer, List<Map<String, String>>> mFolders = new HashMap<>();
        rows("SELECT id_folder, id_parent, id_itemtype, id_attr, n_order, is_folder, has_search, str_label FROM itemtypes_tree ORDER BY n_order", row -> {
            int folder = row.ival(0);
            int parent = row.ival(1);
            int type = row.ival(2);
            // An entry for type -1 is created when a row has type -1 or a type not in data, or
            // earlier by faceconfig.
            if (type == -1) data.computeIfAbsent(-1, k->new HashMap<>());
            // Rows for types that are not in data are folded into type -1, and ID_ITEMTYPE below
            // records -1 for them.
            if (!data.containsKey(type)) {
                type = -1;
                data.computeIfAbsent(-1, k->new HashMap<>());
            }
            mFolders.computeIfAbsent(type, k-> new ArrayList<>());
            Map<String, String> mpRes = new HashMap<>();
            mpRes.put("ID_FOLDER", DMUtils.assertNull(folder));
            mpRes.put("ID_PARENT", DMUtils.assertNull(parent));
            mpRes.put("ID_ITEMTYPE", DMUtils.assertNull(type));
            mpRes.put("STR_LABEL", row.sval(7));
            row.ival(3, ival -> mpRes.put("ID_ATTR", DMUtils.assertNull(ival)));
            int nOrder = row.ival(4);
            // N_ORDER is left out when it is -1, and IS_FOLDER and HAS_SEARCH are written only
            // when true.
            if (nOrder != -1) mpRes.put("N_ORDER", DMUtils.assertNull(nOrder));
            if (row.bool(5)) mpRes.put("IS_FOLDER", "1");
            if (row.bool(6)) mpRes.put("HAS_SEARCH", "1");
            mFolders.get(type).add(mpRes);
        });
        mFolders.forEach((type, lst)-> data.get(type).put("tree",DMUtils.toBytes(lst)));
        // Ordered attribute ids of each type, taken from type_attr by n_order.
        Map<Integer, List<Integer>> typeAttrs = new HashMap<>();
        rows("SELECT id_attr, id_type, n_order FROM type_attr ORDER BY n_order", row -> {
            int type = row.ival(1);
            typeAttrs.computeIfAbsent(type, k-> new ArrayList<>());
            typeAttrs.get(type).add(row.ival(0));
        });
        typeAttrs.forEach((type, lst)-> {
            if (data.containsKey(type)) data.get(type).put("attrs",DMUtils.toBytes(lst));
        });
        // Stores each event id as "event<mode>" on its type.
        rows("SELECT id_event, id_type, event_mode FROM events_types", row -> {
            int id = row.ival(0);
            int type = row.ival(1);
            int mode = row.ival(2);
            // Modes 11 and 12 are always stored under type 0, whatever the row's id_type, so type
            // 0 must exist in itemtypes.
            if (mode >= 11 && mode < 13) type = 0;
            if (data.containsKey(type)) data.get(type).put("event" + mode, DMUtils.toBytes(id));
        });
        exportCore.types(data);
    }

    /**
     * Exports each process model as soon as its row is read. In a full export, the ids of groups
     * allowed to run or build it are attached first.
     */
    private void bpmn(boolean conf) {
        Map<Integer,List<Long>> runGroups = new HashMap<>();
        Map<Integer,List<Long>> buildGroups = new HashMap<>();
        // A single rights row can add its group to both lists when both flags are set.
        if (!conf) {
            rows("SELECT id_model, id_group, is_run, is_build FROM bpmn_rights", row -> {
                int model = row.ival(0);
                long group = row.lval(1);
                if (row.bool(2)) {
                    runGroups.computeIfAbsent(model, k -> new ArrayList<>());
                    runGroups.get(model).add(group);
                }
                if (row.bool(3)) {
                    buildGroups.computeIfAbsent(model, k -> new ArrayList<>());
                    buildGroups.get(model).add(group);
                }
            });
        }
        rows("SELECT id_model, str_name, is_active, bdata, json, png, svg FROM bpmn", row -> {
            int model = row.ival(0);
            Map<String,byte[]> mp = new HashMap<>();
            mp.put("str_name", DMUtils.toBytes(row.sval(1)));
            mp.put("is_active", DMUtils.toBytes(row.bool(2)));
            row.bytes(3,buf -> mp.put("bdata", buf));
            row.bytes(4,buf -> mp.put("json", buf));
            row.bytes(5,buf -> mp.put("png", buf));
            row.bytes(6,buf -> mp.put("svg", buf));
            if (!conf) {
                if (runGroups.containsKey(model)) mp.put("right_run", DMUtils.toBytes(runGroups.get(model)));
                if (buildGroups.containsKey(model)) mp.put("right_build", DMUtils.toBytes(buildGroups.get(model)));
            }
            // Sent per row instead of collected, so models reach the core in query order.
            exportCore.bpmn(model,mp);
        });
    }

    /**
     * Exports roles one by one. In a full export, each role also gets the ids of its users,
     * inverted from user_role.
     */
    private void roles(boolean conf) {
        Map<Long, List<Long>> mUsers = new HashMap<>();
        if (!conf) {
            rows("SELECT id_user, id_role FROM user_role", row -> {
                long user = row.lval(0);
                long role = row.lval(1);
                mUsers.computeIfAbsent(role, k -> new ArrayList<>());
                mUsers.get(role).add(user);
            });
        }
        rows("SELECT id_role, str_name, txt_description, id_startnode, role_mode, menu_xml, panels_xml FROM roles", row -> {
            long role = row.lval(0);
            Map<String,byte[]> mpRes = new HashMap<>();
            mpRes.put("str_name", DMUtils.toBytes(row.sval(1)));
            row.sval(2,sval -> mpRes.put("txt_description", DMUtils.toBytes(sval)));
            row.lval(3,lval -> mpRes.put("id_startnode", DMUtils.toBytes(lval)));
            row.ival(4,ival -> mpRes.put("role_mode", DMUtils.toBytes(ival)));
            // menu_xml and panels_xml are read as strings, converted to bytes and zipped before
            // storing.
            row.sval(5,sval -> mpRes.put("menu_xml", IOWorker.zip(DMUtils.toBytes(sval))));
            row.sval(6,sval -> mpRes.put("panels_xml", IOWorker.zip(DMUtils.toBytes(sval))));
            if (!conf && mUsers.containsKey(role)) {
                mpRes.put("users", DMUtils.toBytes(mUsers.get(role)));
            }
            exportCore.role(role,mpRes);
        });
    }

    /**
     * Exports each chart as its own map, passed to the core as soon as the row is read.
     */
    private void charts() {
        rows("SELECT id_chart, str_name, chart_type, form_xml FROM charts", row -> {
            int id = row.ival(0);
            Map<String,byte[]> mpS = new HashMap<>();
            mpS.put("str_name", DMUtils.toBytes(row.sval(1)));
            row.ival(2,chartType -> mpS.put("chart_type", DMUtils.toBytes(chartType)));
            row.bytes(3,buf -> mpS.put("form_xml", buf));
            exportCore.chart(id, mpS);
        });
    }

    /**
     * Exports each event script by id.
     */
    private void scripts() {
        rows("SELECT id_event, data FROM events", row -> {
            Map<String,byte[]> mp = new HashMap<>();
            // bytes(1) is called without a callback, so "data" is always put, even for a row whose
            // column is empty.
            mp.put("data", row.bytes(1));
            exportCore.scripts(row.ival(0), mp);
        });
    }

    /**
     * Exports report templates. The report id is passed separately and is not stored in the map.
     */
    private void reports() {
        rows("SELECT id_report, id_itemtype, n_order, str_label, file_shablon, file_shablon_docx, is_pdf FROM reports", row -> {
            Map<String,byte[]> mpS = new HashMap<>();
            mpS.put("id_itemtype", DMUtils.toBytes(row.ival(1)));
            mpS.put("n_order", DMUtils.toBytes(row.ival(2,0)));
            mpS.put("str_label", DMUtils.toBytes(row.sval(3)));
            row.bytes(4,buf -> mpS.put("file_shablon", buf));
            row.bytes(5,buf -> mpS.put("file_shablon_docx", buf));
            mpS.put("is_pdf", DMUtils.toBytes(row.ival(6,0)));
            exportCore.report(row.ival(0), mpS);
        });
    }

    /**
     * Exports scheduled tasks. Every optional column is added only through its callback, while
     * str_name and is_enabled are always written.
     */
    private void tasks() {
        rows("SELECT id_task, str_name, id_attr, is_enabled, time_start, time_end," +
                " time_interval, max_processing_timeout, groups, mails, task_action, is_repeated FROM tasks", row -> {
            int task = row.ival(0);
            Map<String,byte[]> mp = new HashMap<>();
            mp.put("str_name", DMUtils.toBytes(row.sval(1)));
            row.ival(2,ival -> mp.put("id_attr", DMUtils.toBytes(ival)));
            mp.put("is_enabled", DMUtils.toBytes(row.bool(3)));
            row.lval(4,lval -> mp.put("time_start", DMUtils.toBytes(lval)));
            row.lval(5,lval -> mp.put("time_end", DMUtils.toBytes(lval)));
            row.lval(6,lval -> mp.put("time_interval", DMUtils.toBytes(lval)));
            row.lval(7,lval -> mp.put("max_processing_timeout", DMUtils.toBytes(lval)));
            row.sval(8,sval -> mp.put("groups", DMUtils.toBytes(sval)));
            row.sval(9,sval -> mp.put("mails", DMUtils.toBytes(sval)));
            row.ival(10,ival -> mp.put("task_action", DMUtils.toBytes(ival)));
            row.ival(11,ival -> mp.put("is_repeated", DMUtils.toBytes(ival)));
            exportCore.task(task, mp);
        });
    }

    /**
     * Styles are keyed by their name string, not by a numeric id.
     */
    private void styles() {
        rows("SELECT name, css FROM styles", row -> {
            String name = row.sval0();
            Map<String,byte[]> mp = new HashMap<>();
            mp.put("css", DMUtils.toBytes(row.sval(1)));
            exportCore.style(name,mp);
        });
    }

    /**
     * Exports each form by id, then the folder tree of forms under id -1.
     */
    private void modals() {
        rows("SELECT id_form, str_name, n_order, is_modal, str_caption, id_folder, form_xml, web_xml, b_icon, toolbar_xml FROM forms", row -> {
            Map<String,byte[]> mpRes = new HashMap<>();
            int modal = row.ival(0);
            int folder = row.ival(5);
            // Folder -1 and order -1 are treated as absent and are not written.
            if (folder != -1) mpRes.put("id_folder", DMUtils.toBytes(folder));
            mpRes.put("str_name", DMUtils.toBytes(row.sval(1)));
            int order = row.ival(2);
            if (order != -1) mpRes.put("n_order", DMUtils.toBytes(order));
            mpRes.put("is_modal", DMUtils.toBytes(row.bool(3)));
            row.sval(4,sval -> mpRes.put("str_caption", DMUtils.toBytes(sval)));
            row.bytes(6,buf -> mpRes.put("form_xml", buf));
            row.bytes(7,buf -> mpRes.put("web_xml", buf));
            row.bytes(8,buf -> mpRes.put("b_icon", buf));
            row.bytes(9,buf -> mpRes.put("toolbar_xml", buf));
            exportCore.modal(modal, mpRes);
        });
        // folderTree returns null when forms_folder has no rows, and then no id -1 entry is sent.
        Map<String,byte[]> mpTree = folderTree("forms_folder");
        if (mpTree != null) exportCore.modal(-1, mpTree);
    }

    /**
     * Same pattern as modals: each endpoint by id, then the rest_folder tree under id -1 if it has
     * any rows.
     */
    private void rest() {
        rows("SELECT id_rest, str_path, str_name, id_fun, id_folder, data FROM rest", row -> {
            Map<String,byte[]> mpRes = new HashMap<>();
            int rest = row.ival(0);
            int folder = row.ival(4);
            if (folder != -1) mpRes.put("id_folder", DMUtils.toBytes(folder));
            mpRes.put("str_path", DMUtils.toBytes(row.sval(1)));
            mpRes.put("str_name", DMUtils.toBytes(row.sval(2)));
            mpRes.put("id_fun", DMUtils.toBytes(row.ival(3)));
            row.bytes(5,buf -> mpRes.put("data", buf));
            exportCore.rest(rest, mpRes);
        });
        Map<String,byte[]> mpTree = folderTree("rest_folder");
        if (mpTree != null) exportCore.rest(-1, mpTree);
    }

    /**
     * Reads a folder table into a list of string maps for the "tree" key. The table name is
     * concatenated into the SQL, and it is only ever given as a constant by modals and rest.
     */
    private Map<String, byte[]> folderTree(String tbl) {
        List<Map<String, String>> lRes = new ArrayList<>();
        rows("SELECT id_folder, id_parent, str_label FROM " + tbl, row -> {
            int folder = row.ival(0);
            int parent = row.ival(1);
            Map<String, String> mp = new HashMap<>();
            mp.put("ID_FOLDER", DMUtils.assertNull(folder));
            mp.put("STR_LABEL", row.sval(2));
            // Top-level folders, whose parent is -1, have no ID_PARENT key.
            if (parent != -1) mp.put("ID_PARENT", DMUtils.assertNull(parent));
            lRes.add(mp);
        });
        // Returns null instead of an empty tree, so that callers can skip sending one.
        if (DMUtils.isNotEmpty(lRes)) {
            Map<String,byte[]> mpTree = new HashMap<>();
            mpTree.put("tree", DMUtils.toBytes(lRes));
            return mpTree;
        }
        return null;
    }

    /**
     * Exports groups with their member user ids. The grouping comes from selectUserGroups keyed by
     * id_group.
     */
    private void groups() {
        Map<Long, List<Long>> mUsers = selectUserGroups("SELECT id_group, id_user FROM user_group");
        rows("SELECT id_group, str_name, description, n_right FROM groups", row -> {
            long group = row.lval(0);
            Map<String,byte[]> mpRes = new HashMap<>();
            mpRes.put("str_name", DMUtils.toBytes(row.sval(1)));
            row.sval(2,sval -> mpRes.put("description", DMUtils.toBytes(sval)));
            row.lval(3,lval -> mpRes.put("n_right", DMUtils.toBytes(lval)));
            if (mUsers.containsKey(group)) {
                mpRes.put("users", DMUtils.toBytes(mUsers.get(group)));
            }
            exportCore.group(group, mpRes);
        });
    }

    /**
     * Exports attributes of stored files, keyed by file name. Per-file access lists are merged in
     * as "r<right>" keys.
     */
    private void fileattrs() {
        Map<String,Map<Integer,String>> mpfr = new HashMap<>();
        // Maps file to right to user_list. A second row for the same file and right overwrites the
        // first.
        rows("SELECT str_file, n_right, user_list FROM storage_userlist", row -> {
            String file = row.sval0();
            mpfr.computeIfAbsent(file, k -> new HashMap<>());
            mpfr.get(file).put(row.ival(1), row.sval(2));
        });
        // The file's fields are collected as a string map and stored as a single "data" value,
        // with dates formatted through DMUtils.strDate.
        rows("SELECT str_file, str_originname, str_comment, date_origin, date_attach, author_origin," +
                " user_attach, user_edit, file_hash," +
                "file_path, image_dpi, image_height, image_width, image_color, is_export, is_access FROM storage_attrs", row -> {
            String file = row.sval0();
            Map<String,String> mpData = new HashMap<>();
            row.sval(1, s-> mpData.put("STR_ORIGINNAME", s));
            row.sval(2, s-> mpData.put("STR_COMMENT", s));
            row.dJava(3, ld->mpData.put("DATE_ORIGIN", DMUtils.strDate(DMUtils.localDate(ld))));
            row.dJava(4, ld->mpData.put("DATE_ATTACH", DMUtils.strDate(DMUtils.localDate(ld))));
            row.sval(5, s-> mpData.put("AUTHOR_ORIGIN",s));
            row.sval(6, s-> mpData.put("USER_ATTACH", s));
            row.sval(7, s-> mpData.put("USER_EDIT", s));
            row.sval(8, s-> mpData.put("FILE_HASH", s));
            row.sval(9, s-> mpData.put("FILE_PATH", s));
            row.ival(10, iv-> mpData.put("IMAGE_DPI", DMUtils.assertNull(iv)));
            row.ival(11, iv-> mpData.put("IMAGE_HEIGHT", DMUtils.assertNull(iv)));
            row.ival(12, iv-> mpData.put("IMAGE_WIDTH", DMUtils.assertNull(iv)));
            row.ival(13, iv-> mpData.put("IMAGE_COLOR", DMUtils.assertNull(iv)));
            if (row.bool(14)) mpData.put("IS_EXPORT", "1");
            if (row.bool(15)) mpData.put("IS_ACCESS", "1");
            Map<String,byte[]> mpRes = new HashMap<>();
            mpRes.put("data", DMUtils.toBytes(mpData));
            if (mpfr.containsKey(file))
                mpfr.get(file).forEach((right,val)-> mpRes.put("r" + right, DMUtils.toBytes(val)));
            exportCore.fileattr(file, mpRes);
        });
    }

    /**
     * Groups a two-column query by its first column. Rows (5,10) and (5,11) give {5: [10, 11]}.
     * groups() and users() call it with the columns in opposite orders.
     */
    private Map<Long,List<Long>> selectUserGroups(String sql) {
        Map<Long,List<Long>> mp = new HashMap<>();
        rows(sql, row -> {
            long key = row.lval(0);
            long val = row.lval(1);
            mp.computeIfAbsent(key, k -> new ArrayList<>());
            mp.get(key).add(val);
        });
        return mp;
    }

    /**
     * Builds the extra data for each user from several tables first, then merges it into each row
     * of users. Users that appear only in these extra tables are never exported.
     */
    private void users() {
        Map<Long,List<Long>> mGroups = selectUserGroups("SELECT id_user, id_group FROM user_group");
        Map<Long,List<Long>> mRoles = selectUserGroups("SELECT id_user, id_role FROM user_role");
        Map<Long, Map<String,byte[]>> mp = new HashMap<>();
        rows("SELECT id_user, id_start_node, id_node, b_list, b_navpanel, " +
                "xml_mon, conf_design, xml_import_config FROM user_config", row ->
        {
            long user = row.lval(0);
            Map<String,byte[]> mpRes = new HashMap<>();
            row.lval(1, l-> mpRes.put("id_start_node", DMUtils.toBytes(l)));
            row.lval(2, l-> mpRes.put("id_node", DMUtils.toBytes(l)));
            if (row.bool(3))  mpRes.put("b_list", DMUtils.toBytes(true));
            row.ival(4, v-> mpRes.put("b_navpanel", DMUtils.toBytes(v)));
            row.sval(5, v-> mpRes.put("xml_mon", DMUtils.toBytes(v)));
            row.sval(6, v-> mpRes.put("conf_design", DMUtils.toBytes(v)));
            row.sval(7, v-> mpRes.put("xml_import_config", DMUtils.toBytes(v)));
            mp.put(user, mpRes);
        });
        // Only one authentication entry is kept per user, so a later user_auth row overwrites
        // auth_mode and auth_address.
        rows("SELECT id_user, auth_mode, auth_address FROM user_auth", row -> {
            long user = row.lval(0);
            int mode = row.ival(1);
            String address = row.sval(2);
            mp.computeIfAbsent(user, k -> new HashMap<>());
            mp.get(user).put("auth_mode", DMUtils.toBytes(mode));
            mp.get(user).put("auth_address", DMUtils.toBytes(address));
        });
        rows("SELECT id_user, id_attr, conf FROM user_stconf", row -> {
            long user = row.lval(0);
            int attr = row.ival(1);
            mp.computeIfAbsent(user, k -> new HashMap<>());
            mp.get(user).put("a" + attr, DMUtils.toBytes(row.sval(2)));
        });
        // Saved queries of each user, serialized together as one "queries" list.
        Map<Long,List<ProtoReport>> mq = new HashMap<>();
        rows("SELECT id_query, id_user, str_name, query_type, text_query FROM queries", row -> {
            int query = row.ival(0);
            long user = row.lval(1);
            mq.computeIfAbsent(user, k-> new ArrayList<>());
            ProtoReport q = new ProtoReport();
            q.id = query;
            q.name = row.sval(2);
            q.order = row.ival(3);
            q.xml = row.sval(4);
            mq.get(user).add(q);
        });
        mq.forEach((u,lst) -> {
            mp.computeIfAbsent(u, k-> new HashMap<>());
            mp.get(u).put("queries", DMUtils.toBytes(lst));
        });
        // The users table drives the export, and one core.user call is made per row.
        rows("SELECT id_user, str_login, full_name, description, folder, is_messages, " +
                "b_disabled, chief, active_directory, secondary_name, given_name," +
                " when_created,  when_changed, when_expires, mail, personal_phone," +
                " work_phone, job_title, sex, birth_day, administrator_note, patronymic_name," +
                " last_authorize, bin_password, image_user FROM users ",row->{
            long user = row.lval(0);
            Map<String,byte[]> mpRes = new HashMap<>();
            mpRes.put("str_login", DMUtils.toBytes(row.sval(1)));
            row.sval(2, s-> mpRes.put("full_name", DMUtils.toBytes(s)));
            row.sval(3, s-> mpRes.put("description", DMUtils.toBytes(s)));
            row.sval(4, s-> mpRes.put("folder", DMUtils.toBytes(s)));
            if (row.bool(5)) mpRes.put("is_messages", DMUtils.toBytes(true));
            if (row.bool(6)) mpRes.put("b_disabled", DMUtils.toBytes(true));
            row.sval(7, s-> mpRes.put("chief", DMUtils.toBytes(s)));
            if (row.bool(8)) mpRes.put("active_directory", DMUtils.toBytes(true));
            row.sval(9, s-> mpRes.put("secondary_name", DMUtils.toBytes(s)));
            row.sval(10, s-> mpRes.put("given_name", DMUtils.toBytes(s)));
            row.dJava(11, ld -> mpRes.put("when_created", DMUtils.toBytes(ld)));
            row.dJava(12, ld -> mpRes.put("when_changed", DMUtils.toBytes(ld)));
            row.dJava(13, ld -> mpRes.put("when_expires", DMUtils.toBytes(ld)));
            row.sval(14, s-> mpRes.put("mail", DMUtils.toBytes(s)));
            row.sval(15, s-> mpRes.put("personal_phone", DMUtils.toBytes(s)));
            row.sval(16, s-> mpRes.put("work_phone", DMUtils.toBytes(s)));
            row.sval(17, s-> mpRes.put("job_title", DMUtils.toBytes(s)));
            row.ival(18, v-> mpRes.put("sex", DMUtils.toBytes(v)));
            row.dJava(19, ld -> mpRes.put("birth_day", DMUtils.toBytes(ld)));
            row.sval(20, s-> mpRes.put("administrator_note", DMUtils.toBytes(s)));
            row.sval(21, s-> mpRes.put("patronymic_name", DMUtils.toBytes(s)));
            row.dJava(22, ld -> mpRes.put("last_authorize", DMUtils.toBytes(ld)));
            row.bytes(23, b-> mpRes.put("bin_password", b));
            row.bytes(24, b-> mpRes.put("image_user", b));
            // putAll runs after the users columns are set, so on a key clash the extra data
            // replaces the users value.
            if (mp.containsKey(user)) mpRes.putAll(mp.get(user));
            if (mRoles.containsKey(user)) mpRes.put("roles", DMUtils.toBytes(mRoles.get(user)));
            if (mGroups.containsKey(user)) mpRes.put("groups", DMUtils.toBytes(mGroups.get(user)));
            exportCore.user(user,mpRes);
        });
    }

    /**
     * Streams nodes in batches of up to 1000. Each batch is enriched and sent by extraNodes, so no
     * more than one batch of node maps is held at a time.
     */
    private void nodes() {
        // The current batch, as pairs of node id and field map. It is cleared after every flush.
        List<Map.Entry<Long,Map<String,byte[]>>> nodes = new ArrayList<>();
        rows("SELECT id_node, str_label, id_itemtype, id_parent, date_last, date_create, " +
                "n_mode, n_order, id_user, id_oldparent FROM node", row -> {
            long idn = row.lval(0);
            Map<String, byte[]> mpL = new HashMap<>();
            long lp = row.lval(3);
            // Nodes 0 and 1 are always written with parent -1, whatever id_parent holds.
            if (idn == 0 || idn == 1) lp = -1;
            mpL.put("SP", DMUtils.toBytes(lp));
            mpL.put("SL", DMUtils.toBytes(row.sval(1)));
            mpL.put("ST", DMUtils.toBytes(row.ival(2)));
            row.ival(6, iVal -> mpL.put("SM", DMUtils.toBytes(iVal)));
            row.dWin(4, lTime -> mpL.put("SD", DMUtils.toBytes(lTime)));
            row.dWin(5, lTime -> mpL.put("SC", DMUtils.toBytes(lTime)));
            row.ival(7, iVal -> mpL.put("SN", DMUtils.toBytes(iVal)));
            row.lval(8, iVal -> mpL.put("SU", DMUtils.toBytes(iVal)));
            row.lval(9, iVal -> mpL.put("SO", DMUtils.toBytes(iVal)));
            // Dates here use row.dWin rather than dJava, and they are stored as the returned value
            // without string formatting.
            nodes.add(DMUtils.entry(idn, mpL));
            if (nodes.size() >= 1000) {
                extraNodes(nodes);
                nodes.clear();
            }
        });
        if (!DMUtils.isEmpty(nodes)) extraNodes(nodes);
    }

    /**
     * Adds the data of related tables to every node of one batch, then sends the nodes to the
     * core. Each attached row finds its node by a linear scan of the batch.
     */
    private void extraNodes(List<Map.Entry<Long,Map<String,byte[]>>> nodes) {
        // The comma-separated id list is used in every IN clause below. Its length is bounded by
        // the batch size of 1000.
        String sNodes = StreamDM.streamDM(nodes).map(ni-> DMUtils.assertNull(ni.getKey())).join(",");
        rows("SELECT id_node, id_attr, data FROM attrval WHERE id_node in(" + sNodes + ")",row -> {
            long node = row.lval(0);
            int attr = row.ival(1);
            // Unboxing fails for an attribute missing from attrTypes, so attrs() must have loaded
            // every attribute used in attrval.
            int atp = attrTypes.get(attr);
            row.bytes(2, val-> {
                StreamDM.streamDM(nodes).withFirst(ind-> ind.getKey() == node, ni->{
                    // The prefix depends on the attribute type. isStringable is checked first, so
                    // it wins over the numeric codes below, and values of any type not listed are
                    // dropped.
                    if (AttrTypes.isStringable(atp)) {
                        ni.getValue().put("AC" + attr, val);
                    } else if (atp == 2) {
                        ni.getValue().put("AT" + attr, val);
                    } else if (AttrTypes.isIntFlag(atp)) {
                        ni.getValue().put("AI" + attr, val);
                    } else if (atp == 11) {
                        ni.getValue().put("AF" + attr, val);
                    } else if (atp == 4) {
                        ni.getValue().put("AD" + attr, val);
                    } else if (atp == 16) {
                        ni.getValue().put("AM" + attr, val);
                    } else if (atp == 9) {
                        ni.getValue().put("RM" + attr, val);
                    } else if (atp == 8) {
                        if (userLinks.contains(attr))
                            ni.getValue().put("RU" + attr, val);
                        else
                            ni.getValue().put("RS" + attr, val);
                    } else if (atp == 7 || atp == 17) {
                        ni.getValue().put("T" + attr, val);
                    }
                });
            });
        });
        // Group rights of each node, stored as "G<group>".
        rows("SELECT id_node, id_group, n_rights FROM node_group WHERE id_node in(" + sNodes + ")",row -> {
            long node = row.lval(0);
            long group = row.lval(1);
            long rights = row.lval(2);
            StreamDM.streamDM(nodes).withFirst(ind-> ind.getKey() == node, ni-> {
                ni.getValue().put("G" + group, DMUtils.toBytes(rights));
            });
        });
        // The node's own default parents are queried by id_node and stored as "df<attr>".
        rows("SELECT id_node, id_attr, id_parent FROM default_values WHERE id_node in(" + sNodes + ")",row -> {
            long node = row.lval(0);
            int attr = row.ival(1);
            long parent = row.lval(2);
            StreamDM.streamDM(nodes).withFirst(ind-> ind.getKey() == node, ni-> {
                ni.getValue().put("df" + attr, DMUtils.toBytes(parent));
            });
        });
        // The same table queried by id_parent instead: for each parent in this batch, the ids of
        // the nodes that use it, grouped by attribute and sent through defParents.
        Map<Long,Map<Integer,List<Long>>> dParents = new HashMap<>();
        rows("SELECT id_node, id_attr, id_parent FROM default_values WHERE id_parent in(" + sNodes + ")",row -> {
            long node = row.lval(0);
            int attr = row.ival(1);
            long parent = row.lval(2);
            dParents.computeIfAbsent(parent, k-> new HashMap<>());
            dParents.get(parent).computeIfAbsent(attr, k-> new ArrayList<>());
            dParents.get(parent).get(attr).add(node);
        });
        dParents.forEach(exportCore::defParents);
        // File cells of each node in n_order, each as "filetype==str_name", for example "2==Scan".
        Map<Long,List<String>> cells = new HashMap<>();
        rows("SELECT id_node, n_order, filetype, str_name FROM filesconfig_node WHERE id_node in(" + sNodes + ") ORDER BY n_order",row -> {
            long node = row.lval(0);
            String cell = row.ival(2) + "==" + row.sval(3);
            cells.computeIfAbsent(node, k-> new ArrayList<>());
            cells.get(node).add(cell);
        });
        cells.forEach((key, val)-> {
            StreamDM.streamDM(nodes).withFirst(ind-> ind.getKey() == key.longValue(), ni-> {
                ni.getValue().put("cells", DMUtils.toBytes(val));
            });
        });
        rows("SELECT id_node, rusmarc_xml FROM biblio_itemmarc WHERE id_node in(" + sNodes + ")",row -> {
            long node = row.lval(0);
            Map<String,byte[]> mpRes = new HashMap<>();
            mpRes.put("bib", DMUtils.toBytes(row.sval(1)));
            exportCore.biblio(node,mpRes);
        });
        Map<Long,Map<String,String>> files = new HashMap<>();
        // Files of each node as a flat string map keyed by order, so the file at order 1 fills
        // "s1", "e1" and "sz1".
        rows("SELECT id_node, n_order, str_docfile, edit_time, size FROM storage WHERE id_node in(" + sNodes + ") ORDER BY n_order",row ->{
            long node = row.lval(0);
            int order = row.ival(1);
            files.computeIfAbsent(node, k-> new HashMap<>());
            files.get(node).put("s" + order, row.sval(2));
            row.dJava(3, ld -> files.get(node).put("e" + order, DMUtils.strDate(DMUtils.localDate(ld))));
            row.lval(4, ld->{
                files.get(node).put("sz" + order, DMUtils.assertNull(ld));
            });
        });
        files.forEach((key, val)-> {
            StreamDM.streamDM(nodes).withFirst(ind-> ind.getKey() == key.longValue(), ni-> {
                ni.getValue().put("files", DMUtils.toBytes(val));
            });
        });
        // Versions of each node, grouped by file order and then by version string. Each file order
        // is stored under its own "fvers<order>" key.
        Map<Long,Map<Integer,Map<String,Map<String,String>>>> versions = new HashMap<>();
        rows("SELECT id_node, n_order, str_version, str_file, is_actual," +
                " is_checkout, is_official, str_user, txt_comment, date_create," +
                " date_last FROM storage_version WHERE id_node in(" + sNodes + ") ORDER BY str_version",row ->{
            long node = row.lval(0);
            int order = row.ival(1);
            String version = row.sval(2);
            versions.computeIfAbsent(node, k -> new HashMap<>());
            versions.get(node).computeIfAbsent(order, k -> new HashMap<>());
            Map<String,String> mpVals = new HashMap<>();
            row.sval(3,   s-> mpVals.put("STR_FILE", s));
            if (row.bool(4))  mpVals.put("IS_ACTUAL", "1");
            if (row.bool(5))  mpVals.put("IS_CHECKOUT", "1");
            if (row.bool(6))  mpVals.put("IS_OFFICIAL", "1");
            row.sval(7,   s-> mpVals.put("STR_USER", s));
            row.sval(8,   s-> mpVals.put("TXT_COMMENT", s));
            row.dJava(9,      ld-> mpVals.put("DATE_CREATE", DMUtils.strDate(DMUtils.localDate(ld))));
            row.dJava(10,      ld-> mpVals.put("DATE_LAST", DMUtils.strDate(DMUtils.localDate(ld))));
            versions.get(node).get(order).put(version, mpVals);
        });
        // Rows for the same order and version overwrite one another, so only one entry per version
        // string remains.
        versions.forEach((key, val)-> {
            StreamDM.streamDM(nodes).withFirst(ind-> ind.getKey() == key.longValue(), ni-> {
                val.forEach((order,mv)-> ni.getValue().put("fvers" + order, DMUtils.toBytes(mv)));
            });
        });
        // Cards per user, stored on the node as "ua<user>".
        rows("SELECT id_node, id_user, xml_card FROM user_attrs WHERE id_node in(" + sNodes + ")",row-> {
            long node = row.lval(0);
            long user = row.lval(1);
            StreamDM.streamDM(nodes).withFirst(ind-> ind.getKey() == node, ni-> {
                ni.getValue().put("ua" + user, DMUtils.toBytes(row.sval(2)));
            });
        });

        // Nodes are sent only here, after every enrichment query has run, so each map is complete
        // when the core receives it.
        nodes.forEach(entry-> exportCore.node(entry.getKey(), entry.getValue()));
    }

    /**
     * Packs a long into 8 bytes, big-endian. 0x0102 becomes {0,0,0,0,0,0,1,2}, and toLongBytes
     * reverses it.
     */
    public static byte[] toBytesLong(long val) {
        byte[] b = new byte[8];
        // Fills from the last byte backwards, taking the low 8 bits and shifting right without
        // sign. The top byte is written after the loop.
        for (int i = 7; i > 0; i--) {
            b[i] = (byte) val;
            val >>>= 8;
        }
        b[0] = (byte) val;
        return b;
    }

    /**
     * Reads the first 8 bytes as a big-endian long. The array must have at least 8 elements.
     */
    public static long toLongBytes(byte[] bytes) {
        long l = 0;
        for (int i = 0; i < 8; i++) {
            l <<= 8;
            // After the shift the low byte is zero, so XOR with the masked byte has the same
            // effect as OR. The 0xFF mask stops sign extension of negative bytes.
            l ^= bytes[i] & 0xFF;
        }
        return l;
    }

}
