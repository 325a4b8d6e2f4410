package datamaster.utils.binaryparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import datamaster.utils.DMUtils;
import java.io.ByteArrayInputStream;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/**
 * The payloads are what Redis 7.0's DUMP answered for each value, kept as hex.
 */
class RdbParserTest {

    private static List<String> parse(String hex) throws Exception {
        try (RdbParser parser = new RdbParser(new ByteArrayInputStream(HexFormat.of().parseHex(hex)))) {
            List<byte[]> res = parser.readDump();
            return res == null ? null : res.stream().map(DMUtils::toStr).collect(Collectors.toList());
        }
    }

    @Test
    void hashComesAsFieldsAndValues() throws Exception {
        // HSET t:h STR_NAME Folder ID_PARENT 12 (listpack, 12 kept as an integer)
        assertEquals(List.of("STR_NAME", "Folder", "ID_PARENT", "12"),
                parse("1026260000000400885354525f4e414d450986466f6c646572078949445f504152454e540a0c01ff0a002d563aa948d1b3c8"));
    }

    @Test
    void setsAndListsComeAsMembers() throws Exception {
        // SADD t:s alpha beta
        assertEquals(List.of("alpha", "beta"), parse("020205616c70686104626574610a001fb4682a82428789"));
        // SADD t:i 3 70000 (intset)
        assertEquals(List.of("3", "70000"), parse("0b10040000000200000003000000701101000a00d42bd6e1b1a43ab0"));
        // RPUSH t:l first 2 (quicklist of listpacks)
        assertEquals(List.of("first", "2"), parse("12010210100000000200856669727374060201ff0a008458e0f3b9532ced"));
    }

    @Test
    void stringsComeAsOneElement() throws Exception {
        assertEquals(List.of("hello"), parse("000568656c6c6f0a006372df766534200a"));
        // SET t:int 12345 (integer encoding)
        assertEquals(List.of("12345"), parse("00c139300a009d94ea2793fc08b9"));
        // SET t:lzf with "abcabcabc" repeated 20 times (LZF compressed)
        assertEquals(List.of("abcabcabc".repeat(20)), parse("00c30b40b40361626361e0a5020162630a002b5b6bac6c26c36d"));
    }

    @Test
    void sortedSetIsSkipped() throws Exception {
        // ZADD t:z 1 a (listpack sorted set)
        assertNull(parse("110c0c00000002008161020101ff0a00a805ceb8d7a93302"));
    }
}
