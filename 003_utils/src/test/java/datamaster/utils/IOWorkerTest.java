/*
 * Checks that IOWorker.zip and unzip round-trip bytes and text, and that unzip returns null for
 * bytes it did not pack and for null.
 */
package datamaster.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class IOWorkerTest {

    @Test
    void zippedValuesComeBack() {
        byte[] menu = "<menu><item id=\"1\"/></menu>".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(menu, IOWorker.unzip(IOWorker.zip(menu)));
        // The String overloads are tested with non-ASCII text, so both sides must agree on the
        // character encoding.
        assertEquals("текст", IOWorker.unzipToStr(IOWorker.zip("текст")));
    }

    /**
     * KeyOption and ImportSqlDM3.options keep the raw bytes when unzip gives null: old, unpacked
     * menus.
     */
    @Test
    void plainValuesAreNotUnzipped() {
        assertNull(IOWorker.unzip("<menu/>".getBytes(StandardCharsets.UTF_8)));
        assertNull(IOWorker.unzip(null));
    }
}
