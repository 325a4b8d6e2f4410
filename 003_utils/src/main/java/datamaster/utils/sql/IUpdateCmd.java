/*
 * Contract for a fluent update command: col sets values, where and and add conditions, run
 * executes it.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;

public interface IUpdateCmd {
    boolean run();

    IUpdateCmd col(String col, Object val);

    IUpdateCmd where(String col, Object val);

    IUpdateCmd and(String col, Object val);

    boolean set( final String col, final Object val );

    /**
     * Sets the column to the current local time, converted through DMUtils.time into a Timestamp.
     */
    default IUpdateCmd colNow(String scol) {
        return col(scol,new Timestamp(DMUtils.time(LocalDateTime.now())));
    }
}
