package datamaster.dmViewer.controllers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// отдать media по пути (локальный файл или хадуп) с поддержкой HTTP Range:
// 206 с Content-Range для диапазона, 416 вне файла, 404 если media нет
public class MediaSender {
  /**
   * Size of the copy buffer, 64 KiB, used for each read from the media stream.
   */
  private static final int BUFFER = 64 * 1024;

  private final MediaInputStream media;
  private final HttpServletRequest request;
  private final HttpServletResponse response;

  /**
   * The MediaInputStream is built here, and process asks it for existence, size, type, timestamp
   * and title before it opens the stream.
   */
  private MediaSender( String path, HttpServletRequest request, HttpServletResponse response ) {
    this.media = new MediaInputStream( path );
    this.request = request;
    this.response = response;
  }

  public static MediaSender of( String path, HttpServletRequest request, HttpServletResponse response ) {
    return new MediaSender( path, request, response );
  }

  public void process() throws Exception {
    if( media.notFound() ) {
      response.sendError( HttpServletResponse.SC_NOT_FOUND );
      return;
    }
    long size = media.size();
    // These defaults cover the whole file, so a request without a usable Range gets status 200
    // with every byte.
    long start = 0, end = size - 1;
    String range = request.getHeader( "Range" );
    // A Range in any unit other than bytes is ignored, and the full file is sent as if no header
    // were there.
    boolean partial = range != null && range.startsWith( "bytes=" );
    if( partial ) {
      // только первый диапазон: "a-b", "a-" или "-n" (последние n байт)
      String first = range.substring( 6 ).split( "," )[ 0 ].trim();
      // With no dash, indexOf gives -1 and substring throws, so the catch below turns the request
      // into a 416.
      int dash = first.indexOf( '-' );
      try {
        String from = first.substring( 0, dash ).trim(), to = first.substring( dash + 1 ).trim();
        if( from.isEmpty() ) {
          // Suffix form: for size 10, -3 gives start 7, and -20 is clamped to start 0, which is
          // the whole file.
          start = Math.max( 0, size - Long.parseLong( to ) );
        } else {
          start = Long.parseLong( from );
          // An end past the file is clamped to the last byte, and an open end keeps size - 1. For
          // size 10, 2-5 gives start 2 and end 5.
          if( !to.isEmpty() ) end = Math.min( Long.parseLong( to ), size - 1 );
        }
      } catch( Exception ex ) {
        // An unparsable number marks the range as unsatisfiable through the start < 0 check.
        start = -1;
      }
      // For size 10, bytes=10- gives start 10 past end 9, so the answer is 416 with the total
      // size.
      if( start < 0 || start > end ) {
        response.setHeader( "Content-Range", "bytes */" + size );
        response.sendError( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
        return;
      }
    }
    // For bytes 2-5 this is 4, which is both Content-Length and the byte count the copy loop
    // writes.
    long length = end - start + 1;
    String contentType = media.contentType();
    response.setContentType( contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType );
    response.setHeader( "Accept-Ranges", "bytes" );
    // The tag is built from the size and the modification time, so it changes when either one
    // does.
    response.setHeader( "ETag", "\"" + size + "-" + media.modified() + "\"" );
    // URLEncoder turns spaces into +, which the filename* form does not read as a space, so + is
    // rewritten to %20.
    response.setHeader( "Content-Disposition", "inline; filename*=UTF-8''" + URLEncoder.encode( media.title(), StandardCharsets.UTF_8 ).replace( "+", "%20" ) );
    response.setHeader( "Content-Length", String.valueOf( length ) );
    if( partial ) {
      response.setStatus( HttpServletResponse.SC_PARTIAL_CONTENT );
      response.setHeader( "Content-Range", "bytes " + start + "-" + end + "/" + size );
    }
    try( InputStream in = media.open() ) {
      long skipped = 0;
      // skip may skip fewer bytes than asked, so it is repeated until start is reached, and it
      // stops when no progress is made.
      while( skipped < start ) {
        long n = in.skip( start - skipped );
        if( n <= 0 ) break;
        skipped += n;
      }
      OutputStream out = response.getOutputStream();
      byte[] buf = new byte[ BUFFER ];
      long left = length;
      while( left > 0 ) {
        int n = in.read( buf ); // у хадупа работает только read(byte[])
        if( n <= 0 ) break;
        // The last read can go past the range, so only the bytes still owed are written and the
        // body matches Content-Length.
        out.write( buf, 0, ( int ) Math.min( n, left ) );
        left -= n;
      }
      out.flush();
    }
  }
}
