/*
 * Writes records through BinaryExport, both to a file and in memory, and reads them back with
 * ImportSqlDM3.readData. It checks that table codes, keys and unzipped property maps survive. The
 * file case covers finalize, which rewrites the leading count in place. The memory case covers
 * bytes, which patches the count into the array it returns.
 */
package datamaster.utils.binaryparser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.sql.ImportSqlDM3;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryExportTest {

    /**
     * Reads the records back the way ImportSqlDM3.processStream does: table code, key, and the
     * unzipped property map.
     */
    private static List<Object[]> read(DataInput stream) throws Exception {
        List<Object[]> res = new ArrayList<>();
        // The leading count decides how many records are read. If the placeholder were still
        // there, the loop would run past the data.
        long count = stream.readLong();
        for (int i = 0; i < count; i++) {
            int tb = stream.readInt();
            // readData gives the key first and then the zipped value block. The value is unzipped
            // before it is turned back into a map.
            List<byte[]> data = ImportSqlDM3.readData(i, null, count, stream);
            res.add(new Object[]{tb, data.get(0), DMUtils.toMap(String.class, byte[].class, IOWorker.unzip(data.get(1)))});
        }
        return res;
    }

    private static Map<String, byte[]> props(String key, Object val) {
        Map<String, byte[]> mp = new HashMap<>();
        mp.put(key, DMUtils.toBytes(val));
        return mp;
    }

    @Test
    void fileExportIsReadBackByImport(@TempDir Path dir) throws Exception {
        String file = dir.resolve("db.dat").toString();
        BinaryExport export = new BinaryExport(file);
        Map<Integer, Map<String, byte[]>> options = new HashMap<>();
        options.put(3, props("dlong", 42L));
        export.options(options);
        export.role(7L, props("str_name", "Admins"));
        export.style("main", props("style", "color:red"));
        Map<Integer, List<Long>> parents = new HashMap<>();
        parents.put(5, List.of(100L, 101L));
        export.defParents(9L, parents);
        // Must come after the last write: it closes the stream and writes the real count over the
        // first eight bytes of the file.
        export.finalize(file);

        List<Object[]> records;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            records = read(raf);
        }
        // The options map adds one record per entry, and role, style and defParents add one each,
        // all in call order.
        assertEquals(4, records.size());
        assertEquals(0, records.get(0)[0]);
        assertEquals(3, DMUtils.toInt((byte[]) records.get(0)[1]));
        assertEquals(42L, DMUtils.toLong(((Map<String, byte[]>) records.get(0)[2]).get("dlong")));
        assertEquals(4, records.get(1)[0]);
        assertEquals(7L, DMUtils.toLong((byte[]) records.get(1)[1]));
        assertEquals("Admins", DMUtils.toStr(((Map<String, byte[]>) records.get(1)[2]).get("str_name")));
        assertEquals(16, records.get(2)[0]);
        assertEquals("main", DMUtils.toStr((byte[]) records.get(2)[1]));
        assertEquals(15, records.get(3)[0]);
        // defParents keys each attribute as "dp" plus its number, so attribute 5 comes back under
        // "dp5".
        assertEquals(List.of(100L, 101L), DMUtils.toList(Long.class, ((Map<String, byte[]>) records.get(3)[2]).get("dp5")));
    }

    @Test
    void memoryExportHoldsTheCount() throws Exception {
        // An empty file name keeps the output in memory, which bytes needs.
        BinaryExport export = new BinaryExport("");
        export.chart(1, props("str_name", "Chart"));
        export.rest(2, props("str_name", "Rest"));
        byte[] bytes = export.bytes();
        List<Object[]> records = read(new DataInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(2, records.size());
        // The second record comes from rest, written with table code 17, since records keep call
        // order.
        assertEquals(17, records.get(1)[0]);
        assertArrayEquals(DMUtils.toBytes("Rest"), ((Map<String, byte[]>) records.get(1)[2]).get("str_name"));
    }
}
