/*
 * Loads configuration tables or a full database copy into HBase from a dat stream, a zip text
 * archive or an in-memory byte array. Each record is a table code, a row key and a column map; the
 * code selects the target table from confTables or tables, and rows are buffered as Puts in
 * mpCache and written in batches. In configuration mode, prepare() first records every existing
 * key, and confKey() takes each imported key out of that record and merges preserved fields from
 * the stored row. Keys left over after the import are then deleted, so the tables end up matching
 * the import. The three boolean flags decide which stored values survive.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.sql.ImportSqlDM3;
import datamaster.utils.xml.ImportConfText;

import java.io.DataInput;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;

/**
 * Импорт объектов метаданных и данных из dat файла в HBase.
 * <i>conf()</i> - загрузка конфигурационных таблиц.<br>
 * <i>db()</i> - загрузка дубликата базы данных.
 */
public class ImportHbase extends HBaseClient {
  /**
   * Path to the dat or zip file; empty when importData supplies the bytes.
   */
  private final String importFile;
  private final byte[] importData;
  /**
   * May be null, since confBinary passes null; processStream checks for that before reporting.
   */
  private final Consumer<Integer> progressor;
  /**
   * Загрузка дубликата базы.
   * @param dbClient Hconnection
   * @param ns Namespace - префикс к наименованию таблиц
   * @param importFile dat формат дубликата
   * @param progressor для передачи информации о % выполнения
   * @throws Exception при ошибках импорта
   */
  public static void db(Connection dbClient, String ns, String importFile, Consumer<Integer> progressor) throws Exception {
    ImportHbase main = new ImportHbase(dbClient, ns, importFile, null, progressor);
    main.importDB();
  }
  /**
   * Загрузка конфигурационных таблиц из dat файла или архива .zip.
   * @param dbClient Hconnection
   * @param ns Namespace - префикс к наименованию таблиц
   * @param importFile dat формат конфигурационных таблиц или архив .zip
   * @param progressor для передачи информации о % выполнения
   * @param dictsParam - true перезаписать справочник dict атрибутов; false - оставить существующий
   * @param reportsParam - true перезаписать конфигурацию отчетов; false - не менять
   * @param tasksParam - true перезаписать задачи; false - у существующих задач обновить только str_name, id_attr, task_action
   * @throws Exception при ошибках импорта
   */
  public static void conf(Connection dbClient, String ns, String importFile, Consumer<Integer> progressor,
                          boolean dictsParam, boolean reportsParam, boolean tasksParam) throws Exception {
    ImportHbase main = new ImportHbase(dbClient, ns, importFile, null, progressor);
    // The choice of reader depends only on the .zip extension, compared after DMUtils.lower.
    if (DMUtils.lower(importFile).endsWith(".zip")) {
      main.importConfText(dictsParam, reportsParam, tasksParam);
    } else {
      main.importConf(dictsParam, reportsParam, tasksParam);
    }
  }
  /**
   * Импорт конфигурации из переданного массива данных byte[]
   * @param dbClient Hconnection
   * @param ns Namespace - префикс к наименованию таблиц
   * @param data массив данных
   * @param format формат импортируемых данных: 1 - Text, иначе - Java bin
   * @param params массив настроек импорта, функционально дублирует параметры для conf()
   * @throws Exception при ошибках импорта
   */
  public static void confBinary(HBaseClient dbClient, String ns, byte[] data, int format, boolean[] params) throws Exception {
    ImportHbase main = new ImportHbase(dbClient.hConnection(), ns, "", data, null);
    // params must hold at least three flags, in the order dicts, reports, tasks.
    if (format == 1) {
      main.importConfText(params[0], params[1], params[2]);
    } else {
      main.importConf(params[0], params[1], params[2]);
    }
  }
  private ImportHbase(Connection dbClient, String ns, String importFile, byte[] importData, Consumer<Integer> progressor) {
    super(dbClient, ns);
    this.importFile = importFile;
    this.importData = importData;
    this.progressor = progressor;
  }
  /**
   * Set by prepare() before each config import and read by confKey().
   */
  private boolean dictsParam = false;
  private boolean reportsParam = false;
  private boolean tasksParam = false;
  /**
   * Maps a table name to Puts not yet written; addKey flushes a table at 1000 entries, and
   * everything is flushed at the end of each stream.
   */
  private final Map<String, List<Put>> mpCache = new HashMap<>();
  /**
   * Keys present in HBase before a config import; imported keys are removed and whatever remains
   * is deleted at the end. Sets of byte[] compare by identity, which is why removal uses removeIf
   * with Arrays.equals rather than remove.
   */
  private final Map<String, Set<byte[]>> mallKeys = new HashMap<>();
  /**
   * Indexed by table code in config mode; an empty name at codes 10 to 15 makes confKey drop those
   * records.
   */
  final List<String> confTables = List.of(
                                          "options", "attrs", "types", "bpmn", "roles", "charts",
                                          "events", "reports", "tasks", "forms",  "", "", "", "",
                                          "", "", "styles", "rest"
                                          );
  /**
   * Indexed by table code in database mode; codes 13, 14 and 15 all target node and differ only in
   * how addKey builds the Put.
   */
  final List<String> tables = List.of(
                                      "options", "attrs", "types", "bpmn", "roles", "charts",
                                      "events", "reports", "tasks", "forms",  "fileattrs", "groups",
                                      "users",  "node", "node", "node", "styles", "rest"
                                     );
  private void importConf(boolean dictsParam, boolean reportsParam, boolean tasksParam) throws Exception {
    // prepare() snapshots the existing keys, so it must run after reconstructConf() and before any
    // record is read.
    reconstructConf();
    prepare(dictsParam, reportsParam, tasksParam);
    // processStream reports errors as a message string, not an exception; a non-empty string
    // aborts before anything is deleted.
    String res = ImportSqlDM3.processData(importFile, importData, stream -> processStream(stream, progressor, true));
    if (DMUtils.isNotEmpty(res)) {
      throw new Exception(res);
    }
    // ключ 4 в options сохраняется
    mallKeys.get("options").removeIf(b -> Arrays.equals(b, DMUtils.toBytes(Integer.valueOf(4))));
    // Every stored key the import did not mention is deleted; for example, options keys {1,2,5}
    // with only 1 imported leaves 2 and 5 for deletion.
    mallKeys.forEach((tbl, keys) -> {
      if (DMUtils.isNotEmpty(keys)) {
        del(tbl, StreamDM.streamDM(keys).toList());
      };
    });
  }

