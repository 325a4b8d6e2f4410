/*
 * Builds an HBase Put for one row, fluently adding columns to one column family, "f" unless
 * another family is given.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;

import org.apache.hadoop.hbase.client.Put;

public class PutCmd {
    public static PutCmd of(Object okey) {
        return new PutCmd(DMUtils.toBytes(okey));
    }

    public PutCmd(byte[] key) {
        cmd = new Put(key);
    }

    public PutCmd(byte[] key, byte[] colFam) {
        cmd = new Put(key);
        this.colFam = colFam;
    }

    private byte[] colFam = null;

    private byte[] fam() {
        return colFam == null ? colFFamily : colFam;
    }

    private static final byte[] colFFamily = DMUtils.toBytes("f");

    private final Put cmd;

    /**
     * Null values are passed to addColumn as a null value rather than skipped; returns this for
     * chaining.
     */
    public PutCmd add(String col, Object val) {
        if (val != null)
            cmd.addColumn(fam(), DMUtils.toBytes(col), DMUtils.toBytes(val));
        else
            cmd.addColumn(fam(), DMUtils.toBytes(col), null);
        return this;
    }

    public Put result() {
        // Returns null when no column was added, so callers must handle null.
        if (cmd.isEmpty()) return null;
        return cmd;
    }
}
