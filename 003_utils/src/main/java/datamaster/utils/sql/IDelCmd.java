/*
 * Contract for a delete command: run() performs it, sql() gives its text.
 */
package datamaster.utils.sql;

public interface IDelCmd {
    boolean run();

    String sql();
}
