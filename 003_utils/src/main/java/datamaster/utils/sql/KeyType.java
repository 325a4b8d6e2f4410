/*
 * Imports one record of type-level configuration into SQL tables. check picks a handler by
 * matching the key's first colon-separated part against TYPE_KEYS, and processRow passes the
 * decoded row to the handler at that position in functs. Each handler decodes the row bytes into a
 * map, set or list and queues insert commands through batch, with longKey supplying the numeric id
 * taken from the key. View and type-view records are joined across separate calls through
 * worker.createdViews. Table and search settings are merged into the per-attribute map that
 * worker.checkTable returns. The static helpers parse sort columns, type lists and chart headers
 * for this class and ImportSqlDM3.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoCond;
import datamaster.utils.structs.ProtoST;
import datamaster.utils.structs.ProtoTable;
import datamaster.utils.structs.ProtoTypeAttr;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class KeyType extends KeyCommon {

    /**
     * The mode must be the position of params[0] in TYPE_KEYS, because processRow uses it as an
     * index into functs; check is the factory that computes it that way.
     */
    protected KeyType(ImportSqlDM2 worker, Connection client, byte[] bytes, int mode, String[] params) {
        super(worker, client, bytes, mode, params);
    }

    // handlers indexed by mode (position of the key prefix in TYPE_KEYS)
    private final List<Consumer<List<byte[]>>> functs = List.of(
            this::type,
            this::attr,
            this::typeAttrs,
            this::view,
            this::typeViews,
            this::ctrl,
            this::ctrlView,
            this::ctrlVisConds,
            this::ctrlEnConds,
            this::tableConfig,
            this::searchTable,
            this::task,
            this::chart,
            this::catalogType,
            this::catalogRules,
            this::resultConfig,
            this::modal,
            this::modalFolder,
            this::typeTree,
            this::calcConds,
            this::functs,
            this::typeInserted
    );

    /**
     * Splits the key on every colon and keeps all parts as params, so handlers read later fields
     * by position, such as params[1] in view and typeViews. An unknown prefix makes indexOf return
     * -1, and then no handler object is created and null is returned.
     */
    public static KeyType check(String key, byte[] bytes, Connection client, ImportSqlDM2 worker) {
        String[] ssplit = key.split("[:]");
        int mode = TYPE_KEYS.indexOf(ssplit[0]);
        return mode == -1 ? null : new KeyType(worker, client, bytes, mode, ssplit);
    }

    @Override
    protected void processRow(List<byte[]> lbytes) {
        // Relies on functs having exactly the same order as TYPE_KEYS. Adding a key prefix without
        // a handler at the matching position calls the wrong handler or throws
        // IndexOutOfBoundsException.
        functs.get(mode).accept(lbytes);
    }

    protected void type(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        // Every column falls back to null when its key is missing or empty. The flag columns are
        // written as true or null, never as false, and the XML and icon columns keep the raw
        // bytes.
        batch(insert("itemtypes").col("ID", longKey())
                .col("STR_NAME", mpNotEmpty(mp, "STR_NAME") ? DMUtils.toStr(mp.get("STR_NAME")) : null)
                .col("B_NOT_SEARCH", mpNotEmpty(mp, "B_NOT_SEARCH") && DMUtils.is1(DMUtils.toStr(mp.get("B_NOT_SEARCH"))) ? true : null)
                .col("BIBLIO_TYPE", mpNotEmpty(mp, "BIBLIO_TYPE") && DMUtils.is1(DMUtils.toStr(mp.get("BIBLIO_TYPE"))) ? true : null)
                .col("FILE_TYPE", mpNotEmpty(mp, "FILE_TYPE") ? DMUtils.parseInt(DMUtils.toStr(mp.get("FILE_TYPE"))) : null)
                .col("N_ORDER", mpNotEmpty(mp, "N_ORDER") ? DMUtils.parseInt(DMUtils.toStr(mp.get("N_ORDER"))) : null)
                .col("FORM_XML", mpNotEmpty(mp, "FORM_XML") ? mp.get("FORM_XML") : null)
                .col("WEB_XML", mpNotEmpty(mp, "WEB_XML") ? mp.get("WEB_XML") : null)
                .col("TOOLBAR_XML", mpNotEmpty(mp, "TOOLBAR_XML") ? mp.get("TOOLBAR_XML") : null)
                .col("ICON", mpNotEmpty(mp, "ICON") ? mp.get("ICON") : null)
                .col("ICONFILE", mpNotEmpty(mp, "ICONFILE") ? mp.get("ICONFILE") : null)
                .col("ICONSEL", mpNotEmpty(mp, "ICONSEL") ? mp.get("ICONSEL") : null)
                .col("ICONIMAGE", mpNotEmpty(mp, "ICONIMAGE") ? mp.get("ICONIMAGE") : null)
                .col("ICONFILEIMAGE", mpNotEmpty(mp, "ICONFILEIMAGE") ? mp.get("ICONFILEIMAGE") : null));
    }

    protected void attr(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        // Only the name and the numeric attribute type are read from the row; the id comes from
        // the key through longKey.
        batch(insert("attrs").col("ID_ATTR", longKey()).col("STR_NAME", mpsNotEmpty(mp, "STR_NAME") ? mp.get("STR_NAME") : null).col("ID_ATTRTYPE", mpsNotEmpty(mp, "ID_ATTRTYPE") ? DMUtils.parseInt(mp.get("ID_ATTRTYPE")) : null));
    }

    protected void typeAttrs(List<byte[]> lbytes) {
        //type_attr virtual_attrs, child_attrs
        //Map<int, List<ProtoTypeAttr>>
        Map<String, byte[]> mp = readMap(lbytes);
        if (DMUtils.isEmpty(mp)) {
            return;
        }
        // Keys are type ids and values are serialized ProtoTypeAttr lists; entries with empty
        // bytes are skipped before parsing.
        StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
            int type = DMUtils.parseInt(key);
            List<ProtoTypeAttr> attrs = DMUtils.toList(ProtoTypeAttr.class, val);
            if (!DMUtils.isEmpty(attrs)) {
                attrs.forEach((attr) -> {
                    // Sentinel values become NULL: order must be above 0, intParam1 above -1 (so 0
                    // is kept) and intParam2 above 0.
                    batch(insert("type_attr").col("id_attr", attr.attr).col("id_type", type).col("n_order", attr.order > 0 ? attr.order : null).col("options", attr.intParam1 > -1 ? attr.intParam1 : null).col("add_options", attr.intParam2 > 0 ? attr.intParam2 : null));
                    // A virtual_attrs row is added only when a calculation exists and has either a
                    // function or an expression. Its -1 fields and an empty expression are stored
                    // as NULL.
                    if (attr.calc != null && (attr.calc.fun != -1 || !attr.calc.expression.isEmpty())) {
                        batch(insert("virtual_attrs").col("id_attr", attr.attr).col("id_type", type).col("id_fun", attr.calc.fun != -1 ? attr.calc.fun : null).col("id_col", attr.calc.col != -1 ? attr.calc.col : null).col("id_funattr", attr.calc.funAttr != -1 ? attr.calc.funAttr : null).col("str_concat", DMUtils.isEmpty(attr.calc.expression) ? null : attr.calc.expression));
                    }
                    // A child_attrs row needs both a child mode other than -1 and a positive link
                    // attribute.
                    if (attr.childMode != -1 && attr.linkAttr > 0) {
                        batch(insert("child_attrs").col("id_attr", attr.attr).col("id_type", type).col("child_mode", attr.childMode).col("id_refattr", attr.linkAttr).col("id_parentattr", attr.parentAttr).col("is_noconnect", attr.childParam != -1 ? attr.childParam : null));
                    }
                });
            }
        });
    }

    protected void view(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        int nview = DMUtils.parseInt(params[1]);
        // View details and the owning types arrive in separate records, in either order. Type ids
        // that come first are collected in worker.createdViews under the view number and each
        // gets a type_views row when the view arrives; the view's columns are then stored there
        // for types that come later.
        Map<String, Object> mpCmd = new HashMap<>();
        mpCmd.put("id_view", nview);
        // The name falls back to "-" only when the STR_NAME key is absent, unlike the XML
        // columns, which test for non-empty values.
        mpCmd.put("str_name", mp.containsKey("STR_NAME") ? DMUtils.toStr(mp.get("STR_NAME")) : "-");
        mpCmd.put("FORM_XML", mpNotEmpty(mp, "FORM_XML") ? mp.get("FORM_XML") : null);
        mpCmd.put("WEB_XML", mpNotEmpty(mp, "WEB_XML") ? mp.get("WEB_XML") : null);
        mpCmd.put("TOOLBAR_XML", mpNotEmpty(mp, "TOOLBAR_XML") ? mp.get("TOOLBAR_XML") : null);
        if (worker.createdViews.containsKey(nview) && worker.createdViews.get(nview).containsKey("id_type")) {
            // One row is queued for each type id stored by typeViews before this view arrived,
            // with this view's columns.
            for (Object ntype : (List<?>) worker.createdViews.get(nview).get("id_type")) {
                IInsertCmd cmd = insert("type_views").col("id_type", ntype);
                mpCmd.forEach(cmd::col);
                batch(cmd);
            }
        }
        worker.createdViews.put(nview, mpCmd);
    }

    protected void typeViews(List<byte[]> lbytes) {
        Set<String> groups = readSetStr(lbytes);
        // The row holds a set of view numbers, and params[1] is the type id they belong to.
        int ntype = DMUtils.parseInt(params[1]);
        groups.forEach(sg -> {
            int nview = DMUtils.parseInt(sg);
            if (worker.createdViews.containsKey(nview) && worker.createdViews.get(nview).containsKey("id_view")) {
                Map<String, Object> mpCmd = worker.createdViews.get(nview);
                // The view record arrived first, so its stored name and XML columns are copied
                // into a row for this type.
                IInsertCmd cmd = insert("type_views").col("id_type", ntype).col("id_view", mpCmd.get("id_view")).col("str_name", mpCmd.get("str_name")).col("FORM_XML", mpCmd.get("FORM_XML")).col("WEB_XML", mpCmd.get("WEB_XML")).col("TOOLBAR_XML", mpCmd.get("TOOLBAR_XML"));
                batch(cmd);
            } else {
                // Otherwise the type id is added to the list stored for this view, and it is
                // merged in when the view record arrives.
                Map<String, Object> mpCmd = worker.createdViews.computeIfAbsent(nview, k -> new HashMap<>());
                List<Integer> types = (List<Integer>) mpCmd.computeIfAbsent("id_type", k -> new ArrayList<Integer>());
                types.add(ntype);
            }
        });
    }

    protected void tableConfig(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        if (DMUtils.isEmpty(mp)) {
            return;
        }
        StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
            int attr = DMUtils.parseInt(key);
            // checkTable is called for every non-empty entry, even one that does not decode. The
            // returned map is updated in place below, and no row for it is queued here.
            Map<String, Object> mo = worker.checkTable(attr);
            ProtoTable table = DMUtils.toClass(ProtoTable.class, val);
            if (table != null && table.cols != null && table.cols.length > 0) {
                // Sort settings become a column-index map, and each column is inserted with its
                // position i, so the column order is kept.
                Map<Integer, Integer> mpCols = parseSortColumns(table.sorts);
                StreamDM.intRange(0, table.cols.length, i -> batch(ImportSqlDM3.tableColsInsert(this, attr, i, table.cols[i], mpCols)));
            }
            if (table != null) {
                ImportSqlDM3.importFaceData(this, table.faceData, attr);

                // -1 marks an unset parameter. Only set values and non-empty menu or parameter
                // bytes are written into the shared map.
                if (table.intParam != -1) {
                    mo.put("op_val1", table.intParam);
                }
                if (!DMUtils.isEmpty(table.menu)) {
                    mo.put("xml_menu", table.menu);
                }
                if (!DMUtils.isEmpty(table.bytesParam)) {
                    mo.put("xml_params", table.bytesParam);
                }
            }
        });
    }

    protected void searchTable(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        if (DMUtils.isEmpty(mp)) {
            return;
        }
        StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
            int attr = DMUtils.parseInt(key);
            // Each attribute's ProtoST is decoded and passed, together with that attribute's table
            // map, to ImportSqlDM3.importST.
            ImportSqlDM3.importST(this, DMUtils.toClass(ProtoST.class, val), worker.checkTable(attr), attr);
        });
    }

    protected void task(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        // Flags become true or null, counts are parsed as int and all time fields as long. Absent
        // or empty keys become NULL.
        batch(insert("tasks").col("id_task", longKey()).col("IS_ENABLED", mpsNotEmpty(mp, "IS_ENABLED") && DMUtils.is1(mp.get("IS_ENABLED")) ? true : null).col("STR_NAME", mpsNotEmpty(mp, "STR_NAME") ? mp.get("STR_NAME") : null).col("MAILS", mpsNotEmpty(mp, "MAILS") ? mp.get("MAILS") : null).col("GROUPS", mpsNotEmpty(mp, "GROUPS") ? mp.get("GROUPS") : null).col("TASK_ACTION", mpsNotEmpty(mp, "TASK_ACTION") ? DMUtils.parseInt(mp.get("TASK_ACTION")) : null).col("ID_ATTR", mpsNotEmpty(mp, "ID_ATTR") ? DMUtils.parseInt(mp.get("ID_ATTR")) : null).col("IS_REPEATED", mpsNotEmpty(mp, "IS_REPEATED") ? DMUtils.parseInt(mp.get("IS_REPEATED")) : null).col("TIME_START", mpsNotEmpty(mp, "TIME_START") ? DMUtils.parseLong(mp.get("TIME_START")) : null).col("TIME_END", mpsNotEmpty(mp, "TIME_END") ? DMUtils.parseLong(mp.get("TIME_END")) : null).col("TIME_INTERVAL", mpsNotEmpty(mp, "TIME_INTERVAL") ? DMUtils.parseLong(mp.get("TIME_INTERVAL")) : null).col("MAX_PROCESSING_TIMEOUT", mpsNotEmpty(mp, "MAX_PROCESSING_TIMEOUT") ? DMUtils.parseLong(mp.get("MAX_PROCESSING_TIMEOUT")) : null).col("LAST_RUN_DATE_TIME", mpsNotEmpty(mp, "LAST_RUN_DATE_TIME") ? DMUtils.parseLong(mp.get("LAST_RUN_DATE_TIME")) : null));
    }

    protected void chart(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        // The id is read before validation, but the chart row is queued only when chartInfoErr
        // finds both a name and a type.
        long id = longKey();
        chartInfoErr(mp, (name, type) -> {
            byte[] bytes = mp.getOrDefault("FORM_XML", null);
            batch(insert("charts").col("id_chart", id).col("str_name", name).col("chart_type", DMUtils.parseInt(type)).col("form_xml", DMUtils.isEmpty(bytes) ? null : bytes));
        });
    }

    protected void catalogType(List<byte[]> lbytes) {
        if (DMUtils.isNotEmpty(lbytes)) {
            // Only the first element is used, in the form type%label. For example, "3%Books" gives
            // catalog_type 3 and label_name "Books", and "3" alone gives an empty label.
            String[] ssplit = DMUtils.toStr(lbytes.get(0)).split("[%]");
            batch(insert("catalog_types").col("id_type", longKey()).col("label_name", ssplit.length > 1 ? ssplit[1] : "").col("catalog_type", DMUtils.parseInt(ssplit[0])));
        }
    }

    protected void catalogRules(List<byte[]> lbytes) {
        // Each element has the form folderType%flag%name, and elements that do not split into
        // exactly three parts are dropped. Since String.split removes trailing empty strings, an
        // element with an empty name such as "1%0%" is dropped as well.
        List<String[]> rules = StreamDM.streamDM(lbytes).map(DMUtils::toStr).map(sVal -> sVal.split("[%]")).filterList(ssplit -> ssplit.length == 3);
        // n_order counts only the kept rules. With the elements "1%1%A", "bad" and "2%0%B", the
        // orders are 0 and 1.
        StreamDM.intRange(0, rules.size(), i -> batch(insert("catalog_rules").col("id_type", longKey()).col("n_order", i).col("folder_type", DMUtils.parseInt(rules.get(i)[0])).col("is_alf", DMUtils.is1(rules.get(i)[1])).col("folder_name", rules.get(i)[2])));
    }

    protected void resultConfig(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        mp.forEach((key, value) -> {
            // Keys are the display order and values have the form attr:width:fileOrder, with
            // missing parts set to -1. For example, "12:150" gives id_attr 12, int_width 150 and
            // file_order -1.
            String[] ssplit = value.split("[:]");
            batch(insert("faceconfig").col("id_type", longKey()).col("n_order", DMUtils.parseInt(key)).col("id_attr", DMUtils.parseInt(ssplit[0])).col("int_width", ssplit.length < 2 ? -1 : DMUtils.parseInt(ssplit[1])).col("file_order", ssplit.length < 3 ? -1 : DMUtils.parseInt(ssplit[2])));
        });
    }

    protected void modalFolder(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        // A missing ID_PARENT defaults to -1, which is then written as NULL.
        long nparent = DMUtils.parseLong(mp.getOrDefault("ID_PARENT", "-1"));
        batch(insert("forms_folder").col("id_folder", longKey()).col("id_parent", nparent != -1 ? nparent : null).col("str_label", mp.getOrDefault("STR_LABEL", "")));
    }

    protected void modal(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        // Without an STR_NAME key no forms row is written; the name itself is not checked for
        // emptiness.
        if (mp.containsKey("STR_NAME")) {
            batch(insert("forms").col("id_form", longKey()).col("STR_NAME", DMUtils.toStr(mp.get("STR_NAME"))).col("STR_CAPTION", mpNotEmpty(mp, "STR_CAPTION") ? DMUtils.toStr(mp.get("STR_CAPTION")) : null).col("N_ORDER", mpNotEmpty(mp, "N_ORDER") ? DMUtils.parseInt(DMUtils.toStr(mp.get("N_ORDER"))) : null).col("ID_FOLDER", mpNotEmpty(mp, "ID_FOLDER") ? DMUtils.parseInt(DMUtils.toStr(mp.get("ID_FOLDER"))) : null).col("IS_MODAL", mpNotEmpty(mp, "IS_MODAL") && DMUtils.is1(DMUtils.toStr(mp.get("IS_MODAL"))) ? true : null).col("B_ICON", mpNotEmpty(mp, "B_ICON") ? mp.get("B_ICON") : null).col("FORM_XML", mpNotEmpty(mp, "FORM_XML") ? mp.get("FORM_XML") : null).col("WEB_XML", mpNotEmpty(mp, "WEB_XML") ? mp.get("WEB_XML") : null).col("TOOLBAR_XML", mpNotEmpty(mp, "TOOLBAR_XML") ? mp.get("TOOLBAR_XML") : null));
        }
    }

    protected void typeTree(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        // Tree ids are parsed as long and the order as int, and flags become true or null.
        batch(insert("itemtypes_tree").col("id_folder", longKey()).col("STR_LABEL", mpsNotEmpty(mp, "STR_LABEL") ? mp.get("STR_LABEL") : null).col("IS_FOLDER", mpsNotEmpty(mp, "IS_FOLDER") && DMUtils.is1(mp.get("IS_FOLDER")) ? true : null).col("HAS_SEARCH", mpsNotEmpty(mp, "HAS_SEARCH") && DMUtils.is1(mp.get("HAS_SEARCH")) ? true : null).col("ID_PARENT", mpsNotEmpty(mp, "ID_PARENT") ? DMUtils.parseLong(mp.get("ID_PARENT")) : null).col("ID_ITEMTYPE", mpsNotEmpty(mp, "ID_ITEMTYPE") ? DMUtils.parseLong(mp.get("ID_ITEMTYPE")) : null).col("ID_ATTR", mpsNotEmpty(mp, "ID_ATTR") ? DMUtils.parseLong(mp.get("ID_ATTR")) : null).col("N_ORDER", mpsNotEmpty(mp, "N_ORDER") ? DMUtils.parseInt(mp.get("N_ORDER")) : null));
    }

    protected void calcConds(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
            // Keys have the form attr:type; keys with any other number of parts are skipped.
            String[] sSplit = key.split("[:]");
            if (sSplit.length == 2) {
                List<ProtoCond> conds = ProtoCond.list(val);
                if (!DMUtils.isEmpty(conds)) {
                    // Each condition gets its list position as n_order. is_and is true or NULL,
                    // and empty value or operand strings become NULL.
                    StreamDM.intRange(0, conds.size(), i -> batch(insert("virtual_conds").col("id_attr", DMUtils.parseLong(sSplit[0])).col("id_type", DMUtils.parseLong(sSplit[1])).col("n_order", i).col("is_and", conds.get(i).isAnd ? true : null).col("op_cond", conds.get(i).op).col("id_col", conds.get(i).type).col("str_value", DMUtils.isEmpty(conds.get(i).value) ? null : conds.get(i).value).col("str_cond", DMUtils.isEmpty(conds.get(i).operand) ? null : conds.get(i).operand)));
                }
            }
        });
    }

    protected void functs(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        // The STR_FILE value is stored in the funct_param column.
        batch(insert("attr_functions").col("id_attr", longKey()).col("ID_FUNCTION", mpsNotEmpty(mp, "ID_FUNCTION") ? DMUtils.parseInt(mp.get("ID_FUNCTION")) : null).col("funct_param", mpsNotEmpty(mp, "STR_FILE") ? mp.get("STR_FILE") : null));
    }

    protected void typeInserted(List<byte[]> lbytes) {
        //Map<Integer, List<Integer>>
        Map<String, byte[]> mp = readMap(lbytes);
        if (DMUtils.isEmpty(mp)) {
            return;
        }
        // Pairs are collected keyed by the source type and are queued as itemtype_ref rows only
        // after all entries are decoded.
        Map<Integer, List<Integer>> mpAll = new HashMap<>();
        StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
            int type = DMUtils.parseInt(key);
            List<Integer> types = DMUtils.toList(Integer.class, val);
            mpAll.put(type, types);
        });
        mpAll.forEach((key, types) -> StreamDM.streamDM(types).forEach(val -> {
            batch(insert("itemtype_ref").col("id_itemtype1", (long) key).col("id_itemtype2", (long) val));
        }));
    }

    private void ctrl(List<byte[]> lbytes) {
        controlCore(lbytes, false);
    }

    private void ctrlView(List<byte[]> lbytes) {
        controlCore(lbytes, true);
    }

    protected void controlCore(List<byte[]> lbytes, boolean view) {
        parseCtrlData(lbytes, ainfo -> {
            // For a view control, the key id goes to id_view and the name is params[2]. For a role
            // control, the key id goes to id_role, params[2] is the type and params[3] is the
            // name. Unused ids are -1. ainfo holds the attribute, then an optional default flag (0
            // when absent), then an optional parent attribute that is kept only when positive.
            batch(insert("controls_xml").col("id_view", view ? longKey() : -1L).col("id_role", view ? -1L : longKey()).col("id_type", view ? -1L : DMUtils.parseLong(params[2])).col("str_name", view ? params[2] : params[3]).col("id_attr", (long) ainfo.get(0)).col("is_default", ainfo.size() > 1 ? ainfo.get(1) : 0).col("id_parentattr", ainfo.size() > 2 && ainfo.get(2) > 0 ? ainfo.get(2) : null));
        });
    }

    private void ctrlVisConds(List<byte[]> lbytes) {
        ctrlConds(lbytes, 0);
    }

    private void ctrlEnConds(List<byte[]> lbytes) {
        ctrlConds(lbytes, 1);
    }

    protected void ctrlConds(List<byte[]> lbytes, int id) {
        Map<String, byte[]> mp = readMap(lbytes);
        StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((mkey, val) -> {
            // id is 0 from ctrlVisConds and 1 from ctrlEnConds. When params[1] is "view", the map
            // key is a view number and type and role are -1. Otherwise the key is a type, the role
            // comes from longKey and view is -1.
            int view = "view".equals(params[1]) ? DMUtils.parseInt(mkey) : -1;
            int type = "view".equals(params[1]) ? -1 : DMUtils.parseInt(mkey);
            long role = "view".equals(params[1]) ? -1L : longKey();
            ImportSqlDM3.importCtrlConds(this, ProtoCond.map(val), id, view, role, type);
        });
    }

    /**
     * data decodes to a list of integer lists. Each inner list's first value becomes the map key
     * and its second value the entry, so [[2,1],[0,0]] gives {2=1, 0=0}. A null decode yields an
     * empty map instead of null.
     */
    public static Map<Integer, Integer> parseSortColumns(byte[] data) {
        List<List<Integer>> sortColumns = DMUtils.toDList(Integer.class, data);
        return sortColumns == null ? new HashMap<>() : (StreamDM.streamDM(sortColumns).toMap(iList -> iList.get(0), iList -> iList.get(1)));
    }

    /**
     * Joins the type ids with colons, so [3,7] gives "3:7". With no types it falls back to the
     * first query's type, or -1 when there is no query, passed through DMUtils.assertNull.
     */
    public static String collectTypes(ProtoST sti) {
        int type = sti.query.length > 0 ? sti.query[0].type : -1;
        return sti.types.length > 0 ? StreamDM.streamDM(sti.types).map(Object::toString).join(":") : DMUtils.assertNull(type);
    }

    /**
     * Reads the name and the ID_ATTRTYPE type, and calls charNameType only when the name is
     * non-empty and the type is not -1. The type is passed on as a string, which chart parses back
     * to an int.
     */
    public static void chartInfoErr(Map<String, byte[]> mpS, BiConsumer<String, String> charNameType) {
        String chartName = mpS.containsKey("STR_NAME") ? DMUtils.toStr(mpS.get("STR_NAME")) : "";
        int charType = mpS.containsKey("ID_ATTRTYPE") ? DMUtils.parseInt(DMUtils.toStr(mpS.get("ID_ATTRTYPE"))) : -1;
        if (chartName.isEmpty() || charType == -1) {
            return;
        }
        charNameType.accept(chartName, DMUtils.assertNull(charType));
    }

    /**
     * Only the first element is decoded as an integer list; an empty row or a null decode calls
     * nothing. The consumer parameter shadows the worker field inside this method.
     */
    protected void parseCtrlData(List<byte[]> lbytes, Consumer<List<Integer>> worker) {
        if (DMUtils.isEmpty(lbytes)) {
            return;
        }
        List<Integer> ainfo = DMUtils.toList(Integer.class, lbytes.get(0));
        if (ainfo != null) {
            worker.accept(ainfo);
        }
    }
}
