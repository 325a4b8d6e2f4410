/*
 * Gathers inserts into a JDBC batch on one prepared statement and sends it in chunks of 5000 rows.
 */
package datamaster.utils.sql;

import java.sql.PreparedStatement;

public class BatchCmd {
    private int counter = 0;
    private PreparedStatement ps;

    public void add(IInsertCmd insert) {
        try {
            // The first insert makes the statement and later ones only rebind its parameters, so
            // every insert given to one BatchCmd must produce the same SQL.
            if (ps == null)
                ps = ((InsertJdbc) insert).statement();
            else
                ((InsertJdbc) insert).setParams(ps);
            ps.addBatch();
            ++counter;
            // After 5000 rows the chunk is sent and closed, and the next add opens a fresh
            // statement; 12000 adds send 5000 twice and leave 2000 for execute(). Errors are
            // printed and rethrown.
            if (counter % 5000 == 0) {
                ps.executeBatch();
                ps.close();
                ps = null;
            }
        } catch (Exception ex) {
            System.out.println("BatchCmd.add: " + ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sends the remaining rows and returns their counts only, not those of earlier chunks; returns
     * null when nothing is pending. Errors are printed and rethrown, as in add.
     */
    public int[] execute() {
        try {
            if (ps == null) return null;
            int[] res = ps.executeBatch();
            ps.close();
            ps = null;
            return res;
        } catch (Exception ex) {
            System.out.println("BatchCmd.execute: " + ex);
            try {
                ps.close();
            } catch (Exception e) {
            }
            ps = null;
            throw new RuntimeException(ex);
        }
    }
}
