/*
 * Serves a media source, either a local file path or an http URL with a "?user.name=" query,
 * through one set of accessors for name, size, modification time, content type and stream. For a
 * URL the constructor makes one GETFILESTATUS call and keeps length and modificationTime in hsize
 * and hmodif. Later reads then fetch byte ranges with op=OPEN starting at the running offset
 * readed, which skip also moves. For a local path the metadata comes from the file system, and
 * open returns a buffered file stream rather than this object.
 */
package datamaster.dmViewer.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import datamaster.utils.DMUtils;
import datamaster.utils.RestCaller;
import datamaster.utils.StreamDM;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

// получить stream по пути media
public class MediaInputStream extends InputStream {
  /**
   * Byte offset of the next remote range request, advanced by both read(byte[]) and skip.
   */
  private long readed = 0;

  private final String baseUrl; // для хадупа URL, для локального файла - путь к файлу
  private String fileName;
  private Path filePath; // путь файла

  private final boolean isHadoop;
  private long hsize, hmodif; // для хадупа базовые моемтры , надо запрашивать

  public MediaInputStream( String baseUrl ) {
    this.baseUrl = baseUrl;
    isHadoop = baseUrl.startsWith( "http://" );
    if( !isHadoop ) {
      filePath = new File( baseUrl ).toPath();
      fileName = filePath.getFileName().toString();
    } else {
      fileName = "";
      int idx = baseUrl.indexOf( "?user.name=" );
      if( idx != -1 ) {
        fileName = baseUrl.substring( 0, idx );
        fileName = fileName.substring( fileName.lastIndexOf( "/" ) + 1 );
        try {
          // The operation is appended with "&" because baseUrl already carries the query; the
          // result holds the status code first and the body second.
          List<String> res = RestCaller.restCallCore( baseUrl + "&op=GETFILESTATUS", "GET", null, null, "" );
          if( DMUtils.isNotEmpty( res ) && "200".equals( res.get( 0 ) ) ) {
            String body = res.get( 1 );
            if( DMUtils.isNotEmpty( body ) ) {
              JsonNode node = new ObjectMapper().readTree( body );
              JsonNode fileStatus = node.get( "FileStatus" );
              hsize = fileStatus.get( "length" ).longValue();
              hmodif = fileStatus.get( "modificationTime" ).longValue();
            }
          }
        } catch( Exception ex ) {
          // Any failure clears the name, so notFound reports the source as missing.
          fileName = "";
        }
      }
    }
  }

  @SuppressWarnings( "unused" )
  boolean notFound() {
    // A non-200 status keeps the name, so the source counts as found with size and time left at 0.
    if( isHadoop ) return fileName.isEmpty();
    return fileName.isEmpty() || !Files.exists( filePath );
  }

  @SuppressWarnings( "unused" )
  String title() {
    return fileName;
  }

  @SuppressWarnings( "unused" )
  long modified() throws Exception {
    if( isHadoop ) return hmodif;
    return Files.getLastModifiedTime( filePath ).toMillis(); // milliseconds, as the remote modificationTime
  }

  @SuppressWarnings( "unused" )
  long size() throws Exception {
    return isHadoop ? hsize : Files.size( filePath );
  }

  @SuppressWarnings( "unused" )
  String contentType() throws Exception {
    if( isHadoop ) {
      // Only mp4 and mp3 endings get a type; any other remote name yields an empty string.
      if( DMUtils.lower( fileName ).endsWith( "mp4" ) ) return "video/mp4";
      if( DMUtils.lower( fileName ).endsWith( "mp3" ) ) return "audio/mp3";
      return "";
    }
    return Files.probeContentType( filePath );
  }

  @SuppressWarnings( "unused" )
  InputStream open() throws Exception {
    // Returning this routes remote reads through read(byte[]), one request per call.
    return isHadoop ? this : new BufferedInputStream( Files.newInputStream( filePath ) );
  }

  @Override
  public int read() {
    return 0;
  } // не годится

  @Override
  public int read( byte[] buf ) throws IOException {
    byte[] data;
    try {
      // The request asks for no more than the bytes left, e.g. hsize 10000, readed 8192 and an
      // 8192-byte buffer give length 1808.
      int len = Math.min( buf.length, ( int ) ( hsize - readed ) );
      data = RestCaller.restCallBytes( baseUrl + "&op=OPEN&offset=" + readed + "&length=" + len );
    } catch( Exception ex ) {
      throw new IOException( "RestCaller.restCallBytes" );
    }
    // An empty response ends the stream with -1.
    if( DMUtils.isEmpty( data ) ) return -1;
    StreamDM.intRange( 0, data.length, ( i ) -> buf[ i ] = data[ i ] );
    readed += data.length;
    return data.length;
  }

  @Override
  public long skip( long n ) {
    // No request is made here; the next read simply starts at the moved offset.
    readed += n;
    return n;
  }
}
