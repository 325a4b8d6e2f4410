/*
 * Runs an e-signature request from setup to signed file: saveDigiSign and saveDigiSignPositions
 * store the signers and their fields, saveSessionDetails copies those fields into one session per
 * signer under a main session and mails the links, and completeDigiSignSession draws a signer's
 * fields through saveSignedFile and moves the request on. Positions must be stored before the
 * sessions are created, since each session keeps its own copy. The drawing path (place, drawText,
 * drawImage) also serves template filling, and two in-memory maps are shared by all requests: font
 * bytes and one lock per document.
 */
package com.brivoTra.digitalSign;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.emailUtil.SendEmail;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.fileUtils.DocumentUtilis;
import com.brivoTra.fileserver.IFileServerDaoImpl;
import com.brivoTra.models.DocumentSession;
import com.brivoTra.models.DocumentSessionResponse;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.SessionCreateRequest;
import com.brivoTra.models.SessionInnerData;
import com.brivoTra.s3Bucket.S3BucketDao;
import com.brivoTra.service.DocumentViewerServiceImpl;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;

import java.awt.Color;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

/**
 * E-signature: signers, their field positions on a PDF, one session per signer under a main session,
 * signatures drawn from a typed name in a chosen font, and the signed PDF stored and mailed once all
 * have signed. Also fills template fields into a PDF (appendTextToPdf).
 *
 * Font settings: font.storage is the folder of the signature fonts, template.font.storage the folder
 * of the template text fonts and default.font the template font used when a field names none. A folder
 * is a file system path or "classpath:..."; only TrueType (.ttf) files are used.
 */
@Service
public class DigitalSignServiceImpl implements DigitalSignService {

	private static final Logger log = LoggerFactory.getLogger(DigitalSignServiceImpl.class);

	/**
	 * Field types drawn as pictures; the type is lower-cased before the check, so "Signature"
	 * counts too, and every other type is drawn as text.
	 */
	private static final List<String> IMAGE_FIELD_TYPES = Arrays.asList("signature", "stamp", "initial", "initials", "image");

	private static final String PDF_CONTENT_TYPE = "application/pdf";

	/**
	 * Point size of the typed-name signature image, in image pixels before the image is fitted
	 * into the field box.
	 */
	private static final float SIGNATURE_FONT_SIZE = 48f;

	/**
	 * Used when a field has no font size or a non-positive one; it is in viewer pixels and scaled
	 * like the field.
	 */
	private static final float DEFAULT_FONT_SIZE = 12f;

	/**
	 * Taken when a date field has no format or one DateTimeFormatter rejects.
	 */
	private static final String DEFAULT_DATE_FORMAT = "dd-MM-yyyy";

	/**
	 * Dark blue ink of rendered signatures.
	 */
	private static final Color SIGNATURE_INK = new Color(20, 40, 120);

	@Autowired
	private DigitalDignRepo digitalDignRepo;

	@Autowired
	private IDocumentViewerDao iDocumentViewerDao;

	/**
	 * Creates a viewer session for a bare document id and decrypts and uncompresses stored files
	 * before drawing.
	 */
	@Autowired
	private DocumentViewerServiceImpl documentViewerServiceImpl;

	/**
	 * File server and S3 stores, chosen by the databaseType setting in readCurrentPdf and
	 * storeSignedPdf.
	 */
	@Autowired
	private IFileServerDaoImpl iFileServerDaoImpl;

	@Autowired
	private S3BucketDao s3BucketDao;

	@Autowired
	private DocumentUtilis documentUtilis;

	@Autowired
	private SendEmail emailService;

	@Autowired
	private EnvironmentProperties environmentProperties;

	/**
	 * Font file bytes keyed by resource description, filled on first use and never removed; a
	 * ConcurrentHashMap because requests render in parallel.
	 */
	private final Map<String, byte[]> fontCache = new ConcurrentHashMap<>();

	// One lock per document, so that signers of the same document draw on each other's signed PDF
	private final Map<String, Object> documentLocks = new ConcurrentHashMap<>();

	// ------------------------------------------------------------------ signers and sign requests

	@Override
	public DigitalSign saveDigiSign(DigitalSign digiSign) {
		List<DigitalSignUser> users = digiSign.getUsersList();
		// Without a user list the request is saved with its lists untouched.
		if (users != null) {
			List<DigitalSignUser> savedUsers = new ArrayList<>();
			// Each signer ends up with a userid: an existing one is kept, a user with only a Mongo
			// _id gets it as text, and a user with neither is saved first.
			for (DigitalSignUser user : users) {
				if (user.getUserid() == null) {
					if (user.get_id() != null) {
						user.setUserid(user.get_id().toString());
					} else {
						// addDigiSignUser saves the user and returns it with userid filled from
						// the generated _id.
						user = addDigiSignUser(user);
					}
				}
				savedUsers.add(user);
			}
			digiSign.setUserList(savedUsers);
			// userIdList is rebuilt from the same list, so it stays aligned with the users in
			// order.
			digiSign.setUserIdList(savedUsers.stream().map(DigitalSignUser::getUserid).collect(Collectors.toList()));
		}
		return digitalDignRepo.saveDigitalSign(digiSign);
	}

	@Override
	public DigitalSign getDigiSign(String docId) {
		return digitalDignRepo.getDigiSignById(docId);
	}

	@Override
	public List<DigitalSignUser> getUser(String orgId) {
		return digitalDignRepo.getUserById(orgId);
	}

	@Override
	public DigitalSignUser addDigiSignUser(DigitalSignUser digiSignUser) {
		// A userid that is a valid ObjectId becomes the _id, so saving updates that user's record
		// instead of adding a second one.
		if (digiSignUser.get_id() == null && digiSignUser.getUserid() != null && ObjectId.isValid(digiSignUser.getUserid())) {
			digiSignUser.set_id(new ObjectId(digiSignUser.getUserid()));
		}
		if (digiSignUser.getCreatedUserId() == null) {
			// Defaults the creator to the user signed in on the current request.
			digiSignUser.setCreatedUserId(LoginUserContextHolder.getAppUserID());
		}
		// The first save gives a new user its generated _id; without it get_id() below would be
		// null. The id is then copied to userid and stored by the second save.
		digitalDignRepo.saveUser(digiSignUser);
		digiSignUser.setUserid(digiSignUser.get_id().toString());
		return digitalDignRepo.saveUser(digiSignUser);
	}

	// ------------------------------------------------------------------ positions

	/**
	 * approve=true: the fields are a template's definitions and are stored as they are. approve=false:
	 * the fields are the positions of one sign request (digiSignId); a field keeps its id only when it
	 * is already a position of that request, otherwise (a template's field) it is stored as a new one.
	 */
	@Override
	public List<DigitalSignFields> saveDigiSignPositions(List<DigitalSignFields> digiSign, boolean approve) throws IOException {
		List<DigitalSignFields> saved = new ArrayList<>();
		if (digiSign == null) {
			return saved;
		}
		// Stored position ids per sign request, so each request's positions are read from the
		// repository at most once per call.
		Map<String, Set<String>> positionIdsBySign = new HashMap<>();
		for (DigitalSignFields field : digiSign) {
			// A missing isDeleted is stored as false, so later reads see an explicit flag.
			if (field.getIsDeleted() == null) {
				field.setIsDeleted(false);
			}
			if (!approve && field.getDigiSignId() != null) {
				// computeIfAbsent loads a request's stored positions on first use; two fields of
				// the same request cause a single getPositionBySessId call.
				Set<String> ownIds = positionIdsBySign.computeIfAbsent(field.getDigiSignId(),
						id -> digitalDignRepo.getPositionBySessId(id).stream().map(f -> f.get_id().toString()).collect(Collectors.toSet()));
				// An id that is not among the request's own positions belongs to a template field;
				// clearing it makes the save insert a copy instead of overwriting the template's
				// field.
				if (field.get_id() != null && !ownIds.contains(field.get_id().toString())) {
					field.set_id(null);
				}
				// The document id is copied from the sign request when the field lacks one; an
				// unknown request leaves it null.
				if (field.getDigiSignDocId() == null) {
					DigitalSign sign = digitalDignRepo.getSignById(field.getDigiSignId());
					if (sign != null) {
						field.setDigiSignDocId(sign.getDocId());
					}
				}
			}
			saved.add(digitalDignRepo.saveDigitalSignPosition(field));
		}
		log.info("Saved {} digital sign positions", saved.size());
		return saved;
	}