  private void prepare(boolean dictsParam, boolean reportsParam, boolean tasksParam){
    this.dictsParam = dictsParam;
    this.reportsParam = reportsParam;
    this.tasksParam = tasksParam;
    mpCache.clear();
    for (String tbl: confTables) {
      if (DMUtils.isNotEmpty(tbl)) {
        mallKeys.put(tbl, new HashSet<>());
        List<byte[]> keys = allKeys(tbl);
        if (DMUtils.isNotEmpty(keys) && (reportsParam || !"reports".equals(tbl))) {
          mallKeys.get(tbl).addAll(keys);
        }
      }
    }
  }
  private void importConfText(boolean dictsParam, boolean reportsParam, boolean tasksParam) throws Exception {
    reconstructConf();
    prepare(dictsParam, reportsParam, tasksParam);
    // Each parsed record arrives as an Object array: the table code, the key value converted with
    // DMUtils.toBytes, and the column map.
    ImportConfText importConf = new ImportConfText(importData, importFile, array -> {
      int tbCode = (int)array[0];
      confKey(tbCode, DMUtils.toBytes(array[1]), (Map<String, byte[]>)array[2]);
    });
    List<String> errorKeys = new ArrayList<>(importConf.startImport());
    // Buffered Puts are written before the error check, so rows imported before a failure stay
    // written while the final deletion is skipped.
    mpCache.forEach((tb, value) -> runButch(tb, value)); mpCache.clear();
    if (DMUtils.isNotEmpty(errorKeys)) {
      throw new Exception(errorKeys.toString());
    }
    mallKeys.forEach((tbl, keys) -> {
      if (DMUtils.isNotEmpty(keys)) {
        del(tbl, StreamDM.streamDM(keys).toList());
      };
    });
  }
  private void importDB() throws Exception {
    reconstructDB();
    String res;
    // try-with-resources closes the file even when processStream returns an error.
    try (RandomAccessFile stream = new RandomAccessFile(importFile, "r")) {
      res = processStream(stream, progressor, false);
    }
    if (DMUtils.isNotEmpty(res)) {
      throw new Exception(res);
    }
  }
  private String processStream(DataInput stream, Consumer<Integer> progressor, boolean isConf) {
    long chunksRead;
    byte[] key = null;
    try {
      // Layout: a leading long with the record count, then for each record an int table code
      // followed by what ImportSqlDM3.readData returns, used here as the key at index 0 and the
      // zipped column map at index 1.
      chunksRead = stream.readLong();
      for (int i = 0; i < chunksRead; i++) {
        int tbCode = stream.readInt();
        List<byte[]> data = ImportSqlDM3.readData(i, progressor, chunksRead, stream);
        // Records with an empty payload are skipped, so they are neither written nor removed from
        // mallKeys.
        if (data.get(1).length > 0) {
          key = data.get(0);
          if (isConf) {
            confKey(tbCode, key, DMUtils.toMap(String.class, byte[].class, IOWorker.unzip(data.get(1))));
          } else {
            addKey(tbCode, tables.get(tbCode), key, DMUtils.toMap(String.class, byte[].class, IOWorker.unzip(data.get(1))));
          }
        }
      }
      mpCache.forEach((tb, value) -> runButch(tb, value)); mpCache.clear();
      if (progressor != null) progressor.accept(100);
    } catch (Exception ex) {
      // Rows read before the failure are written too, as importConfText does.
      mpCache.forEach((tb, value) -> runButch(tb, value)); mpCache.clear();
      // key holds the last record that had data, so the message names either the record being
      // processed or the one before it.
      return "ImportDataHbase.processStream(" + DMUtils.toStr(key) + "): " + ex;
    }
    return "";
  }
  private void addKey(int tbCode, String tbl, byte[] key, Map<String, byte[]> mp) {
    PutCmd cmd;
    // Codes 14 and 15 both go to node but get a PutCmd built with an extra "b" or "d" argument;
    // all other codes use PutCmd.of.
    if (tbCode == 14) {
      cmd = new PutCmd(key, DMUtils.toBytes("b"));
    } else if (tbCode == 15) {
      cmd = new PutCmd(key, DMUtils.toBytes("d"));
    } else {
      cmd = PutCmd.of(key);
    }
    StreamMap.streamMap(mp).forEach(cmd::add);
    mpCache.computeIfAbsent(tbl, k -> new ArrayList<>());
    mpCache.get(tbl).add(cmd.result());
    // The list is cleared and reused after the flush, not replaced.
    if (mpCache.get(tbl).size() >= 1000) {
      runButch(tbl, mpCache.get(tbl));
      mpCache.get(tbl).clear();
    }
  }
  private void runButch(String tbl, List<Put> cmds) {
    // Skips the write when nothing is buffered, for example a table whose last flush came at
    // exactly 1000 entries.
    if (DMUtils.isNotEmpty(cmds)) {
      putBatch(tbl, cmds);
    }
  }
  private void confKey(int tbCode, byte[] key, Map<String, byte[]> mp) {
    // Unknown codes, and codes with no configuration table, are ignored without error.
    if (tbCode < 0 || tbCode >= confTables.size()) {
      return;
    }
    String tbl = confTables.get(tbCode);
    if (DMUtils.isEmpty(tbl)) {
      return;
    } else if (!reportsParam && "reports".equals(tbl)) {
      mallKeys.get(tbl).removeIf(b -> Arrays.equals(b, key));
      return;
    }
    switch (tbl) {
    case "options":
      // The stored val always wins over the imported one; dlong is kept from storage too, except
      // for key 3, where the imported dlong is written.
      int ikey = DMUtils.toInt(key); delField("val", mp, tbl, key);
      if (ikey != 3) {
        delField("dlong", mp, tbl, key);
      }
      break;
    case "attrs":
      if (!dictsParam) {
        // every stored list stays, the attribute's own "dict" and each column's "dict<col>"
        Map<String, byte[]> exMap = getAll(tbl, key);
        mp.keySet().removeIf(k -> k.startsWith("dict"));
        if (exMap != null) StreamMap.streamMap(exMap).filterKey(k -> k.startsWith("dict")).forEach(mp::put);
      }
      break;
    case "types":
      if (!reportsParam) {
        delField("reports", mp, tbl, key);
      }
      break;
    case "bpmn":
      delField("right_run", mp, tbl, key); delField("right_build",mp, tbl, key);
      break;
    case "roles":
      delField("users", mp, tbl, key); delField("id_startnode",mp, tbl, key);
      break;
    case "tasks":
      if (!tasksParam) {
        // Without tasksParam the stored row is the base and only three fields come from the
        // import; a task with no stored row keeps the imported fields and is written as new.
        Map<String, byte[]> exMap = getAll("tasks", key);
        if (!DMUtils.isEmpty(exMap)) {
          exMap.put("str_name", mp.get("str_name"));
          exMap.put("id_attr", mp.get("id_attr"));
          exMap.put("task_action", mp.get("task_action"));
          mp = exMap;
        }
      }
    break;
    }
    // ключ импортирован - исключить из финального удаления, строку перезаписать
    mallKeys.get(tbl).removeIf(b -> Arrays.equals(b, key));
    // The row is deleted now while its Put is only buffered. delField and getAll above already
    // read the stored values, so this delete must stay after the switch.
    del(tbl, key);
    if (!DMUtils.isEmpty(mp)) {
      addKey(tbCode, tbl, key, mp);
    }
  }
  private void delField(String field, Map<String, byte[]> mp, String tbl, byte[] key) {
    // The imported value is dropped and the stored one, if non-empty, is put back; with no stored
    // value the field is simply absent from the rewrite.
    mp.remove(field);
    byte[] bbyte = binScalar(tbl, field, key);
    if (!DMUtils.isEmpty(bbyte)) {
      mp.put(field, bbyte);
    }
  }
}
