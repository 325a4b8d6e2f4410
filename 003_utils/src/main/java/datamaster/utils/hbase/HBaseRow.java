/*
 * Exposes one HBase Result as an ISqlRow, so code written against SQL rows can read HBase data. A
 * column is addressed either by index into the cols qualifier list or by its name turned into
 * bytes, always inside the HBaseClient.cfam family. Every typed getter goes through bytes(), which
 * yields null for a missing or empty cell. The getter then converts with DMUtils, and returns a
 * default or skips the consumer when nothing is stored.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.sql.ISqlRow;

import java.sql.Array;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseRow implements ISqlRow {

  /**
   * Cells read by every accessor; the row-key getters tolerate null here, while the column getters
   * call methods on it directly.
   */
  private final Result result;
  /**
   * Qualifier names indexed by the int col arguments; an index outside this list fails with the
   * list's IndexOutOfBoundsException.
   */
  private final List<byte[]> cols;

  public static HBaseRow of(Result result, List<byte[]> cols) {
    return new HBaseRow(result, cols);
  }

  private HBaseRow(Result result, List<byte[]> cols) {
    this.result = result;
    this.cols = cols;
  }

  @Override
  public long lkey() {
    // Row key as a number, or -1 when there is no Result, so a real key of -1 looks the same as no
    // row.
    return result == null ? -1 : DMUtils.toLong(result.getRow());
  }

  @Override
  public int ikey(int col) {
    // Unlike ival there is no default: a missing cell reaches DMUtils.toInt as null, so the result
    // for an absent column is whatever that conversion gives.
    return DMUtils.toInt(bytes(col));
  }

  @Override
  public int ikey() {
    return result == null ? -1 : DMUtils.toInt(result.getRow());
  }

  @Override
  public int ival(int col, int def) {
    byte[] bval = bytes(col);
    return bval == null ? def : DMUtils.toInt(bval);
  }

  @Override
  public Integer ival(String col, Integer def) {
    byte[] bval = bytes(col);
    return bval == null ? def : DMUtils.toInt(bval);
  }

  @Override
  public void ival(int col, Consumer<Integer> postVal) {
    byte[] bval = bytes(col);
    if (bval != null) {
      postVal.accept(DMUtils.toInt(bval));
    }
  }

  @Override
  public long lval(int col, long def) {
    byte[] bval = bytes(col);
    return bval == null ? def : DMUtils.toLong(bval);
  }

  @Override
  public void lval(int col, Consumer<Long> postVal) {
    byte[] bval = bytes(col);
    if (bval != null) {
      postVal.accept(DMUtils.toLong(bval));
    }
  }

  @Override
  public String skey() {
    return result == null ? "" : DMUtils.toStr(result.getRow());
  }

  @Override
  public String skey(int col) {
    return DMUtils.toStr(bytes(col));
  }

  @Override
  public void sval(int col, Consumer<String> postVal) {
    byte[] bval = bytes(col);
    if (bval != null) {
      postVal.accept(DMUtils.toStr(bval));
    }
  }

  @Override
  public Array array(int col) {return null;}

  @Override
  public String sval(int col, String def) {
    byte[] bval = bytes(col);
    return bval == null ? def : DMUtils.toStr(bval);
  }

  @Override
  public String sval(String col, String def) {
    byte[] bval = bytes(col);
    return bval == null ? def : DMUtils.toStr(bval);
  }

  @Override
  public void svalNE(int col, Consumer<String> postVal) {
    // Conversion happens before the check, so both an absent cell and one that decodes to an empty
    // string skip the consumer.
    String sval = DMUtils.toStr(bytes(col));
    if (DMUtils.isNotEmpty(sval)) {
      postVal.accept(sval);
    }
  }

  @Override
  public boolean bool(int col) {
    return DMUtils.toBool(bytes(col));
  }

  @Override
  public byte[] bytes(int col) {
    // containsNonEmptyColumn rejects cells with zero-length values, so a stored empty value reads
    // as null, just like a missing one.
    if (!result.isEmpty() && result.containsNonEmptyColumn(HBaseClient.cfam, cols.get(col))) {
      return result.getValue(HBaseClient.cfam, cols.get(col));
    }
    return null;
  }

  /**
   * Значение колонки как long через Bytes.toLong
   * @param col
   * @param postVal
   */
  public void bytesLong(int col, Consumer<Long> postVal) {
    // Decodes with HBase Bytes.toLong, big-endian over the first eight bytes, rather than the
    // DMUtils.toLong used by lval; a value shorter than eight bytes makes Bytes.toLong throw.
    byte[] val = bytes(col);
    if (val != null) {
      postVal.accept(Bytes.toLong(val));
    }
  }

  @Override
  public byte[] bytes(String col) {
    // Name-based lookup: the qualifier is the bytes of col itself, not an entry of cols.
    if (!result.isEmpty() && result.containsNonEmptyColumn(HBaseClient.cfam, DMUtils.toBytes(col))) {
      return result.getValue(HBaseClient.cfam, DMUtils.toBytes(col));
    }
    return null;
  }

  @Override
  public void bytes(int col, Consumer<byte[]> postVal) {
    byte[] bval = bytes(col);
    if (bval != null) {
      postVal.accept(bval);
    }
  }

  @Override
  public void dWin(int col, Consumer<Long> postVal) {
    byte[] bval = bytes(col);
    if (bval != null) {
      // The stored long goes through DMUtils.timeWinLong before it reaches the consumer, whereas
      // dJava hands over the raw stored long.
      postVal.accept(DMUtils.timeWinLong(DMUtils.toLong(bval)));
    }
  }

  @Override
  public void dJava(int col, Consumer<Long> postVal) {
    byte[] bval = bytes(col);
    if (bval != null) {
      postVal.accept(DMUtils.toLong(bval));
    }
  }

  @Override
  public long dJava(int col, long def) {
    byte[] bval = bytes(col);
    return bval == null ? def : DMUtils.toLong(bval);
  }

  @Override
  public Timestamp timestamp(int col) {
    // Always null for this row type.
    return null;
  }

  @Override
  public String strDate(int col, String format) {
    byte[] bval = bytes(col);
    // A missing cell gives an empty string, not null.
    return bval == null ? "" : DMUtils.strDate(DMUtils.toLocalDate(bval), format);
  }

  @Override
  public LocalDateTime localDate(Object col) {
    // An Integer picks a qualifier from cols by index, and any other object is used as a qualifier
    // name through toString(); so 3 reads cols.get(3), while "3" reads the column literally named
    // 3.
    byte[] bcol = (col instanceof Integer) ? cols.get((Integer) col) : DMUtils.toBytes(col.toString());
    if (!result.isEmpty() && result.containsNonEmptyColumn(HBaseClient.cfam, bcol)) {
      return DMUtils.toLocalDate(result.getValue(HBaseClient.cfam, bcol));
    }
    return null;
  }

}
