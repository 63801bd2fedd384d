/*
 * Stand-in for the game's online high-score server (the real one is not rebuilt here).
 * Run it as it is: java stubs/ScoreServer.java [port]   (default 8765, the port the JAD names)
 *
 * It speaks the protocol of ScoreSubmitter and GameEngine.handleResponse: a POST whose body holds
 * the request type (int), the portal code and the game code (UTF), then UTF key/value pairs XOR-ed with
 * the client's key. It keeps the submitted scores per score group in memory, best first.
 * Request type 1 (submit) is answered with event 1: the player's rank and the group's table;
 * type 2 (tables) with event 3: every group's table; anything it cannot read with event -1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
  static final byte[] KEY = "YOUR_SCORE_KEY".getBytes();
  static final Map<String, List<Object[]>> groups = new LinkedHashMap<>(); // group -> {name, score}, best first

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ScoreServer::handle);
    server.start();
    System.out.println("score server on http://localhost:" + port + "/");
  }

  static void handle(HttpExchange exchange) throws IOException {
    byte[] request = exchange.getRequestBody().readAllBytes();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      answer(request, out);
    } catch (Exception e) {
      bytes.reset();
      out.writeLong(0L);
      out.writeInt(-1);
    }
    exchange.sendResponseHeaders(200, bytes.size());
    try (OutputStream body = exchange.getResponseBody()) {
      body.write(bytes.toByteArray());
    }
  }

  static synchronized void answer(byte[] request, DataOutputStream out) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
    int type = in.readInt();
    String portal = in.readUTF();
    in.readUTF(); // game code
    int headerSize = request.length - in.available();
    for (int i = headerSize; i < request.length; i++) request[i] ^= KEY[i % KEY.length];
    Map<String, String> params = new HashMap<>();
    while (in.available() > 0) params.put(in.readUTF(), in.readUTF());
    int returned = Integer.parseInt(params.getOrDefault("ap-numReturnedScores", "10"));
    out.writeLong(portal.hashCode());
    if (type == 1) {
      String group = params.get("scoreGroup");
      int score = Integer.parseInt(params.get("score"));
      List<Object[]> table = groups.computeIfAbsent(group, g -> new ArrayList<>());
      int rank = 0;
      while (rank < table.size() && (Integer) table.get(rank)[1] >= score) rank++;
      table.add(rank, new Object[] { params.get("playerName"), score });
      out.writeInt(1);
      out.writeInt(rank + 1);
      writeTable(out, group, table, returned);
    } else if (type == 2) {
      out.writeInt(3);
      out.writeInt(0);
      out.writeInt(groups.size());
      for (Map.Entry<String, List<Object[]>> group : groups.entrySet()) writeTable(out, group.getKey(), group.getValue(), returned);
    } else {
      out.writeInt(-1);
    }
  }

  static void writeTable(DataOutputStream out, String group, List<Object[]> table, int returned) throws IOException {
    int count = Math.min(Math.min(returned, 10), table.size());
    out.writeUTF(group);
    out.writeInt(count);
    for (int i = 0; i < count; i++) {
      out.writeUTF((String) table.get(i)[0]);
      out.writeUTF(String.valueOf(table.get(i)[1]));
    }
  }
}
