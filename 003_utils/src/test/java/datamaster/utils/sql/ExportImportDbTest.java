/*
 * Two round trips on a fresh PostgreSQL database. In the first, the sample file is imported and
 * exported again, in full and as configuration, and must read back to the same records with no
 * exception printed. In the second, a configuration export must finish when type rows point to a
 * type id that has no itemtypes row.
 */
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
        // The captured text is replayed to the console before the check so it shows in the test
        // log.
        System.out.print(printed);
        assertFalse(printed.toString().contains("Exception"), printed.toString());
        var expected = Dm3Sample.read(in, null);
        assertEquals(expected, Dm3Sample.read(out, null));
        // The configuration file is compared with the full expected map after confOnly drops what
        // such an export leaves out.
        assertEquals(Dm3Sample.confOnly(expected), Dm3Sample.read(conf, null));
    }

    @Test
    void rowsOfARemovedTypeDoNotStopTheExport(@TempDir Path dir) throws Exception {
        String in = dir.resolve("in.dat").toString();
        Dm3Sample.write(in);
        try (PgTestDb db = new PgTestDb("tree")) {
            ImportSqlDM3.db(db.conn, "PostgreSQL", in, null);
            try (var st = db.conn.createStatement()) {
                // Removes the nameless type -1 and its rows, then adds rows that name type 99,
                // which itemtypes never gets.
                st.execute("DELETE FROM itemtypes_tree WHERE id_itemtype = -1 OR id_itemtype IS NULL");
                st.execute("DELETE FROM faceconfig WHERE id_type = -1");
                st.execute("DELETE FROM itemtypes WHERE id = -1");
                st.execute("INSERT INTO itemtypes_tree (id_folder, id_parent, id_itemtype, str_label) VALUES (9, 0, 99, 'Old')");
                st.execute("INSERT INTO type_attr (id_attr, id_type, n_order) VALUES (1, 99, 0)");
                st.execute("INSERT INTO catalog_rules (id_type, n_order, folder_type, is_alf, folder_name) VALUES (99, 0, 3, true, 'A')");
                st.execute("INSERT INTO events_types (id_event, id_type, event_mode) VALUES (1, 99, 1)");
            }
            // No assertion follows: the test passes when this export returns without throwing.
            ExportSql.conf(db.conn, dir.resolve("conf.dat").toString());
        }
    }
}
