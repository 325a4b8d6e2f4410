/*
 * Loads a dump made of a records file and a values file into SQL tables. run first counts how
 * often each value key occurs in the values file, then passes each record of the records file to
 * KeyCommon.sql for parsing. Values are read ahead from a second handle on the values file and
 * cached only until their last counted use. The check methods lazily create per-id field maps.
 * After the records are read, those maps become batched inserts and foreign keys are set, and a
 * parse error is thrown only after those commits.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoScript;
import datamaster.utils.structs.ProtoScriptAction;
import datamaster.utils.structs.ProtoScriptActionCond;
import datamaster.utils.structs.ProtoScriptActionFile;
import datamaster.utils.structs.ProtoScriptObject;

import java.io.DataInput;
import java.io.EOFException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Import of a DM2 dump (database file and values file) into the SQL database.
 */
public class ImportSqlDM2 extends ImportSql {
  final Map<Integer, Map<String, Object>> createdViews = new HashMap<>();
  private final Map<Integer, Map<String, Object>> createdTable = new HashMap<>();//TABLECONFIG
  final Set<Long> createdImage = new HashSet<>();//images
  private final Map<Long, Map<String, Object>> mpUsers = new HashMap<>();//list of users
  final Map<Integer, ProtoScriptAction> createdActions = new HashMap<>();
  private final Map<String, Map<String, Object>> createdBpmnRun = new HashMap<>();
  private final Map<Long, Map<String, Object>> createdBpmnModel = new HashMap<>();
  private final Map<String, Map<String, Object>> createdBpmnRights = new HashMap<>();
  final Map<Integer, List<ProtoScriptObject>> scriptObjects = new HashMap<>();
  final Map<Integer, List<ProtoScriptActionCond>> scriptConds = new HashMap<>();
  final Map<Integer, List<ProtoScriptActionFile>> scriptFileConds = new HashMap<>();
  final Map<Integer, Set<Integer>> scriptActions = new HashMap<>();
  /**
   * Value records read ahead of need, keyed by value key; an entry is dropped once its count in
   * mpValuesIds runs out.
   */
  private final Map<Integer, byte[]> mpValuesRand = new HashMap<>();
  /**
   * Remaining number of expected reads per value key, filled by the first pass in run.
   */
  private final Map<Integer, Integer> mpValuesIds = new HashMap<>();
  final Map<String, byte[]> mpImages = new HashMap<>();
  /**
   * Second, forward-only handle on the values file used by readValStream; it is open only while
   * the records file is processed.
   */
  private RandomAccessFile valStream;
  private boolean eofValues = false;
  boolean dicts = true;
  boolean reports = true;

  public ImportSqlDM2(Connection conn, String dbType) {
    super(conn, dbType);
  }

  public void run(String dbFile, String valueFile,
                  Consumer<Integer> fun) throws Exception {
    createScheme();
    clearStructs();
    dicts = reports = true;
    // First pass: each record is an int key, an int length and that many bytes; only the keys are
    // counted, the bytes are skipped, and the loop ends by EOFException.
    try (RandomAccessFile stream = new RandomAccessFile(valueFile, "r")) {
      int key;
      while (true) {
        key = stream.readInt();
        stream.skipBytes(stream.readInt());
        // A key met three times ends with count 3, so dmTextVal can serve it three times.
        mpValuesIds.putIfAbsent(key, 0);
        mpValuesIds.put(key, 1 + mpValuesIds.get(key));
      }
    } catch (EOFException ex) {
      // end of the values file: all keys are counted
    } catch (Exception ex) {
      // Other read errors are rethrown as a plain Exception carrying only the message text.
      throw new Exception(ex.toString());
    }
    valStream = new RandomAccessFile(valueFile, "r");
    String res;
    try (RandomAccessFile stream = new RandomAccessFile(dbFile, "r")) {
      res = processStream(stream, fun);
    } finally {
      // valStream is closed even if processing fails.
      valStream.close();
    }
    // Commits run even when processStream returned an error, so rows parsed before the failure are
    // still batched; the error is thrown afterwards.
    commitScripts();
    commitUsers();
    commitTypes();
    commitBatches();
    setForeignKey();
    if (DMUtils.isNotEmpty(res)) {
      throw new Exception(res);
    }
  }

