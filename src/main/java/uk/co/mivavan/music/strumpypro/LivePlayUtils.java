/*
 * Sends HTTP POST requests to a remote host on the given address and port: one streams a file's
 * bytes to "/play" with the file name in the query, the other posts an empty request to "/stop".
 * Each method fills a new LivePlayNativeResponse with the HTTP status code and message, which stay
 * -1 and null when no response arrives. A non-socket exception raised inside the request is stored
 * on the response object rather than thrown. The connection is disconnected in a finally block
 * whatever the outcome.
 */
package uk.co.mivavan.music.strumpypro;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

public class LivePlayUtils {

  public static LivePlayNativeResponse sendRemoteHostPlayRequest(String ipaddress, String port, File selectedfile) throws Exception {
    LivePlayNativeResponse nativeresp = new LivePlayNativeResponse();
    // A non-numeric port throws NumberFormatException here, before the try block, so it reaches
    // the caller instead of being stored on the response.
    int iport = Integer.parseInt(port);

    // Sent as Content-Length, so it must equal the bytes streamed below; File.length returns 0 for
    // a missing file.
    long length = selectedfile.length();

    // Only the name is URL-encoded, so the host reads it as the "file" parameter.
    String serverurl = "http://" + ipaddress + ":" + iport + "/play?file=" +
        URLEncoder.encode(selectedfile.getName(), "UTF-8");

    URL url = new URL(serverurl);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setUseCaches(false);

    // These keep -1 and null when the request fails before any status line is read.
    int ServerResponseCode = -1;
    String serverResponseMessage = null;

    try {
      conn.setConnectTimeout(5000);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setDoInput(true);

      conn.setRequestProperty("Accept-Encoding", "identity");
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      conn.setRequestProperty("Content-Length", String.valueOf(length));

      DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
      FileInputStream fis = new FileInputStream(selectedfile);

      // Read file
      int bytesRead = 0;
      // A 1 MiB buffer: a 2.5 MiB file is written in three chunks of 1, 1 and 0.5 MiB, then read
      // returns -1 and the loop ends.
      int bufferSize = 1024 * 1024;
      byte[] buffer = new byte[bufferSize];

      bytesRead = fis.read(buffer, 0, bufferSize);
      while (bytesRead > 0) {
        dos.write(buffer, 0, bytesRead);
        bytesRead = fis.read(buffer, 0, bufferSize);
      }
      dos.flush();
      dos.close();
      fis.close();

      // The request body has been closed, so this call completes the exchange and blocks until the
      // status line arrives.
      ServerResponseCode = conn.getResponseCode();
      serverResponseMessage = conn.getResponseMessage();

      // Any other status, such as 404, is thrown and then caught below, but the code and message
      // already read are still returned.
      if (ServerResponseCode == 200) {
        // Get response, contents are read and discarded
        InputStream is = new BufferedInputStream(conn.getInputStream());
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        boolean doloop = true;

        // The body is drained until readLine returns null at end of stream.
        while (doloop) {
          line = rd.readLine();
          if (line == null) {
            break;
          }
        }
        rd.close();
        rd.close();
        is.close();
      } else {
        throw new Exception("Server Request Failed: (" + ServerResponseCode + " - " + serverResponseMessage + ")");
      }
    } catch (Exception ex) {
      // The instanceof test also matches subclasses such as ConnectException, so refused or reset
      // connections leave no exception on the response and only the -1 code shows the failure.
      if ((ex instanceof SocketException) == false) {
        nativeresp.setException(ex);
      }
    } finally {
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception ex) {
          // noop
        }
      }
    }

    // Set after the finally block, so they are filled on success and failure alike.
    nativeresp.setServerResponse(ServerResponseCode);
    nativeresp.setServerMessage(serverResponseMessage);

    return nativeresp;
  }

  /**
   * Same result contract as the play request, but no body is written and a 20-second read timeout
   * bounds the wait for the reply.
   */
  public static LivePlayNativeResponse sendRemoteHostStopRequest(String ipaddress, String port) throws Exception {
    int iport = Integer.parseInt(port);
    LivePlayNativeResponse nativeresp = new LivePlayNativeResponse();

    String serverurl = "http://" + ipaddress + ":" + iport + "/stop";

    URL url = new URL(serverurl);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    int retCode = -1;
    String respMessage;

    try {
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(20000);
      conn.setRequestProperty("Content-Type", "binary/octet-stream");
      conn.setUseCaches(false);
      conn.setRequestMethod("POST");
      // getResponseCode below sends the bodiless POST and reads the reply.
      conn.connect();

      retCode = conn.getResponseCode();
      respMessage = conn.getResponseMessage();
    } catch (Exception ex) {
      if ((ex instanceof SocketException) == false) {
        nativeresp.setException(ex);
      }
      // The message is reset on failure, while retCode keeps any code already read, or -1.
      respMessage = null;
    } finally {
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception ex) {
          // noop
        }
      }
    }

    nativeresp.setServerResponse(retCode);
    nativeresp.setServerMessage(respMessage);

    return nativeresp;
  }
}
