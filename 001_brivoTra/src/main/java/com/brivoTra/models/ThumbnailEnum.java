/*
 * Maps lowercase file extensions to relative asset image paths, with two paths per extension: a
 * default one and one for an explorer view. getThumbnailPathByFileType serves the default path
 * from a HashMap built on first use and kept in a volatile static, while
 * getThumbnailPathByFileTypeForExplorer scans the constants on each call. Both match
 * case-insensitively and return null for an unlisted extension. The nested AssetPaths class holds
 * the path strings the constants point at.
 */
package com.brivoTra.models;

import java.util.HashMap;
import java.util.Map;

public enum ThumbnailEnum {
  /**
   * Every fileType is lowercase and distinct, which lets the map keyed on it hold one entry per
   * constant and makes the explorer scan's first match the only match.
   */
  PDF("pdf", AssetPaths.PDF, AssetPaths.PDF_EX),
  XLSX("xlsx", AssetPaths.EXCEL, AssetPaths.EXCEL),
  XLS("xls", AssetPaths.EXCEL, AssetPaths.EXCEL),
  DOC("doc", AssetPaths.DOC, AssetPaths.DOC),
  DOCX("docx", AssetPaths.DOCX, AssetPaths.DOCX),
  TXT("txt", AssetPaths.TEXT, AssetPaths.TEXT),
  CSV("csv", AssetPaths.CSV, AssetPaths.CSV),
  /**
   * Image types carry an empty default path, so getThumbnailPathByFileType("png") returns ""
   * rather than null, and only the explorer path points at PHOTO.
   */
  BMP("bmp", "", AssetPaths.PHOTO),
  TIFF("tiff", "", AssetPaths.PHOTO),
  TIF("tif", "", AssetPaths.PHOTO),
  PNG("png", "", AssetPaths.PHOTO),
  JPG("jpg", "", AssetPaths.PHOTO),
  JPEG("jpeg", "", AssetPaths.PHOTO),
  PJPEG("pjpeg", "", AssetPaths.PHOTO),
  GIF("gif", "", AssetPaths.PHOTO),
  MP4("mp4", AssetPaths.VIDEO, AssetPaths.VIDEO),
  WMV("wmv", AssetPaths.VIDEO, AssetPaths.VIDEO),
  FLV("flv", AssetPaths.VIDEO, AssetPaths.VIDEO),
  AVI("avi", AssetPaths.VIDEO, AssetPaths.VIDEO),
  MP3("mp3", AssetPaths.AUDIO, AssetPaths.AUDIO),
  WAV("wav", AssetPaths.AUDIO, AssetPaths.AUDIO),
  OGG("ogg", AssetPaths.AUDIO, AssetPaths.AUDIO),
  MSG("msg", AssetPaths.MSG, AssetPaths.MSG),
  UPDF("updf", AssetPaths.PDF, AssetPaths.PDF_EX),
  EML("eml", AssetPaths.EML, AssetPaths.EML),
  HEIC("heic", AssetPaths.HEIC, AssetPaths.HEIC),
  HEIF("heif", AssetPaths.HEIF, AssetPaths.HEIF),
  MOV("mov", AssetPaths.MOV, AssetPaths.MOV),
  SVG("svg", AssetPaths.SVG, AssetPaths.SVG),
  ICO("ico", AssetPaths.ICO, AssetPaths.ICO),
  WEBP("webp", AssetPaths.WEBP, AssetPaths.WEBP),
  /**
   * Java names can't start with a digit, hence GP3 and _7Z for the 3gp and 7z extensions.
   */
  GP3("3gp", AssetPaths.GP3, AssetPaths.GP3),
  WEBM("webm", AssetPaths.WEBM, AssetPaths.WEBM),
  MKV("mkv", AssetPaths.MKV, AssetPaths.MKV),
  AAC("aac", AssetPaths.AAC, AssetPaths.AAC),
  FLAC("flac", AssetPaths.FLAC, AssetPaths.FLAC),
  AMR("amr", AssetPaths.AMR, AssetPaths.AMR),
  HTML("html", AssetPaths.HTML, AssetPaths.HTML),
  JSON("json", AssetPaths.JSON, AssetPaths.JSON),
  XML("xml", AssetPaths.XML, AssetPaths.XML),
  JS("js", AssetPaths.JS, AssetPaths.JS),
  CSS("css", AssetPaths.CSS, AssetPaths.CSS),
  GZ("gz", AssetPaths.GZ, AssetPaths.GZ),
  _7Z("7z", AssetPaths._7Z, AssetPaths._7Z),
  TAR("tar", AssetPaths.TAR, AssetPaths.TAR),
  RAR("rar", AssetPaths.RAR, AssetPaths.RAR),
  ZIP("zip", AssetPaths.ZIP, AssetPaths.ZIP);


