// Stand-in for the game server, for the launcher and the tests: a small HTTP server on 127.0.0.1 that
// answers the app's calls. game/manageapi/filelist lists the files in sound/ and serves them,
// game/manageapi/productlist answers products.txt as {sku: product id}, game/shop/callback checks that a
// receipt and a paymentId were posted (header Status 200, else 400) and gives a client without
// X-Open-Social-Id an id and a session cookie; game/top/index and game/shop/buyfinish are plain pages.
// It writes header names as given (Set-Cookie, X-Open-Social-Id), as a web server does.
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    /** The last request to each path: its head, a blank line and its body. */
    public final Map<String, String> received = new ConcurrentHashMap<>();
    /**
     * Created unbound so that address reuse can be set before bind, where it takes effect.
     */
    private final ServerSocket serverSocket = new ServerSocket();
    /**
     * incrementAndGet hands out 1001 first, then 1002 and so on.
     */
    private final AtomicInteger socialIds = new AtomicInteger(1000);
    private final File soundDir;

    public GameServer(int port) throws IOException, URISyntaxException {
        // File(URI) accepts only file: URIs, so sound must be a directory on disk.
        soundDir = new File(GameServer.class.getResource("sound").toURI());
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this::serve, "GameServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        // This makes the blocked accept throw, which serve catches; isClosed is then true and the
        // loop exits.
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            // try-with-resources closes the socket after each answer, matching the Connection:
            // close reply.
            try (Socket socket = serverSocket.accept()) {
                answer(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException | RuntimeException e) {
                // the client went away or sent no request, or the server was stopped
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder();
        int length = 0;
        boolean hasSocialId = false;
        // readLine gives an empty string at end of stream too, so a client that hangs up mid-head
        // still ends the loop.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            head.append(line).append('\n');
            // The request line has no colon, so indexOf is -1 and Math.max makes its name empty
            // instead of throwing.
            String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                // A value that is not a number throws NumberFormatException, which serve swallows
                // without a reply.
                length = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            }
            hasSocialId |= name.equalsIgnoreCase("X-Open-Social-Id");
        }
        // readNBytes returns fewer bytes if the stream ends early; with no Content-Length the body
        // is empty.
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        // Keeps the target from the request line without the leading slash or query. For example
        // "GET /game/top/index?x=1 HTTP/1.1" gives game/top/index; an empty head throws here.
        String path = head.toString().split(" ")[1].replaceFirst("^/", "").replaceFirst("\\?.*", "");
        // A later request to the same path replaces the earlier entry.
        received.put(path, head + "\n" + body);

        String status = "200 OK", headers = "Content-Type: text/html; charset=utf-8\r\n";
        byte[] content;
        if (path.equals("game/manageapi/filelist")) {
            StringBuilder list = new StringBuilder();
            for (String name : soundDir.list()) {
                // For a.wav and b.wav this yields ["sound/a.wav","sound/b.wav"].
                list.append(list.length() == 0 ? "[" : ",").append("\"sound/").append(name).append('"');
            }
            content = list.append(']').toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("sound/") && new File(soundDir, path.substring(6)).isFile()) {
            content = Files.readAllBytes(new File(soundDir, path.substring(6)).toPath());
            headers = "Content-Type: audio/wav\r\n";
        } else if (path.equals("game/manageapi/productlist")) {
            StringBuilder list = new StringBuilder();
            Scanner products = new Scanner(GameServer.class.getResourceAsStream("products.txt"), "UTF-8");
            // Tokens are whitespace-separated and taken in pairs, so the lines "gem1 p.gem1"
            // become {"gem1":"p.gem1"}. An odd count throws NoSuchElementException.
            while (products.hasNext()) {
                list.append(list.length() == 0 ? "{" : ",")
                        .append('"').append(products.next()).append("\":\"").append(products.next()).append('"');
            }
            content = list.append('}').toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("game/shop/callback")) {
            Map<String, String> params = new ConcurrentHashMap<>();
            for (String pair : body.split("&")) {
                // The limit 2 keeps any '=' inside the value; values are not URL-decoded.
                String[] nameValue = pair.split("=", 2);
                // An empty value or the literal null counts as absent, so
                // "receipt=null&paymentId=7" is rejected with 400.
                if (nameValue.length == 2 && !nameValue[1].isEmpty() && !nameValue[1].equals("null")) {
                    params.put(nameValue[0], nameValue[1]);
                }
            }
            boolean valid = params.containsKey("receipt") && params.containsKey("paymentId");
            // This header is separate from the HTTP status line, which stays 200 OK.
            headers += "Status: " + (valid ? "200" : "400") + "\r\n";
            if (!hasSocialId) {
                // Every callback lacking the header gets a fresh id and session.
                headers += "X-Open-Social-Id: " + socialIds.incrementAndGet() + "\r\n"
                        + "Set-Cookie: session=" + UUID.randomUUID() + "; Path=/; HttpOnly\r\n";
            }
            content = (valid ? "OK" : "NG").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("game/top/index") || path.equals("game/shop/buyfinish")) {
            content = ("<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
        } else {
            status = "404 Not Found";
            content = new byte[0];
        }
        // Content-Length counts the content bytes, not characters.
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + content.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the line is consumed; the body then starts at
        // the right byte. Carriage returns are dropped.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        // Decoding after the whole line is collected keeps multi-byte UTF-8 characters intact.
        return line.toString(StandardCharsets.UTF_8);
    }
}
