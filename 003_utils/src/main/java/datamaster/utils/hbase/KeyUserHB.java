/*
 * Maps HBase import rows to HBase puts and to in-memory indexes on the import worker, one handler
 * per row kind. check() splits the key on ':' and looks up the first part in USER_KEYS to get a
 * mode, and processRow() uses that mode to pick the handler from functs. Most handlers turn the
 * row bytes into a column map and queue a put on a table through batch(). userGroup, query and
 * parts of user and roleForm instead fill lists on workerHBase (roleUsers, typeRoles, userGroups,
 * groupUsers, queries), which outlive a single row.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.sql.KeyCommon;
import datamaster.utils.sql.KeyUser;
import datamaster.utils.structs.ProtoReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.client.Connection;

public class KeyUserHB extends KeyCommon {

    protected KeyUserHB(ImportHbaseDM2 worker, Connection client, byte[] bytes, int mode, String[] params) {
        super(worker, client, bytes, mode, params);
    }

    /**
     * Handlers indexed by mode, so their order must match the order of USER_KEYS exactly, or rows
     * are sent to the wrong handler.
     */
    private final List<Consumer<List<byte[]>>> functs = List.of(
            (Consumer) (Consumer<List>)this::user,
            (Consumer) (Consumer<List>)this::pwd, (Consumer) (Consumer<List>)this::role, (Consumer) (Consumer<List>)this::group,
            (Consumer) (Consumer<List>)this::userGroup, (Consumer) (Consumer<List>)this::userProfile,
            (Consumer) (Consumer<List>)this::roleForm, (Consumer) (Consumer<List>)this::userAttrs,
            (Consumer) (Consumer<List>)this::userST, (Consumer) (Consumer<List>)this::query);

    /**
     * Returns null when the key has no ':' part or its first part is not in USER_KEYS; for "K:5"
     * params becomes ["K","5"]. roleForm and userAttrs also read params[2], so their keys need a
     * third part.
     */
    public static KeyUserHB check(String key, byte[] bytes, Connection client, ImportHbaseDM2 worker) {
        final String[] ssplit = key.split("[:]");
        if (ssplit.length < 2) return null;
        final int mode = USER_KEYS.indexOf(ssplit[0]);
        return mode == -1 ? null : new KeyUserHB(worker, client, bytes, mode, ssplit);
    }

    @Override
    protected void processRow(List<byte[]> lbytes) {
        functs.get(mode).accept(lbytes);
    }

    protected void pwd(List<byte[]> lbytes) {
        // Stores the first byte block unchanged as the password column on the user row.
        batch("users", put(longKey()).add("bin_password", lbytes.get(0)));
    }

    protected void user(List<byte[]> lbytes) {
        final Map<String, String> mp = readMapStr(lbytes);

        final long luser = longKey();
        final PutCmd mo = put(luser);

        // Empty values are dropped, then the lower-cased field name picks the type: string,
        // boolean ("1" is true, anything else false), int for SEX, time for date fields, and
        // decoded bytes for IMAGE_USER; names in no group are ignored.
        StreamMap.streamMap(mp).filterVal(DMUtils::isNotEmpty).forEach((key, val) -> {
            if (KeyUser.userStringFields.contains(DMUtils.lower(key)))
                mo.add(DMUtils.lower(key), val);
            else if (KeyUser.userBitFields.contains(DMUtils.lower(key)))
                mo.add(DMUtils.lower(key), "1".equals(val));
            else if (key.equalsIgnoreCase("SEX"))
                mo.add(DMUtils.lower(key), Integer.parseInt(val));
            else if (KeyUser.userDateFields.contains(DMUtils.lower(key)))
                mo.add(DMUtils.lower(key), DMUtils.time(DMUtils.parseLocalDateTime(val)));
            else if (key.equalsIgnoreCase("LAST_AUTHORIZE"))
                mo.add(DMUtils.lower(key), DMUtils.timeJavaLong(DMUtils.parseLong(val)));
            else if (key.equalsIgnoreCase("IMAGE_USER"))
                mo.add(DMUtils.lower(key), DMUtils.fromBase64(val));
        });

        batch("users", mo);

        // ROLELIST is comma separated with empty parts skipped, so "3,,7" gives [3, 7]; this user
        // is appended to each role's list in roleUsers, and the list is written as a second put on
        // the same row.
        if (mp.containsKey("ROLELIST")) {
            final List<Long> roles = StreamDM.streamDM(mp.get("ROLELIST").split("[,]")).filter(DMUtils::isNotEmpty).mapList(DMUtils::parseLong);
            StreamDM.streamDM(roles).forEach(rid -> {
                workerHBase.roleUsers.computeIfAbsent(rid, key -> new ArrayList<>());
                workerHBase.roleUsers.get(rid).add(luser);
            });
            batch("users", put(luser).add("roles", roles));
        }
    }

    protected void role(List<byte[]> lbytes) {
        final Map<String, byte[]> mp = readMap(lbytes);

        // Rows without STR_NAME are skipped; key part "-1" gets a fixed name in its place.
        if (!mp.containsKey("STR_NAME")) return;
        if ("-1".equals(params[1]))
            mp.put("STR_NAME", DMUtils.toBytes("Без роли"));

        // Each column gets null when its field is missing or empty; ID_STARTNODE and ROLE_MODE are
        // parsed from their text.
        batch("roles", put(longKey())
                .add("str_name", mpNotEmpty(mp, "STR_NAME") ? mp.get("STR_NAME") : null)
                .add("txt_description", mpNotEmpty(mp, "TXT_DESCRIPTION") ? mp.get("TXT_DESCRIPTION") : null)
                .add("panels_xml", mpNotEmpty(mp, "PANELS_XML") ? mp.get("PANELS_XML") : null)
                .add("menu_xml", mpNotEmpty(mp, "MENU_XML") ? mp.get("MENU_XML") : null)
                .add("id_startnode", mpNotEmpty(mp, "ID_STARTNODE") ? DMUtils.parseLong(DMUtils.toStr(mp.get("ID_STARTNODE"))) : null)
                .add("role_mode", mpNotEmpty(mp, "ROLE_MODE") ? DMUtils.parseInt(DMUtils.toStr(mp.get("ROLE_MODE"))) : null));
    }

    protected void roleForm(List<byte[]> lbytes) {
        final Map<String, byte[]> mp = readMap(lbytes);
        final long role = longKey();
        // The row key is the type from params[2], and the role is recorded under it in typeRoles.
        final int type = DMUtils.parseInt(params[2]);
        workerHBase.typeRoles.computeIfAbsent(type, key -> new ArrayList<>());
        workerHBase.typeRoles.get(type).add(role);

        // Columns are prefixed with the role id, so role 12 writes r12form_xml, r12web_xml and
        // r12toolbar_xml, and several roles share one type row.
        batch("types", put(type)
            .add("r" + role + "form_xml", mpNotEmpty(mp, "FORM_XML") ? mp.get("FORM_XML") : null)
            .add("r" + role + "web_xml", mpNotEmpty(mp, "WEB_XML") ? mp.get("WEB_XML") : null)
            .add("r" + role + "toolbar_xml", mpNotEmpty(mp, "TOOLBAR_XML") ? mp.get("TOOLBAR_XML") : null));
    }

    protected void group(List<byte[]> lbytes) {
        final Map<String, String> mp = readMapStr(lbytes);
        if (!mp.containsKey("STR_NAME")) return;

        batch("groups", put(longKey())
                .add("str_name", mpsNotEmpty(mp, "STR_NAME") ? mp.get("STR_NAME") : null)
                .add("description", mpsNotEmpty(mp, "DESCRIPTION") ? mp.get("DESCRIPTION") : null)
                .add("n_right", mpsNotEmpty(mp, "N_RIGHT") ? DMUtils.parseLong(mp.get("N_RIGHT")) : null));
    }

    /**
     * Writes nothing to HBase; it records both directions, user to groups and group to users. The
     * user entry is created before the loop, so a user with no groups still gets an empty list,
     * and repeated rows add repeated ids.
     */
    protected void userGroup(List<byte[]> lbytes) {
        final long user = longKey();
        workerHBase.userGroups.computeIfAbsent(user, key -> new ArrayList<>());
        readSetStr(lbytes).forEach(sg -> {
            final long group = DMUtils.parseLong(sg);
            workerHBase.userGroups.get(user).add(group);
            workerHBase.groupUsers.computeIfAbsent(group, key -> new ArrayList<>());
            workerHBase.groupUsers.get(group).add(user);
        });
    }

    protected void userProfile(List<byte[]> lbytes) {
        final Map<String, String> mp = readMapStr(lbytes);

        batch("users", put(longKey())
                .add("xml_mon", mpsNotEmpty(mp, "XML_MON") ? mp.get("XML_MON") : null)
                .add("conf_design", mpsNotEmpty(mp, "CONF_DESIGN") ? mp.get("CONF_DESIGN") : null)
                .add("xml_import_config", mpsNotEmpty(mp, "XML_IMPORT_CONFIG") ? mp.get("XML_IMPORT_CONFIG") : null)
                .add("b_list", mpsNotEmpty(mp, "B_LIST") && DMUtils.is1(mp.get("B_LIST")) ? true : null)
                .add("id_start_node", mpsNotEmpty(mp, "ID_START_NODE") ? DMUtils.parseLong(mp.get("ID_START_NODE")) : null)
                .add("id_node", mpsNotEmpty(mp, "ID_NODE") ? DMUtils.parseLong(mp.get("ID_NODE")) : null)
                .add("b_navpanel", mpsNotEmpty(mp, "B_NAVPANEL") ? DMUtils.parseInt(mp.get("B_NAVPANEL")) : null)
        );
    }

    protected void userAttrs(List<byte[]> lbytes) {
        // Stores the XML in the node row from params[2], under "ua" plus this key's id.
        if (DMUtils.isEmpty(lbytes)) return;
        final String sxml = DMUtils.toStr(lbytes.get(0));
        if (DMUtils.isNotEmpty(sxml))
            batch("node", put(DMUtils.parseLong(params[2])).add("ua" + longKey(), sxml));
    }

    protected void userST(List<byte[]> lbytes) {
        final Map<String, String> mp = readMapStr(lbytes);

        final PutCmd cmd = put(longKey());

        // Every non-empty field is copied as text under "a" plus its name, with the name's case
        // kept.
        StreamMap.streamMap(mp).filterVal(DMUtils::isNotEmpty).forEach((key, val) -> cmd.add("a" + key, val));

        batch("users", cmd);
    }

    protected void query(List<byte[]> lbytes) {
        final Map<String, String> mp = readMapStr(lbytes);
        final long user = DMUtils.parseLong(mp.get("ID_USER"));
        // A user id of -1 skips the row; otherwise the report is added to that user's list in
        // queries and is not written to HBase here.
        if (user == -1L) return;
        workerHBase.queries.computeIfAbsent(user, key -> new ArrayList<>());
        final ProtoReport query = new ProtoReport();
        query.id = DMUtils.parseInt(params[1]);
        query.name = mp.getOrDefault("STR_NAME", "");
        query.xml = mp.getOrDefault("TEXT_QUERY", "");
        // TEXT_QUERY is preferred; SQL_QUERY is used only when it is empty or missing.
        if (DMUtils.isEmpty(query.xml))
            query.xml = mp.getOrDefault("SQL_QUERY", "");
        query.order = DMUtils.parseInt(mp.getOrDefault("ID_TYPE", ""));
        workerHBase.queries.get(user).add(query);
    }
}
