/*
 * Sends HTTP GET, POST, PUT, PATCH and DELETE requests through Apache HttpClient and hands back
 * the answers as strings or bytes. Every request gets a new client built around one shared static
 * SSL socket factory, which is created lazily on first use, and that client is closed when the
 * request finishes. restCallCore picks the method from a case-insensitive command name and builds
 * the query string or body with the two restInit overloads. restRun then fills the result list
 * with the status code and the body, as text or Base64, and may add the response headers in two
 * encodings.
 */
package datamaster.utils;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.checkContains;
import static datamaster.utils.DMUtils.fromBase64;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.lower;
import static datamaster.utils.DMUtils.toBase64;
import static datamaster.utils.DMUtils.toBytes;
import static datamaster.utils.DMUtils.urlEncode;
import static datamaster.utils.StreamDM.streamDM;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class RestCaller {

	/**
	 * Set once by initHttpClient and then reused by every client. If the default SSL context
	 * cannot be built it stays null, and the next call tries again.
	 */
	private static SSLConnectionSocketFactory sslsf;

	/**
	 * Each call returns a new client that the caller must close. Every caller here does that with
	 * try-with-resources.
	 */
	private static CloseableHttpClient httpClient() {
		initHttpClient();
		return HttpClientBuilder.create().setSSLSocketFactory(sslsf).build();
	}

	private static void initHttpClient() {
		if (sslsf == null) {
			SSLContext sslContext = null;
			try {
				// An exception here is swallowed, which leaves sslContext null so no factory is
				// stored.
				sslContext = SSLContexts.createDefault();
			} catch (Exception ex) {
			}
			if (sslContext != null) {
				sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			}			
		}
	}
	
	public static String restCallPublic(String url) {
		return restCallPublic(url, "");
	}

	public static String restCallPublic(String url, String auth) {
		return restCallPublic(url, auth, null);
	}
	
	/**
	 * Sends a GET and never throws: an exception or a null response gives "". The body is decoded
	 * as UTF-8 whatever the status code. Unlike restCallCore, each header value is added once,
	 * with no "===" splitting.
	 */
	public static String restCallPublic(String url, String auth, Map<String, String> headers) {
		try (CloseableHttpClient httpClient = httpClient()) {
			HttpGet hGet = new HttpGet(url);
			if (isNotEmpty(auth)) {
				hGet.addHeader("Authorization", auth);
			}
			if (!isEmpty(headers)) {
				headers.forEach(hGet::addHeader);
			}
			HttpResponse response = httpClient.execute(hGet);
			if (response != null) {
				return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			System.out.println("RestCaller.restPublicCall (" + url + "): " + ex);
		}
		return "";
	}
	
	/**
	 * restInit with null vars returns the URL unchanged. The body bytes are returned only on
	 * status 200, anything else gives null, and exceptions propagate.
	 */
	public static byte[] restCallBytes(String url) throws Exception {
		try (CloseableHttpClient httpClient = httpClient()) {
			HttpGet hGet = new HttpGet(restInit(url, null));
			hGet.addHeader("Content-Type", "application/octet-stream");
			HttpResponse response = httpClient.execute(hGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toByteArray(response.getEntity());
			}
			return null;
		}
	}

	public static List<String> restCallBytes(String url, String cmd, byte[] data) throws Exception {
		return restCallBytes(url, cmd, data, "");
	}

	/**
	 * Any cmd other than post or put sends nothing and returns an empty list. baseAuth is sent as
	 * the Authorization header value exactly as given.
	 */
	public static List<String> restCallBytes(String url, String cmd, byte[] data, String baseAuth) throws Exception {
		var res = new ArrayList<String>();
		if ("post".equalsIgnoreCase(cmd)) {
			HttpEntityEnclosingRequestBase httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/octet-stream");
			if (isNotEmpty(baseAuth)) {
				httpPost.addHeader("Authorization", baseAuth);
			}
			httpPost.setEntity(new ByteArrayEntity(data));
			restRun(res, httpPost);
		} else if ("put".equalsIgnoreCase(cmd)) {
			HttpPut httpPut = new HttpPut(url);
			httpPut.addHeader("Content-Type", "application/octet-stream");
			if (isNotEmpty(baseAuth)) {
				httpPut.addHeader("Authorization", baseAuth);
			}
			httpPut.setEntity(new ByteArrayEntity(data));
			restRun(res, httpPut);
		}
		return res;
	}

	public static List<String> restCallCore(String url, String cmd, Map<String, String> vars,
			Map<String, String> headers, String body) throws Exception {
		return restCallCore(url, cmd, vars, headers, body, null);
	}

	/**
	 * The result holds the status code, then the body, then possibly two header forms (see
	 * restRun). An unknown cmd returns an empty list.
	 */
	public static List<String> restCallCore(String url, String cmd, Map<String, String> vars,
			Map<String, String> headers, String body, byte[] bodyBytes) throws Exception {
		var res = new ArrayList<String>();
		if ("get".equalsIgnoreCase(cmd)) {
			HttpGet hGet = new HttpGet(restInit(url, vars));
			if (!isEmpty(headers)) {
				// One header value can carry several values joined by "===", so k -> "a===b" adds
				// two headers, k: a and k: b.
				headers.forEach((k, v) -> streamDM(v.split("===")).forEach(val -> hGet.addHeader(k, val)));
			}
			restRun(res, hGet);
		} else if ("post".equalsIgnoreCase(cmd)) {
			// The vars go into the query string only when a text body exists. Otherwise the URL is
			// left as is, and restInit below may send the vars as a form body.
			String postUrl = isEmpty(body) ? url : restInit(url, vars);
			HttpEntityEnclosingRequestBase httpPost = new HttpPost(postUrl);
			restInit(httpPost, vars, headers, body, bodyBytes);
			restRun(res, httpPost);
		} else if ("put".equalsIgnoreCase(cmd)) {
			String putUrl = isEmpty(body) ? url : restInit(url, vars);
			HttpPut httpPut = new HttpPut(putUrl);
			restInit(httpPut, vars, headers, body, bodyBytes);
			restRun(res, httpPut);
		} else if ("patch".equalsIgnoreCase(cmd)) {
			String patchUrl = isEmpty(body) ? url : restInit(url, vars);
			HttpPatch httpPatch = new HttpPatch(patchUrl);
			restInit(httpPatch, vars, headers, body, bodyBytes);
			restRun(res, httpPatch);
		} else if ("delete".equalsIgnoreCase(cmd)) {
			HttpDelete hDel = new HttpDelete(restInit(url, vars));
			if (!isEmpty(headers)) {
				headers.forEach((k, v) -> streamDM(v.split("===")).forEach(val -> hDel.addHeader(k, val)));
			}
			restRun(res, hDel);
		}
		return res;
	}

	/**
	 * Bodies are chosen in this order: bodyBytes first, then body, then vars as a URL-encoded
	 * form. Content-Type is read only under the exact keys "Content-Type" or "content-type".
	 */
	private static void restInit(HttpEntityEnclosingRequestBase post, Map<String, String> vars,
			Map<String, String> headers, String body, byte[] bodyBytes) throws Exception {
		String contentType = "";
		if (!isEmpty(headers)) {
			contentType = headers.getOrDefault("Content-Type", "");
			if (contentType.isEmpty()) {
				contentType = headers.getOrDefault("content-type", "");
			}
			// a header value may hold several values separated by "==="
			headers.forEach((k, v) -> streamDM(v.split("===")).forEach(val -> post.addHeader(k, val)));
		}
		if (!isEmpty(bodyBytes)) {
			post.setEntity(new ByteArrayEntity(bodyBytes));
		} else if (isNotEmpty(body)) {
			if (contentType.contains("application/octet-stream")) {
				// An octet-stream body is taken to be Base64 text. When fromBase64 returns null,
				// the text itself is sent as UTF-8.
				byte[] bbody = fromBase64(body);
				if (bbody == null) {
					post.setEntity(new StringEntity(body, "UTF-8"));
				} else {
					post.setEntity(new ByteArrayEntity(bbody));
				}
			} else {
				post.setEntity(new StringEntity(body, "UTF-8"));
			}
		} else if (!isEmpty(vars)) {
			ArrayList<NameValuePair> postParams = new ArrayList<>();
			vars.forEach((key, val) -> postParams.add(new BasicNameValuePair(key, val)));
			post.setEntity(new UrlEncodedFormEntity(postParams));
		}
	}

	private static String restInit(String url, Map<String, String> vars) {
		StringBuilder sb = new StringBuilder(url);
		if (!isEmpty(vars)) {
			// An AtomicBoolean is used because the lambda cannot reassign a local variable. It
			// records whether "?" has already been written.
			AtomicBoolean started = new AtomicBoolean(false);
			vars.forEach((key, val) -> {
				sb.append(started.get() ? "&" : "?").append(key).append("=").append(urlEncode(val));
				started.set(true);
			});
		}

		return sb.toString();
	}

	/**
	 * An empty or missing content type counts as text. Otherwise the check passes when
	 * checkContains finds one of the listed types in the value.
	 */
	public static boolean isTextContentType(String content) {
		return isEmpty(content) 
			|| checkContains(content, "text/html") 
			|| checkContains(content, "application/json") 
			|| checkContains(content, "text/plain")
			|| checkContains(content, "application/xml") 
			|| checkContains(content, "text/xml");
	}

	private static void restRun(List<String> results, HttpRequestBase command) throws Exception {
	    try (CloseableHttpClient httpClient = httpClient()) {
			HttpResponse response = httpClient.execute(command);
			if (response != null) {
				results.add(assertNull(response.getStatusLine().getStatusCode()));
				// The content type is lower-cased so the checks below are case-insensitive. A
				// missing header becomes "", which is then treated as text.
				String content = response.getEntity() != null && response.getEntity().getContentType() != null 
						&& response.getEntity().getContentType().getValue() != null
						? lower(response.getEntity().getContentType().getValue()) : "";
				if (response.getEntity() == null) {
					results.add("");
				} else if (isTextContentType(content)) {
					results.add(EntityUtils.toString(response.getEntity()));
				} else {
					// A non-text body is Base64-encoded. Images of type gif, png or jpeg get a
					// prefix: "image/png" gives "png" followed by the Base64 text. Other image
					// types get no prefix.
					String sbase = toBase64(EntityUtils.toByteArray(response.getEntity()));
					if (content.startsWith("image")) {
						if (content.endsWith("gif")) {
							sbase = "gif" + sbase;
						} else if (content.endsWith("png")) {
							sbase = "png" + sbase;
						} else if (content.endsWith("jpeg")) {
							sbase = "jpg" + sbase;
						}
					}
					results.add(sbase);
				}
				// Headers are skipped only for requests whose request line contains that storage
				// path and that are not POST or PUT. Those results therefore have two entries, and
				// all others have four.
				if (!command.toString().contains("/webhdfs/v1/dmstorage/") || command instanceof HttpPost || command instanceof HttpPut) {
					var resHeader = new ArrayList<List<String>>();
					streamDM(response.getAllHeaders()).forEach(hdr -> resHeader.add(List.of(hdr.getName(), hdr.getValue())));
					// The headers become a list of [name, value] pairs, serialized by toBytes and
					// then Base64-encoded. The next entry holds the same headers in readable form.
					results.add(toBase64(toBytes(resHeader)));
					results.add(headersToString(response));
				}
			}
		}
	}
	
	/**
	 * Joins the headers as "name = value" pairs separated by "; ", for example "A = 1; B = 2". A
	 * message with no headers gives "".
	 */
	public static String headersToString(HttpMessage message) {
		var sj = new StringJoiner("; ");
		streamDM(message.getAllHeaders()).forEach(hdr -> sj.add(hdr.getName() + " = " + hdr.getValue()));
		return sj.toString();
	}

}
