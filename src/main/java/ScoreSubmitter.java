import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreSubmitter implements Runnable {
  public String url, gameToken, portalCode, scoreGroup = "score", playerName, scoreValue;
  public int requestType, headerSize;
  public byte[] requestBody;
  public Hashtable extraParams = new Hashtable();

  public ScoreSubmitter(final String url, final int requestType, final String gameToken, final String portalCode) {
    this.url = url;
    this.requestType = requestType;
    this.gameToken = gameToken;
    this.portalCode = portalCode;
  }

  /**
   * Layout: an int requestType, a UTF portalCode, a UTF gameToken, then pairs of UTF key and
   * value. Any exception, including writeUTF of a null field, is swallowed and nothing is sent.
   * The network work runs on its own thread.
   */
  public void send() {
    try {
      final long startTime = System.currentTimeMillis();
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      final DataOutputStream out = new DataOutputStream(bout);
      // Write the main header
      out.writeInt(requestType);
      out.writeUTF(portalCode);
      out.writeUTF(gameToken);
      // Remember the place where the headers end and the body starts
      headerSize = bout.size();
      // Write the body parameters
      switch (requestType) {
        case 1:
        case 101:
          // Only request types 1 and 101 carry the player name, group and score.
          out.writeUTF("playerName");
          out.writeUTF(playerName);
          out.writeUTF("scoreGroup");
          out.writeUTF(scoreGroup);
          out.writeUTF("score");
          out.writeUTF(scoreValue);
          break;
      }
      out.writeUTF("ap-numReturnedScores");
      out.writeUTF("5");
      out.writeUTF("requestId");
      // The request id is the send time in milliseconds.
      out.writeUTF("" + startTime);
      // Write all the extended parameters
      final Enumeration e = extraParams.keys();
      // Hashtable gives no fixed key order, so the order of the extra pairs can vary.
      while (e.hasMoreElements()) {
        final String key = (String) e.nextElement();
        final String value = (String) extraParams.get(key);
        out.writeUTF(key);
        out.writeUTF(value);
      }
      // Save the bytes to the byte array of the connection
      requestBody = bout.toByteArray();
      // Send the request over HTTP
      new Thread(this).start();
    } catch (final Exception ex) {
    }
  }

  public void run() {
    // Contact the server and send the request
    HttpConnection conn = null;
    byte[] response = null;
    try {
      // Open a connection to the server
      conn = (HttpConnection) Connector.open(url);
      // Do we have an encoding key?
      final String encodingKey = "YOUR_SCORE_KEY";
      // Each body byte is XORed with keyBytes[i % length]. i counts from the start of the whole
      // buffer, so which key byte applies depends on headerSize.
      if (encodingKey != null && encodingKey.length() > 0) {
        final byte[] keyBytes = encodingKey.getBytes();
        for (int i = headerSize; i < requestBody.length; i++) {
          requestBody[i] ^= keyBytes[i % keyBytes.length];
        }
      }
      // Set the request method
      conn.setRequestMethod(HttpConnection.POST);
      // Content-Length counts the header as well as the body.
      conn.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
      conn.setRequestProperty("Connection", "close");
      // Write the headers and the request body
      final OutputStream out = conn.openOutputStream();
      out.write(requestBody);
      out.close();
      // Open the input stream
      final DataInputStream in = conn.openDataInputStream();
      // Throw an exception if the response code is not 200 OK
      final int responseCode = conn.getResponseCode();
      // Any code other than 200 skips the read and leaves response null.
      if (responseCode != HttpConnection.HTTP_OK) {
        throw new Exception("Server error: " + responseCode);
      }
      // Read from the input stream to a byte array
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) != -1) {
        bout.write(c);
      }
      // Save the read bytes to a buffer
      response = bout.toByteArray();
      bout.close();
      in.close();
    } catch (final Exception ex) {
      ex.printStackTrace();
    } finally { // Always close the connection
      if (conn != null) {
        try {
          conn.close();
        } catch (final Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    // Also called after a failure, with a null response.
    GameEngine.instance.handleResponse(response);
  }
}
