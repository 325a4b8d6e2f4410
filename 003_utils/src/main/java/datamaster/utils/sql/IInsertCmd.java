/*
 * Contract for a fluent insert command whose builder methods return the command for chaining;
 * table() names the target table.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;

public interface IInsertCmd {
    boolean run();

    String sql();

    String table();

    IInsertCmd col(String col, Object val);

    IInsertCmd cols(String... cols);

    IInsertCmd vals(Object... vals);

    IInsertCmd onConflict(String col, Object val);

    /**
     * Sets the column to the current local time, converted through DMUtils.time into a Timestamp.
     */
    default IInsertCmd colNow(String scol) {
        return col(scol,new Timestamp(DMUtils.time(LocalDateTime.now())));
    }
}