  /**
   * Turns the bytes into a value key and returns that key's raw value bytes, or null if the key
   * was never counted or the values file ends first. Records are read forward into mpValuesRand
   * until the key appears, so values met earlier stay cached. Each call lowers the key's count,
   * and at count 1 the entry is removed from both maps: a key counted 2 is served twice, and a
   * third call returns null.
   */
  byte[] dmTextVal(byte[] bytes) {
    int key = DMUtils.toInt(bytes);
    if (!mpValuesIds.containsKey(key)) {
      return null;
    }
    while (!mpValuesRand.containsKey(key)) {
      if (eofValues) {
        return null;
      }
      if (!readValStream()) {
        return null;
      }
    }
    byte[] data = mpValuesRand.get(key);
    if (mpValuesIds.get(key) == 1) {
      mpValuesIds.remove(key);
      mpValuesRand.remove(key);
    } else {
      mpValuesIds.put(key, mpValuesIds.get(key) - 1);
    }
    return data;
  }

  /**
   * Unzips the value into a string, or returns def when dmTextVal yields null.
   */
  String dmStrVal(byte[] bytes, String def) {
    byte[] data = dmTextVal(bytes);
    return data == null ? def : IOWorker.unzipToStr(data);
  }

  /**
   * Reads one key, length and byte block into mpValuesRand; at end of file it sets eofValues and
   * returns false, and other read errors are wrapped in IllegalStateException.
   */
  private boolean readValStream() {
    try {
      int key = valStream.readInt();
      byte[] data = new byte[valStream.readInt()];
      valStream.readFully(data, 0, data.length);
      mpValuesRand.put(key, data);
      return true;
    } catch (EOFException ex) {
      eofValues = true;
      return false;
    } catch (Exception ex) {
      throw new IllegalStateException("ImportSqlDM2.readValStream: " + ex, ex);
    }
  }

  /**
   * Clearing cache structures
   */
  private void clearStructs() {
    createdViews.clear();
    createdTable.clear();
    createdImage.clear();
    createdActions.clear();
    createdBpmnRun.clear();
    createdBpmnModel.clear();
    createdBpmnRights.clear();
    scriptActions.clear();
    scriptConds.clear();
    scriptFileConds.clear();
    scriptObjects.clear();
    mpUsers.clear();
    mpImages.clear();
    mpValuesRand.clear();
    eofValues = false;
  }

  /**
   * Returns the field map for a user, creating it on first use with every users column preset to
   * null, so each user row is inserted with the same column set; callers fill the values in place.
   */
  Map<String, Object> checkCreatedUser(long id) {
    if (!mpUsers.containsKey(id)) {
      Map<String, Object> fields = new HashMap<>();
      List.of("STR_LOGIN", "FULL_NAME", "DESCRIPTION", "FOLDER", "CHIEF", "SECONDARY_NAME",
          "GIVEN_NAME", "MAIL", "PERSONAL_PHONE", "WORK_PHONE", "JOB_TITLE",
          "ADMINISTRATOR_NOTE", "PATRONYMIC_NAME", "bin_password", "SEX", "LAST_AUTHORIZE",
          "IMAGE_USER", "IS_MESSAGES", "B_DISABLED", "ACTIVE_DIRECTORY", "WHEN_CREATED",
          "WHEN_CHANGED", "WHEN_EXPIRES", "BIRTH_DAY").forEach(field ->
              fields.put(field, null)
      );
      mpUsers.put(id, fields);
    }
    return mpUsers.get(id);
  }

  /**
   * Same lazy pattern for tableconfig rows, keyed by attribute id.
   */
  Map<String, Object> checkTable(int attr) {
    if (!createdTable.containsKey(attr)) {
      Map<String, Object> fields = new HashMap<>();
      fields.put("op_val1", null);
      fields.put("xml_menu", null);
      fields.put("xml_params", null);
      fields.put("stypes", null);
      fields.put("treeTypes", null);
      fields.put("id_statattr", null);
      fields.put("is_tree", null);
      createdTable.put(attr, fields);
    }
    return createdTable.get(attr);
  }