	@Override
	public List<DigitalSignFields> getPositionBySignId(String signId) {
		// Deleted positions are filtered out after the lookup, so callers only see live fields.
		return notDeleted(digitalDignRepo.getPositionBySessId(resolveDigiSignId(signId)));
	}

	@Override
	public List<DigitalSignFields> getPositionById(String signId, String userId) {
		return notDeleted(digitalDignRepo.getPositionByIds(resolveDigiSignId(signId), userId));
	}

	// A signer's session id may be given where the sign request id is meant
	private String resolveDigiSignId(String id) {
		// One extra lookup: when the id is a session, its sign request id is used; a request id
		// finds no session and is returned unchanged.
		DigiSignSession session = digitalDignRepo.getDigiSignSessionById(id);
		return session != null && session.getDigiSignId() != null ? session.getDigiSignId() : id;
	}

	private List<DigitalSignFields> notDeleted(List<DigitalSignFields> fields) {
		// Only an explicit true hides a field; null counts as live.
		return fields.stream().filter(f -> !Boolean.TRUE.equals(f.getIsDeleted())).collect(Collectors.toList());
	}

	// ------------------------------------------------------------------ sessions

	/**
	 * Starts signing of the sign request digiSignOverviewDocId: one session per signer with the signer's
	 * fields, a main session holding their ids, and the mail with the link to the signer(s).
	 */
	@Override
	public DigiSignSession saveSessionDetails(String digiSignOverviewDocId) throws DVException, IOException {
		// The id is looked up as a sign request; a missing one is reported as an expired session.
		DigitalSign digitalSign = digitalDignRepo.getDigiSignBySessionId(digiSignOverviewDocId);
		if (digitalSign == null) {
			log.error("No digital sign found for id {}", digiSignOverviewDocId);
			throw new DVException(ErrorCodes.SESSION_EXPIRED);
		}
		// A request whose main session is still unfinished gets that session back, so a second
		// call creates no new sessions and sends no new mails.
		if (digitalSign.getSessionId() != null) {
			DigiSignSession running = digitalDignRepo.getDigiSignSessionById(digitalSign.getSessionId());
			if (running != null && !Boolean.TRUE.equals(running.getIsFinished())) {
				return running;
			}
		}
		// Every signer session and the main session share the same single viewer session of the
		// document.
		DocumentSession documentSession = documentSessionOf(digitalSign.getDocId());
		List<DocumentSession> documentSessions = Collections.singletonList(documentSession);
		LocalDateTime now = LocalDateTime.now();
		// Expiry follows the viewer session, or is three days from now when it has none.
		LocalDateTime expiry = documentSession.getExpirationDateAndTime() != null
				? documentSession.getExpirationDateAndTime() : now.plusDays(3);
		String createdUserId = LoginUserContextHolder.getAppUserID();
		// Positions are copied into each signer session now, so fields saved later do not reach
		// sessions already running.
		List<DigitalSignFields> positions = getPositionBySignId(digiSignOverviewDocId);
		List<DigitalSignUser> users = digitalSign.getUsersList() != null ? digitalSign.getUsersList() : Collections.emptyList();

		List<String> subSessionIds = new ArrayList<>();
		// CC addresses are trimmed and deduplicated in insertion order, then joined with commas on
		// the main session; two signers with the same CC, one with spaces around it, give one
		// entry.
		Set<String> ccAddresses = new LinkedHashSet<>();
		// One session per signer, in the order of the users list; subSessionsOf restores this
		// order for enforced signing.
		for (DigitalSignUser user : users) {
			DigiSignSession sub = newSession(digiSignOverviewDocId, createdUserId, now, expiry, documentSessions, digitalSign.getEnableOrder());
			sub.setIsMainSession(false);
			sub.setUserId(user.getUserid());
			sub.setCcAddress(user.getCcAddress());
			// Each signer gets only the fields whose owner matches by userid or, when the owner
			// has none, by email.
			sub.setDigitalSignFields(positions.stream().filter(f -> isFieldOf(f, user)).collect(Collectors.toList()));
			digitalDignRepo.saveDigitalSignSession(sub);
			// Saving first assigns the _id that the main session records.
			subSessionIds.add(sub.get_id().toString());
			if (user.getCcAddress() != null && !user.getCcAddress().trim().isEmpty()) {
				ccAddresses.add(user.getCcAddress().trim());
			}
		}
		DigiSignSession main = newSession(digiSignOverviewDocId, createdUserId, now, expiry, documentSessions, digitalSign.getEnableOrder());
		main.setIsMainSession(true);
		main.setSessionId(subSessionIds);
		main.setCcAddress(ccAddresses.isEmpty() ? null : String.join(",", ccAddresses));
		// The main session is saved after the signer sessions so it can hold their ids.
		digitalDignRepo.saveDigitalSignSession(main);

		// Linking the request to the main session lets the running-session check above find it on
		// the next call.
		digitalSign.setSessionId(main.get_id().toString());
		digitalDignRepo.saveDigitalSign(digitalSign);
		log.info("Digital sign session {} created with {} signer session(s)", main.get_id(), subSessionIds.size());
		// Mails go out only after everything is stored, because processMail rereads the session
		// from the repository.
		processMail(main);
		return main;
	}

	private DigiSignSession newSession(String digiSignId, String createdUserId, LocalDateTime start, LocalDateTime expiry,
			List<DocumentSession> documentSessions, Boolean enableOrder) {
		DigiSignSession session = new DigiSignSession();
		session.setDigiSignId(digiSignId);
		session.setCreatedUserId(createdUserId);
		session.setStartDate(start);
		session.setExpirationDate(expiry);
		session.setDocumentSessionList(documentSessions);
		// A null enableOrder is stored as false.
		session.setEnableOrder(Boolean.TRUE.equals(enableOrder));
		// Both flags start false; completeDigiSignSession sets them once signing ends.
		session.setIsFinished(false);
		session.setIsCompleted(false);
		return session;
	}

	/**
	 * A field with no owner belongs to no signer. When the owner has a userid only that is
	 * compared; the case-insensitive email match is used only for an owner without userid.
	 */
	private boolean isFieldOf(DigitalSignFields field, DigitalSignUser user) {
		DigitalSignUser owner = field.getDigiSignUsrId();
		if (owner == null) {
			return false;
		}
		if (owner.getUserid() != null) {
			return owner.getUserid().equals(user.getUserid());
		}
		return owner.getEmail() != null && owner.getEmail().equalsIgnoreCase(user.getEmail());
	}

