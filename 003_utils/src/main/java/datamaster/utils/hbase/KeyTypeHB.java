/*
 * Turns exported key/value rows about types, attributes, views, controls, tasks, charts and forms
 * into HBase writes, or into maps held on the shared ImportHbaseDM2 worker. check splits the row
 * key on ':' and uses its first segment to pick a mode, and processRow sends the row's byte values
 * to the handler at that position in functs. Most handlers queue puts through batch, keyed by an
 * id taken from the key. Views, control settings, view conditions and folders are instead
 * collected in worker maps, which several rows may fill in any order.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.sql.KeyCommon;
import datamaster.utils.sql.KeyType;
import datamaster.utils.structs.ProtoTypeAttr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.client.Connection;

import static datamaster.utils.DMUtils.is1;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseLong;
import static datamaster.utils.DMUtils.toBytes;
import static datamaster.utils.DMUtils.toList;
import static datamaster.utils.DMUtils.toStr;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

public class KeyTypeHB extends KeyCommon {

    protected KeyTypeHB(ImportHbaseDM2 worker, Connection client, byte[] bytes, int mode, String[] params) {
        super(worker, client, bytes, mode, params);
    }

    // handlers indexed by the position of the key prefix in TYPE_KEYS
    private final List<Consumer<List<byte[]>>> functs = List.of(
            this::type          , this::attr      , this::typeAttrs   , this::view     , this::typeViews,
            this::ctrl          , this::ctrlView  , this::ctrlVisConds, this::ctrlEnConds,
            this::tableConfig   , this::searchTable, this::task       , this::chart    , this::catalogType,
            this::catalogRules  , this::resultConfig  , this::modal   , this::modalFolder,
            this::typeTree      , this::calcConds , this::functs      , this::typeInserted);

    /**
     * Returns null when the key's first segment is not in TYPE_KEYS, so callers must test for
     * null; otherwise the whole split key is kept as params for handlers that read params[1] to
     * params[3].
     */
    public static KeyTypeHB check(String key, byte[] bytes, Connection client, ImportHbaseDM2 worker) {
        String[] ssplit = key.split("[:]");
        int mode = TYPE_KEYS.indexOf(ssplit[0]);
        return mode == -1 ? null : new KeyTypeHB(worker, client, bytes, mode, ssplit);
    }

    @Override
    protected void processRow(List<byte[]> lbytes) {
        // mode is the TYPE_KEYS index found in check, so the order of functs must stay in step
        // with TYPE_KEYS or rows reach the wrong handler.
        functs.get(mode).accept(lbytes);
    }

    protected void type(List<byte[]> lbytes) {
        int iType = intKey();

        // The type id is recorded on the worker before the row is written, even if the put that
        // follows carries only empty fields.
        workerHBase.createdTypes.add(iType);

        Map<String, byte[]> mp = readMap(lbytes);

        // Flag columns get true when the stored text passes is1 and null otherwise, never false;
        // numeric columns are parsed only when their bytes are non-empty.
        batch("types", put((Integer) iType)
            .add("str_name"  , mp.get("STR_NAME"))
            .add("b_not_search", mpNotEmpty(mp, "B_NOT_SEARCH") && is1(toStr(mp.get("B_NOT_SEARCH"))) ? true : null)
            .add("biblio_type", mpNotEmpty(mp, "BIBLIO_TYPE") && is1(toStr(mp.get("BIBLIO_TYPE"))) ? true : null)
            .add("file_type", mpNotEmpty(mp, "FILE_TYPE") ? parseInt(toStr(mp.get("FILE_TYPE"))) : null)
            .add("n_order", mpNotEmpty(mp, "N_ORDER") ? parseInt(toStr(mp.get("N_ORDER"))) : null)
            .add("form_xml"    , mp.get("FORM_XML"))
            .add("web_xml"     , mp.get("WEB_XML"))
            .add("toolbar_xml" , mp.get("TOOLBAR_XML"))
            .add("icon"        , mp.get("ICON"))
            .add("iconfile"    , mp.get("ICONFILE"))
            .add("iconsel"     , mp.get("ICONSEL"))
            .add("iconimage"   , mp.get("ICONIMAGE"))
            .add("iconfileimage", mp.get("ICONFILEIMAGE")));
    }

    protected void attr(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        batch("attrs", put((Integer) intKey())
            .add("str_name", mp.get("STR_NAME"))
            .add("id_attrtype", (Integer) parseInt(mp.get("ID_ATTRTYPE"))));
    }

    /**
     * Each map key is a type id and each value is a serialized list of ProtoTypeAttr; settings go
     * on the attribute rows under columns prefixed with that type, e.g. type 12 gives
     * "t12options".
     */
    protected void typeAttrs(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        if (isEmpty(mp)) return;
        streamMap(mp).filterVal(b -> !isEmpty(b)).forEach((key, val) -> {
            int type = parseInt(key);
            List<Integer> typeAttrs = new ArrayList<>();
            List<ProtoTypeAttr> attrs = toList(ProtoTypeAttr.class, val);
            streamDM(attrs).forEach(attr -> {
                int iattr = attr.attr;
                typeAttrs.add(iattr);
                // intParam1 is kept from 0 upward while intParam2 must be above 0, so an intParam1
                // of 0 is written but an intParam2 of 0 becomes null.
                PutCmd cmd = put(iattr)
                    .add("t" + type + "options", attr.intParam1 > -1 ? attr.intParam1 : null)
                    .add("t" + type + "add_options", attr.intParam2 > 0 ? attr.intParam2 : null);
                // A calc is stored only when it names a function or has a non-empty expression.
                if (attr.calc != null && (attr.calc.fun != -1 || isNotEmpty(attr.calc.expression)))
                    cmd.add("t" + type + "calc", attr.calc);
                // The whole ProtoTypeAttr is stored as the child setting, not only its link
                // fields.
                if (attr.childMode != -1 && attr.linkAttr > 0)
                    cmd.add("t" + type + "child", attr);
                batch("attrs", cmd);
            });
            // The type row receives the attribute ids in the order the serialized list gave them.
            batch("types", put((Integer) type).add("attrs", typeAttrs));
        });
    }

    protected void view(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        int iview = intKey();
        // computeIfAbsent lets view and typeViews rows arrive in either order; fields are merged
        // into one map, and a repeated field name keeps the last value.
        workerHBase.createdViews.computeIfAbsent(iview, key -> new HashMap<>());
        mp.forEach((k, v) -> workerHBase.createdViews.get(iview).put(k, v));
    }

    protected void typeViews(List<byte[]> lbytes) {
        Set<String> groups = readSetStr(lbytes);
        // The order of the ids follows the iteration order of the set that readSetStr returns.
        List<Integer> views = streamDM(groups).mapList(DMUtils::parseInt);
        int ltype = intKey();
        batch("types", put((Integer) ltype).add("views", views));
        streamDM(views).forEach(lv -> {
            workerHBase.createdViews.computeIfAbsent(lv, key -> new HashMap<>());
            // Each listed view is linked back to its type inside the same worker map that view
            // fills.
            workerHBase.createdViews.get(lv).put("id_type", toBytes(ltype));
        });
    }

    protected void tableConfig(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        streamMap(mp).filterVal(b -> !isEmpty(b)).forEach((key, val) ->
                batch("attrs", put((Integer) parseInt(key)).add("table", val)));
    }

    protected void searchTable(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        streamMap(mp).filterVal(b -> !isEmpty(b)).forEach((key, val) ->
                batch("attrs", put((Integer) parseInt(key)).add("st", val)));
    }

    protected void task(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        batch("tasks", put((Integer) intKey())
            .add("is_enabled", mpsNotEmpty(mp, "IS_ENABLED") && is1(mp.get("IS_ENABLED")) ? true : null)
            .add("str_name", mpsNotEmpty(mp, "STR_NAME") ? mp.get("STR_NAME") : null)
            .add("mails", mpsNotEmpty(mp, "MAILS") ? mp.get("MAILS") : null)
            .add("groups", mpsNotEmpty(mp, "GROUPS") ? mp.get("GROUPS") : null)
            .add("task_action", mpsNotEmpty(mp, "TASK_ACTION") ? parseInt(mp.get("TASK_ACTION")) : null)
            .add("id_attr", mpsNotEmpty(mp, "ID_ATTR") ? parseInt(mp.get("ID_ATTR")) : null)
            .add("is_repeated", mpsNotEmpty(mp, "IS_REPEATED") ? parseInt(mp.get("IS_REPEATED")) : null)
            .add("time_start", mpsNotEmpty(mp, "TIME_START") ? parseLong(mp.get("TIME_START")) : null)
            .add("time_end", mpsNotEmpty(mp, "TIME_END") ? parseLong(mp.get("TIME_END")) : null)
            .add("time_interval", mpsNotEmpty(mp, "TIME_INTERVAL") ? parseLong(mp.get("TIME_INTERVAL")) : null)
            .add("max_processing_timeout", mpsNotEmpty(mp, "MAX_PROCESSING_TIMEOUT") ? parseLong(mp.get("MAX_PROCESSING_TIMEOUT")) : null)
            .add("last_run_date_time", mpsNotEmpty(mp, "LAST_RUN_DATE_TIME") ? parseLong(mp.get("LAST_RUN_DATE_TIME")) : null));
    }

    protected void chart(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        int id = intKey();
        // The chart row is written only inside this callback, which gets a name and type string,
        // so nothing is batched unless chartInfoErr calls it.
        KeyType.chartInfoErr(mp, (name, type) -> {
            // An empty FORM_XML is stored as null rather than as an empty array.
            byte[] bytes = mp.getOrDefault("FORM_XML", null);
            batch("charts", put((Integer) id).add("str_name", name)
                .add("chart_type", (Integer) parseInt(type))
                .add("form_xml", isEmpty(bytes) ? null : bytes));
        });
    }

    protected void catalogType(List<byte[]> lbytes) {
        if (isNotEmpty(lbytes)) {
            // Only the first value is read; "3%Label" gives catalog_type 3 and label "Label",
            // while "3" gives a null label.
            String[] ssplit = toStr(lbytes.get(0)).split("[%]");
            batch("types", put((Integer) intKey())
                .add("catalog_label", ssplit.length > 1 ? ssplit[1] : null)
                .add("catalog_type", (Integer) parseInt(ssplit[0])));
        }
    }

    protected void catalogRules(List<byte[]> lbytes) {
        // The raw list of byte arrays is passed unchanged as the column value.
        batch("types", put((Integer) intKey()).add("catalog_rules", lbytes));
    }

    protected void resultConfig(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        batch("types", put((Integer) intKey()).add("faceconfig", mp));
    }

    protected void modalFolder(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        // The folder id from the second key segment replaces any ID_FOLDER held in the row.
        mp.put("ID_FOLDER", params[1]);
        workerHBase.formFolders.add(toBytes(mp));
    }

    protected void modal(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        // Rows without a STR_NAME field are skipped entirely.
        if (mp.containsKey("STR_NAME"))
            batch("forms", put((Integer) intKey())
                .add("str_name", mp.get("STR_NAME"))
                .add("str_caption", mpNotEmpty(mp, "STR_CAPTION") ? toStr(mp.get("STR_CAPTION")) : null)
                .add("n_order", mpNotEmpty(mp, "N_ORDER") ? parseInt(toStr(mp.get("N_ORDER"))) : null)
                .add("id_folder", mpNotEmpty(mp, "ID_FOLDER") ? parseInt(toStr(mp.get("ID_FOLDER"))) : null)
                .add("is_modal", mpNotEmpty(mp, "IS_MODAL") && is1(toStr(mp.get("IS_MODAL"))) ? true : null)
                    .add("b_icon", mp.get("B_ICON"))
                .add("form_xml", mp.get("FORM_XML"))
                .add("web_xml", mp.get("WEB_XML"))
                .add("toolbar_xml", mp.get("TOOLBAR_XML"))
            );
    }

    protected void typeTree(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        mp.put("ID_FOLDER", params[1]);
        // Folder entries are grouped by item type, and entries without ID_ITEMTYPE are gathered
        // under -1.
        int idt = mpsNotEmpty(mp, "ID_ITEMTYPE") ? parseInt(mp.get("ID_ITEMTYPE")) : -1;
        workerHBase.typeFolders.computeIfAbsent(idt, key -> new ArrayList<>());
        workerHBase.typeFolders.get(idt).add(toBytes(mp));
    }

    protected void calcConds(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        streamMap(mp).filterVal(b -> !isEmpty(b)).forEach((key, val) -> {
            // Keys take the form "attr:type", so "5:12" writes attribute row 5 column
            // "t12calcConds"; keys with any other number of segments are ignored.
            String[] sSplit = key.split("[:]");
            if (sSplit.length == 2) {
                int ida = parseInt(sSplit[0]);
                int idt = parseInt(sSplit[1]);
                batch("attrs", put((Integer) ida).add("t" + idt + "calcConds", val));
            }
        });
    }

    protected void functs(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        batch("attrs", put((Integer) intKey())
            .add("funct",        mpsNotEmpty(mp, "ID_FUNCTION") ? parseInt(mp.get("ID_FUNCTION")) : null)
            .add("funct_param", mpsNotEmpty(mp, "STR_FILE") ? mp.get("STR_FILE") : null));
    }

    protected void typeInserted(List<byte[]> lbytes) {
        Map<String, byte[]> mp = readMap(lbytes);
        if (isEmpty(mp)) return;
        // Each map key is a type id whose non-empty value becomes that type's childtypes column.
        streamMap(mp).filterVal(b -> !isEmpty(b)).forEach((key, val) -> batch("types",
                put((Integer) parseInt(key)).add("childtypes", val)));
    }

    private void ctrl(List<byte[]> lbytes) {
        controlCore(lbytes, false);
    }

    private void ctrlView(List<byte[]> lbytes) {
        controlCore(lbytes, true);
    }

    /**
     * Only the first byte array of the row is kept. In view mode it goes in ctrlsTypeView under
     * the view id and params[2]; otherwise params[2] is the type id and params[3] names the
     * control.
     */
    protected void controlCore(List<byte[]> lbytes, boolean view) {
        if (isEmpty(lbytes)) return;
        if (view) {
            int iview = intKey();
            workerHBase.ctrlsTypeView.computeIfAbsent(iview, key -> new HashMap<>());
            workerHBase.ctrlsTypeView.get(iview).put(params[2], lbytes.get(0));
        }
        else {
            long lrole = longKey();
            int itype = parseInt(params[2]);
            // A role of -1 stores a setting for the whole type; any other role stores it in
            // ctrlsTypeRole, nested by type and then by role.
            if (lrole == -1L) {
                workerHBase.ctrlsType.computeIfAbsent(itype, key -> new HashMap<>());
                workerHBase.ctrlsType.get(itype).put(params[3], lbytes.get(0));
            }
            else {
                workerHBase.ctrlsTypeRole.computeIfAbsent(itype, key -> new HashMap<>());
                workerHBase.ctrlsTypeRole.get(itype).computeIfAbsent(lrole, key -> new HashMap<>());
                workerHBase.ctrlsTypeRole.get(itype).get(lrole).put(params[3], lbytes.get(0));
            }
        }
    }

    private void ctrlVisConds(List<byte[]> lbytes) {
        ctrlConds(lbytes, "ctrlsCondsVis");
    }

    private void ctrlEnConds(List<byte[]> lbytes) {
        ctrlConds(lbytes, "ctrlsCondsEn");
    }

    /**
     * fid is the column or map name, either "ctrlsCondsVis" or "ctrlsCondsEn". When params[1] is
     * "view", the map keys are view ids; otherwise they are type ids.
     */
    protected void ctrlConds(List<byte[]> lbytes, String fid) {
        Map<String, byte[]> mp = readMap(lbytes);
        streamMap(mp).filterVal(b -> !isEmpty(b)).forEach((mkey, val) -> {
            // The three values are chosen together, so exactly one of view and type is taken from
            // the map key, and role comes from the row key only outside view mode.
            int view = "view".equals(params[1]) ? parseInt(mkey) : -1;
            int type = "view".equals(params[1]) ? -1 : parseInt(mkey);
            long role = "view".equals(params[1]) ? -1L : longKey();

            if (view != -1) {
                workerHBase.ctrlsCondsView.computeIfAbsent(view, key -> new HashMap<>());
                workerHBase.ctrlsCondsView.get(view).put(fid, val);
            } else {
                // A role other than -1 is put in front of the column name, so role 7 with
                // "ctrlsCondsVis" writes column "r7ctrlsCondsVis" on the type row.
                if (role == -1L) batch("types", put((Integer) type).add(fid, val));
                else batch("types", put((Integer) type).add("r" + role + fid, val));
            }
        });
    }
}