  private String fileType;
  private String thumbnailPath;
  private String thumbnailPathForExplorer;
  /**
   * Stays null until the first default-path lookup; initializeMapping fills a local map before
   * assigning it, so with volatile a thread that reads non-null sees a complete map. Two threads
   * racing on first use may each build one; the maps are equal, so either assignment serves.
   */
  private static volatile Map<String, String> mMap;

  ThumbnailEnum(String fileType, String thumbnailPath, String thumbnailPathForExplorer) {
    this.fileType = fileType;
    this.thumbnailPath = thumbnailPath;
    this.thumbnailPathForExplorer = thumbnailPathForExplorer;
  }

  public String getFileType() {
    return fileType;
  }

  public String getThumbnailPath() {
    return thumbnailPath;
  }

  public String getThumbnailPathForExplorer() {
    return thumbnailPathForExplorer;
  }

  /**
   * Lowercases the query before the lookup, so "DOCX" finds the docx entry and returns
   * AssetPaths.DOCX, while "exe" returns null; a null fileType throws NullPointerException at
   * toLowerCase.
   */
  public static String getThumbnailPathByFileType(String fileType) {
    if (mMap == null) {
      initializeMapping();
    }
    if (mMap.containsKey(fileType.toLowerCase())) {
      return mMap.get(fileType.toLowerCase());
    }
    return null;
  }
  /**
   * Linear scan using equalsIgnoreCase, so "Tif" yields AssetPaths.PHOTO; a null fileType matches
   * nothing and returns null instead of throwing.
   */
  public static String getThumbnailPathByFileTypeForExplorer(String fileType) {
    for (ThumbnailEnum s : values()) {
      if (s.getFileType().equalsIgnoreCase(fileType)) {
        return s.getThumbnailPathForExplorer();
      }
    }
    return null;
  }

  private static void initializeMapping() {
    Map<String, String> map = new HashMap<>();
    for (ThumbnailEnum s : values()) {
      map.put(s.fileType, s.thumbnailPath);
    }
    mMap = map;
  }

  /**
   * This class contains the constants and respective asset paths supported by the system.
   */
  public static class AssetPaths {
    /**
     * Throws even when called from inside the class, so no instance can exist; the constants are
     * used statically.
     */
    private AssetPaths() {
      throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The paths are returned as plain strings, unchecked and unresolved here; each is relative,
     * starting two directory levels up.
     */
    public static final String PDF = "../../assets/pdf.png";
    public static final String PDF_EX = "../../assets/pdf_ex.png";
    public static final String EXCEL = "../../assets/excel.jpeg";
    public static final String DOC = "../../assets/doc.png";
    public static final String DOCX = "../../assets/docx.png";
    public static final String TEXT = "../../assets/text.jpg";
    public static final String CSV = "../../assets/csv.svg";
    public static final String PHOTO = "../../assets/photo.png";
    public static final String VIDEO = "../../assets/video.png";
    public static final String AUDIO = "../../assets/audio.jpeg";
    public static final String MSG = "../../assets/msg.png";
    public static final String EML = "../../assets/eml.png";
    public static final String HEIC = "../../assets/heic.png";
    public static final String HEIF = "../../assets/heif.png";
    public static final String MOV = "../../assets/mov.png";
    public static final String SVG = "../../assets/svg.png";
    public static final String ICO = "../../assets/icon.png";
    public static final String WEBP = "../../assets/webp.png";
    public static final String GP3 = "../../assets/3gp.png";
    public static final String WEBM = "../../assets/webm.png";
    public static final String MKV = "../../assets/mkv.png";
    public static final String AAC = "../../assets/aac.png";
    public static final String FLAC = "../../assets/flac.png";
    public static final String AMR = "../../assets/amr.jpg";
    public static final String HTML = "../../assets/html.jpg";
    public static final String JSON = "../../assets/json.png";
    public static final String XML = "../../assets/xml.png";
    public static final String JS = "../../assets/js.png";
    public static final String CSS = "../../assets/css.jpg";
    public static final String GZ = "../../assets/gz.png";
    public static final String _7Z = "../../assets/7z.jpg";
    public static final String TAR = "../../assets/tar.jpg";
    public static final String RAR = "../../assets/rar.png";
    public static final String ZIP = "../../assets/zip.jpg";
  }
}