	// The sign request's docId is a viewer session id or a document id; a document gets a viewer session
	private DocumentSession documentSessionOf(String docId) throws DVException {
		// docId is first tried as a viewer session id; otherwise a viewer session with download
		// and print enabled is created for it as a document id.
		DocumentSession documentSession = digitalDignRepo.getDocIdById(docId);
		if (documentSession == null) {
			SessionCreateRequest request = new SessionCreateRequest();
			request.setDocumentIds(Collections.singletonList(docId));
			request.setShowDownloadOption(true);
			request.setShowPrintOption(true);
			DocumentSessionResponse response = documentViewerServiceImpl.createDocumentSessionId(request, null);
			documentSession = iDocumentViewerDao.getDocumentSession(response.getDocumentSessionId());
		}
		// A session without documents leaves nothing to sign, so the request fails here rather
		// than later while drawing.
		if (documentSession == null || documentSession.getDocuments() == null || documentSession.getDocuments().isEmpty()) {
			log.error("No document to sign for {}", docId);
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
		return documentSession;
	}

	/**
	 * Mails the signing link (digiSignUrl + signer session id). For a main session: to every signer who
	 * has not signed, or only to the next one when the order is enforced; for a signer session: to that
	 * signer. Returns whether a mail was sent.
	 */
	@Override
	public Boolean processMail(DigiSignSession digiSignSession) throws IOException {
		DigiSignSession session = null;
		// The stored session is reread, so the finished flags are current rather than those of the
		// caller's copy.
		if (digiSignSession.get_id() != null) {
			session = digitalDignRepo.getDigiSignSessionById(digiSignSession.get_id().toString());
		}
		// Without an id, the first unfinished main session of the sign request is used.
		if (session == null && digiSignSession.getDigiSignId() != null) {
			session = digitalDignRepo.getDigiSession(digiSignSession.getDigiSignId()).stream()
					.filter(s -> Boolean.TRUE.equals(s.getIsMainSession()) && !Boolean.TRUE.equals(s.getIsFinished()))
					.findFirst().orElse(null);
		}
		// A missing or finished session sends nothing and returns false.
		if (session == null || Boolean.TRUE.equals(session.getIsFinished())) {
			return false;
		}
		List<DigiSignSession> recipients;
		if (Boolean.TRUE.equals(session.getIsMainSession())) {
			List<DigiSignSession> pending = subSessionsOf(session).stream()
					.filter(s -> !Boolean.TRUE.equals(s.getIsFinished())).collect(Collectors.toList());
			// With order enforced only the first pending signer in signer order is mailed; with
			// signers A, B and C where A has signed, only B gets the link. Without order every
			// pending signer is mailed, and nobody once all have signed.
			recipients = Boolean.TRUE.equals(session.getEnableOrder()) && !pending.isEmpty()
					? Collections.singletonList(pending.get(0)) : pending;
		} else {
			recipients = Collections.singletonList(session);
		}
		DigitalSign digitalSign = digitalDignRepo.getSignById(session.getDigiSignId());
		String documentName = documentNameOf(session);
		boolean sent = false;
		for (DigiSignSession recipient : recipients) {
			DigitalSignUser signer = signerOf(digitalSign, recipient.getUserId());
			// A signer without a known mail address is logged and skipped; the result stays false
			// when every recipient was skipped.
			if (signer == null || signer.getEmail() == null) {
				log.error("No mail address for signer {}", recipient.getUserId());
				continue;
			}
			// The link is the configured prefix followed by the recipient's own session id, so
			// each signer opens a separate session.
			String link = environmentProperties.getDigiSignUrl() + recipient.get_id().toString();
			emailService.sendMailWithoutAttachment(environmentProperties.getAzureFromEmail(), signer.getEmail(),
					"Document waiting for your signature: " + documentName, signRequestMail(signer.getName(), documentName, link));
			sent = true;
		}
		return sent;
	}

	// Signer sessions of a main session, in the order of the signers
	private List<DigiSignSession> subSessionsOf(DigiSignSession main) {
		List<String> ids = main.getSessionId();
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<>();
		}
		// The repository result is sorted by each id's position in the main session's list,
		// restoring signer order.
		List<DigiSignSession> subs = new ArrayList<>(digitalDignRepo.getDigiSignSubsessions(ids));
		subs.sort(Comparator.comparingInt(s -> ids.indexOf(s.get_id().toString())));
		return subs;
	}

	/**
	 * Looks in the request's user list first, then falls back to the user store; a null userId
	 * gives null.
	 */
	private DigitalSignUser signerOf(DigitalSign digitalSign, String userId) {
		if (userId == null) {
			return null;
		}
		if (digitalSign != null && digitalSign.getUsersList() != null) {
			for (DigitalSignUser user : digitalSign.getUsersList()) {
				if (userId.equals(user.getUserid())) {
					return user;
				}
			}
		}
		return digitalDignRepo.getUsersById(userId);
	}

	private String documentNameOf(DigiSignSession session) {
		SessionInnerData document = documentOf(session);
		// Falls back to the word "document" for mail subjects and the attachment name.
		return document != null && document.getDocumentName() != null ? document.getDocumentName() : "document";
	}

	/**
	 * Only the first document of the first viewer session is used.
	 */
	private SessionInnerData documentOf(DigiSignSession session) {
		if (session.getDocumentSessionList() == null || session.getDocumentSessionList().isEmpty()) {
			return null;
		}
		DocumentSession documentSession = session.getDocumentSessionList().get(0);
		return documentSession.getDocuments() == null || documentSession.getDocuments().isEmpty() ? null
				: documentSession.getDocuments().get(0);
	}

	private String signRequestMail(String signerName, String documentName, String link) {
		// Name, document name and link are HTML-escaped, so characters such as < or & in a file
		// name cannot break the mail markup.
		return "<html><body style=\"font-family: Arial, sans-serif;\">"
				+ "<p>Dear " + HtmlUtils.htmlEscape(signerName != null ? signerName : "") + ",</p>"
				+ "<p>The document <strong>" + HtmlUtils.htmlEscape(documentName) + "</strong> is waiting for your signature.</p>"
				+ "<p><a href=\"" + HtmlUtils.htmlEscape(link) + "\">Open the document to sign</a></p>"
				+ "</body></html>";
	}

	@Override
	public DigiSignSession getDigiSignSession(String template_Token) {
		return digitalDignRepo.getDigiSignSessionById(template_Token);
	}

