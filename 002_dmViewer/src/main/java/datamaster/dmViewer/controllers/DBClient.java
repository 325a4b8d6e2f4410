/*
 * Sends file-token commands as POST requests to the api/none/filetoken endpoint of a base URL,
 * with "token" and "cmd" headers selecting the action: 0/4 upload, 1 path lookup, 2 hashes, 3
 * signature check, 5/6 stamp. The base URL comes from dmViewer.properties, which is read once into
 * static fields, or else is rebuilt on localhost from the caller's URL. Every command goes through
 * call, which throws unless the first reply element is "200"; the second element carries the
 * result. Application.realPath must already be set.
 */
package datamaster.dmViewer.controllers;

import datamaster.utils.DMUtils;
import datamaster.utils.RestCaller;
import datamaster.utils.StreamDM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

 class DBClient {
  
    private static String configUrl = null;
    private static String configPort = null;
    
  
  /**
   * Caches tokenPath results per token, including "" for failed lookups, so each token is queried
   * at most once.
   */
  private static final Map<String, String> mediaPaths = Collections.synchronizedMap(new HashMap<>());
    
    
  static void tokenFile(String token,String url, String codeName, boolean isStamp) throws Exception {      
      // The body is the full path of the upload target, which createUploadFile has already
      // cleared.
      call(url, token, isStamp ? 4 : 0, createUploadFile(codeName));
      
  }
  
    private static synchronized void initConfigUrl(){
        // Fields become "" before reading, so a missing or unreadable file is never retried.
        if (configUrl == null){
        configUrl = "";
        configPort = "";
        String folderName;
        String path = new File(Application.realPath()).getAbsolutePath();
        // inside a servlet container the properties live in conf/datamaster, otherwise next to the app
        if (path.contains("webapps")){
            // For example, /opt/tomcat/webapps/dmViewer gives /opt/tomcat/conf/datamaster/.
            folderName = path.substring(0,path.indexOf("webapps")) + "/conf/datamaster/";
        }
        else{
            folderName = path+"/";
        }

        File pFile = new File(folderName + "dmViewer.properties");
          if (pFile.exists()) {
              try (InputStream is = new FileInputStream(pFile)) {
                  BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                  Properties appProps = new Properties();
                  appProps.load(in);
                  configUrl = appProps.getProperty("path");
                  configPort = appProps.getProperty("port");   
                  // Absent keys become "" so that parseDMUrl's emptiness checks choose the
                  // fallback.
                  if (configUrl == null) configUrl = "";
                  if (configPort == null) configPort = "";

              } catch (Exception ex) {
                  System.out.println("DBClient.initConfigUrl: " + ex);
              }
          }
        }
  }
  
  private static String parseDMUrl(String url){
  
      initConfigUrl();
        
      URI uri = URI.create(url);

      // A configured path wins outright, ignoring both the port setting and the caller's URL.
      if (DMUtils.isNotEmpty(configUrl)){
        return configUrl;
      }
      else{
        int port = uri.getPort();
        if (DMUtils.isNotEmpty(configPort)){
            port = DMUtils.parseInt(configPort);
        }
        
        return  "http://localhost" + ((port != 80 && port > 0) ? ":" + port : "") + uri.getPath();
      }
  }
  
    private static String createUploadFile(String codeName) {
        File dir = new File(Application.realPath()+"/WEB-INF/upload");
        if (dir.exists() == false)
          dir.mkdirs();
        String fullPath = Application.realPath()+"/WEB-INF/upload/" + codeName;

        File fn = new File(fullPath);
        java.nio.file.Path base = dir.toPath().toAbsolutePath().normalize();
        java.nio.file.Path target = fn.toPath().toAbsolutePath().normalize();
        // Rejects names that resolve outside the upload folder, such as "../x", or to the folder
        // itself, such as "" or ".".
        if (!target.startsWith(base) || target.equals(base))
          throw new IllegalArgumentException("invalid file name: " + codeName);
        if (fn.exists() == true)
          fn.delete(); 
        
        return fullPath;
    }
 
  static String tokenPath(String token, String url) {
      if (mediaPaths.containsKey(token)){
          return mediaPaths.get(token);
      }
      
    try {
      List<String> res = call(url, token, 1, "");
      mediaPaths.put(token, res.get(1));
      return res.get(1);
    } catch (Exception ex) {
        // Failures are cached as "" too, so a bad token is not requested again.
        mediaPaths.put(token, "");
        return "";
    }
  }
  
  private static List<String> call(String url, String token, int cmd, String body) throws Exception {
      return call(url,token,cmd,body,null);
  }

  private static List<String> call(String url, String token, int cmd, String body, byte[] byteArray) throws Exception {
    String dmUrl = parseDMUrl(url);

    if (!dmUrl.endsWith("/")) {
      dmUrl = dmUrl + "/";
    }

    dmUrl = dmUrl + "api/none/filetoken/";

    Map<String, String> headers = new HashMap<>();
    headers.put("token", token);
    headers.put("cmd", DMUtils.assertNull(cmd));

    List<String> res = RestCaller.restCallCore(dmUrl, "POST", null, headers, body, byteArray);

    // A null or empty reply, or any status other than "200", becomes an exception.
    if (DMUtils.isEmpty(res) || !"200".equals(res.get(0))) {
      throw new Exception("get file error");
    }
    return res;
  }

  static List<String> tokenHashes(List<String> tokens, String algo, String url) throws Exception {
    // For algo SHA-256 and tokens a,b the body is "SHA-256%%a%%b". tokens must be non-empty,
    // because its first element becomes the header token.
    String body = algo + "%%" + StreamDM.streamDM(tokens).join("%%");
    List<String> res = call(url, tokens.get(0), 2, body);
    return StreamDM.streamDM(res.get(1).split("%%")).toList();
  }

  static boolean tokenSign(List<String> tokens, List<String> sig, String url) throws Exception {
    // For example, tokens a,b and signatures s1,s2 give "a%%b##s1%%s2".
    String body = StreamDM.streamDM(tokens).join("%%") + "##" + StreamDM.streamDM(sig).join("%%");
    List<String> res = call(url, tokens.get(0), 3, body);
    return "1".equals(res.get(1));
  }
  
  static void tokenStamp(String token,String url, byte[] data, boolean isQR) throws Exception {
      // The raw bytes travel with an empty text body.
      call(url, token, isQR ? 6 : 5, "", data);
  }
}
