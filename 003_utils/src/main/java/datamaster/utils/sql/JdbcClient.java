package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public class JdbcClient {
  protected final Connection connection;

  public JdbcClient(Connection connection) {
    this.connection = connection;
  }

  //for run sql
  protected int resCount = -1;

  /**
   * Retrieving data in the list.
   *
   * @param sql_   table: retrieve SQL statement.
   * @param f      row parse.
   * @param fields : (optional) IDs of fields.
   * @param <T>    the type of list element.
   * @return list.
   */
  public <T> List<T> list(String sql_, Function<ISqlRow, T> f,
                          Object... fields) {
    List<T> result = new ArrayList<>();
    rows(format(sql_, fields), row -> result.add(f.apply(row)));
    return result;
  }

  /**
   * Retrieving data in the set.
   *
   * @param sql_   table: retrieve SQL statement.
   * @param f      row parse.
   * @param fields : (optional) IDs of scalars.
   * @param <T>    the type of set element.
   * @return set
   */
  public <T> Set<T> set(String sql_, Function<ISqlRow, T> f,
                        Object... fields) {
    Set<T> result = new HashSet<>();
    rows(format(sql_, fields), row -> result.add(f.apply(row)));
    return result;
  }

  /**
   * Retrieving data in the map.
   *
   * @param sql_       table: retrieve SQL statement.
   * @param keyFun   key retrieve functional.
   * @param valFun value retrieve functional.
   * @param fields     : (optional) ID's.
   * @param <K>        key type.
   * @param <V>        value type.
   * @return the map.
   */
  public <K, V> Map<K, V> map(String sql_, Function<ISqlRow, K> keyFun,
                              Function<ISqlRow, V> valFun, Object... fields) {
    Map<K, V> result = new HashMap<>();
    rows(format(sql_, fields), row -> result.put(keyFun.apply(row), valFun.apply(row)));
    return result;
  }

  /**
   * Reading data collection from server: data is being read and is processed immediately.
   * This is allow to avoid storing them in memory.
   *
   * @param sql_   table: sql statement.
   * @param fun    consumer.
   * @param fields : (optinal) ID's.
   */
  public void rows(String sql_, Consumer<ISqlRow> fun, final Object... fields) {
    try (Statement stmt = connection.createStatement()) {
      ResultSet resultSet = stmt.executeQuery(format(sql_, fields));
      while (resultSet.next()) {
        fun.accept(JdbcRow.of(resultSet));
      }
    } catch (Exception ex) {
      if (!ex.toString().contains("Connection is null")) {
        System.out.println("JdbcClient.rows(" + format(sql_, fields) + "):" + ex);
      }
    }
  }

  /**
   * Retrieving a boolean value.
   *
   * @param sql_   table: sql statement.
   * @param fields : (optional) ID's.
   * @return boolean value.
   */
  public boolean bscalar(String sql_, final Object... fields) {
    return (boolean) scalar(format(sql_, fields), row -> row.bool(0), false);
  }

  /**
   * Retrieving a long value.
   *
   * @param sql_   table: sql statement.
   * @param fields : (optional) ID's.
   * @return long value.
   */
  public long lscalar(String sql_, final Object... fields) {
    return lscalar(sql_, -1L, fields);
  }

  public long lscalar0(String sql_, final Object... fields) {
    return lscalar(sql_, 0L, fields);
  }

  /**
   * Retrieving a long value.
   *
   * @param sql_   table: sql statement.
   * @param def    the default value in case of error.
   * @param fields : (optional) ID's.
   * @return long value.
   */
  private long lscalar(String sql_, final long def, final Object... fields) {
    return (long) scalar(format(sql_, fields), row -> row.lval(0, def), def);
  }

  /**
   * Retrieving integer value.
   *
   * @param sql_   table: sql statement.
   * @param fields : (optional) ID's.
   * @return integer value.
   */
  public int iscalar(String sql_, final Object... fields) {
    return iscalar(sql_, -1, fields);
  }

  /**
   * Retrieving integer value.
   *
   * @param sql_   table: sql statement.
   * @param fields : (optional) ID's.
   * @return integer value.
   */
  public int iscalar0(String sql_, final Object... fields) {
    return iscalar(sql_, 0, fields);
  }

  /**
   * Retrieving integer value.
   *
   * @param sql_   table: sql statement.
   * @param def    the default value in case of error.
   * @param fields : (optional) ID's.
   * @return integer value.
   */
  private int iscalar(String sql_, final int def, final Object... fields) {
    return (int) scalar(format(sql_, fields), row -> row.ival(0, def), def);
  }

  /**
   * Retrieving text value.
   *
   * @param sql_   table: sql statement.
   * @param fields : (optional) ID's.
   * @return text value.
   */
  public String sscalar(String sql_, final Object... fields) {
    return scalar(format(sql_, fields), ISqlRow::sval0, "");
  }

  /**
   * Retrieving text field value.
   *
   * @param tbl
   * @param field
   * @param where     : SQL assertion.
   * @param whereArgs
   * @return value.
   */
  public String sscalar(String tbl, String field, String where, final Object... whereArgs) {
    return sscalar("SELECT " + field + " FROM " + tbl + " WHERE " + format(where, whereArgs));
  }

  /**
   * @param sql_   table: sql statement.
   * @param fields : (optional) ID's.
   * @return array of bytes.
   */
  public byte[] binscalar(String sql_, final Object... fields) {
    return scalar(format(sql_, fields), row -> row.bytes(0), null);
  }

  /**
   * @param sql_   table: sql statement.
   * @param fields : (optional) ID's.
   * @return the unzipped of row.
   */
  public byte[] unzipScalar(String sql_, final Object... fields) {
    return IOWorker.unzip(binscalar(sql_, fields));
  }

  /**
   * Check of exists rows.
   *
   * @param sql_ : sql statement.
   * @return "true" values if are rows.
   */
  public boolean exists(String sql_) {
    return bscalar("SELECT EXISTS(" + sql_ + ")");
  }

  /**
   * Definition of the presence of rows.
   *
   * @param field : column name.
   * @param tbl
   * @param where     : condition statement.
   * @param whereArgs : (optional) ID's.
   * @return "TRUE" if exists rows.
   */
  public boolean exists(final String field, final String tbl, String where, final Object... whereArgs) {
    return exists("SELECT " + field + " FROM " + tbl
        + (DMUtils.isEmpty(where) ? "" : " WHERE " + format(where, whereArgs)));
  }

  /**
   * Retrivieng single value.
   *
   * @param <T>    operation value.
   * @param sql_   table: sql statement.
   * @param fun    function converting tableData to operation value.
   * @param def    default value.
   * @param fields : (optional) ID's.
   * @return type value.
   */
  public <T> T scalar(String sql_, Function<ISqlRow, T> fun, final T def, final Object... fields) {
    try (Statement stmt = connection.createStatement()) {
      ResultSet resultSet = stmt.executeQuery(format(sql_, fields));
      if (resultSet.next()) {
        return fun.apply(JdbcRow.of(resultSet));
      }
    } catch (Exception ex) {
      if (!ex.toString().contains("Connection is null")) {
        System.out.println("JdbcClient.scalar(" + format(sql_, fields) + "):" + ex);
      }
    }
    return def;
  }

  /**
   * Getting a command object to delete rows from the table.
   *
   * @param tbl
   * @param where     : sql assertion.
   * @param whereArgs : (optional) ID's.
   * @return delete command.
   */
  public IDelCmd delCmd(String tbl, String where, final Object... whereArgs) {
    return new DelJdbc(connection, tbl, format(where, whereArgs));
  }

  /**
   * Delete command execution.
   *
   * @param tbl
   * @param where     : sql assertion.
   * @param whereArgs : (optional) ID's.
   * @return The result of the execution. "True" succefull run, "false" error.
   */
  public boolean del(String tbl, String where, final Object... whereArgs) {
    IDelCmd cmd = delCmd(tbl, format(where, whereArgs));
    return cmd != null && cmd.run();
  }

  /**
   * Return UPDATE command.
   *
   * @param tbl
   * @param where     : sql assertion.
   * @param whereArgs : (optional) ID's.
   * @return object UPDATE command.
   */
  public IUpdateCmd update(String tbl, String where, final Object... whereArgs) {
    return new UpdateJdbc(connection, tbl, format(where, whereArgs));
  }

  /**
   * Returns INSERT command.
   *
   * @param tbl : table name.
   * @return object INSERT command.
   */
  public IInsertCmd insert(String tbl) {
    return new InsertJdbc(connection, tbl);
  }

  /**
   * Transaction to delete and insert changes.
   *
   * @param del    command object for delete.
   * @param insert command object for insert.
   * @return result.
   */
  public boolean delInsert(IDelCmd del, IInsertCmd insert) {
    return delInsert(del, insert == null ? null : StreamDM.singleList(insert));
  }

  /**
   * Transaction to delete and insert changes.
   *
   * @param del    command object for delete.
   * @param insert command object for insert.
   * @return result.
   */
  public boolean delInsert(IDelCmd del, List<IInsertCmd> insert) {
    try {
      connection.setAutoCommit(false);
      if (del != null) {
        if (!del.run()) throw new IllegalStateException("delete failed");
      }
      if (insert != null) {
        for (IInsertCmd cmd : insert) {
          if (cmd != null) {
            if (!cmd.run()) throw new IllegalStateException("insert failed");
          }
        }
      }
      connection.commit();
    } catch (Exception ex) {
      try {
        connection.rollback();
      } catch (Exception e) {
      }
      System.out.println("JdbcClient.delInsert(" + (del == null ? "null" : del.sql()) + "):" + ex);
      return false;
    } finally {
      try {
        connection.setAutoCommit(true);
      } catch (Exception ex) {
      }
    }
    return true;
  }

  /**
   * @param sql_ : array of SQL statements.
   * @return boolean.
   */
  public boolean transact(String... sql_) {
    try {
      connection.setAutoCommit(false);
      try (Statement st = connection.createStatement()) {
        for (String sql : sql_) {
          if (DMUtils.isNotEmpty(sql)) {
            st.execute(sql);
          }
        }
      }
      connection.commit();
    } catch (Exception ex) {
      try {
        connection.rollback();
      } catch (Exception e) {
      }
      System.out.println("JdbcClient.transact(" + Arrays.toString(sql_) + "):" + ex);
      return false;
    } finally {
      try {
        connection.setAutoCommit(true);
      } catch (Exception ex) {
      }
    }
    return true;
  }

  /**
   * Attempts to execute the SQL statement.
   *
   * @param sql_   : sql statement.
   * @param fields : ( optional) ID's
   */
  public boolean runSql(String sql_, final Object... fields) {
    try (Statement st = connection.createStatement()) {
      st.execute(format(sql_, fields));
      return true;
    } catch (Exception ex) {
      if (!ex.toString().contains("Connection is null")) {
        System.out.println("JdbcClient.runSql(" + format(sql_, fields) + "):" + ex);
      }
    }
    return false;
  }

  /**
   * SQL command with param.
   *
   * @param sql : sql statement with one parameter.
   * @param pr  : parameter value.
   */
  public void runSqlParams(final String sql, final Object pr) {
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setObject(1, pr);
      resCount = ps.executeUpdate();
    } catch (Exception ex) {
      resCount = -1;
      System.out.println("JdbcClient.runSqlParams(" + sql + "): " + ex);
    }
  }

  /**
   * Executing array of sql.
   *
   * @param sql_ : array of sql statements.
   */
  public boolean runMultiSql(List<String> sql_) {
    if (DMUtils.isEmpty(sql_)) {
      return true;
    }
    try (Statement st = connection.createStatement()) {
      for (String sql : sql_) {
        st.execute(sql);
      }
      return true;
    } catch (Exception ex) {
      System.out.println("JdbcClient.runMultiSql(" + sql_ + "):" + ex);
      return false;
    }
  }

  /**
   * Executing SQL statement in cycle for processing large datasets: run while return result + anu value.
   * <p>
   * Пример: UPDATE TestTable SET val=null WHERE id_attr IN
   * (SELECT TOP 1000 id_attr FROM TestTable WHERE x>100 AND x<1000).
   * </p>
   *
   * @param sql_ : sql statement.
   */
  public void runCycle(String sql_) {
    try (Statement stmt = connection.createStatement()) {
      while (stmt.executeUpdate(sql_) > 0) {
      }
    } catch (Exception ex) {
      System.out.println("JdbcClient.executeCycle(" + sql_ + "):" + ex);
    }
  }

  /**
   * updateInsert.
   *
   * @param tbl        : table name.
   * @param key        : parameter name.
   * @param keyVal     : paramerter value.
   * @param param      : parameter name.
   * @param paramVal : parameter value.
   */
  public boolean updateInsert(String tbl, String key, Object keyVal, String param, Object paramVal) {
    // The key is bound as a parameter, so a text key needs no quoting.
    try (PreparedStatement ps = connection.prepareStatement("SELECT " + key + " FROM " + tbl + " WHERE " + key + " = ?")) {
      ps.setObject(1, keyVal);
      if (ps.executeQuery().next()) {
        return update(tbl, "").where(key, keyVal).set(param, paramVal);
      }
    } catch (Exception ex) {
      System.out.println("JdbcClient.updateInsert(" + tbl + "):" + ex);
      return false;
    }
    return insert(tbl).col(key, keyVal).col(param, paramVal).run();
  }

  /**
   * Formatting a string with the specified parameters.
   *
   * @param sql_   the data string.
   * @param fields : ID's.
   * @return formatted string.
   */
  protected String format(String sql_, final Object... fields) {
    return fields.length == 0 ? sql_ : String.format(sql_, fields);
  }

  protected void batch(IInsertCmd cmd) {
  }
}