	/**
	 * The signer of session.get_id() has filled the fields: they are drawn on the PDF, the signed PDF is
	 * stored, the signer's session is finished, and when every signer has signed the main session is
	 * completed and the signed PDF is mailed to all; otherwise, with an enforced order, the next signer
	 * gets the link. A session already finished is returned unchanged.
	 */
	@Override
	public DigiSignSession completeDigiSignSession(DigiSignSession session, List<MultipartFile> files) throws IOException {
		if (session == null || session.get_id() == null) {
			return null;
		}
		// The stored copy decides: a finished session is returned as it is, so a repeated submit
		// does not draw the signatures twice.
		DigiSignSession stored = digitalDignRepo.getDigiSignSessionById(session.get_id().toString());
		if (stored == null || Boolean.TRUE.equals(stored.getIsFinished())) {
			log.warn("Digital sign session {} is unknown or already finished", session.get_id());
			return stored;
		}
		// Fields sent by the signer take precedence over those stored when the session was
		// created.
		List<DigitalSignFields> fields = session.getDigitalSignFields() != null ? session.getDigitalSignFields()
				: stored.getDigitalSignFields();
		if (fields == null) {
			fields = new ArrayList<>();
		}
		// All fields of this submission get the same ISO local date-time text unless they already
		// carry a signed date.
		String signedDate = LocalDateTime.now().toString();
		for (DigitalSignFields field : fields) {
			if (field.getSignedDate() == null) {
				field.setSignedDate(signedDate);
			}
		}
		DigitalSign digitalSign = digitalDignRepo.getSignById(stored.getDigiSignId());
		SessionInnerData document = documentOf(stored);
		// The document id comes from the session's viewer document, else from the sign request's
		// docId.
		String docId = document != null ? document.getDocumentId() : digitalSign != null ? digitalSign.getDocId() : null;
		// Drawing runs before any state change; if it throws, nothing is saved and the session
		// stays unfinished for another try.
		byte[] signed = saveSignedFile(fields, docId, files, null, digitalSign);
		// Positions are saved with their signed dates and values only after the signed PDF is
		// stored.
		for (DigitalSignFields field : fields) {
			digitalDignRepo.saveDigitalSignPosition(field);
		}
		stored.setDigitalSignFields(fields);
		stored.setIsFinished(true);
		stored.setIsCompleted(true);
		digitalDignRepo.saveDigitalSignSession(stored);
		log.info("Signer session {} signed", stored.get_id());

		// Finds the main session holding this signer's id; a session with no main session ends the
		// method here.
		DigiSignSession main = digitalDignRepo.getDigiSessionBysubSessionId(stored.get_id().toString());
		if (main != null) {
			List<DigiSignSession> subs = subSessionsOf(main);
			// The sub-sessions are reread, so this one already counts as finished.
			if (subs.stream().allMatch(s -> Boolean.TRUE.equals(s.getIsFinished()))) {
				main.setIsFinished(true);
				main.setIsCompleted(true);
				digitalDignRepo.saveDigitalSignSession(main);
				log.info("Digital sign session {} completed", main.get_id());
				// Recipients are the distinct known mail addresses of all signers joined by
				// commas; the main session's CC list goes along.
				String to = subs.stream().map(s -> signerOf(digitalSign, s.getUserId())).filter(Objects::nonNull)
						.map(DigitalSignUser::getEmail).filter(Objects::nonNull).distinct().collect(Collectors.joining(","));
				String documentName = documentNameOf(main);
				// No mail is sent when no signer has an address.
				if (!to.isEmpty()) {
					sendMailWithAttachment(signed, to, "Signed document: " + documentName, main.getCcAddress(),
							signedFileName(documentName), completedMail(documentName));
				}
			} else if (Boolean.TRUE.equals(main.getEnableOrder())) {
				// With enforced order the next pending signer is mailed now; without it every
				// signer got the link at the start.
				processMail(main);
			}
		}
		return stored;
	}

	private String signedFileName(String documentName) {
		// Replaces the last extension: "contract.docx" gives "contract_signed.pdf", while a name
		// whose only dot is its first character, such as ".pdf", keeps it and gives
		// ".pdf_signed.pdf".
		int dot = documentName.lastIndexOf('.');
		return (dot > 0 ? documentName.substring(0, dot) : documentName) + "_signed.pdf";
	}

	private String completedMail(String documentName) {
		return "<html><body style=\"font-family: Arial, sans-serif;\">"
				+ "<p>All signers have signed <strong>" + HtmlUtils.htmlEscape(documentName) + "</strong>.</p>"
				+ "<p>The signed document is attached.</p></body></html>";
	}

	/**
	 * Signing state of the session's request: signer mail address (or name) to the date signed, or "Pending".
	 */
	@Override
	public Map<String, String> getSignedDetails(String SessionId) {
		Map<String, String> details = new LinkedHashMap<>();
		DigiSignSession session = digitalDignRepo.getDigiSignSessionById(SessionId);
		if (session == null) {
			return details;
		}
		// Works from either kind of session: a signer session finds its main session, and one
		// without a main session reports only itself.
		DigiSignSession main = Boolean.TRUE.equals(session.getIsMainSession()) ? session
				: digitalDignRepo.getDigiSessionBysubSessionId(SessionId);
		List<DigiSignSession> subs = main != null ? subSessionsOf(main) : Collections.singletonList(session);
		DigitalSign digitalSign = digitalDignRepo.getSignById(session.getDigiSignId());
		for (DigiSignSession sub : subs) {
			DigitalSignUser signer = signerOf(digitalSign, sub.getUserId());
			// The key is the signer's email, else name, else the raw user id; two signers with the
			// same key become one entry and the later one wins, while the LinkedHashMap keeps
			// signer order.
			String key = signer == null ? sub.getUserId() : signer.getEmail() != null ? signer.getEmail() : signer.getName();
			String value = "Pending";
			if (Boolean.TRUE.equals(sub.getIsFinished())) {
				// A finished signer shows the first signed date found among its fields, else
				// "Signed".
				value = sub.getDigitalSignFields() == null ? "Signed" : sub.getDigitalSignFields().stream()
						.map(DigitalSignFields::getSignedDate).filter(Objects::nonNull).findFirst().orElse("Signed");
			}
			details.put(key, value);
		}
		return details;
	}

	@Override
	public void sendMailWithAttachment(byte[] body, String mailId, String subject, String arrayName, String fileName, String html) {
		// A mail failure is only logged; the signing itself stays done.
		try {
			emailService.sendMailWithAttachment(body, PDF_CONTENT_TYPE, html, subject, mailId, arrayName, fileName);
		} catch (IOException e) {
			log.error("Failed to send the signed document to {}: {}", mailId, e.getMessage());
		}
	}

	// ------------------------------------------------------------------ the signed PDF

	/**
	 * Draws the fields on the document's current PDF (the last signed one when there is one), stores the
	 * result where the digital sign preview reads it and returns it. Files are images for stamp/signature
	 * fields: by name (field id or field name), otherwise in order to image fields that have no image.
	 */
	@Override
	public byte[] saveSignedFile(List<DigitalSignFields> digiSignOverview, String docId, List<MultipartFile> Mfile,
			String authToken, DigitalSign digiSignDocument) {
		try {
			// Reading, drawing and storing run under one lock per document id, so two signers
			// finishing at once each draw on the other's result instead of one overwriting the
			// other; the lock only spans this JVM, and a null docId locks on the key "null".
			synchronized (documentLocks.computeIfAbsent(String.valueOf(docId), key -> new Object())) {
				MainFIleData data = iDocumentViewerDao.getMainFileDataById(docId);
				SessionInnerData document = signedDocumentOf(docId, data, digiSignDocument);
				byte[] current = readCurrentPdf(document, data);
				byte[] signed = drawFields(current, digiSignOverview, Mfile);
				storeSignedPdf(document, data, signed);
				return signed;
			}
		} catch (IOException | DVException e) {
			log.error("Failed to sign document {}: {}", docId, e.getMessage());
			// Failures become an unchecked exception, so completeDigiSignSession stops before
			// marking anything finished.
			throw new IllegalStateException("Failed to sign document " + docId, e);
		}
	}

