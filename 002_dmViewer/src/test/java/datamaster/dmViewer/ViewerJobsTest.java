/*
 * Runs the whole viewer app on a random port against a DataMaster stub started as a separate Java
 * process. Each page and endpoint is checked end to end through real HTTP, WebSocket and the files
 * the stub keeps in a temporary store folder. startStub must run first: it learns the stub's port
 * from its first output line, keeps every later output line in stubLog, and seeds doc.pdf. Each
 * test writes the files it needs into the store and opens a page through page() with a fresh
 * cookie session. It then calls follow-up endpoints with that same client, since they rely on what
 * the page put in the session.
 */
package datamaster.dmViewer;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.dmViewer.controllers.Application;
import datamaster.utils.DMUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/** Each job of the viewer through the app as it starts, against stubs/DataMasterStub run as a process. */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ViewerJobsTest {
    /**
     * The stub process is shared by all tests and is stopped in stopStub.
     */
    static Process stub;
    static Path store;
    /**
     * Base URL of the stub, built from the port read out of its first output line.
     */
    static String dm;
    /**
     * A copy-on-write list, because the reader thread appends lines while tests scan the list.
     */
    static final List<String> stubLog = new CopyOnWriteArrayList<>();
    /**
     * The tests compare these bytes exactly and never render them, so a short header-like string
     * is enough.
     */
    static final byte[] PDF = "%PDF-1.4 test document".getBytes(StandardCharsets.UTF_8);

    @LocalServerPort
    int port;

    @BeforeAll
    static void startStub() throws Exception {
        store = Files.createTempDirectory("dmstub");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The stub is started with the arguments 0 and the store folder, and its error output is
        // merged so one reader sees all of it.
        stub = new ProcessBuilder(java, "../stubs/DataMasterStub.java", "0", store.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        dm = "http://127.0.0.1:" + first.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1");
        // A daemon thread keeps draining the output, so the stub does not block on a full pipe and
        // the test JVM can still exit.
        Thread reader = new Thread(() -> out.lines().forEach(stubLog::add));
        reader.setDaemon(true);
        reader.start();
        Files.write(store.resolve("doc.pdf"), PDF);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /**
     * Each call gets its own CookieManager and so its own server session, which is how the tests
     * show what another visitor sees.
     */
    HttpClient session() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    String page(String path, String token, String codeName, String stamp) {
        // The config value is URL-safe Base64 of "#", the stub's /dm address, "==" and the code
        // name.
        String config = Base64.getUrlEncoder().encodeToString(("#" + dm + "/dm==" + codeName).getBytes(StandardCharsets.UTF_8));
        // Token and stamp are URL-encoded, and the stamp parameter is left out when stamp is null.
        return "/" + path + "?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8) + "&config=" + config
                + (stamp == null ? "" : "&stamp=" + URLEncoder.encode(stamp, StandardCharsets.UTF_8));
    }

    HttpResponse<byte[]> get(HttpClient client, String path, String... headers) throws Exception {
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // Headers come as name and value pairs, for example "Range", "bytes=2-5".
        if (headers.length > 0) rb.headers(headers);
        return client.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    String getText(HttpClient client, String path) throws Exception {
        return new String(get(client, path).body(), StandardCharsets.UTF_8);
    }

    String post(HttpClient client, String path, String type, byte[] body) throws Exception {
        HttpRequest rq = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        // Only the body is returned, and the status code is not checked here.
        return client.send(rq, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void pdfPageServesTheFileOnlyToItsSession() throws Exception {
        HttpClient client = session();
        String html = getText(client, page("pdf", "doc", "jobs-doc.pdf", null));
        assertThat(html).contains("data-src=\"file?name=jobs-doc.pdf\"");
        assertThat(get(client, "/file?name=jobs-doc.pdf").body()).isEqualTo(PDF);
        // The served file is bound to the session that opened the page, so a new session gets an
        // empty body, while fileNew below answers without that session.
        assertThat(get(session(), "/file?name=jobs-doc.pdf").body()).isEmpty();
        assertThat(get(session(), "/fileNew?name=jobs-doc.pdf").body()).isEqualTo(PDF);
    }

    @Test
    void stampedPdfIsSavedWithTheKindOfItsStamp() throws Exception {
        Files.write(store.resolve("stamp.pdf"), PDF);
        HttpClient client = session();
        String qr = getText(client, page("pdfStamp", "stamp", "jobs-stamp.pdf", "QRhttps://example.org/doc"));
        // A stamp starting with QR sets stampQR to 1, while the plain text stamp further down
        // gives 0.
        assertThat(qr).contains("id=\"stampQR\" value=\"1\"", "class=&#039;black&#039;", "savePdf(");
        // Posting the stamped bytes overwrites stamp.pdf in the store, which the next line reads
        // back.
        assertThat(post(client, "/savePDF", "application/pdf", "qr-stamped".getBytes())).isEqualTo("success");
        assertThat(Files.readString(store.resolve("stamp.pdf"))).isEqualTo("qr-stamped");

        String text = getText(client, page("pdfStamp", "stamp", "jobs-stamp.pdf", "Approved\nby me"));
        assertThat(text).contains("id=\"stampQR\" value=\"0\"", "##OPACITY", "Approved", "by me");
        assertThat(post(client, "/savePDF", "application/pdf", "text-stamped".getBytes())).isEqualTo("success");
        assertThat(Files.readString(store.resolve("stamp.pdf"))).isEqualTo("text-stamped");
        // the second page reuses the session's copy of the file: the file is fetched once; the
        // stand-in logs a command after answering it
        for (int i = 0; i < 100 && !stubLog.contains("cmd 5 token stamp -> 200"); i++) Thread.sleep(100);
        // containsSubsequence checks only the order of the three log lines and allows other lines
        // between them; the wait above stops after at most 100 rounds of 100 ms.
        assertThat(stubLog).containsSubsequence("cmd 4 token stamp -> 200", "cmd 6 token stamp -> 200", "cmd 5 token stamp -> 200");
    }

    @Test
    void pdfSignHashesTheFilesAndStoresTheSignatures() throws Exception {
        Files.write(store.resolve("sa.pdf"), PDF);
        Files.writeString(store.resolve("sb.txt"), "second");
        HttpClient client = session();
        // The token sa=sb names two stored files, sa.pdf and sb.txt.
        String html = getText(client, page("pdfSign", "sa=sb", "jobs-sign.pdf", null));
        assertThat(html).contains("data-src=\"file?name=jobs-sign.pdf\"", "#SN#", "#OWNER#", "#VALID#", "fillHashes(", "signData(");
        // signHash returns the SHA-256 hex of each file, joined by = in token order.
        assertThat(getText(client, "/signHash?algo=SHA-256")).isEqualTo(sha256(PDF) + "=" + sha256("second".getBytes()));
        String form = "sig%5B%5D=c2lnMQ%3D%3D&sig%5B%5D=c2lnMg%3D%3D";
        // The two sig[] values are stored one per token, in order, so the second one must land in
        // sb.sig.
        assertThat(post(client, "/signData", "application/x-www-form-urlencoded", form.getBytes()))
                .isEqualTo("Электронная подпись помещена в файловое хранилище");
        assertThat(Files.readString(store.resolve("signatures/sb.sig"))).isEqualTo("c2lnMg==");
    }

    @Test
    void signPageSignsTheTokensOfItsLink() throws Exception {
        Files.writeString(store.resolve("sc.txt"), "third");
        HttpClient client = session();
        // An empty code name opens the sign page with no document to show.
        assertThat(getText(client, page("sign", "sc", "", null))).contains("fillHashes(", "signData(");
        assertThat(getText(client, "/signHash?algo=SHA-256")).isEqualTo(sha256("third".getBytes()));
        assertThat(post(client, "/signData", "application/x-www-form-urlencoded", "sig%5B%5D=c2ln".getBytes()))
                .isEqualTo("Электронная подпись помещена в файловое хранилище");
        assertThat(Files.readString(store.resolve("signatures/sc.sig"))).isEqualTo("c2ln");
    }

    @Test
    void imagePageGivesTheSizeAndCutsAnArea() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(store.resolve("pic.png"), png.toByteArray());
        HttpClient client = session();
        String html = getText(client, page("img", "pic", "jobs-pic.png", null));
        assertThat(html).contains("src=\"file?name=jobs-pic.png\" width=\"40\" height=\"20\"");
        // shown 2.5 px high: one shown pixel is 8 image pixels
        BufferedImage cut = ImageIO.read(new ByteArrayInputStream(get(client, "/imgCopy?init=0:2:0:1:1:2.5:jobs-pic.png").body()));
        assertThat(cut.getWidth()).isEqualTo(16);
        assertThat(cut.getHeight()).isEqualTo(8);
    }

    @Test
    void svgPageShowsTheSvgFile() throws Exception {
        Files.writeString(store.resolve("pic.svg"), "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'/>");
        HttpClient client = session();
        assertThat(getText(client, page("svg", "pic", "jobs-pic.svg", null))).contains("data-src=\"file?name=jobs-pic.svg\"");
        // The file endpoint sends the SVG text unchanged.
        assertThat(getText(client, "/file?name=jobs-pic.svg")).startsWith("<svg");
    }

    @Test
    void mediaAnswersRangeRequests() throws Exception {
        Files.writeString(store.resolve("clip.mp4"), "0123456789");
        String media = page("media", "clip", "", null);
        // The stored file is ten bytes, "0123456789", so every range below can be checked by its
        // characters.
        HttpResponse<byte[]> part = get(session(), media, "Range", "bytes=2-5");
        assertThat(part.statusCode()).isEqualTo(206);
        assertThat(part.headers().firstValue("Content-Range")).hasValue("bytes 2-5/10");
        assertThat(new String(part.body())).isEqualTo("2345");
        // -3 gives the last three bytes, and -20, which is more than the size, gives the whole
        // file.
        assertThat(new String(get(session(), media, "Range", "bytes=-3").body())).isEqualTo("789");
        assertThat(new String(get(session(), media, "Range", "bytes=-20").body())).isEqualTo("0123456789");
        // Start 10 equals the size and lies past the last byte, so the answer is 416.
        assertThat(get(session(), media, "Range", "bytes=10-").statusCode()).isEqualTo(416);
        // Without a Range header the full ten bytes come back.
        assertThat(new String(get(session(), media).body())).isEqualTo("0123456789");
    }

    @Test
    void sendWSReachesTheTopicSubscribers() throws Exception {
        WebSocketStompClient stomp = new WebSocketStompClient(new StandardWebSocketClient());
        // With a String converter, payloads arrive as String, which matches getPayloadType below.
        stomp.setMessageConverter(new StringMessageConverter());
        StompSession ws = stomp.connect("ws://127.0.0.1:" + port + "/back", new StompSessionHandlerAdapter() {}).get(10, TimeUnit.SECONDS);
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        ws.subscribe("/topic/jobs", new StompFrameHandler() {
            public Type getPayloadType(StompHeaders headers) { return String.class; }
            public void handleFrame(StompHeaders headers, Object payload) { got.add((String) payload); }
        });
        String message = null;
        for (int i = 0; i < 20 && message == null; i++) { // until the subscription is in place
            // Each round posts again and waits 250 ms, for at most 20 rounds or about 5 seconds.
            assertThat(post(session(), "/sendWS?topic=jobs", "text/plain", "привет".getBytes(StandardCharsets.UTF_8))).isEqualTo("ok");
            message = got.poll(250, TimeUnit.MILLISECONDS);
        }
        assertThat(message).isEqualTo("привет");
        ws.disconnect();
    }

    @Test
    void reportOraculFillsTheWorkbooks() throws Exception {
        JSONObject r1 = new JSONObject().put("date1", "01.02.2024").put("date2", "01.01.2024").put("date3", "31.01.2024")
                .put("sum3", "1234567,891").put("procent1", "55")
                .put("tbl1", table(List.of("2. Второй", "", "2000"), List.of("1. Первый", "", "1000")))
                .put("tbl2", table(List.of("Q1", "", "3000"))).put("tbl3", table(List.of("", "O1", "4000")))
                .put("tbl4", table(List.of("Q1", "1", "O1", "1.1", "Деталь", "5000")));
        // report(7, 1) writes data_7_1.json and reads back report_7_1.xlsx.
        try (XSSFWorkbook wb = report(7, 1, r1)) {
            Sheet sh = wb.getSheetAt(0);
            assertThat(sh.getRow(0).getCell(2).getStringCellValue()).isEqualTo("По состоянию на: 01.02.2024");
            assertThat(sh.getRow(6).getCell(3).getNumericCellValue()).isEqualTo(1234.56789);
            // tbl1 rows given as 2 then 1 come out with "Первый" first and the "1. " prefix
            // removed.
            assertThat(sh.getRow(7).getCell(2).getStringCellValue()).isEqualTo("Первый");
            // Amounts appear in thousands: 2000 becomes 2.0 and, on the next row, 3000 becomes
            // 3.0.
            assertThat(sh.getRow(8).getCell(3).getNumericCellValue()).isEqualTo(2.0);
            assertThat(sh.getRow(9).getCell(3).getNumericCellValue()).isEqualTo(3.0);
            assertThat(sh.getRow(10).getCell(2).getStringCellValue()).isEqualTo("O1");
            assertThat(sh.getRow(11).getCell(2).getStringCellValue()).isEqualTo("Деталь");
            // procent1 "55" is written as text with a percent sign added.
            assertThat(sh.getRow(18).getCell(3).getStringCellValue()).isEqualTo("55%");
        }
        // without any table rows the removed template rows stay in place
        try (XSSFWorkbook wb = report(8, 1, new JSONObject().put("procent1", "7"))) {
            assertThat(wb.getSheetAt(0).getRow(17).getCell(3).getStringCellValue()).isEqualTo("7%");
        }
        JSONObject r3 = new JSONObject().put("attr1", "K1").put("attr2", "Проект").put("attr3", "01.02.2024").put("attr4", "x")
                .put("total1", "10,5").put("tbl", table(List.of("A", "B", "C", "D", "1000", "2000", "E", "F", "3000", "4000",
                        "5000", "6000", "бюджет", "")));
        try (XSSFWorkbook wb = report(7, 3, r3)) {
            Sheet sh = wb.getSheetAt(0);
            assertThat(sh.getRow(0).getCell(0).getStringCellValue()).isEqualTo("Отчет по объекту K1 проекта Проект на 01.02.2024");
            assertThat(sh.getRow(5).getCell(4).getNumericCellValue()).isEqualTo(2000.0);
            assertThat(sh.getRow(5).getCell(8).getNumericCellValue()).isEqualTo(6000.0);
            // total1 "10,5" uses a decimal comma and is read as 10.5.
            assertThat(sh.getRow(6).getCell(4).getNumericCellValue()).isEqualTo(10.5);
        }
        try (XSSFWorkbook wb = report(7, 5, new JSONObject().put("tbl", table(List.of("A", "B", "C", "D", "1000", "2000", "E", "F",
                "3000", "4000", "5000", "", "бюджет", ""))))) {
            assertThat(wb.getSheetAt(0).getRow(5).getCell(11).getNumericCellValue()).isEqualTo(3000.0);
        }
    }

    /**
     * Writes the report input into the store, starts the report, waits until the stub logs one
     * more stored report, and opens the resulting workbook; the caller closes it.
     */
    XSSFWorkbook report(int node, int id, JSONObject data) throws Exception {
        Files.createDirectories(store.resolve("reports"));
        Files.writeString(store.resolve("reports/data_" + node + "_" + id + ".json"), data.toString());
        String stored = "POST /oracul/excelReport -> 200";
        // The count is taken before the call, so the wait works even when earlier reports have
        // already been stored.
        long before = stubLog.stream().filter(stored::equals).count();
        assertThat(getText(session(), "/reportOracul?url=" + dm + "/oracul&node=" + node + "&reportId=" + id + "&login=u&pwd=p"))
                .startsWith("reportOracul at");
        for (int i = 0; i < 100 && stubLog.stream().filter(stored::equals).count() == before; i++) Thread.sleep(100);
        return new XSSFWorkbook(store.resolve("reports/report_" + node + "_" + id + ".xlsx").toFile());
    }

    @SafeVarargs
    static String table(List<String>... rows) {
        // Each table value is the list of rows turned into bytes by DMUtils.toBytes and then into
        // a Base64 string.
        return DMUtils.toBase64(DMUtils.toBytes(List.of(rows)));
    }

    static String sha256(byte[] data) throws Exception {
        // Lower-case hex, the same form the signHash endpoint is compared against.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