  Map<String, Object> checkCreatedBpmnRun(String guid) {
    if (!createdBpmnRun.containsKey(guid)) {
      Map<String, Object> fields = new HashMap<>();
      fields.put("is_active", null);
      fields.put("bdata", null);
      fields.put("is_debug", null);
      createdBpmnRun.put(guid, fields);
    }
    return createdBpmnRun.get(guid);
  }

  Map<String, Object> checkCreatedBpmnModel(long id) {
    if (!createdBpmnModel.containsKey(id)) {
      Map<String, Object> fields = new HashMap<>();
      fields.put("str_name", null);
      fields.put("bdata", null);
      fields.put("is_active", null);
      fields.put("json", null);
      fields.put("png", null);
      fields.put("svg", null);
      createdBpmnModel.put(id, fields);
    }
    return createdBpmnModel.get(id);
  }

  /**
   * Rights are keyed by the text group:model, which commitScripts splits back on the colon into
   * the group and model ids.
   */
  Map<String, Object> checkExistsRights(String group, long model) {
    String key = group + ":" + model;
    if (!createdBpmnRights.containsKey(key)) {
      Map<String, Object> fields = new HashMap<>();
      fields.put("is_build", null);
      fields.put("is_run", null);
      createdBpmnRights.put(key, fields);
    }
    return createdBpmnRights.get(key);
  }

  /**
   * Commit scripts logic
   */
  private void commitScripts() {
    // Each event id with collected actions becomes one events row holding the built script,
    // serialized and zipped.
    scriptActions.forEach((id, actions) -> {
      ProtoScript script =
            batchScript(id, actions, scriptObjects, createdActions, scriptConds, scriptFileConds);
      batch(insert("events").col("id_event", id).col("data",
          IOWorker.zip(DMUtils.toBytes(script)))
      );
    });
    createdBpmnRun.forEach((guid, fields) -> {
      IInsertCmd cmd = insert("bpmn_run").col("guid", guid);
      fields.forEach(cmd::col);
      batch(cmd);
    });
    createdBpmnModel.forEach((id, fields) -> {
      IInsertCmd cmd = insert("bpmn").col("id_model", id);
      fields.forEach(cmd::col);
      batch(cmd);
    });
    createdBpmnRights.forEach((key, fields) -> {
      String[] parts = key.split("[:]");
      IInsertCmd cmd = insert("bpmn_rights").col("id_model", DMUtils.parseLong(parts[1]))
            .col("id_group", DMUtils.parseLong(parts[0]));
      fields.forEach(cmd::col);
      batch(cmd);
    });
  }

  /**
   * Runs only when type is not positive and the caption is non-empty. The caption is split on
   * commas: "-2,name,3,4" gives type -2, caption name and types {3,4}; "-3,7" gives type -3,
   * parentNode 7 and an empty caption; "-4,x" gives type -4 and caption x; any other list such as
   * "5,8" is parsed whole into types {5,8} with type 5.
   */
  private static void parseScriptObjectType(ProtoScriptObject scriptObject) {
    if (scriptObject.type > 0 || scriptObject.typeCaption.isEmpty()) {
      return;
    }
    String[] strs = scriptObject.typeCaption.split(",");
    if ("-2".equals(strs[0]) && strs.length == 4) {
      scriptObject.type = -2;
      scriptObject.typeCaption = strs[1];
      scriptObject.types = new int[]{DMUtils.parseInt(strs[2]), DMUtils.parseInt(strs[3])};
    } else if ("-3".equals(strs[0]) && strs.length == 2) {
      scriptObject.type = -3;
      scriptObject.typeCaption = "";
      scriptObject.parentNode = DMUtils.parseInt(strs[1]);
    } else if ("-4".equals(strs[0]) && strs.length == 2) {
      scriptObject.type = -4;
      scriptObject.typeCaption = strs[1];
    } else {
      scriptObject.types = StreamDM.streamDM(strs).map(DMUtils::parseInt).mapToInt(i -> i).toArray();
      if (scriptObject.types.length > 0) {
        scriptObject.type = scriptObject.types[0];
      }
    }
  }

