/*
 * Decodes one stored key/value payload into database writes. The static factories sql() and
 * hbase() turn the key bytes into a string and offer it to each handler family's check in a fixed
 * order. The first family that accepts the key returns a subclass instance, carrying the raw
 * payload, a mode and the params array. parse() then runs the payload through RdbParser and passes
 * the resulting byte list to the subclass's processRow. The subclass writes rows either through
 * the SQL worker via batch(IInsertCmd) or as HBase Puts via batch(tbl, put), depending on which
 * constructor built it.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.binaryparser.RdbParser;
import datamaster.utils.hbase.ImportHbaseDM2;
import datamaster.utils.hbase.KeyNodeHB;
import datamaster.utils.hbase.KeyOptionHB;
import datamaster.utils.hbase.KeyScriptHB;
import datamaster.utils.hbase.KeyTypeHB;
import datamaster.utils.hbase.KeyUserHB;
import datamaster.utils.hbase.PutCmd;
import datamaster.utils.structs.ProtoScriptAction;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.client.Put;

public abstract class KeyCommon extends JdbcClient {

  /**
   * Key names grouped by handler family; SCRIPT_KEYS alone is public.
   */
  protected static final List<String> NODE_KEYS = List.of("n", "file", "valueimg", "da", "dict", "tablelistconfig", "filesconfig", "filesconfignode",
    "storageattrs", "storageversion", "storageuserlist", "b");

  protected static final List<String> USER_KEYS = List.of("user", "userpass", "role", "group", "usergroup", "userconfig", "roleform",
    "userattrs", "userst", "query");

  protected static final List<String> OPTION_KEYS = List.of("dmax", "confseq", "seq", "logcurrent_id", "options", "asconf", "signal", "storageconfig",
    "bibliopattern");

  protected static final List<String> TYPE_KEYS = List.of("type", "attr", "typeattrs", "view", "typeviews", "control", "controlview",
    "controlconds_vis", "controlconds_en", "tableconfig", "searchtable", "task", "diag", "catalogtype", "catalogrules", "faceconfig",
    "form", "formfolder", "itree", "virtualconds", "attrfunctions", "itemtyperef");

  public static final List<String> SCRIPT_KEYS = List.of("events", "eruleaction", "eruleeventaction", "eruleobject", "eruleactionconds",
    "eruleactionfiles", "report", "runbpmn", "arunbpmn", "debugbpmn",
    "bpmn", "bpmnjson", "bpmnpng", "bpmnsvg", "bpmnboundtimer", "rtask", "atask",
    "groupprocessbuild", "groupprocessrun", "rprocessuser", "aprocessuser");

  protected ImportSqlDM2 worker;
  protected ImportHbaseDM2 workerHBase;
  /**
   * Raw payload, parsed only when parse() is called.
   */
  private final byte[] bytes;
  protected final int mode;
  /**
   * Several helpers read params[1] as the record id, so the array must hold at least two entries
   * for them.
   */
  protected final String[] params;

  /**
   * The order decides which family wins when several checks accept the same key. If none accept
   * it, the result is null.
   */
  public static KeyCommon sql(ImportSqlDM2 worker, Connection connect, byte[] bkey, byte[] bytes) {
    String key = DMUtils.toStr(bkey);
    KeyCommon tc = KeyNode.check(key, bytes, connect, worker);
    if (tc == null) tc = KeyUser.check(key, bytes, connect, worker);
    if (tc == null) tc = KeyOption.check(key, bytes, connect, worker);
    if (tc == null) tc = KeyType.check(key, bytes, connect, worker);
    if (tc == null) tc = KeyScript.check(key, bytes, connect, worker);
    return tc;
  }

  public static KeyCommon hbase(ImportHbaseDM2 worker, org.apache.hadoop.hbase.client.Connection connect, byte[] bkey, byte[] bytes) {
    String key = DMUtils.toStr(bkey);
    KeyCommon tc = KeyNodeHB.check(key, bytes, connect, worker);
    if (tc == null) tc = KeyUserHB.check(key, bytes, connect, worker);
    if (tc == null) tc = KeyOptionHB.check(key, bytes, connect, worker);
    if (tc == null) tc = KeyTypeHB.check(key, bytes, connect, worker);
    if (tc == null) tc = KeyScriptHB.check(key, bytes, connect, worker);
    return tc;
  }

  public KeyCommon(ImportSqlDM2 worker, Connection client, byte[] bytes, int mode, String[] params) {
    super(client);
    this.worker = worker;
    this.bytes = bytes;
    this.mode = mode;
    this.params = params;
  }

  public KeyCommon(ImportHbaseDM2 worker, org.apache.hadoop.hbase.client.Connection client, byte[] bytes, int mode, String[] params) {
    // No JDBC connection is kept on the HBase path, and the worker field stays null. Only the
    // HBase batch path is usable on such instances.
    super(null);
    this.workerHBase = worker;
    this.bytes = bytes;
    this.mode = mode;
    this.params = params;
  }

  protected abstract void processRow(List<byte[]> lbytes);

  public void parse() throws Exception {
    // The nested try-with-resources closes both the parser and the stream. Only
    // NegativeArraySizeException is printed and swallowed; other errors reach the caller. A null
    // parse result skips processRow entirely.
    try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
      try (RdbParser parser = new RdbParser(bis)) {
        List<byte[]> lbytes = parser.readDump();
        if (lbytes != null) {
          processRow(lbytes);
        }
      } catch (NegativeArraySizeException ex) {
        System.out.println("KeyCommon.parse: " + ex);
      }
    }
  }

  protected long longKey() {
    return DMUtils.parseLong(params[1]);
  }

  protected int intKey() {
    return DMUtils.parseInt(params[1]);
  }

  protected Map<String, String> readMapStr(List<byte[]> lbytes) {
    Map<String, String> mp = new HashMap<>();
    // Elements alternate key, value. If a key repeats, the later pair overwrites the earlier one.
    StreamDM.intRange(0, lbytes.size() / 2, j -> mp.put(DMUtils.toStr(lbytes.get(2 * j)), DMUtils.toStr(lbytes.get(2 * j + 1))));
    return mp;
  }

  protected Map<String, byte[]> readMap(List<byte[]> lbytes) {
    Map<String, byte[]> mp = new HashMap<>();
    StreamDM.intRange(0, lbytes.size() / 2, j -> mp.put(DMUtils.toStr(lbytes.get(2 * j)), lbytes.get(2 * j + 1)));
    return mp;
  }

  protected Map<byte[], byte[]> readMapBytes(List<byte[]> lbytes) {
    Map<byte[], byte[]> mp = new HashMap<>();
    // byte[] keys use identity equality and hashing, so get() only finds an entry when given the
    // same array instance.
    StreamDM.intRange(0, lbytes.size() / 2, j -> mp.put(lbytes.get(2 * j), lbytes.get(2 * j + 1)));
    return mp;
  }

  protected Set<String> readSetStr(List<byte[]> lbytes) {
    return StreamDM.streamDM(lbytes).mapSet(DMUtils::toStr);
  }

  @Override
  public void batch(IInsertCmd insert)
  {
    worker.batch(insert);
  }

  protected void batch(String tbl, PutCmd put) {
    Put put1 = put.result();
    if (put1 != null) workerHBase.batch(tbl, put1);
  }

  protected PutCmd put(Object key) {
    return new PutCmd(DMUtils.toBytes(key));
  }

  protected boolean mpNotEmpty(Map<String, byte[]> mp, String field) {
    // True only when the field is present and its value is not empty according to DMUtils.isEmpty.
    return mp.containsKey(field) && !DMUtils.isEmpty(mp.get(field));
  }

  protected boolean mpsNotEmpty(Map<String, String> mp, String field) {
    return mp.containsKey(field) && !DMUtils.isEmpty(mp.get(field));
  }

  /**
   * No-op hook; subclasses override it to store the decoded option.
   */
  protected void asconfCore(int key, String val) { }

  protected void asConf(List<byte[]> lbytes) {
    if (lbytes.isEmpty() || DMUtils.isEmpty(lbytes.get(0))) return;
    int id = DMUtils.parseInt(params[1]);
    // Ids 3 and 4 are stored as Base64 of the raw bytes, and all other ids as decoded strings. For
    // example, params[1]="4" stores toBase64(bytes).
    String val = id != 4 && id != 3 ? DMUtils.toStr(lbytes.get(0)) : DMUtils.toBase64(lbytes.get(0));
    asconfCore(id, val);
  }

  protected void scriptActionCore(List<byte[]> lbytes, Map<Integer, Set<Integer>> sworker) {
    Set<String> sActions = readSetStr(lbytes);
    int levent = intKey();
    sActions.forEach(action -> {
      // The set for the event id from params[1] is created on first use. An empty action list
      // therefore leaves no entry at all.
      sworker.computeIfAbsent(levent, key -> new HashSet<>());
      sworker.get(levent).add(DMUtils.parseInt(action));
    });
  }

  protected void scriptActionFullCore(List<byte[]> lbytes, Map<Integer, ProtoScriptAction> sworker) {
    Map<String, String> mpAction = readMapStr(lbytes);
    ProtoScriptAction action = new ProtoScriptAction();
    action.id = DMUtils.parseInt(params[1]);
    // Missing fields default to "" or 0, except parent, which defaults to -1. The entry is keyed
    // by params[1], so a later call with the same id replaces it.
    action.mess = mpAction.getOrDefault("STR_MESSAGE", "");
    action.notes = mpAction.getOrDefault("TXT_COMMENTS", "");
    action.object = DMUtils.parseInt(mpAction.getOrDefault("N_OBJECT", "0"));
    action.order = DMUtils.parseInt(mpAction.getOrDefault("N_ORDER", "0"));
    action.parent = DMUtils.parseInt(mpAction.getOrDefault("ID_PARENT", "-1"));
    action.type = DMUtils.parseInt(mpAction.getOrDefault("ACTIONTYPE", "0"));
    sworker.put(action.id, action);
  }
}
