/*
 * A Spring MVC controller for a document viewer. Its GET pages decode the token and base64 config
 * parameters through mainParams, fetch the named file into WEB-INF/upload through DBClient, and
 * fill the model with the file link, stamp SVG and image size before returning a view name. The
 * HTTP session carries the shared state. codeNames holds the files opened in this session and
 * gates /file and /imgCopy. signToken, signUrl and tokenPaths are written by /pdfSign or /sign and
 * read by /signHash and then /signData. stampToken, stampUrl and stampQR are written on /pdfStamp
 * and read by /savePDF, so a viewer page must be opened before these calls work.
 */
package datamaster.dmViewer.controllers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import datamaster.dmViewer.reports.ReportsOracul;
import datamaster.dmViewer.websockets.WSSender;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
* Контроллер для формы отображения изображения файла
*/
@Controller
public class DMVController {
	
	/**
	 * Passes isStamp=true, so initImgPdf stores the stamp token and URL in the session for a later
	 * /savePDF and renders the stamp parameter into the model.
	 */
	@RequestMapping(value = "/pdfStamp", method = RequestMethod.GET)
    public String pdfStamp( ModelMap modelMap, HttpServletRequest request) {
        initImgPdf( modelMap, request, false, true );
        return "pdfviewerNew";
    }

	@RequestMapping(value = "/pdfSign", method = RequestMethod.GET)
	public String pdfSign( ModelMap modelMap, HttpServletRequest request) {
		// Returns an empty view name when config yields no URI. Otherwise it stores the token, the
		// URL and the token's '='-separated parts as tokenPaths; /signHash and /signData read
		// exactly these three attributes.
		String[] params = mainParams( request );
		if ( params == null || DMUtils.isEmpty(params[1])  )
			return "";
		String token = params[0];
		String url = params[1];
		request.getSession().setAttribute("signToken", token);
		request.getSession().setAttribute("signUrl", url);
		// Each '=' starts a new path, so "t1=t2=t3" gives three paths, and /signData later needs
		// exactly three signatures.
		String[] tokensArray = token.split("[=]");
		request.getSession().setAttribute("tokenPaths", StreamDM.streamDM(tokensArray).toList());
		
		initImgPdf( modelMap, request, false, true );
		// Adds the signed-document stamp, whose #SN#, #OWNER# and #VALID# placeholders are not
		// filled here.
		initSignStamp( modelMap );
		return "pdfviewerSign";
	}
	
