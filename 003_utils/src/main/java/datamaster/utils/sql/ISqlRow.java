/*
 * Read access to one result row by column index or name. Getters come in three forms: with a
 * default, with a fixed default, or passing the value to a Consumer.
 */
package datamaster.utils.sql;

import java.sql.Array;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.function.Consumer;

public interface ISqlRow {

    /**
     * Both keys default to -1 unless an implementation overrides them.
     */
    default long lkey(){
        return -1L;
    }

    int ikey(int col);

    default int ikey(){
        return -1;
    }

    /**
     * Uses -1 as the default.
     */
    default int ival(int col) {
        return ival(col, -1);
    }

    int ival(int col, int def);

    Integer ival(String col, Integer def);

    void ival(int col, Consumer<Integer> action);

    /**
     * Uses -1 as the default.
     */
    default long lval(int col) {
        return lval(col, -1L);
    }

    long lval(int col, long def);

    void lval(int col, Consumer<Long> action);

    /**
     * Defaults to the empty string.
     */
    default String skey(){
        return "";
    }

    String skey(int col);

    Array array(int col);

    void sval(int col, Consumer<String> action);

    /**
     * Uses the empty string as the default.
     */
    default String sval(int col){
        return sval(col,"");
    }

    /**
     * Reads column 0.
     */
    default String sval0(){
        return sval(0);
    }

    String sval(int col, String def);

    String sval(String col, String def);

    void svalNE(int col, Consumer<String> action);

    boolean bool(int col);

    byte[] bytes(int col);

    byte[] bytes(String col);

    void bytes(int col, Consumer<byte[]> action);

    void dWin(int col, Consumer<Long> action);

    void dJava(int col, Consumer<Long> action);

    long dJava(int col, long def);

    Timestamp timestamp(int col);

    String strDate(int col, String def);

    LocalDateTime localDate(Object value);
}
