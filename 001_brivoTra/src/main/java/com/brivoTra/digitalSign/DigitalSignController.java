/*
 * Exposes the digital-sign REST endpoints under /digitalSign, and each one hands its input to
 * DigitalSignService. Posted value objects go through the service's adaptor methods to become
 * stored types before they are saved or mailed. The session-completion endpoint instead parses a
 * JSON form field itself with Spring's ObjectMapper and takes optional uploaded files with it.
 * IAuthservice supplies the logged-in user's id only for listing signer users, and the two
 * signature-image endpoints turn any failure into a 500 with no body.
 */
package com.brivoTra.digitalSign;

import com.brivoTra.auth.IAuthservice;
import com.brivoTra.exception.DVException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class DigitalSignController {

    private static Logger logger = LoggerFactory.getLogger(DigitalSignController.class);

    @Autowired
    private DigitalSignService diSignInterface;

    @Autowired
    private IAuthservice iAuthservice;

    // Spring's mapper: reads the session as the endpoints write it (dates, _id as an object)
    @Autowired
    private ObjectMapper objectMapper;

    @PostMapping("/digitalSign/saveDetails")
    public DigitalSign saveDigitalsign(@RequestBody DigitalSignVo signVo) {
        logger.info("INFO -> Started save digital sign");
        DigitalSign sign = diSignInterface.DigitalSignAdaptor(signVo);
        return diSignInterface.saveDigiSign(sign);
    }

    @GetMapping("/digitalSign/getByDocId")
    public DigitalSign getDigitalSign(@RequestParam("docId") String docId) {
        logger.info("INFO -> [getDigitalSign] Started get digital sign");
        return diSignInterface.getDigiSign(docId);
    }

    @GetMapping("/digitalSign/getUserById")
    public List<DigitalSignUser> getUserById(){
        // Takes the user id from the authenticated user rather than from a request parameter, so
        // the list holds the caller's own signer users, which the repository matches by
        // createdUserId.
        String userId = iAuthservice.getLoggedInUser().getUserId();
        logger.info("INFO -> Started Get User Details");
        return diSignInterface.getUser(userId);
    }

    @PostMapping("/digitalSign/savePositions")
    public List<DigitalSignFields> saveDigitalsignPositions(@RequestBody List<DigitalSignFields> position) throws IOException {
        logger.info("INFO -> Started save digital sign positions");
        // Passes false as the service's second argument; this endpoint always uses that value.
        return diSignInterface.saveDigiSignPositions(position,false);
    }

    @GetMapping("/digitalSign/getPositionBySessionId")
    public List<DigitalSignFields> getPositionByDigiSignId(@RequestParam("sessionId") String sessionId) {
        logger.info("INFO -> Started get digital sign");
        return diSignInterface.getPositionBySignId(sessionId);
    }

    @GetMapping("/digitalSign/getPostionByUsrId")
    public List<DigitalSignFields> getPositionByIds(@RequestParam("sessionId") String sessionId,
                                                    @RequestParam("userId") String userId) {
        logger.info("INFO -> Started get digital sign");
        return diSignInterface.getPositionById(sessionId,userId);
    }

    /**
     * The DVException and IOException that the service can throw leave this endpoint unhandled.
     */
    @PostMapping("/digitalSign/saveSession")
    public DigiSignSession saveDigiSignSession(@RequestParam("id") String id) throws DVException, IOException {
        return diSignInterface.saveSessionDetails(id);
    }

    @PostMapping("/digitalSign/sendSessionMail")
    public Boolean sendSessionMail(@RequestBody DigiSignSessionVo sessionVo) throws IOException {
        // Converts the posted value object with DigiSignSessionAdaptor and mails from the result;
        // the value object has no sub-session, document or cc fields to pass on.
        DigiSignSession session = diSignInterface.DigiSignSessionAdaptor(sessionVo);
        return diSignInterface.processMail(session);
    }

    @GetMapping("/digitalSign/getDigiSignSession")
    public DigiSignSession getDigiSignSessionById(@RequestParam("sessionId")String sessionId){
        return diSignInterface.getDigiSignSession(sessionId);
    }

    @GetMapping("/digitalSign/getSignedDetails")
    public Map<String,String> getSignedDetails(@RequestParam("sessionId") String sessionId){
        return diSignInterface.getSignedDetails(sessionId);
    }

    /**
     * Multipart request: files may be absent, in which case the list is null, and mainObj is a
     * DigiSignSession written as a JSON string.
     */
    @PostMapping("/digitalSign/completeDigiSignSession")
    public DigiSignSession completeDigiSignSession(@RequestParam(value = "files", required = false) List<MultipartFile> files,
                                                   @RequestParam("mainObj") String mainObjJson) throws IOException {
        DigiSignSession mainObj = null;
        try{
            // A malformed or mistyped mainObj becomes a 400 with a fixed message instead of the
            // parse error, and the cause is only logged.
            mainObj = objectMapper.readValue(mainObjJson, DigiSignSession.class);
        }catch (IOException e){
            logger.error("An error occurred while completing Digital sign session :{}",e.getMessage());
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid session data");
        }
        return diSignInterface.completeDigiSignSession(mainObj, files);
    }

    @PostMapping("/digitalSign/addDigiSignUser")
    public DigitalSignUser addDigiSignUser(@RequestBody DigitalSignUserVo userVo) {
        DigitalSignUser user = diSignInterface.DigitalSignUserAdaptor(userVo);
        return diSignInterface.addDigiSignUser(user);
    }

    @GetMapping("/digitalSign/generateSignatureList")
    public ResponseEntity<List<byte[]>> generateSignature(@RequestParam("name") String name) {
        try {
            // Jackson writes each byte[] in the list as a base64 string, so the JSON body is an
            // array of strings.
            List<byte[]> imageList = diSignInterface.generateSignatureImage(name);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            return new ResponseEntity<>(imageList, headers, HttpStatus.OK);
        } catch (Exception e) {
            // Any exception, including one from a bad name, is reported as a bare 500 with no body
            // or message.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/digitalSign/generateSignatureImg")
    public ResponseEntity<List<byte[]>> generateSignatureImg(@RequestParam("name") String name, @RequestParam("fontName") String fontName) {
        try {
            // The service takes fontName before name, the reverse of this method's parameter
            // order.
            List<byte[]> imageList = diSignInterface.generateSignWithFontName(fontName,name);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            return new ResponseEntity<>(imageList, headers, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