	@RequestMapping(value = "/fileNew", method = RequestMethod.GET)
    public void genFileNew(HttpServletRequest request, HttpServletResponse response) {
		// Only the first "name" value is used, and a request without "name" throws here before any
		// check. The file is streamed only if its canonical path stays inside the upload
		// directory.
		String fileName = request.getParameterValues("name")[0];
		File dbFile = new File( Application.realPath() + "/WEB-INF/upload/" + fileName );
		if (!isInUploadDir(dbFile))
			return;
		try (FileInputStream bis = new FileInputStream(dbFile)) {
			IOUtils.copy(bis, response.getOutputStream());
			response.flushBuffer();
		} catch (Exception e) {
			System.out.println("DMVController.genFileNew: " + e);
			// Once bytes have been written, the response is committed and its status can no longer
			// change, so a 500 is set only before that point.
			if (!response.isCommitted())
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }

	@RequestMapping(value = "/pdf", method = RequestMethod.GET)
    public String  pdfView( ModelMap modelMap, HttpServletRequest request) {
        initImgPdf( modelMap, request, false, false );
        return "pdfviewer";
    }

	/**
	 * This is the only viewer page with isImg=true, so only the "img" view also gets imgHeight and
	 * imgWidth.
	 */
	@RequestMapping(value = "/img", method = RequestMethod.GET)
    public String imgView( ModelMap modelMap, HttpServletRequest request) {
        initImgPdf( modelMap, request, true, false );
        return "img";
    }

	@RequestMapping(value = "/svg", method = RequestMethod.GET)
    public String svgView( ModelMap modelMap, HttpServletRequest request) {
        initImgPdf( modelMap, request, false, false );
        return "svg";
    }
	

	@RequestMapping(value = "/file", method = RequestMethod.GET)
    public void genFile(HttpServletRequest request, HttpServletResponse response) {
		String fileName = request.getParameterValues("name")[0];
		// The name must already be in the session's codeNames, which initImgPdf fills when a
		// viewer page opens. A file never opened in this session gets an empty response.
		Set<String> codes = sessionCodeNames(request);
		if (!codes.contains(fileName)) {
			return;
		}

		File dbFile = new File( Application.realPath() + "/WEB-INF/upload/" + fileName );
		if (!isInUploadDir(dbFile))
			return;
		try (FileInputStream bis = new FileInputStream(dbFile)) {
			IOUtils.copy(bis, response.getOutputStream());
			response.flushBuffer();
		} catch (Exception e) {
			System.out.println("DMVController.genFile: " + e);
			if (!response.isCommitted())
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }
	
	@RequestMapping(value = "/imgCopy", method = RequestMethod.GET)
	public void genImageArea( HttpServletRequest request, HttpServletResponse response) {
		try {
			String pInit = request.getParameter("init");
			// The init parameter has the form "x1:x2:y1:y2:mode:zoom:codeName". The coordinates
			// are in the zoomed viewer's pixels.
			String[] ssplit = pInit.split("[:]");
			int x1 = DMUtils.parseInt(ssplit[0]);
			int x2 = DMUtils.parseInt(ssplit[1]);
			int y1 = DMUtils.parseInt(ssplit[2]);
			int y2 = DMUtils.parseInt(ssplit[3]);
			int imgMode = DMUtils.parseInt(ssplit[4]);
			double zoomValue = DMUtils.parseDouble(ssplit[5], 0);
			String codeName = ssplit[6];
			if (!sessionCodeNames(request).contains(codeName))
				return;
			
			// The content type is set before the path check, so an early return still sends an
			// empty image/png body.
			response.setContentType("image/png");
			File fImage = new File( Application.realPath() + "/WEB-INF/upload/" + codeName );
			if (!isInUploadDir(fImage))
				return;
			BufferedImage typeImage = ImageIO.read(fImage);
			int  iHeight = typeImage.getHeight();
			int  iWidth = typeImage.getWidth();
			// The scale factor is the real size divided by the displayed size, taken from the
			// width when mode is 2 and from the height otherwise. Both axes use the same factor.
			// Example: height 2000, zoom 1000, mode 1 give a factor of 2, so x1=100 becomes
			// realX1=200.
			int  iSize = (imgMode == 2) ? iWidth : iHeight;
			int realX1 = Double.valueOf( x1*(iSize/zoomValue)  ).intValue();
			int realX2 = Double.valueOf( x2*(iSize/zoomValue) ).intValue();
			int realY1 = Double.valueOf( y1*(iSize/zoomValue) ).intValue();
			int realY2 = Double.valueOf( y2*(iSize/zoomValue) ).intValue();
			// getSubimage throws when x2 is below x1, y2 is below y1, or the scaled rectangle runs
			// past the image. The catch then answers 500.
			BufferedImage newImage = typeImage.getSubimage(realX1, realY1, realX2 - realX1, realY2 - realY1);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ImageIO.write(newImage, "png", baos);  
			byte[] bytes = baos.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			IOUtils.copy(bis, response.getOutputStream());
			response.flushBuffer();
		} catch (Exception e) {
			System.out.println("DMVController.genImageArea: " + e);
			if (!response.isCommitted())
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	
	@RequestMapping(value = "/sign", method = RequestMethod.GET)
	public String signFile( HttpServletRequest request) {
		// Performs the same session setup as /pdfSign but returns the signing page instead of the
		// PDF viewer.
		String[] params = mainParams( request );
		if ( params == null || DMUtils.isEmpty(params[1])  )
			return "";
		try {			
			String token = params[0];
			String url = params[1];
			Object sessionToken = request.getSession().getAttribute("signToken");
			// A token equal to the one already stored in the session returns an empty view name
			// and leaves the session attributes unchanged.
			if ( token.equals(DMUtils.assertNull(sessionToken)) )
				return "";
			request.getSession().setAttribute("signToken", token);
			request.getSession().setAttribute("signUrl", url);
			String[] tokensArray = token.split("[=]");
			request.getSession().setAttribute("tokenPaths", StreamDM.streamDM(tokensArray).toList());
			// This check runs after the attributes are written. A token made only of '=' splits
			// into an empty array, so "==" gives an empty view name even though tokenPaths was
			// already stored.
			if ( !DMUtils.isNotEmpty(tokensArray) )
				return "";
			return "signPage";
		} 
		catch ( Exception ex )	{
			System.out.println("DMVController.signFile: " + ex);
			return "";
		}
	}

	@RequestMapping(value = "/signHash", method = RequestMethod.GET,  produces = "text/plain;charset=UTF-8" )
	public @ResponseBody String signHash( @RequestParam String algo, HttpServletRequest request) {
		try {
			// Reads the paths and URL stored by /pdfSign or /sign. Their hashes under the
			// requested algorithm are joined with '=', mirroring the token format. Any exception
			// yields an empty body.
			List<String> tokens = (List<String>)request.getSession().getAttribute("tokenPaths");
			String url = (String)request.getSession().getAttribute("signUrl");
			return StreamDM.streamDM( DBClient.tokenHashes(tokens, algo, url) ).join("=");
		} 
		catch ( Exception ex ) {
			System.out.println("DMVController.signHash: " + ex);
			return "";
		}
	}
	
	@RequestMapping(value = "/signData", method = RequestMethod.POST, produces = "text/plain;charset=UTF-8")
	public @ResponseBody String signData( @RequestParam("sig[]") List<String> sig, HttpServletRequest request) {
		if (DMUtils.isEmpty(sig))
			return "Ошибка получения подписи";
		List<String> tokens = (List<String>)request.getSession().getAttribute("tokenPaths");
		// Signatures pair with paths by position, so the counts must match. Example: tokenPaths
		// [a, b] with one signature falls through to the general error message.
		if ( !DMUtils.isEmpty(tokens) && tokens.size() == sig.size() ) {
			try	{			
				String url = (String)request.getSession().getAttribute("signUrl");
				if ( !DBClient.tokenSign(tokens, sig, url) )
					return "Ошибка записи электронной подписи в файловое хранилище";
				return "Электронная подпись помещена в файловое хранилище";
			}
			catch ( Exception ex ) {
				System.out.println("DMVController.signData: " + ex);
				return "Ошибка записи электронной подписи в файловое хранилище";
			}				
		}
		return "При подписании возникли ошибки. Обратитесь в Службу поддержки";
	}
	
	@RequestMapping(value = "/savePDF", method = RequestMethod.POST )
    public @ResponseBody String savePdf( HttpServletRequest request) {
		try {
			// The request body is the raw PDF. Token and URL come from the session values set when
			// /pdfStamp opened the viewer.
			byte[] bytes = request.getInputStream().readAllBytes();
			String token = DMUtils.assertNull(request.getSession().getAttribute("stampToken")); 
			String url = DMUtils.assertNull(request.getSession().getAttribute("stampUrl")); 
			// True only when initStamp stored "1" for a QR stamp. initImgPdf removes the flag on
			// each stamp page open, so a QR choice does not carry over to a later text stamp.
			boolean qr = "1".equals(DMUtils.assertNull(request.getSession().getAttribute("stampQR"))); 
			DBClient.tokenStamp(token, url, bytes, qr);
			System.out.println("DMVController.savePdf: " + bytes.length);
			return "success";
			} 
			catch ( Exception ex ) {
				System.out.println("DMVController.savePdf error: " + ex);
				return "error";
			}
		}

	@RequestMapping(value = "/media", method = { RequestMethod.GET, RequestMethod.POST })
	public void genMedia( HttpServletRequest request, HttpServletResponse response) {
		String[] params = mainParams( request );
		if ( params == null || DMUtils.isEmpty(params[1])  )
			return;
		try {
			// DBClient resolves the token and URI to a path. An empty path ends the request with
			// no body, and MediaSender writes the response otherwise.
			String path = DBClient.tokenPath(params[0] , params[1]);
			if (DMUtils.isNotEmpty(path))
				MediaSender.of(path, request, response).process();
		} 
		catch ( Exception ex ) {
			System.out.println("DMVController.genMedia: " + ex);
		}
	}

	private String decodeBase64(String str) {
		// Base64(true) is the URL-safe codec, and its decoder accepts both the standard and
		// URL-safe alphabets.
		return DMUtils.toStr(new Base64(true).decode(str)); 
	}

	/**
	 * Shared by all viewer pages. It records the stamp session values if needed, reuses a file
	 * already opened in this session if it still exists, and otherwise fetches it through
	 * DBClient. It then puts the file link, codeName, stamp and, for images, the size into the
	 * model. Any failure is only logged, so the view renders without these attributes.
	 */
	private void initImgPdf(ModelMap model, HttpServletRequest request, boolean isImg, boolean isStamp) {
		String[] params = mainParams( request );
		if ( params == null || DMUtils.isEmpty(params[1])  )
			return;
		try {
			String codeName = params[2];

			Set<String> codes = sessionCodeNames(request);
			if (isStamp) {
				request.getSession().setAttribute("stampToken", params[0]); 
				request.getSession().setAttribute("stampUrl", params[1]); 
				request.getSession().removeAttribute("stampQR"); // set again by initStamp for a QR stamp
			}
			// On this path no fetch happens. The file must be both listed in the session and still
			// present on disk.
			if (codes.contains(codeName)) {
				File dbFile = new File( Application.realPath() + "/WEB-INF/upload/" + codeName );
				if (dbFile.exists()) {
					model.put("imgsource", "file?name=" + codeName);
					model.put("codeName", codeName);
					
					initStamp(request, params[3], model);
					if (isImg)
						initImage(model, dbFile);
					return;
				}			
			}
			// The name is recorded before the fetch, so it stays listed even if the fetch fails.
			// The set is saved back because sessionCodeNames returns a new, unsaved set when the
			// session has none.
			codes.add(codeName);
			request.getSession().setAttribute("codeNames", codes); 
			DBClient.tokenFile(params[0] , params[1], codeName, isStamp);
			File codeFile = new File( Application.realPath() + "/WEB-INF/upload/" + codeName );
			// If the fetch left no file, the model gets no imgsource and the view has nothing to
			// show.
			if (!codeFile.exists()) {
				System.out.println("DMVController.initImgPdf: file " + codeName + " not exists");
				return;
			}
			model.put("imgsource", "file?name=" + codeName);
			model.put("codeName", codeName);
			initStamp(request, params[3], model);
			if (isImg)
				initImage(model, codeFile);
			}
		catch ( Exception ex ) {
			System.out.println("DMVController.initImgPdf: " + ex);
		}
	}
	
	/**
	 * Builds a fixed 215x76 SVG with a blue border and five text lines. The three placeholders are
	 * left as literal text.
	 */
	private void initSignStamp( ModelMap model) {
		String stampcode = "<?xml version='1.0' encoding='UTF-8' standalone='no'?>   " +  
				"<svg width='215' height='76' viewBox='0 0 215 76' version='1.1' id='svg1' xmlns='http://www.w3.org/2000/svg' xmlns:svg='http://www.w3.org/2000/svg'> " +
				" <defs id='defs1'/>"+
				" <g id='layer1'> " + 
				" <rect x='1' y='1' width='213' height='74' style='fill:none; stroke:#0066ce; stroke-width:1; stroke-opacity:1;'/>  " +
				" <text xml:space='preserve' " +  
				"   style='font-weight:bold;font-size:8.5px;font-family:Helvetica;text-anchor:middle;opacity:1;fill:#0066ce;' "  +
				"    x='50%' y='20%'>ДОКУМЕНТ ПОДПИСАН</text>  " +
				" <text xml:space='preserve' " +  
				"   style='font-weight:bold;font-size:8.5px;font-family:Helvetica;text-anchor:middle;opacity:1;fill:#0066ce;' "  +
				"    x='50%' y='40%'>ЭЛЕКТРОННОЙ ПОДПИСЬЮ</text>  " +
				" <text xml:space='preserve' " +  
				"   style='font-weight:bold;font-size:7.5px;font-family:Helvetica;opacity:1;fill:#0066ce;' " +
				"    x='5%' y='60%'>Сертификат: #SN#</text>  " +
				" <text xml:space='preserve' " +  
				"   style='font-weight:bold;font-size:7.5px;font-family:Helvetica;opacity:1;fill:#0066ce;' " +
				"    x='5%' y='75%'>Владелец: #OWNER#</text>  " +
				" <text xml:space='preserve' " +  
				"   style='font-weight:bold;font-size:7.5px;font-family:Helvetica;opacity:1;fill:#0066ce;' " +
				"    x='5%' y='90%'>Действителен #VALID#</text></g></svg>";

		model.put("stampsign", stampcode);
	}
		
	private void initStamp(HttpServletRequest request, String stamp, ModelMap model) {
		// An empty stamp adds nothing to the model. A stamp starting with "QR" has its remainder
		// encoded as a QR code. Any other stamp is drawn as up to six lines of text.
		if (DMUtils.isNotEmpty(stamp)) {
			if (stamp.startsWith("QR")) {
				stamp = stamp.substring(2);
				
				try {
					Map<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<>();
					hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
					// Error correction L is requested at 76x76. ZXing scales the code into that
					// size with a quiet zone, so width and height come from the matrix rather than
					// being assumed.
					BitMatrix matrix = new MultiFormatWriter().encode(stamp, BarcodeFormat.QR_CODE, /*size*/76, /*size*/76, hintMap);
					StringBuilder sbPath = new StringBuilder();
					int width = matrix.getWidth();
					int height = matrix.getHeight();
					BitArray row = new BitArray(width);
					// one 1x1 square path segment per dark module
					for (int y = 0; y < height; y++)
					{
						// getRow refills the same BitArray, so one buffer is reused for every row.
						row = matrix.getRow(y, row);
						for (int x = 0; x < width; x++ )
						{
							if (row.get(x))
								sbPath.append(" M" + x + "," + y + "h1v1h-1z");
						}
					}

					// The white rectangle is emitted before the path, so the black squares paint
					// over it.
					String sb = "<?xml version='1.0' encoding='UTF-8'?> <svg width='" + width + "' height='" + height
						+ "' xmlns='http://www.w3.org/2000/svg' version='1.1' viewBox='0 0 " + width + " " + height + "' stroke='none'> <style type='text/css'> .black {fill:#000000;} </style>" +
						"<rect x='10' y='10' width='60' height='60' style='fill:white;'/> <path class='black'  d='" + sbPath + "'/> </svg>";  
					model.put("stampcode", sb);

					model.put("stampQR", "1");
				} catch (Exception ex) {
					model.put("stampcode", "");
				}

				// This session flag is what /savePDF reads. The model's stampQR only informs the
				// view.
				request.getSession().setAttribute("stampQR", "1");

				return;
			}
			// Only the first six lines are used, each placed at a fixed height from 15% to 93%.
			// Missing lines become empty text elements, and lines beyond six are dropped.
			// ##OPACITY stays in the markup as a literal token.
			String[] lines = stamp.split("[\n]");

			String stampcode = "<?xml version='1.0' encoding='UTF-8' standalone='no'?>" +  
				"<svg width='212' height='102' viewBox='0 0 212 102' version='1.1' id='svg1' xmlns='http://www.w3.org/2000/svg' xmlns:svg='http://www.w3.org/2000/svg'> " + 
				" <defs id='defs1'/>" +
				" <g id='layer1'>  " + 
				"  <rect x='1' y='1' width='210' height='100' style='fill:none; stroke:#0066ce; stroke-width:1; stroke-opacity:##OPACITY;'/>  " +
				"  <text xml:space='preserve' " +  
				"      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' " +
				"      x='50%' y='15%'>" + 
						(lines.length>0 ? stampLine(lines[0]) : "") + 
						"</text>  " + 
				"  <text xml:space='preserve' " +  
				"      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' " +
				"      x='50%' y='30%'>" + 
						(lines.length>1 ? stampLine(lines[1]) : "") + 
						"</text>  " + 
				"  <text xml:space='preserve' " +  
				"      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' " +
				"      x='50%' y='45%'>" + 
						(lines.length>2 ? stampLine(lines[2]) : "") + 
						"</text>  " + 
				"  <text xml:space='preserve' " +  
				"      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' " +
				"      x='50%' y='60%'>" + 
						(lines.length>3 ? stampLine(lines[3]) : "") + 
						"</text>  " +
				"  <text xml:space='preserve' " +  
				"      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' " +
				"      x='50%' y='75%'>" + 
						(lines.length>4 ? stampLine(lines[4]) : "") + 
						"</text>  " +
				"  <text xml:space='preserve' " +  
				"      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' " +
				"      x='50%' y='93%'>" + 
						(lines.length>5 ? stampLine(lines[5]) : "") + 
						"</text>  " +
				"</g></svg>" ;

			model.put("stampcode", stampcode);
			model.put("stampQR", "0");
		}
	}
	
	private String stampLine(String line) {
		// '&' is replaced first so that the entities added next are not escaped again. Example:
		// "A&B<1>" becomes "A&amp;B&lt;1&gt;".
		return line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "'");
	}
	
	/**
	 * Reads only the first image's dimensions through the first matching ImageIO reader, without
	 * decoding pixels. An unknown format or any error leaves imgHeight and imgWidth unset.
	 */
	private void initImage(ModelMap model, File file) {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
		    final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		    if (readers.hasNext()) {
		        ImageReader reader = readers.next();
		        try {
		            reader.setInput(in);
		            model.put("imgHeight", reader.getHeight(0));
		            model.put("imgWidth", reader.getWidth(0));
		        }
		        finally {
		            reader.dispose();
		        }
		    }
		} catch (Exception e) {}
	}
	
	/**
	 * Returns the live session set, or a new empty set that is not stored. Callers that add to it
	 * must save it with setAttribute, as initImgPdf does.
	 */
	private Set<String> sessionCodeNames(HttpServletRequest request) {
		Object oCodes = request.getSession().getAttribute("codeNames"); 
		return ((oCodes == null) ? new HashSet<String>() : (Set<String>)oCodes);
	}

	// keeps requested names from leaving the upload directory
	private boolean isInUploadDir(File file) {
		try {
			// Canonical paths resolve ".." and symbolic links. The separator suffix stops a
			// sibling directory such as "upload2" from matching, and the upload directory itself
			// never matches.
			String uploadDir = new File( Application.realPath() + "/WEB-INF/upload/" ).getCanonicalPath();
			return file.getCanonicalPath().startsWith(uploadDir + File.separator);
		} catch (Exception e) {
			return false;
		}
	}
	
	// returns {token, uri, codeName, stamp}; config is base64 of "#<uri>==<codeName>"
	private String[] mainParams( HttpServletRequest request) {
		Map<String,String[]> mpParams = request.getParameterMap();
		// Both token and config are required, otherwise the method returns null. Every caller
		// treats null, or an empty URI at index 1, as "do nothing".
		if (!mpParams.containsKey("token") || !mpParams.containsKey("config") )
			return null;
		String token = mpParams.get("token")[0];
		String bconfig = mpParams.get("config")[0];
		String config = decodeBase64(bconfig);
		String codeName = "";
		String uri = "";
		
		if (config.charAt(0) == '#') {
			String[] ssplit = config.substring(1).split("==");
			uri = ssplit[0];
			if (ssplit.length > 1)
				codeName = ssplit[1];
		}
		String stamp = "";
		if (mpParams.containsKey("stamp")) {
			// The stamp is URL-decoded once more as UTF-8, so '+' becomes a space and %XX
			// sequences are resolved. This is how newlines reach initStamp's line split.
			stamp = URLDecoder.decode(mpParams.get("stamp")[0], StandardCharsets.UTF_8);
		}
		return new String[] {token, uri, codeName, stamp} ;
	}

	
	@RequestMapping(value = "/sendWS", method = RequestMethod.POST, produces = "text/plain;charset=UTF-8")
	public @ResponseBody String sendWS(HttpServletRequest request) {
		// Without a topic the request is rejected. A body that cannot be read is sent as an empty
		// string, and "ok" reports only that the send call returned.
		String topic = request.getParameter("topic");
		if (DMUtils.isEmpty(topic))
			return "error";
		String body;
		try {
			body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			body = "";
		}
		
		WSSender.send(topic, body);
		
		return "ok";
	}

	@RequestMapping(value = "/reportOracul", method = RequestMethod.GET, produces = "text/plain;charset=UTF-8" )
	public @ResponseBody String reportOracul( @RequestParam String url, @RequestParam long node, 
			@RequestParam int reportId, @RequestParam String login, @RequestParam String pwd) {
		try {
			// The report runs on its own thread so that the request returns at once. "started"
			// means only that the thread was launched, and errors inside the report never reach
			// this response.
			new Thread(() -> {
				ReportsOracul.report(url, node, reportId, login, pwd);
			}).start();
			return "reportOracul at " + url + " started";
		} catch (Exception ex) {
			System.out.println("DMVController.reportOracul: " + ex);
			return "";
		}
	}
	
	
}
