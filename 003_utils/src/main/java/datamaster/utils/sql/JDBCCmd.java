/*
 * Holds the connection, target table and WHERE text shared by JDBC command classes such as the
 * insert builder.
 */
package datamaster.utils.sql;

import java.sql.Connection;

public abstract class JDBCCmd {
  protected final String table;
  protected String where;
  protected final Connection client;

  protected JDBCCmd(final Connection client, final String table, final String where) {
    this.table = table;
    this.where = where;
    this.client = client;
  }
}
