package datamaster.utils.sql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A DM3 file restored into an empty database by ImportSqlDM3.db and written again by ExportSql.db
 * and ExportSql.conf gives the same records.
 */
class ExportImportDbTest {

    @Test
    void dbRoundTrip(@TempDir Path dir) throws Exception {
        String in = dir.resolve("in.dat").toString(), out = dir.resolve("out.dat").toString(), conf = dir.resolve("conf.dat").toString();
        Dm3Sample.write(in);
        // the library only prints SQL errors, so they are caught here
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try (PgTestDb db = new PgTestDb("db")) {
            var conn = db.conn;
            ImportSqlDM3.db(conn, "PostgreSQL", in, null);
            ExportSql.db(conn, out);
            ExportSql.conf(conn, conf);
        } finally {
            System.setOut(stdout);
        }
        System.out.print(printed);
        assertFalse(printed.toString().contains("Exception"), printed.toString());
        var expected = Dm3Sample.read(in, null);
        assertEquals(expected, Dm3Sample.read(out, null));
        assertEquals(Dm3Sample.confOnly(expected), Dm3Sample.read(conf, null));
    }
}
