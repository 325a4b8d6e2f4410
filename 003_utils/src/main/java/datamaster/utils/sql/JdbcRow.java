/*
 * Wraps one JDBC ResultSet so callers can read typed column values by zero-based index, or by
 * column label, without handling SQLException. Every index accessor adds 1 to reach JDBC's
 * one-based columns. Each read checks wasNull and catches every exception. Failures become a
 * default value, null or an empty string; the Consumer variants instead skip the callback.
 * Instances come only from the static of() factory.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.function.Consumer;

public class JdbcRow implements ISqlRow
{
  /**
   * Rows are read from wherever the caller has positioned this cursor; no method here advances it,
   * so the caller must call next() before reading.
   */
  private final ResultSet set;

  public static JdbcRow of(ResultSet set) {
    return new JdbcRow(set);
  }

  private JdbcRow(ResultSet set) {
    this.set = set;
  }

  @Override
  public int ikey(int col) {
    // No wasNull check here, so SQL NULL comes back as JDBC's 0, and only a failed read gives -1.
    // For example, ikey(0) reads JDBC column 1.
    try {
      return set.getInt(col + 1);
    } catch (Exception ex) {
      return -1;
    }
  }

  @Override
  public int ival(int col, int def) {
    try {
      int iVal = set.getInt(col + 1);
      // wasNull must follow the getter directly, because getInt reports NULL as 0; without it a
      // NULL would be indistinguishable from a stored 0.
      return set.wasNull() ? def : iVal;
    } catch (Exception ex) {
      return def;
    }
  }

  @Override
  public Integer ival(String col, Integer def) {
    try {
      // The label is passed to JDBC unchanged, with no index offset.
      int iVal = set.getInt(col);
      return set.wasNull() ? def : iVal;
    } catch (Exception ex) {
      return def;
    }
  }

  @Override
  public void ival(int col, Consumer<Integer> postVal) {
    try {
      int iVal = set.getInt(col + 1);
      // The callback runs only for non-NULL values, and any exception it throws is swallowed by
      // the same catch.
      if (!set.wasNull()) postVal.accept(iVal);
    } catch (Exception ignore) {}
  }

  @Override
  public long lval(int col) {
    // Uses -1 as the default for NULL or for a failed read.
    return lval(col, -1);
  }

  @Override
  public long lval(int col, long def) {
    try {
      long lVal = set.getLong(col + 1);
      return set.wasNull() ? def : lVal;
    } catch (Exception ex) {
      return def;
    }
  }

  @Override
  public void lval(int col, Consumer<Long> postVal) {
    try {
      long iVal = set.getLong(col + 1);
      if (!set.wasNull()) postVal.accept(iVal);
    } catch (Exception ignore) {}
  }

  @Override
  public String skey(int col) {
    try {
      // SQL NULL yields null from getString here; the empty string is returned only when the read
      // throws.
      return set.getString(col + 1);
    } catch (Exception ex) {
      return "";
    }
  }

  @Override
  public String sval(int col, String def) {
    try {
      String sVal = set.getString(col + 1);
      // The null check also covers drivers that return null without setting wasNull.
      return !set.wasNull() && sVal != null ? sVal : def;
    } catch (Exception ex) {
      return def;
    }
  }

  @Override
  public Array array(int col) {
    try {
      Array sVal = set.getArray(col + 1);
      return !set.wasNull() && sVal != null ? sVal : null;
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  public String sval(String col, String def) {
    try {
      String sVal = set.getString(col);
      return !set.wasNull() && sVal != null ? sVal : def;
    } catch (Exception ex) {
      return def;
    }
  }

  @Override
  public void svalNE(int col, Consumer<String> postVal) {
    try {
      String sVal = set.getString(col + 1);
      // Empty strings are skipped as well as NULL, as judged by DMUtils.isNotEmpty.
      if (!set.wasNull() && DMUtils.isNotEmpty(sVal)) postVal.accept(sVal);
    } catch (Exception ignore) {}
  }

  @Override
  public void sval(int col, Consumer<String> postVal) {
    try {
      String sVal = set.getString(col + 1);
      if (!set.wasNull() && sVal != null) postVal.accept(sVal);
    } catch (Exception ignore) {}
  }

  @Override
  public boolean bool(int col) {
    try {
      boolean bVal = set.getBoolean(col + 1);
      // NULL and false both map to false, so callers cannot tell them apart.
      return !set.wasNull() && bVal;
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public long dJava(int col, long def) {
    try {
      Timestamp ts = set.getTimestamp(col + 1);
      // The timestamp is converted through its LocalDateTime with DMUtils.time. dWin instead
      // passes the epoch milliseconds from getTime.
      return !set.wasNull() && ts != null ? DMUtils.time(ts.toLocalDateTime()) : def;
    } catch (Exception ex) {
      return def;
    }
  }

  @Override
  public Timestamp timestamp(int col) {
    try {
      Timestamp ts = set.getTimestamp(col + 1);
      return !set.wasNull() && ts != null ? ts : null;
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  public void dJava(int col, Consumer<Long> postVal) {
    try {
      Timestamp ts = set.getTimestamp(col + 1);
      if (!set.wasNull() && ts != null) postVal.accept(DMUtils.time(ts.toLocalDateTime()));
    } catch (Exception ignore) {}
  }

  @Override
  public void dWin(int col, Consumer<Long> postVal) {
    try {
      Timestamp ts = set.getTimestamp(col + 1);
      if (!set.wasNull() && ts != null) postVal.accept(DMUtils.timeWinLong(ts.getTime()));
    } catch (Exception ignore) {}
  }

  @Override
  public byte[] bytes(int col) {
    try {
      byte[] bVal = set.getBytes(col + 1);
      // Unlike the Consumer overload, a null array from the driver is passed straight through.
      return !set.wasNull() ? bVal : null;
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  public byte[] bytes(String col) {
    try {
      byte[] bVal = set.getBytes(col);
      return !set.wasNull() ? bVal : null;
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  public void bytes(int col, Consumer<byte[]> postVal) {
    try {
      byte[] bVal = set.getBytes(col + 1);
      if (!set.wasNull() && bVal != null) postVal.accept(bVal);
    } catch (Exception ignore) {}
  }

  @Override
  public String strDate(int col, String format) {
    try {
      Timestamp ts = set.getTimestamp(col + 1);
      // A new SimpleDateFormat is built on each call. An invalid pattern throws, is caught, and
      // yields "", the same result as a NULL column.
      return !set.wasNull() && ts != null ? new SimpleDateFormat(format).format(new Date(ts.getTime())) : "";
    } catch (Exception ex) {
      return "";
    }
  }

  @Override
  public LocalDateTime localDate(Object col) {
    try {
      // An Integer is taken as a zero-based index, and any other object as a label via toString. A
      // null col throws inside the try, so the method returns null.
      Timestamp ts = col instanceof Integer ? set.getTimestamp(((Integer)col) + 1) : set.getTimestamp(col.toString());
      return !set.wasNull() && ts != null ? ts.toLocalDateTime() : null;
    } catch (Exception ex) {
      return null;
    }
  }

}
