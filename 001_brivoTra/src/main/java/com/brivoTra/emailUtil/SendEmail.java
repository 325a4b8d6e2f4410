/*
 * Sends mail with an attachment by two routes: JavaMail over SMTP, and HTTP posts to Microsoft
 * Graph after fetching an OAuth token. The SMTP route reads a stored file and decompresses then
 * decrypts it. For file types the enum marks as drawable, it first passes the file with stored
 * drawing data to a helper. It then attaches the bytes and queues the message on a shared static
 * thread pool, so the caller returns before delivery. The Graph route depends on init having run,
 * since init builds the URLs and credentials from the injected properties. Each Graph send fetches
 * a fresh bearer token and posts a JSON message.
 */
package com.brivoTra.emailUtil;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.fileUtils.FileCompressAndDecompress;
import com.brivoTra.fileUtils.FileCrypto;
import com.brivoTra.fileUtils.FileRetrivingHelperUtils;
import com.brivoTra.models.DocumentDrawings;
import com.brivoTra.models.DrawingFileTypeEnum;
import com.brivoTra.models.DrawingRequest;
import com.brivoTra.models.ImageDrawingRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.gridfs.GridFSDBFile;

import fr.opensagres.xdocreport.document.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.annotation.PostConstruct;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendEmail {

    private static Logger logger = LoggerFactory.getLogger(SendEmail.class);

    @Autowired
    private FileCompressAndDecompress fileCompressAndDecompress;

    @Autowired
    private FileRetrivingHelperUtils fileRetrivingHelperUtils;

    @Autowired
    private FileCrypto fileCrypto;

    @Autowired
    private IDocumentViewerDao iDocumentViewerDao;

    @Autowired
    private EnvironmentProperties environmentProperties;

    // Cached thread pool used for asynchronous SMTP sending
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * JavaMail session property keys, filled in by getMailProperties.
     */
    private static String MAIL_SMTP_HOST = "mail.smtp.host";
    private static String MAIL_SMTP_AUTH = "mail.smtp.auth";
    private static String MAIL_SMTP_PORT = "mail.smtp.port";
    private static String MAIL_SMTP_FROM = "mail.smtp.from";
    private static String MAIL_SMTP_START_TLS = "mail.smtp.starttls.enable";

    /**
     * Builds a two-part message, a plain text body followed by the file as an attachment, and
     * queues it. The method returns true once the message is queued, not once it is delivered, so
     * a later SMTP failure shows up only in the log. Any exception while building the message,
     * such as a bad address or a failed decrypt, is logged and gives false.
     */
    public boolean sendMail(String subject, String content, GridFSDBFile file, String toAddress, String documentId, String collectionName) {
        try {
            // The authenticator reads the SMTP username and password from environmentProperties
            // whenever the session asks for credentials.
            Session session = Session.getInstance(getMailProperties(), new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(environmentProperties.getSmtpUserName(), environmentProperties.getSmtpPassword());
                }
            });

            Message message = new MimeMessage(session);
            message.setSubject(subject);
            message.setFrom(new InternetAddress(environmentProperties.getSmtpFromMail()));
            // Recipients are split on commas and each piece becomes one TO recipient; a null
            // toAddress throws here, so the method returns false.
            String[] toAddresses = toAddress.split(",");
            for (String to : toAddresses) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            }
            BodyPart messageBodyPart1 = new MimeBodyPart();
            messageBodyPart1.setText(content);

            MimeBodyPart messageBodyPart2 = new MimeBodyPart();
            byte[] original = null;
            // The extension is the text after the last dot: "plan.v2.pdf" splits into plan, v2 and
            // pdf, giving "pdf". A name with no dot yields the whole name.
            String[] filename = file.getFilename().split("\\.");
            String fileType = filename[filename.length - 1];
            // Only types the enum reports as drawable go through drawOnFiles; every other type is
            // just decompressed and decrypted.
            if (DrawingFileTypeEnum.getDrawingAvailableForGivenFileType(fileType)) {
                original = drawOnFiles(documentId, collectionName, file, file.getFilename());
            } else {
                original = getDecryptedAndUncompressedFile(file.getInputStream());
            }
            // The attachment keeps the stored file's content type and name, but it carries the
            // processed bytes rather than the stored ones.
            DataSource source = new ByteArrayDataSource(original, file.getContentType());
            messageBodyPart2.setDataHandler(new DataHandler(source));
            messageBodyPart2.setFileName(file.getFilename());

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart1);
            multipart.addBodyPart(messageBodyPart2);
            message.setContent(multipart);
            // Sending runs on the pool, so the return below does not wait for the SMTP exchange.
            sendEmailAsync(message);
            return true;
        } catch (Exception e) {
            logger.error("Error happened because of the message sending failure...{}", e.getMessage());
            return false;
        }
    }


    // Method to send an email asynchronously using the thread pool
    public static void sendEmailAsync(Message message) {
        // The task catches its own exceptions, so a failed send is only logged and never reaches
        // the caller; the Future returned by submit is discarded.
        executorService.submit(() -> {
            try {
                Transport.send(message);
                logger.info("Email sent successfully.");
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("Failed to send email: {}", e.getMessage());
            }
        });
    }

    // Method to shut down the executor service gracefully
    public static void shutdown() {
        // After this, new submissions are rejected by the pool while queued sends still run.
        // Because the pool is static, this affects every instance.
        executorService.shutdown();
    }

    /**
     * Builds a fresh Properties object on each call; SMTP auth and STARTTLS are always switched
     * on, and the host and port come from environmentProperties.
     */
    private Properties getMailProperties() {
        Properties properties = new Properties();
        properties.put(MAIL_SMTP_HOST, environmentProperties.getSmtpHostName());
        properties.put(MAIL_SMTP_PORT, environmentProperties.getSmtpPort());
        properties.put(MAIL_SMTP_AUTH, true);
        properties.put(MAIL_SMTP_START_TLS, true);
        // If the from address cannot be parsed, the error is logged and the property is left out,
        // and the session is still built.
        try {
            properties.put(MAIL_SMTP_FROM, new InternetAddress(environmentProperties.getSmtpFromMail()));
        } catch (AddressException e) {
            logger.error("failed to set from email", e);
        }
        return properties;
    }

    /**
     * Reads the whole stream into memory, decompresses it, then decrypts the result. A failure in
     * either stage is logged and mapped to its own DVException error code.
     */
    private byte[] getDecryptedAndUncompressedFile(InputStream fileInputStream) throws DVException {
        byte[] uncompressedFile;
        try {
            uncompressedFile = fileCompressAndDecompress.decompress(IOUtils.toByteArray(fileInputStream));
        } catch (Exception e) {
            logger.error("Error while uncompression", e);
            throw new DVException(ErrorCodes.DECOMPRESSION_ERROR);
        }
        try {
            byte[] decryptedFile = fileCrypto.decrypt(uncompressedFile);
            return decryptedFile;
        } catch (Exception e) {
            logger.error("Error while decryption", e);
            throw new DVException(ErrorCodes.DECRYPT_ERROR);
        }
    }

    /**
     * Looks up the drawing record under the name "DRAWINGS_" + collectionName, so collection
     * "invoices" is searched as "DRAWINGS_invoices". If no record exists, it returns the plainly
     * decoded file, the same result as the non-drawable path.
     */
    private byte[] drawOnFiles(String documentId, String collectionName, GridFSDBFile file, String fileName) throws DVException {
        DocumentDrawings drawings = iDocumentViewerDao.getDocumentDrawing(documentId, "DRAWINGS_" + collectionName);
        if (drawings != null) {
            // The drawing payload can live in a separate GridFS file keyed by the record id in
            // hex. That file is decoded only when the record itself has no data.
            GridFSDBFile drawFile = iDocumentViewerDao.getGridFsFileByQuery(drawings.getCollectionPrefix(), drawings.get_id().toHexString());
            if (drawings.getData() == null && drawFile != null) {
                byte[] byteData = getDecryptedAndUncompressedFile(drawFile.getInputStream());
                // Stored drawing data is compressed and encrypted like the files themselves, and
                // it decodes to UTF-8 JSON text.
                String retrievedData = new String(byteData, StandardCharsets.UTF_8);
                drawings.setData(retrievedData);
            }

            // A record typed "pdf", in any letter case, is parsed as a DrawingRequest and passed
            // to pdfDrawing. Every other type is parsed as an ImageDrawingRequest and passed to
            // imageDrawing.
            if (drawings.getType().equalsIgnoreCase("pdf")) {
                ObjectMapper objectMapper = new ObjectMapper();
                DrawingRequest pdfDrawings = null;
                // If the JSON does not parse, the error is only logged and the request passed to
                // the helper stays null.
                try {
                    pdfDrawings = objectMapper.readValue(drawings.getData(), DrawingRequest.class);
                } catch (Exception e) {
                    logger.error("error while drawing", e);
                }
                return fileRetrivingHelperUtils.pdfDrawing(pdfDrawings, getDecryptedAndUncompressedFile(file.getInputStream()), fileName);
            } else {
                ObjectMapper objectMapper = new ObjectMapper();
                ImageDrawingRequest imageDrawing = null;
                try {
                    imageDrawing = objectMapper.readValue(drawings.getData(), ImageDrawingRequest.class);
                } catch (Exception e) {
                    logger.error("error while drawing", e);
                }
                return fileRetrivingHelperUtils.imageDrawing(imageDrawing, getDecryptedAndUncompressedFile(file.getInputStream()), fileName);
            }
        } else {
            return getDecryptedAndUncompressedFile(file.getInputStream());
        }
    }

    /**
     * These Graph settings stay null until init runs, so getBearerToken and the send methods
     * depend on it having run first.
     */
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private String scope;
    private String grantType;
    private String emailUrl;
    private String userName;
    private String password;

    /**
     * Runs once after injection. The token URL is the login base plus the tenant id plus
     * "/oauth2/v2.0/token"; if the base has no trailing slash, the tenant id is joined straight
     * onto it.
     */
    @PostConstruct
    public void init() {
        // environmentProperties is injected by this point
        this.tokenUrl = environmentProperties.getAzureMailLoginUrl() + environmentProperties.getAzureEmailTenantId() + "/oauth2/v2.0/token";
        this.clientId = environmentProperties.getAzureEmailClientId();
        this.clientSecret = environmentProperties.getAzureEmailClientSecret();
        // The scope asks for permission to send mail, and the password grant exchanges the
        // configured username and password directly for a token.
        this.scope = "https://graph.microsoft.com/Mail.Send";
        this.grantType = "password";
        this.userName = environmentProperties.getAzureEmailUsername();
        this.password = environmentProperties.getAzureEmailPassword();
        // Posting to this /me endpoint sends as the account the token was issued for.
        this.emailUrl = environmentProperties.getAzureMailGraphUrl() + "v1.0/me/sendMail";
    }

    /**
     * A single client is reused by every call and shares its connection pool across requests.
     */
    private final OkHttpClient client = new OkHttpClient();

    // URL-encodes a form value; null is sent as the text "null"
    private static String formValue(String value) throws IOException {
        // Encoding keeps characters such as & or = inside a secret from splitting the form body
        // into extra fields.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    // Method to get the Bearer Token using the Microsoft Identity Platform (Password Grant)
    public String getBearerToken() throws IOException {
        // A new token is requested on every call; nothing is cached between sends.
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        RequestBody body = RequestBody.create(mediaType,
                "client_id=" + formValue(clientId) +
                        "&client_secret=" + formValue(clientSecret) +
                        "&grant_type=" + formValue(grantType) +
                        "&username=" + formValue(userName) +
                        "&password=" + formValue(password) +
                        "&scope=" + formValue(scope));

        Request request = new Request.Builder()
                .url(tokenUrl)
                .post(body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();

        // A non-success status throws an IOException carrying the server's reply. On success the
        // access_token field of the JSON is returned, and a reply without that field makes
        // getString throw a JSONException.
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new IOException("Failed to get token: " + response.body().string());
        }

        String responseBody = response.body().string();
        JSONObject jsonObject = new JSONObject(responseBody);
        return jsonObject.getString("access_token");
    }

    // Method to send an email using the Bearer Token
    public String sendMailWithAttachment(byte[] bytes, String contentType, String content, String subject, String toAddress, String ccAddress, String fileName) throws IOException {
        // First, get the Bearer token
        String token = getBearerToken();

        // Prepare the email content
        MediaType mediaType = MediaType.parse("application/json");
        JSONObject emailBody = new JSONObject();
        List<JSONObject> toRecipients = Arrays.stream(toAddress.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(email -> new JSONObject().put("emailAddress", new JSONObject().put("address", email)))
                .collect(Collectors.toList());

        List<JSONObject> ccRecipients = new ArrayList<>();
        // CC is optional: a null or blank value leaves the list empty, and the ccRecipients field
        // is then omitted from the message.
        if (ccAddress != null && !ccAddress.trim().isEmpty()) {
            ccRecipients = Arrays.stream(ccAddress.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(email -> new JSONObject().put("emailAddress", new JSONObject().put("address", email)))
                    .collect(Collectors.toList());
        }

        // Gives the attachment a default name when the caller passes none.
        if (fileName == null) {
            fileName = "Signed_Document.pdf";
        }

        // The attachment travels base64-encoded inside the JSON, so the whole file is held in
        // memory and grows by about a third once encoded.
        String base64Attachment = Base64.getEncoder().encodeToString(bytes);
        JSONObject attachment = new JSONObject()
                .put("@odata.type", "#microsoft.graph.fileAttachment")
                .put("name", fileName)
                .put("contentType", contentType)
                .put("contentBytes", base64Attachment);

        // The body content type is fixed to Html, so the content is rendered as HTML.
        JSONObject messageObject = new JSONObject()
                .put("subject", subject)
                .put("body", new JSONObject()
                        .put("contentType", "Html")
                        .put("content", content))
                .put("toRecipients", toRecipients)
                .put("attachments", new JSONArray().put(attachment));

        // Add CC recipients if present
        if (!ccRecipients.isEmpty()) {
            messageObject.put("ccRecipients", ccRecipients);
        }

        // The request body wraps the message under a top-level "message" key.
        emailBody.put("message", messageObject);

        // Create the request to send the email
        RequestBody body = RequestBody.create(mediaType, emailBody.toString());

        // Create the request
        Request request = new Request.Builder()
                .url(emailUrl)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // Execute the request
        Response response = client.newCall(request).execute();

        // On failure the server's reply becomes the exception message. On success a fixed text is
        // returned, and nothing is read from the response.
        if (!response.isSuccessful()) {
            throw new IOException("Failed to send email: " + response.body().string());
        }

        response.close();
        return "Email Sent Successfully!";
    }

    /**
     * Follows the same flow as sendMailWithAttachment but has no attachment and no CC. An optional
     * fromEmail is added as the from field. Success returns TRUE, and any failure throws instead
     * of returning false.
     */
    public Boolean sendMailWithoutAttachment(String fromEmail, String toEmail, String subject, String content) throws IOException {
        // First, get the Bearer token
        String token = getBearerToken();

        // Prepare the email content
        MediaType mediaType = MediaType.parse("application/json");
        JSONObject emailBody = new JSONObject();
        // Recipients are parsed exactly as in sendMailWithAttachment: split on commas, trimmed,
        // with blank entries dropped.
        List<JSONObject> toRecipients = Arrays.stream(toEmail.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(email -> new JSONObject().put("emailAddress", new JSONObject().put("address", email)))
                .collect(Collectors.toList());

        JSONObject messageObject = new JSONObject()
                .put("subject", subject)
                .put("body", new JSONObject()
                        .put("contentType", "Html")
                        .put("content", content))
                .put("toRecipients", toRecipients);

        // A null or blank fromEmail leaves the from field out of the message entirely.
        if (fromEmail != null && !fromEmail.trim().isEmpty()) {
            messageObject.put("from", new JSONObject()
                    .put("emailAddress", new JSONObject()
                            .put("address", fromEmail)));
        }

        emailBody.put("message", messageObject);

        // Create the request to send the email
        RequestBody body = RequestBody.create(mediaType, emailBody.toString());

        // Create the request
        Request request = new Request.Builder()
                .url(emailUrl)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // Execute the request
        Response response = client.newCall(request).execute();

        // A non-success status throws an IOException that carries the server's reply body.
        if (!response.isSuccessful()) {
            throw new IOException("Failed to send email: " + response.body().string());
        }

        response.close();
        return Boolean.TRUE;
    }
}
