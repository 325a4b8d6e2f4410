/*
 * Makes each DM2 value by running one Redis command under a scratch key and taking its DUMP
 * payload. Those payloads are written with their DM2 keys into a dump file, beside a second file
 * of zipped strings that node labels and values point to. ImportSqlDM2.run then loads both files
 * into a fresh PostgreSQL database, and each table is read back as pipe-joined rows and compared
 * with fixed lists. Redis is spoken to in raw RESP over one socket, one request and one reply at a
 * time.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A DM2 dump whose values are Redis DUMP payloads, made by the Redis server (setting dm.redis.host /
 * DM_REDIS_HOST, default 127.0.0.1, port dm.redis.port / DM_REDIS_PORT, default 6379), imported by
 * ImportSqlDM2.run and checked row by row.
 */
class ImportDm2Test {

    /**
     * A system property wins over the environment variable, and an empty value counts as unset, so
     * the default applies.
     */
    private static String setting(String property, String env, String def) {
        String val = System.getProperty(property, System.getenv(env));
        return val == null || val.isEmpty() ? def : val;
    }

    /** One RESP command; the reply as bytes (a bulk string, or the text of a status or number). */
    private static byte[] redis(Socket s, DataInputStream in, Object... args) throws IOException {
        // A request is a RESP array: for DEL k it is *2, then $3 and DEL, then the length and
        // bytes of k, each part ending in CRLF.
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(("*" + args.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        for (Object arg : args) {
            // Byte arrays go as they are, so values made by DMUtils.toBytes reach Redis unchanged;
            // anything else is sent as its UTF-8 text.
            byte[] b = arg instanceof byte[] ? (byte[]) arg : arg.toString().getBytes(StandardCharsets.UTF_8);
            cmd.write(("$" + b.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
            cmd.write(b);
            cmd.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        s.getOutputStream().write(cmd.toByteArray());
        // The first reply byte gives its kind; the rest of that line, up to CR, is the error text,
        // status text, number or bulk length, and the LF after it is skipped.
        char type = (char) in.readByte();
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\r'; c = in.read()) line.append((char) c);
        in.readByte();
        if (type == '-') throw new IOException(line.toString());
        // Status and integer replies come back as their text, so an integer reply of 1 gives the
        // ASCII bytes of "1".
        if (type != '$') return line.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[Integer.parseInt(line.toString())];
        in.readFully(data);
        // A bulk string is followed by CRLF, skipped so the next reply starts at its type byte.
        in.skipBytes(2);
        return data;
    }

    private static List<String> rows(PgTestDb db, String sql) throws Exception {
        List<String> res = new ArrayList<>();
        try (Statement st = db.conn.createStatement(); var rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL reaches StringBuilder.append as a null String and prints as null,
                    // which gives expected rows such as -1|null|null.
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                res.add(row.toString());
            }
        }
        return res;
    }

    @Test
    void dm2Import(@TempDir Path dir) throws Exception {
        String dbFile = dir.resolve("dm2.dat").toString(), valueFile = dir.resolve("values.dat").toString();
        // DM2 key -> Redis command that makes its value under the scratch key
        Map<String, Object[]> records = new java.util.LinkedHashMap<>();
        records.put("type:10", new Object[] {"HSET", "STR_NAME", "Doc", "N_ORDER", "1"});
        records.put("itemtyperef:0", new Object[] {"HSET", "10", DMUtils.toBytes(List.of(10, 11))});
        records.put("attr:5", new Object[] {"HSET", "STR_NAME", "Title", "ID_ATTRTYPE", "0"});
        // node labels and string values are ids into the values file
        records.put("n:0", new Object[] {"HSET", "SL", DMUtils.toBytes(1), "ST", DMUtils.toBytes(10)});
        records.put("n:10", new Object[] {"HSET", "SL", DMUtils.toBytes(2), "ST", DMUtils.toBytes(10), "SP", DMUtils.toBytes(0),
                "SN", DMUtils.toBytes(3), "AC5", DMUtils.toBytes(3), "G7", DMUtils.toBytes(5)});
        records.put("user:100", new Object[] {"HSET", "STR_LOGIN", "ivan", "FULL_NAME", "Ivan", "SEX", "1", "IS_MESSAGES", "1", "ROLELIST", "2"});
        records.put("userpass:100", new Object[] {"SET", "secret"});
        records.put("group:7", new Object[] {"HSET", "STR_NAME", "Staff"});
        records.put("usergroup:100", new Object[] {"SADD", "7"});
        records.put("role:2", new Object[] {"HSET", "STR_NAME", "Admin"});
        records.put("dict:5", new Object[] {"RPUSH", "x", "y"});
        records.put("confseq", new Object[] {"SET", "12"});
        records.put("report:1", new Object[] {"HSET", "STR_LABEL", "Report", "N_ORDER", "1", "IS_PDF", "1"});
        // two types share view 3 and both name it before the view record comes
        records.put("typeviews:10", new Object[] {"SADD", "3"});
        records.put("typeviews:11", new Object[] {"SADD", "3"});
        records.put("view:3", new Object[] {"HSET", "STR_NAME", "Card"});

        // The process id keeps runs on one Redis server from sharing the scratch key.
        String scratch = "dm_test_dm2_" + ProcessHandle.current().pid();
        try (Socket s = new Socket(setting("dm.redis.host", "DM_REDIS_HOST", "127.0.0.1"),
                Integer.parseInt(setting("dm.redis.port", "DM_REDIS_PORT", "6379")));
             DataInputStream in = new DataInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(new FileOutputStream(dbFile))) {
            // Dump layout: an int record count, then per record an int key length, the UTF-8 key,
            // an int value length and the DUMP bytes, in the order listed.
            out.writeInt(records.size());
            for (var rec : records.entrySet()) {
                // Clearing the key first makes HSET, SADD and RPUSH start from nothing instead of
                // adding to the previous record's value.
                redis(s, in, "DEL", scratch);
                Object[] cmd = rec.getValue();
                // The scratch key goes in as the command's first argument: HSET, STR_NAME, Doc
                // becomes HSET, scratch, STR_NAME, Doc.
                Object[] args = new Object[cmd.length + 1];
                args[0] = cmd[0];
                args[1] = scratch;
                System.arraycopy(cmd, 1, args, 2, cmd.length - 1);
                redis(s, in, args);
                byte[] key = rec.getKey().getBytes(StandardCharsets.UTF_8), value = redis(s, in, "DUMP", scratch);
                out.writeInt(key.length);
                out.write(key);
                out.writeInt(value.length);
                out.write(value);
            }
            redis(s, in, "DEL", scratch);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(valueFile))) {
            // Slot 0 stays unused; entries 1 to 3 are written as an int id, an int length and the
            // zipped text, so label id 1 reads root, 2 doc and 3 hello.
            String[] values = {"", "root", "doc", "hello"};
            for (int i = 1; i < values.length; i++) {
                byte[] zipped = IOWorker.zip(values[i]);
                out.writeInt(i);
                out.writeInt(zipped.length);
                out.write(zipped);
            }
        }

        try (PgTestDb db = new PgTestDb("dm2")) {
            new ImportSqlDM2(db.conn, "PostgreSQL").run(dbFile, valueFile, null);
            // Besides type 10 the import leaves a type -1 with no name or order.
            assertEquals(List.of("-1|null|null", "10|Doc|1"), rows(db, "SELECT id, str_name, n_order FROM itemtypes ORDER BY id"));
            assertEquals(List.of("10|10", "10|11"), rows(db, "SELECT id_itemtype1, id_itemtype2 FROM itemtype_ref ORDER BY 2"));
            assertEquals(List.of("5|Title|0"), rows(db, "SELECT id_attr, str_name, id_attrtype FROM attrs"));
            // Node 10 gives 3 for both SN and AC5: SN lands as n_order 3 and AC5 as the value
            // hello, and G7 gives rights 5 for group 7.
            assertEquals(List.of("0|root|10|null|null", "10|doc|10|0|3"),
                    rows(db, "SELECT id_node, str_label, id_itemtype, id_parent, n_order FROM node ORDER BY id_node"));
            assertEquals(List.of("10|5|hello"), rows(db, "SELECT id_node, id_attr, convert_from(data, 'UTF8') FROM attrval"));
            assertEquals(List.of("10|7|5"), rows(db, "SELECT id_node, id_group, n_rights FROM node_group"));
            // The user row takes IS_MESSAGES 1 as true and the userpass record as the password
            // bytes, and ROLELIST and usergroup become the link rows below.
            assertEquals(List.of("100|ivan|Ivan|1|t|secret"),
                    rows(db, "SELECT id_user, str_login, full_name, sex, is_messages, convert_from(bin_password, 'UTF8') FROM users"));
            assertEquals(List.of("100|2"), rows(db, "SELECT id_user, id_role FROM user_role"));
            assertEquals(List.of("100|7"), rows(db, "SELECT id_user, id_group FROM user_group"));
            assertEquals(List.of("7|Staff"), rows(db, "SELECT id_group, str_name FROM groups"));
            assertEquals(List.of("2|Admin"), rows(db, "SELECT id_role, str_name FROM roles"));
            // List items become dictionary rows in list order, numbered from 0, with column -1.
            assertEquals(List.of("5|-1|0|x", "5|-1|1|y"),
                    rows(db, "SELECT id_attr, id_col, n_order, str_name FROM dictionaries ORDER BY n_order"));
            // The confseq value lands as dlong of sequence row 3.
            assertEquals(List.of("3|12"), rows(db, "SELECT id, dlong FROM seq_params"));
            assertEquals(List.of("1|Report|1|1"), rows(db, "SELECT id_report, str_label, n_order, is_pdf FROM reports"));
            // Both types get the view's name even though their rows were read before it.
            assertEquals(List.of("10|3|Card", "11|3|Card"), rows(db, "SELECT id_type, id_view, str_name FROM type_views ORDER BY 1"));
        }
    }
}
