/*
 * Routes one source row, whose key is a prefix and an id joined by a colon, to the handler chosen
 * by that prefix. check maps the prefix to a mode, and processRow uses the mode as an index into
 * the handler list. Some handlers queue HBase writes through batch into the events, attrs, types,
 * reports, bpmn_run and bpmn tables. Others collect data into lists and maps held by the shared
 * workerHBase, so rows from many instances pile up in the same collections.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamMap;
import datamaster.utils.sql.KeyCommon;
import datamaster.utils.structs.ProtoBpmn;
import datamaster.utils.structs.ProtoBpmnTask;
import datamaster.utils.structs.ProtoScript;
import datamaster.utils.structs.ProtoScriptActionCond;
import datamaster.utils.structs.ProtoScriptActionFile;
import datamaster.utils.structs.ProtoScriptObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.client.Connection;

public class KeyScriptHB extends KeyCommon {

    protected KeyScriptHB(ImportHbaseDM2 worker, Connection client, byte[] bytes, int mode, String[] params) {
        super(worker, client, bytes, mode, params);
    }

    /**
     * The order of this list must match SCRIPT_KEYS, because mode is a position in that list.
     * Adding a key in one place but not the other sends rows to the wrong handler. The last two
     * entries both go to bpmnRunUser, so two different prefixes get the same handling.
     */
    private final List<Consumer<List<byte[]>>> functs = List.of(
            this::scripts
            , this::scriptActionFull
            , this::scriptActionShort
            , this::scriptObjects
            , this::scriptConds
            , this::scriptFileConds
            , this::report
            , this::bpmnRun
            , this::bpmnRunArch
            , this::bpmnRunDebug
            , this::bpmn
            , this::bpmnJson
            , this::bpmnPng
            , this::bpmnSvg
            , this::bpmnTimer
            , this::bpmnTaskActive
            , this::bpmnTaskArch
            , this::bpmnRightBuild
            , this::bpmnRightRun
            , this::bpmnRunUser
            , this::bpmnRunUser
    );

    public static KeyScriptHB check(String key, byte[] bytes, Connection client, ImportHbaseDM2 worker) {
        // A key with no colon gives a one-element array, so the whole key is treated as the
        // prefix.
        String[] ssplit = key.split("[:]");// 0 - что в ключе, 1 - ключ сам
        int mode = SCRIPT_KEYS.indexOf(ssplit[0]);
        // An unknown prefix returns null, and this class does not handle the row. For example, a
        // prefix at position 2 of SCRIPT_KEYS gives mode 2, which runs scriptActionShort.
        return (mode == -1) ? null : new KeyScriptHB(worker, client, bytes, mode, ssplit);
    }

    @Override
    protected void processRow(List<byte[]> lbytes) {
        // A mode at or past the end of the list throws IndexOutOfBoundsException, so the list must
        // cover every SCRIPT_KEYS entry.
        functs.get(mode).accept(lbytes);
    }

    protected void scripts(List<byte[]> lbytes) { // включение события
        Map<String, byte[]> mpScripts = readMap(lbytes);
        StreamMap.streamMap(mpScripts)
                .filterVal(b -> !DMUtils.isEmpty(b)) // только не пустые
                .forEach((key, val) -> {
                    // Each map key is an event id, and it becomes the integer row key in both the
                    // events table and the link tables.
                    int eKey = DMUtils.parseInt(key);
                    ProtoScript script = DMUtils.toClass(ProtoScript.class, val); //так как это полное событие (целиком) значит его не удалили
                    // An events row is written only when the script has objects or actions. A
                    // script with neither still gets its attr or type link below.
                    if (script != null && (!DMUtils.isEmpty(script.objects) || !DMUtils.isEmpty(script.actions))) {
                        // Only actions and objects are copied into the zipped data, so attr, type
                        // and typeEvent are not stored in the events row.
                        ProtoScript sdata = new ProtoScript();
                        sdata.actions = script.actions;
                        sdata.objects = script.objects;
                        batch("events"
                                , put(eKey)
                                        .add("data", IOWorker.zip(DMUtils.toBytes(sdata)))
                        );
                    }
                    if (script != null) {
                        // attr takes priority: a script with a positive attr is never linked by
                        // type. The type link needs type and typeEvent to both be zero or more.
                        if (script.attr > 0) {
                            batch("attrs"
                                    , put(script.attr)
                                            .add("event", eKey)//храним ключи без префиксов
                            );
                        } else if (script.type >= 0 && script.typeEvent >= 0) {
                            // The column name holds the event kind. For example, type 5 with
                            // typeEvent 3 puts eKey into column "event3" of row 5.
                            batch("types"
                                    , put(script.type)
                                            .add("event" + script.typeEvent, eKey)//храним ключи без префиксов
                            );
                        }

                    }
                });
    }

    protected void scriptActionFull(List<byte[]> lbytes) {
        // The full and short action variants share core logic in the base class and differ only in
        // which worker collection they fill.
        scriptActionFullCore(lbytes, workerHBase.createdActions);
    }

    protected void scriptActionShort(List<byte[]> lbytes) {
        scriptActionCore(lbytes, workerHBase.scriptActions);
    }

    protected void scriptObjects(List<byte[]> lbytes) {
        if (DMUtils.isNotEmpty(lbytes)) {
            // Only the first element of lbytes is decoded. A later row with the same key replaces
            // the earlier list instead of merging with it.
            workerHBase.scriptObjects.put(intKey(), DMUtils.toList(ProtoScriptObject.class, lbytes.get(0)));
        }
    }

    protected void scriptConds(List<byte[]> lbytes) {
        if (DMUtils.isNotEmpty(lbytes)) {
            workerHBase.scriptConds.put(intKey(), DMUtils.toList(ProtoScriptActionCond.class, lbytes.get(0)));
        }
    }

    protected void scriptFileConds(List<byte[]> lbytes) {
        if (DMUtils.isNotEmpty(lbytes)) {
            workerHBase.scriptFileConds.put(intKey(), DMUtils.toList(ProtoScriptActionFile.class, lbytes.get(0)));
        }
    }

    protected void report(List<byte[]> lbytes) {
        // When report import is turned off on the worker, report rows are skipped entirely, both
        // the type index and the table write.
        if (!workerHBase.reports) {
            return;
        }

        Map<String, byte[]> mp = readMap(lbytes);
        // A missing or empty ID_ITEMTYPE files the report under type -1.
        int type = mpNotEmpty(mp, "ID_ITEMTYPE") ?
                DMUtils.parseInt(DMUtils.toStr(mp.get("ID_ITEMTYPE"))) :
                -1; // если пусто то пихаем под "отсутствует тип"
        // Reports are grouped by type in a list, so the same report arriving twice is listed
        // twice.
        workerHBase.typeReports.computeIfAbsent(type, key -> new ArrayList<>());
        workerHBase.typeReports.get(type).add(intKey());//сохранили тип по отчету

        // Each absent or empty source field is passed as null. N_ORDER, IS_PDF and ID_ITEMTYPE are
        // parsed from text into integers, and the label and template fields are stored as raw
        // bytes.
        batch("reports"
                , put(intKey())
                        .add("str_label", mpNotEmpty(mp, "STR_LABEL") ? mp.get("STR_LABEL") : null)
                        .add("n_order", mpNotEmpty(mp, "N_ORDER") ?
                                Integer.valueOf(DMUtils.parseInt(DMUtils.toStr(mp.get("N_ORDER")))) :
                                null)
                        .add("is_pdf", mpNotEmpty(mp, "IS_PDF") ?
                                Integer.valueOf(DMUtils.parseInt(DMUtils.toStr(mp.get("IS_PDF")))) :
                                null)
                        .add("id_itemtype", mpNotEmpty(mp, "ID_ITEMTYPE") ?
                                Integer.valueOf(DMUtils.parseInt(DMUtils.toStr(mp.get("ID_ITEMTYPE")))) :
                                null)
                        .add("file_shablon", mpNotEmpty(mp, "FILE_SHABLON") ? mp.get("FILE_SHABLON") : null)
                        .add("file_shablon_docx", mpNotEmpty(mp, "FILE_SHABLON_DOCX") ? mp.get("FILE_SHABLON_DOCX") : null)
        );
    }

    protected void bpmnRun(List<byte[]> lbytes) {

        Map<String, byte[]> mp = readMap(lbytes);
        StreamMap.streamMap(mp)
                .filterVal(b -> !DMUtils.isEmpty(b)) // отсеиваем пустые
                .forEach((key, val) -> {
                    // Rows are keyed by the map key as a string. An active run is flagged with
                    // is_active and carries the whole model in bdata.
                    batch("bpmn_run"
                            , put(key)
                                    .add("is_active", true) // требуется выполнение
                                    .add("bdata", val) // сами данные - всю модель целиком
                    );
                });
    }

    protected void bpmnRunArch(List<byte[]> lbytes) {

        Map<String, byte[]> mp = readMap(lbytes);
        StreamMap.streamMap(mp)
                .filterVal(b -> !DMUtils.isEmpty(b)) // отсеиваем пустые
                .forEach((key, val) -> {
                    // Archived runs write to the same bpmn_run table but set no flag, so only
                    // bdata is written.
                    batch("bpmn_run"
                            , put(key)
                                    .add("bdata", val) // сами данные - всю модель целиком
                    );
                });
    }

    protected void bpmnRunDebug(List<byte[]> lbytes) {

        Map<String, byte[]> mp = readMap(lbytes);
        StreamMap.streamMap(mp)
                .filterVal(b -> !DMUtils.isEmpty(b)) // отсеиваем пустые
                .forEach((key, val) -> {
                    // Debug runs are told apart only by the is_debug flag in the shared bpmn_run
                    // table.
                    batch("bpmn_run"
                            , put(key)
                                    .add("is_debug", true)
                                    .add("bdata", val) // сами данные - всю модель целиком
                    );
                });
    }

    protected void bpmnRunUser(List<byte[]> lbytes) {
        Set<String> guids = readSetStr(lbytes);
        guids.forEach(guid -> {
            // Every run id in the set gets this row's long key as id_user.
            batch("bpmn_run"
                    , put(guid)
                            .add("id_user", longKey())
            );
        });
    }

    protected void bpmn(List<byte[]> lbytes) {
        int id = intKey();
        ProtoBpmn bi = DMUtils.toClass(ProtoBpmn.class, lbytes.get(0));
        if (bi != null) {
            // The raw model bytes are stored as given, not re-serialised. is_active is written
            // only when true, so an inactive model leaves that column unset. Nothing is written if
            // decoding fails.
            batch("bpmn"
                    , put(id)
                            .add("str_name", bi.name)
                            .add("bdata", lbytes.get(0))
                            .add("is_active", (bi.active ? Boolean.valueOf(true) : null))
            );
        }
    }

    protected void bpmnJson(List<byte[]> lbytes) {
        // The JSON, PNG and SVG handlers each add one column to the same bpmn row that bpmn
        // writes, keyed by the same integer id.
        batch("bpmn"
                , put(intKey())
                        .add("json", lbytes.get(0))
        );
    }

    protected void bpmnPng(List<byte[]> lbytes) {
        batch("bpmn"
                , put(intKey())
                        .add("png", lbytes.get(0))
        );
    }

    protected void bpmnSvg(List<byte[]> lbytes) {
        batch("bpmn"
                , put(intKey())
                        .add("svg", lbytes.get(0))
        );
    }

    protected void bpmnTimer(List<byte[]> lbytes) {
        Map<String, String> mp = readMapStr(lbytes);
        // When PROCESS is missing, the default is an empty string, and the timer is dropped.
        String guid = mp.getOrDefault("PROCESS", "");
        if (DMUtils.isNotEmpty(guid)) {
            // PROCESS is removed before serialising, so the stored bytes hold only the other timer
            // fields and the process id is kept only as the grouping key.
            mp.remove("PROCESS"); //удаляем его оно лишнее
            workerHBase.bpmnTimers.computeIfAbsent(guid, key -> new ArrayList<>());
            workerHBase.bpmnTimers.get(guid)
                    .add(DMUtils.toBytes(mp));
        }
    }

    private void bpmnTaskActive(List<byte[]> lbytes) {
        bpmnTask(lbytes, true);
    }

    private void bpmnTaskArch(List<byte[]> lbytes) {
        bpmnTask(lbytes, false);
    }

    /**
     * active chooses between the active and archived task maps. Both are grouped by the task's
     * process id, and a task without one is skipped.
     */
    protected void bpmnTask(List<byte[]> lbytes, boolean active) {
        ProtoBpmnTask bti = DMUtils.toClass(ProtoBpmnTask.class, lbytes.get(0));
        if (bti != null && DMUtils.isNotEmpty(bti.bpmnGuid)) {
            bti.id = DMUtils.parseInt(params[1]);
            if (active) {
                workerHBase.bpmnActiveTasks.computeIfAbsent(bti.bpmnGuid, key -> new ArrayList<>());
                // bti is serialised again so the stored bytes carry the id from the row key.
                workerHBase.bpmnActiveTasks.get(bti.bpmnGuid)
                        .add(DMUtils.toBytes(bti));
            } else {
                workerHBase.bpmnTasks.computeIfAbsent(bti.bpmnGuid, key -> new ArrayList<>());
                workerHBase.bpmnTasks.get(bti.bpmnGuid)
                        .add(DMUtils.toBytes(bti));
            }
        }
    }

    protected void bpmnRightBuild(List<byte[]> lbytes) {
        Set<String> models = readSetStr(lbytes);
        models.forEach(model -> {
            // Each model id text is parsed to an int and becomes a key in the build-rights map,
            // and this row's long key is added to that model's list.
            int lmodel = DMUtils.parseInt(model);
            workerHBase.bpmnRightsBuild.computeIfAbsent(lmodel, key -> new ArrayList<>());
            workerHBase.bpmnRightsBuild.get(lmodel)
                    .add(longKey());
        });
    }

    protected void bpmnRightRun(List<byte[]> lbytes) {
        Set<String> models = readSetStr(lbytes);
        models.forEach(model -> {
            int lmodel = DMUtils.parseInt(model);
            // Works the same as the build rights but fills bpmnRightsRun, so run and build rights
            // are kept apart.
            workerHBase.bpmnRightsRun.computeIfAbsent(lmodel, key -> new ArrayList<>());
            workerHBase.bpmnRightsRun.get(lmodel)
                    .add(longKey());
        });
    }

}