	private SessionInnerData signedDocumentOf(String docId, MainFIleData data, DigitalSign digitalSign) throws DVException {
		// Prefers the document of the request's main session when it is the same document, keeping
		// its collection names.
		if (digitalSign != null && digitalSign.getSessionId() != null) {
			DigiSignSession main = digitalDignRepo.getDigiSignSessionById(digitalSign.getSessionId());
			SessionInnerData document = main != null ? documentOf(main) : null;
			if (document != null && docId.equals(document.getDocumentId())) {
				return document;
			}
		}
		if (data == null) {
			throw new DVException(ErrorCodes.FILE_NOT_FOUND);
		}
		// Otherwise names are built from the file record: the prefix is its reference collection,
		// the original lives in ORIGINAL_ plus the prefix, and the name falls back to the id.
		SessionInnerData document = new SessionInnerData();
		document.setDocumentId(docId);
		document.setCollectionPrefix(data.getReferenceCollectionName());
		document.setCollectionName("ORIGINAL_" + data.getReferenceCollectionName());
		document.setDocumentName(data.getFileMetaData() != null ? data.getFileMetaData().getOrgFileName() : docId);
		return document;
	}

	private byte[] readCurrentPdf(SessionInnerData document, MainFIleData data) throws IOException, DVException {
		InputStream inputStream = null;
		// databaseType picks the store: 1 or 3 read GridFS collections, 2 the document's file
		// server folder, 4 the S3 bucket by the file record's id.
		int databaseType = environmentProperties.getDatabaseType();
		if (databaseType == 1 || databaseType == 3) {
			// Collections are tried newest first: annotated (where storeSignedPdf writes),
			// converted, original, compressed, then the document's own; the first hit wins, so a
			// second signer draws on the first signer's result.
			List<String> collections = Arrays.asList("ANNOTED_" + document.getCollectionPrefix(),
					"CONVERTED_" + document.getCollectionPrefix(), "ORIGINAL_" + document.getCollectionPrefix(),
					document.getCollectionName().replace("ORIGINAL_", "COMPRESSED_"), document.getCollectionName());
			for (String collection : collections) {
				GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery(collection, document.getDocumentId());
				if (file != null) {
					inputStream = file.getInputStream();
					break;
				}
			}
		} else if (databaseType == 2 && data != null) {
			File file = iFileServerDaoImpl.retriveFileFromServer(
					documentUtilis.getFolderPathFromDocumentId(document.getDocumentId()), data.getFileMetaData().getFileName());
			if (file != null) {
				inputStream = new FileInputStream(file);
			}
		} else if (databaseType == 4 && data != null) {
			inputStream = s3BucketDao.getFileByFileName(data.get_id().toString());
		}
		// Any other databaseType, or no file found in the chosen store, ends here.
		if (inputStream == null) {
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
		// try-with-resources closes the stream, whichever store it came from, once the content has
		// been decrypted and uncompressed into memory.
		try (InputStream in = inputStream) {
			return documentViewerServiceImpl.getDecryptedAndUncompressedFile(in);
		}
	}

	private void storeSignedPdf(SessionInnerData document, MainFIleData data, byte[] signed) throws IOException, DVException {
		DBObject metaData = new BasicDBObject();
		metaData.put("fileName", document.getDocumentName());
		metaData.put("fileType", "pdf");
		// fileSize is the signed PDF's byte count.
		metaData.put("fileSize", signed.length);
		metaData.put("documentId", document.getDocumentId());
		int databaseType = environmentProperties.getDatabaseType();
		if (databaseType == 1 || databaseType == 3) {
			String collection = "ANNOTED_" + document.getCollectionPrefix();
			// The previous annotated file is looked up before the save and removed only after it,
			// so a failed save keeps the old version and the lookup cannot return the new file.
			GridFSDBFile previous = iDocumentViewerDao.getGridFsFileByQuery(collection, document.getDocumentId());
			iDocumentViewerDao.saveGridFsFile(new ByteArrayInputStream(signed), metaData, document.getDocumentName(),
					PDF_CONTENT_TYPE, collection);
			if (previous != null) {
				iDocumentViewerDao.removeGridFsFile((ObjectId) previous.getId(), collection);
			}
		} else if (databaseType == 2) {
			// The file server path goes through a temporary copy under the conversion path, which
			// finally deletes whether the upload worked or not.
			File file = new File(environmentProperties.getConvertionPath() + data.getFileMetaData().getFileName());
			Files.write(file.toPath(), signed);
			try {
				iFileServerDaoImpl.updatedSaveFile(file, documentUtilis.getFolderPathFromDocumentId(document.getDocumentId()));
			} catch (Exception e) {
				throw new IOException("Failed to store the signed file on the file server", e);
			} finally {
				Files.deleteIfExists(file.toPath());
			}
		} else if (databaseType == 4 && data != null) {
			// Stored under the file record's id, the same key readCurrentPdf reads.
			s3BucketDao.saveFile(new ByteArrayInputStream(signed), metaData, data.get_id().toString());
		}
	}

	private byte[] drawFields(byte[] pdf, List<DigitalSignFields> fields, List<MultipartFile> files) throws IOException {
		// A mutable copy, because uploaded images that match a field are removed so each file is
		// used once.
		List<MultipartFile> unusedFiles = files != null ? new ArrayList<>(files) : new ArrayList<>();
		try (PDDocument document = PDDocument.load(pdf)) {
			for (DigitalSignFields field : fields) {
				// Deleted fields are skipped, and a field without an image or with empty text
				// draws nothing.
				if (Boolean.TRUE.equals(field.getIsDeleted())) {
					continue;
				}
				if (isImageField(field)) {
					byte[] image = signatureImageOf(field, unusedFiles);
					if (image != null) {
						drawImage(document, field, image);
					}
				} else {
					String text = fieldText(field);
					if (text != null && !text.isEmpty()) {
						drawText(document, field, text);
					}
				}
			}
			// The document is saved to bytes before the try block closes it.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	private boolean isImageField(DigitalSignFields field) {
		return field.getFieldType() != null && IMAGE_FIELD_TYPES.contains(field.getFieldType().toLowerCase(Locale.ROOT));
	}

	private String fieldText(DigitalSignFields field) {
		String text = field.getValue();
		// An empty date field gets today's date; a null value then falls back to the approved and
		// then the rejected flag, while an empty string stays empty and draws nothing.
		if ((text == null || text.isEmpty()) && "date".equalsIgnoreCase(field.getFieldType())) {
			text = LocalDate.now().format(dateFormat(field.getSelectedFormat()));
		}
		if (text == null && Boolean.TRUE.equals(field.getApproved())) {
			text = "Approved";
		}
		if (text == null && Boolean.TRUE.equals(field.getRejected())) {
			text = "Rejected";
		}
		return text;
	}

	private DateTimeFormatter dateFormat(String pattern) {
		if (pattern != null && !pattern.trim().isEmpty()) {
			try {
				// Upper-case D and Y are lowered, since in DateTimeFormatter they mean day-of-year
				// and week-based year; "DD/MM/YYYY" becomes "dd/MM/yyyy". An invalid pattern falls
				// back to the default.
				return DateTimeFormatter.ofPattern(pattern.replace('D', 'd').replace('Y', 'y'));
			} catch (IllegalArgumentException e) {
				log.info("Unknown date format {}, using {}", pattern, DEFAULT_DATE_FORMAT);
			}
		}
		return DateTimeFormatter.ofPattern(DEFAULT_DATE_FORMAT);
	}

	// The image of an image field: drawn one (fieldImage, imageUrl or value as base64), an uploaded file, or the typed name in the chosen font
	private byte[] signatureImageOf(DigitalSignFields field, List<MultipartFile> unusedFiles) throws IOException {
		byte[] image = decodeImage(field.getFieldImage());
		if (image == null) {
			image = decodeImage(field.getImageUrl());
		}
		// value counts as an image only when it is a data URL; otherwise it is the typed name used
		// further down.
		if (image == null && field.getValue() != null && field.getValue().startsWith("data:image")) {
			image = decodeImage(field.getValue());
		}
		if (image == null) {
			for (MultipartFile file : unusedFiles) {
				String name = file.getOriginalFilename() != null ? file.getOriginalFilename() : file.getName();
				// An upload matches when its name starts with the field id or the field name, so
				// any suffix such as an extension is allowed.
				if ((field.get_id() != null && name.startsWith(field.get_id().toString()))
						|| (field.getFieldName() != null && name.startsWith(field.getFieldName()))) {
					// The method returns right after remove, so the loop never continues over the
					// changed list.
					unusedFiles.remove(file);
					return file.getBytes();
				}
			}
		}
		// The typed name is drawn in selectStyle, else fontFamily; signatureFont falls back to the
		// first stored font, then to the default template font.
		if (image == null && field.getValue() != null && !field.getValue().trim().isEmpty()) {
			Resource font = signatureFont(field.getSelectStyle() != null ? field.getSelectStyle() : field.getFontFamily());
			image = font != null ? renderSignature(field.getValue(), font) : null;
		}
		// Last resort: the next unclaimed upload in order.
		if (image == null && !unusedFiles.isEmpty()) {
			image = unusedFiles.remove(0).getBytes();
		}
		return image;
	}

	private byte[] decodeImage(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String base64 = value.trim();
		// A data URL must declare ;base64 before the comma, as in data:image/png;base64,<data>;
		// only the part after the comma is decoded, and any other data URL gives null.
		if (base64.startsWith("data:")) {
			int comma = base64.indexOf(',');
			if (comma < 0 || !base64.substring(0, comma).endsWith(";base64")) {
				return null;
			}
			base64 = base64.substring(comma + 1);
		}
		try {
			// The MIME decoder skips line breaks and other characters outside the alphabet; input
			// it still rejects gives null instead of an exception.
			return Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Where a field lies on the PDF, in PDF units. */
	private static final class Placement {
		private PDPage page;
		private float x;
		private float y;
		private float width;
		private float height;
		/**
		 * PDF units per viewer pixel on the field's page.
		 */
		private float scale;
	}

	/*
	 * Fields are placed in the pixels of the viewer: left/top from the page's top left corner on page
	 * docIndex, whose displayed height is pageHeight. A top counted from the first page (as
	 * TemplateServiceImpl.getTemplateById gives it) is brought back to its page.
	 */
	private Placement place(PDDocument document, DigitalSignFields field, float defaultWidth, float defaultHeight) {
		int pageIndex = field.getDocIndex() != null ? field.getDocIndex() : 0;
		double top = field.getTop() != null ? field.getTop() : 0;
		double left = field.getLeft() != null ? field.getLeft() : 0;
		Integer pageHeight = field.getPageHeight();
		// A top counted across pages is folded back: pageHeight 1000 and top 2350 give page 2 and
		// top 350.
		if (pageHeight != null && pageHeight > 0 && top >= pageHeight) {
			pageIndex = (int) (top / pageHeight);
			top -= (double) pageIndex * pageHeight;
		}
		// Clamped to existing pages, so an index out of range draws on the first or last page.
		pageIndex = Math.max(0, Math.min(pageIndex, document.getNumberOfPages() - 1));
		Placement placement = new Placement();
		placement.page = document.getPage(pageIndex);
		PDRectangle box = placement.page.getCropBox();
		// Viewer pixels map to PDF points through the crop box height: crop height 792 and
		// pageHeight 1000 give 0.792. Without pageHeight pixels are taken as points.
		placement.scale = pageHeight != null && pageHeight > 0 ? box.getHeight() / pageHeight : 1f;
		placement.width = field.getWidth() != null ? field.getWidth() * placement.scale : defaultWidth * placement.scale;
		placement.height = field.getHeight() != null ? field.getHeight() * placement.scale : defaultHeight * placement.scale;
		placement.x = box.getLowerLeftX() + (float) left * placement.scale;
		// PDF y grows upward, so the box's lower edge is the crop top minus the scaled top minus
		// the box height: top 100, height 50, scale 0.792 and crop top 792 give 792 − 79.2 − 39.6
		// = 673.2.
		placement.y = box.getUpperRightY() - (float) top * placement.scale - placement.height;
		return placement;
	}

	private void drawImage(PDDocument document, DigitalSignFields field, byte[] imageBytes) throws IOException {
		// The box is 150 by 50 viewer pixels when the field has no size.
		Placement placement = place(document, field, 150, 50);
		PDImageXObject image = PDImageXObject.createFromByteArray(document, imageBytes, "signature");
		// Fits the image inside the box keeping its aspect ratio: a 400×100 image in a 118.8×39.6
		// box takes ratio min(0.297, 0.396) = 0.297 and is drawn 118.8×29.7.
		float ratio = Math.min(placement.width / image.getWidth(), placement.height / image.getHeight());
		float width = image.getWidth() * ratio;
		float height = image.getHeight() * ratio;
		// APPEND keeps the page's content, and the final true resets the graphics state, so
		// transforms left by the page's own content do not shift the drawing.
		try (PDPageContentStream stream = new PDPageContentStream(document, placement.page,
				PDPageContentStream.AppendMode.APPEND, true, true)) {
			// Left-aligned in the box and centred vertically.
			stream.drawImage(image, placement.x, placement.y + (placement.height - height) / 2, width, height);
		}
	}

	/**
	 * Writes text into the field's box of the PDF with the field's font (fontFamily from
	 * template.font.storage, else default.font), size, colour, background, letter and line spacing,
	 * vertical alignment and justification; used for the fields of templates.
	 */
	public byte[] appendTextToPdf(String text, byte[] pdf, DigitalSignFields field) throws IOException {
		// Loads, draws one field and saves, so each call parses and writes the whole PDF again.
		try (PDDocument document = PDDocument.load(pdf)) {
			drawText(document, field, text);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	private void drawText(PDDocument document, DigitalSignFields field, String text) throws IOException {
		float fontSizePx = field.getFontSize() != null && field.getFontSize() > 0 ? field.getFontSize() : DEFAULT_FONT_SIZE;
		// The default box height is one line, 1.2 times the font size, and the width stays 0 until
		// replaced below.
		Placement placement = place(document, field, 0, fontSizePx * 1.2f);
		// Without a width the box runs to the page's right edge.
		if (field.getWidth() == null) {
			placement.width = placement.page.getCropBox().getUpperRightX() - placement.x;
		}
		PDFont font = pdfFont(document, field.getFontFamily());
		// The font size is scaled like the box, so text keeps its size relative to the page.
		float fontSize = fontSizePx * placement.scale;
		float letterSpace = field.getLetterSpace() != null ? field.getLetterSpace() * placement.scale : 0;
		// Line distance is 1.2 times the font size plus the field's extra spacing.
		float leading = fontSize * 1.2f + (field.getLineSpacing() != null ? field.getLineSpacing() * placement.scale : 0);
		List<List<String>> lines = wrap(encodable(font, text), font, fontSize, letterSpace, placement.width);
		// Ascent and descent are taken as 0.8 and 0.2 of the font size rather than read from the
		// font: three lines at size 10 with leading 12 give a height of 8 + 24 + 2 = 34.
		float ascent = fontSize * 0.8f;
		float textHeight = lines.isEmpty() ? 0 : ascent + (lines.size() - 1) * leading + fontSize * 0.2f;
		String align = field.getVerticalAlign() != null ? field.getVerticalAlign().toLowerCase(Locale.ROOT) : "top";
		// Top puts the first line's ascent at the box top, bottom puts the last line's descent at
		// the box bottom, and middle centres the text block in the box.
		float firstBaseline;
		if ("middle".equals(align) || "center".equals(align)) {
			firstBaseline = placement.y + (placement.height + textHeight) / 2 - ascent;
		} else if ("bottom".equals(align)) {
			firstBaseline = placement.y + textHeight - ascent;
		} else {
			firstBaseline = placement.y + placement.height - ascent;
		}
		try (PDPageContentStream stream = new PDPageContentStream(document, placement.page,
				PDPageContentStream.AppendMode.APPEND, true, true)) {
			Color background = parseColor(field.getBgColor());
			// The background is filled first so the text lands on top of it; a transparent or
			// unreadable colour fills nothing.
			if (background != null) {
				stream.setNonStrokingColor(background);
				stream.addRect(placement.x, placement.y, placement.width, placement.height);
				stream.fill();
			}
			Color color = parseColor(field.getFontColor());
			stream.setNonStrokingColor(color != null ? color : Color.BLACK);
			float baseline = firstBaseline;
			for (List<String> line : lines) {
				// The null marker from wrap identifies a paragraph's last line, which is never
				// justified.
				boolean lastOfParagraph = line.isEmpty() || line.get(line.size() - 1) == null;
				List<String> words = line.stream().filter(Objects::nonNull).collect(Collectors.toList());
				// Justify spreads the spare width evenly between words: width 200 and three words
				// totalling 140 give two gaps of 30.
				if (Boolean.TRUE.equals(field.getJustify()) && !lastOfParagraph && words.size() > 1) {
					float wordsWidth = 0;
					for (String word : words) {
						wordsWidth += width(font, fontSize, letterSpace, word);
					}
					float gap = (placement.width - wordsWidth) / (words.size() - 1);
					float x = placement.x;
					for (String word : words) {
						showText(stream, font, fontSize, letterSpace, x, baseline, word);
						x += width(font, fontSize, letterSpace, word) + gap;
					}
				} else if (!words.isEmpty()) {
					// All other lines are drawn left-aligned with single spaces between words.
					showText(stream, font, fontSize, letterSpace, placement.x, baseline, String.join(" ", words));
				}
				baseline -= leading;
			}
		}
	}

	private void showText(PDPageContentStream stream, PDFont font, float fontSize, float letterSpace, float x, float y,
			String text) throws IOException {
		stream.beginText();
		stream.setFont(font, fontSize);
		stream.setCharacterSpacing(letterSpace);
		stream.newLineAtOffset(x, y);
		stream.showText(text);
		stream.endText();
	}

	private float width(PDFont font, float fontSize, float letterSpace, String text) throws IOException {
		// Glyph widths are in thousandths of the font size, so 500 units at size 12 are 6 points;
		// letter spacing adds once per UTF-16 char of the text.
		return font.getStringWidth(text) / 1000 * fontSize + letterSpace * text.length();
	}

	// Lines of words within the width; a line ending a paragraph ends with null
	private List<List<String>> wrap(String text, PDFont font, float fontSize, float letterSpace, float maxWidth)
			throws IOException {
		List<List<String>> lines = new ArrayList<>();
		// The -1 limit keeps trailing empty paragraphs, so blank lines at the end still take
		// vertical space.
		for (String paragraph : text.split("\\r?\\n", -1)) {
			List<String> line = new ArrayList<>();
			for (String word : paragraph.trim().split("\\s+")) {
				if (word.isEmpty()) {
					continue;
				}
				String candidate = line.isEmpty() ? word : String.join(" ", line) + " " + word;
				// A word wider than the box on its own still gets a line of its own and is never
				// split; maxWidth 0 disables wrapping.
				if (!line.isEmpty() && maxWidth > 0 && width(font, fontSize, letterSpace, candidate) > maxWidth) {
					lines.add(line);
					line = new ArrayList<>();
				}
				line.add(word);
			}
			// null marks the end of a paragraph; drawText filters it out before drawing.
			line.add(null);
			lines.add(line);
		}
		return lines;
	}

	// Characters the font cannot show become '?'
	private String encodable(PDFont font, String text) {
		StringBuilder out = new StringBuilder();
		// Works per code point, so a character outside the basic plane becomes a single '?'; line
		// breaks are kept for wrap.
		text.codePoints().forEach(codePoint -> {
			String character = new String(Character.toChars(codePoint));
			if (character.equals("\n") || character.equals("\r")) {
				out.append(character);
				return;
			}
			try {
				// encode throws for a character the font cannot show, which would otherwise make
				// showText fail for the whole field.
				font.encode(character);
				out.append(character);
			} catch (IllegalArgumentException | IOException e) {
				out.append('?');
			}
		});
		return out.toString();
	}

	private Color parseColor(String value) {
		if (value == null || value.trim().isEmpty() || "transparent".equalsIgnoreCase(value.trim())) {
			return null;
		}
		String color = value.trim();
		try {
			// Short hex is doubled: "#1a2" becomes "#11aa22".
			if (color.startsWith("#") && color.length() == 4) {
				color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
			}
			if (color.startsWith("#")) {
				// Only the first six hex digits are read, so an alpha suffix as in "#11223344" is
				// dropped.
				return Color.decode(color.substring(0, Math.min(color.length(), 7)));
			}
			if (color.toLowerCase(Locale.ROOT).startsWith("rgb")) {
				String[] parts = color.substring(color.indexOf('(') + 1, color.indexOf(')')).split(",");
				// An rgba colour with alpha 0 counts as no colour; any other alpha value is
				// ignored.
				if (parts.length == 4 && Float.parseFloat(parts[3].trim()) == 0f) {
					return null;
				}
				return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
			}
			// Any other word is looked up as a public static field of java.awt.Color after
			// lower-casing, so "red" works but camel-case names such as darkGray are not found.
			java.lang.reflect.Field named = Color.class.getField(color.toLowerCase(Locale.ROOT));
			return (Color) named.get(null);
		} catch (ReflectiveOperationException | RuntimeException e) {
			log.info("Unknown colour {}", value);
			return null;
		}
	}

	private PDFont pdfFont(PDDocument document, String fontFamily) throws IOException {
		Resource font = findFont(environmentProperties.getTemplateFontPath(), fontFamily);
		if (font == null) {
			font = defaultTemplateFont();
		}
		if (font == null) {
			log.info("No template font found, using Helvetica");
			// Helvetica is a standard Type 1 font with WinAnsi encoding; encodable turns
			// characters outside it into '?'.
			return PDType1Font.HELVETICA;
		}
		// The font is embedded as a subset (last argument true), so only the glyphs used are
		// written into the PDF.
		return PDType0Font.load(document, new ByteArrayInputStream(fontBytes(font)), true);
	}

	// ------------------------------------------------------------------ signature images

	@Override
	public List<byte[]> generateSignatureImage(String name) {
		List<byte[]> images = new ArrayList<>();
		// One image per .ttf of font.storage, in file-name order; a font that fails is skipped, so
		// the list can be shorter than the fonts or empty.
		for (Resource font : fontsIn(environmentProperties.getFontStorage())) {
			try {
				images.add(renderSignature(name, font));
			} catch (IOException e) {
				log.error("Failed to draw the signature with font {}: {}", font.getFilename(), e.getMessage());
			}
		}
		return images;
	}

	// Sigtxt is the font name (DigitalSignController passes fontName first); an unknown one falls back to the first font
	@Override
	public List<byte[]> generateSignWithFontName(String Sigtxt, String signatureText) {
		Resource font = signatureFont(Sigtxt);
		if (font == null) {
			log.error("No signature font in {}", environmentProperties.getFontStorage());
			return new ArrayList<>();
		}
		try {
			return Collections.singletonList(renderSignature(signatureText, font));
		} catch (IOException e) {
			// A rendering failure is rethrown unchecked, unlike generateSignatureImage, which
			// skips the font.
			throw new IllegalStateException("Failed to draw the signature with font " + Sigtxt, e);
		}
	}

	// The text drawn in the font as a PNG with a transparent background
	private byte[] renderSignature(String text, Resource fontResource) throws IOException {
		java.awt.Font font;
		try {
			font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new ByteArrayInputStream(fontBytes(fontResource)))
					.deriveFont(SIGNATURE_FONT_SIZE);
		} catch (FontFormatException e) {
			throw new IOException("Not a TrueType font: " + fontResource.getFilename(), e);
		}
		// A 1×1 probe image provides font metrics to size the real image before drawing.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D probeGraphics = probe.createGraphics();
		FontMetrics metrics = probeGraphics.getFontMetrics(font);
		int padding = 10;
		// Width is the text width (at least 1) plus 10 pixels of padding on each side: text 300
		// wide gives an image 320 wide.
		int width = Math.max(1, metrics.stringWidth(text)) + 2 * padding;
		int height = metrics.getHeight() + 2 * padding;
		probeGraphics.dispose();

		// ARGB leaves untouched pixels transparent, so the signature can be laid over the PDF.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setFont(font);
		graphics.setColor(SIGNATURE_INK);
		// A baseline at padding plus ascent keeps the tallest glyphs inside the image.
		graphics.drawString(text, padding, padding + metrics.getAscent());
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ fonts

	// The .ttf fonts of a folder (file system path or classpath:...), by file name
	private List<Resource> fontsIn(String location) {
		List<Resource> fonts = new ArrayList<>();
		if (location == null || location.trim().isEmpty()) {
			return fonts;
		}
		String folder = location.trim();
		try {
			if (folder.startsWith("classpath")) {
				String pattern = folder.toLowerCase(Locale.ROOT).endsWith(".ttf") ? folder
						: folder + (folder.endsWith("/") ? "" : "/") + "*.ttf";
				fonts.addAll(Arrays.asList(new PathMatchingResourcePatternResolver().getResources(pattern)));
			} else {
				File path = new File(folder);
				// A folder lists its .ttf files, a file path is taken as the single font even
				// without the .ttf ending, and a missing path gives none.
				File[] files = path.isDirectory()
						? path.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".ttf"))
						: path.isFile() ? new File[] { path } : new File[0];
				for (File file : files) {
					fonts.add(new FileSystemResource(file));
				}
			}
		} catch (IOException e) {
			log.error("Failed to list the fonts of {}: {}", location, e.getMessage());
		}
		// Sorted by file name so that "first font" fallbacks stay stable; String.valueOf covers
		// resources without a file name.
		fonts.sort(Comparator.comparing(font -> String.valueOf(font.getFilename())));
		return fonts;
	}

	// A font of the folder named by file name, with or without extension, case, spaces and dashes ignored
	private Resource findFont(String location, String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		String wanted = fontKey(name);
		// The folder is listed again on each call; only the font bytes are cached.
		for (Resource font : fontsIn(location)) {
			if (fontKey(font.getFilename()).equals(wanted)) {
				return font;
			}
		}
		return null;
	}

	private String fontKey(String name) {
		String key = String.valueOf(name).toLowerCase(Locale.ROOT);
		if (key.endsWith(".ttf")) {
			key = key.substring(0, key.length() - 4);
		}
		// "My-Font Bold.TTF" and "myfontbold" both give "myfontbold".
		return key.replaceAll("[^a-z0-9]", "");
	}

	// The named font of font.storage, else its first font, else the default template font
	private Resource signatureFont(String fontName) {
		Resource font = findFont(environmentProperties.getFontStorage(), fontName);
		if (font == null) {
			List<Resource> fonts = fontsIn(environmentProperties.getFontStorage());
			font = fonts.isEmpty() ? defaultTemplateFont() : fonts.get(0);
		}
		return font;
	}

	// default.font: a font of template.font.storage, or a path of its own
	private Resource defaultTemplateFont() {
		String defaultFont = environmentProperties.getTemplateDefaultFont();
		Resource font = findFont(environmentProperties.getTemplateFontPath(), defaultFont);
		// When default.font names no font of the folder it is taken as a location of its own,
		// giving a file path's single font or a folder's first one.
		if (font == null && defaultFont != null && !defaultFont.trim().isEmpty()) {
			List<Resource> fonts = fontsIn(defaultFont);
			font = fonts.isEmpty() ? null : fonts.get(0);
		}
		return font;
	}

	private byte[] fontBytes(Resource font) throws IOException {
		// The description holds the full path or classpath location, so fonts with the same file
		// name in different folders are cached apart.
		String key = font.getDescription();
		byte[] bytes = fontCache.get(key);
		// Two threads may both miss and read the file; the later put stores the same bytes.
		if (bytes == null) {
			try (InputStream in = font.getInputStream()) {
				bytes = IOUtils.toByteArray(in);
			}
			fontCache.put(key, bytes);
		}
		return bytes;
	}

	// ------------------------------------------------------------------ request forms

	@Override
	public DigiSignSession DigiSignSessionAdaptor(DigiSignSessionVo digiSignSessionVo) {
		// Copies only the listed fields; the session's enableOrder, document sessions, CC address
		// and completion flag stay unset.
		DigiSignSession session = new DigiSignSession();
		session.set_id(digiSignSessionVo.get_id());
		session.setDigiSignId(digiSignSessionVo.getDigiSignId());
		session.setUserId(digiSignSessionVo.getUserId());
		session.setDigitalSignFields(digiSignSessionVo.getDigitalSignFields());
		session.setIsFinished(digiSignSessionVo.getIsFinished());
		session.setStartDate(digiSignSessionVo.getStartDate());
		session.setExpirationDate(digiSignSessionVo.getExpirationDate());
		session.setCreatedUserId(digiSignSessionVo.getCreatedUserId());
		session.setIsMainSession(digiSignSessionVo.getIsMainSession());
		return session;
	}

	@Override
	public DigitalSign DigitalSignAdaptor(DigitalSignVo digitalSignVo) {
		// The users go into setUserList as given; saveDigiSign fills the userid of new users
		// later.
		DigitalSign sign = new DigitalSign();
		sign.setSessionId(digitalSignVo.getSessionId());
		sign.setEnableOrder(digitalSignVo.getEnableOrder());
		sign.setIdentity(digitalSignVo.getIdentity());
		sign.setUserList(digitalSignVo.getUsersList());
		sign.setUserIdList(digitalSignVo.getUserIdList());
		sign.setDocId(digitalSignVo.getDocId());
		sign.setDigiSignId(digitalSignVo.getDigiSignId());
		sign.setIsEnveloped(digitalSignVo.getIsEnveloped());
		return sign;
	}

	@Override
	public DigitalSignUser DigitalSignUserAdaptor(DigitalSignUserVo digitalSignUserVo) {
		// Only id, name, email and CC are copied; the user has no _id until addDigiSignUser saves
		// it.
		DigitalSignUser user = new DigitalSignUser();
		user.setUserid(digitalSignUserVo.getUserid());
		user.setName(digitalSignUserVo.getName());
		user.setEmail(digitalSignUserVo.getEmail());
		user.setCcAddress(digitalSignUserVo.getCcAddress());
		return user;
	}
}
