package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class InsertJdbc extends JDBCCmd implements IInsertCmd {

  private final StringJoiner cols;
  private final StringJoiner vals;

  public InsertJdbc(Connection client, String table) {
    super(client, table, "");
    cols = new StringJoiner(",");
    vals = new StringJoiner(",");
    oArray = new ArrayList<>();
  }

  private String conflict = "";
  private final List<Object> oArray;

  @Override
  public String table() {
    return table;
  }

  /**
   * Executing command.
   *
   * @return variable execution command.
   */
  @Override
  public boolean run() {
    if (cols.length() == 0) {
      return true;
    }
    try (PreparedStatement ps = statement()) {
      ps.executeUpdate();
      return true;
    } catch (Exception ex) {
      System.out.println("InsertCmdPG.run(" + table + "): " + ex);
      return false;
    }
  }

  /**
   * Formatting a PreparedStatement object with parameters.
   *
   * @return the final PreparedStatement.
   * @throws java.sql.SQLException if an error occurs when formatting a SQL statement.
   */
  public PreparedStatement statement() throws SQLException {
    String sql = "INSERT INTO " + table + DMUtils.wrapRnd(cols) + " VALUES(" + vals.toString() + ")";
    if (DMUtils.isNotEmpty(conflict)) {
      sql += " ON CONFLICT " + conflict;
    }
    final PreparedStatement ps = client.prepareStatement(sql);
    setParams(ps);
    return ps;
  }

  public void setParams(PreparedStatement ps) throws SQLException {
    for (int i = 0; i < oArray.size(); ++i) {
      ps.setObject(i + 1, oArray.get(i));
    }
  }

  /**
   * Formatting text sql statement
   *
   * @return the final sql.
   */
  @Override
  public String sql() {
    return "INSERT INTO " + table + DMUtils.wrapRnd(cols) + " VALUES(" + vals.toString() + ")";
  }

  /**
   * Add more one params to the column set of pairs
   *
   * @param col : column name.
   * @param oval  : column value.
   * @return object instance.
   */
  @Override
  public InsertJdbc col(final String col, final Object oval) {
    cols.add(col);
    vals.add("?");
    oArray.add(oval);
    return this;
  }

  @Override
  public InsertJdbc onConflict(String conflict, Object oval) {
    this.conflict = conflict;
    oArray.add(oval);
    return this;
  }

  @Override
  public InsertJdbc cols(String... columns) {
    StreamDM.streamDM(columns).forEach((col) -> {
      cols.add(col);
      vals.add("?");
    });
    return this;
  }

  @Override
  public InsertJdbc vals(Object... values) {
    StreamDM.streamDM(values).forEach((oval) -> {
      oArray.add(oval);
    });
    return this;
  }
}
