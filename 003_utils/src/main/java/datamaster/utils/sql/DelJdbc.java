/*
 * Runs a DELETE built from a table name and a WHERE text, both placed into the SQL exactly as
 * given.
 */
package datamaster.utils.sql;

import java.sql.Connection;
import java.sql.Statement;

public class DelJdbc extends JDBCCmd implements IDelCmd {
    public DelJdbc(Connection client, String table, String where) {
        super(client, table, where);
    }

    /**
     * Returns false on any failure, after printing it.
     */
    public boolean run(){
        final String sql = sql();
        try (Statement stmt = client.createStatement()) {
            stmt.executeUpdate(sql);
            return true;
        } catch (Exception ex) {
            System.out.println("DelCmdPG.run("+table+", "+where+"): " + ex);
            return false;
        }
    }

    public String sql(){
        return "DELETE FROM " + table + " WHERE " + where;
    }
}