  /**
   * Builds the script for event id from its objects, with their types parsed, and from the action
   * ids in the set that exist in createdActions, each given its conditions and file conditions.
   * Unknown action ids are skipped, and actions stays unset when none remain. The action objects
   * are changed in place.
   */
  public static ProtoScript batchScript(int id, Set<Integer> actions,
                                        Map<Integer, List<ProtoScriptObject>> scriptObjects,
                                        Map<Integer, ProtoScriptAction> createdActions,
                                        Map<Integer, List<ProtoScriptActionCond>> scriptConds,
                                        Map<Integer, List<ProtoScriptActionFile>> scriptFileConds) {
    ProtoScript script = new ProtoScript();
    if (scriptObjects.containsKey(id)) {
      script.objects = StreamDM.streamDM(scriptObjects.get(id))
            .toArray(ProtoScriptObject[]::new);
      StreamDM.streamDM(script.objects).forEach(ImportSqlDM2::parseScriptObjectType);
    }
    List<ProtoScriptAction> actionList = new ArrayList<>();
    actions.forEach(act -> {
      ProtoScriptAction action = createdActions.get(act);
      if (action != null) {
        if (scriptConds.containsKey(act)) {
          action.conds = StreamDM.streamDM(scriptConds.get(act))
                .toArray(ProtoScriptActionCond[]::new);
        }
        if (scriptFileConds.containsKey(act)) {
          action.fileConds = StreamDM.streamDM(scriptFileConds.get(act))
                .toArray(ProtoScriptActionFile[]::new);
        }
        actionList.add(action);
      }
    });
    if (DMUtils.isNotEmpty(actionList)) {
      script.actions = StreamDM.streamDM(actionList).toArray(ProtoScriptAction[]::new);
    }
    return script;
  }

  private void commitUsers() {
    mpUsers.forEach((id, fields) -> {
      // Users whose map never received a login are not inserted.
      if (fields.containsKey("STR_LOGIN") && fields.get("STR_LOGIN") != null) {
        IInsertCmd cmd = insert("users").col("id_user", id);
        fields.forEach(cmd::col);
        batch(cmd);
      }
    });
  }

  private void commitTypes() {
    createdTable.forEach((attr, fields) -> {
      IInsertCmd cmd = insert("tableconfig").col("id_attr", attr);
      fields.forEach(cmd::col);
      batch(cmd);
    });
  }

  /**
   * Reading and process keys
   */
  private String processStream(DataInput stream, Consumer<Integer> progressor) {
    // Kept outside the loop so the error message names the key of the record that was being read
    // when the failure occurred.
    byte[] key = null;
    try {
      int chunksRead = stream.readInt();//number of records
      for (int i = 0; i < chunksRead; i++) {
        if (progressor != null) {
          // Progress is a percentage of the record index, for example record 50 of 200 reports 25;
          // 100 is reported after the last record.
          progressor.accept(100 * i / chunksRead);
        }
        // Each record is an int key length, the key bytes, an int value length and the value
        // bytes; records with empty values are skipped, as are keys for which KeyCommon.sql
        // returns null.
        key = new byte[stream.readInt()];
        stream.readFully(key, 0, key.length);
        byte[] bytesValue = new byte[stream.readInt()];
        stream.readFully(bytesValue, 0, bytesValue.length);
        if (bytesValue.length > 0) {
          KeyCommon keyCommon = KeyCommon.sql(this, connection, key, bytesValue);
          if (keyCommon != null) {
            keyCommon.parse();
          }
        }
      }
      if (progressor != null) {
        progressor.accept(100);
      }
    } catch (Exception ex) {
      // Any failure stops reading and is returned as text rather than thrown, so run can still
      // commit what was parsed.
      return "ImportData.processStream(" + DMUtils.toStr(key) + "): " + ex;
    }
    return "";
  }
}
