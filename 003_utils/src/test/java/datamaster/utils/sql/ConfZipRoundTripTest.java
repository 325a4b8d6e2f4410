package datamaster.utils.sql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A configuration written to a .zip bundle by ExportSql.conf and read back by ImportSqlDM3.conf
 * over the same database is the configuration it was, and so is one read back from
 * ExportSql.confBinary bytes by ImportSqlDM3.confBinary; users and nodes stay.
 */
class ConfZipRoundTripTest {

    @Test
    void zipRoundTrip(@TempDir Path dir) throws Exception {
        String in = dir.resolve("in.dat").toString(), zip = dir.resolve("conf.zip").toString();
        Dm3Sample.write(in);
        try (PgTestDb db = new PgTestDb("zip")) {
            var conn = db.conn;
            ImportSqlDM3.db(conn, "PostgreSQL", in, null);
            byte[] before = ExportSql.confBinary(conn, 0);
            ExportSql.conf(conn, zip);
            ImportSqlDM3.conf(conn, "PostgreSQL", zip, null, true, true, true);
            var expected = Dm3Sample.read(null, before);
            assertEquals(expected, Dm3Sample.read(null, ExportSql.confBinary(conn, 0)));
            // the same from the binary bytes
            ImportSqlDM3.confBinary(conn, "PostgreSQL", before, 0, new boolean[] {true, true, true});
            assertEquals(expected, Dm3Sample.read(null, ExportSql.confBinary(conn, 0)));
            assertEquals(2, db.count("SELECT count(*) FROM node"));
            assertEquals(1, db.count("SELECT count(*) FROM user_role"));
        }
    }
}
