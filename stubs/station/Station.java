package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station's servers, which can't be had here: a plain HTTP/1.0 server on
 * localhost, port 8000 (the port the app's station resources name). It serves each station's
 * endless WAV stream (silence, 8 kHz mono 16-bit), with ICY metadata when the player asks for it
 * and the station has tracks; the admin page (link_web4, "<br>Artist - Title<br>"); the cover
 * JSON (urlsAlbumArt) and the cover image it names. The tracks come from playlist.txt beside this
 * file and move on every few seconds (system property station.trackSeconds, 10 by default); the
 * admin page and the cover follow the first station's current track. Plain sockets, since a
 * station sends the lower-case "icy-metaint" header that the player looks up, and the JDK's
 * HttpServer would capitalize it.
 */
public final class Station {
    private static final int PORT = 8000;
    private static final int BYTES_PER_SECOND = 8000 * 2;
    private static final int METAINT = BYTES_PER_SECOND;
    private static final Path HOME = Paths.get("stubs", "station");
    private static Station running;

    private final Map<String, List<String>> tracks = new LinkedHashMap<>();
    private final String first;
    private final byte[] cover;
    private final long startedAt = System.currentTimeMillis();
    private final long trackMillis = 1000L * Integer.getInteger("station.trackSeconds", 10);

    /** Starts the station once per process; later calls return the one running. */
    public static synchronized Station start() throws IOException {
        if (running == null) {
            running = new Station();
        }
        return running;
    }

    private Station() throws IOException {
        for (String line : Files.readAllLines(HOME.resolve("playlist.txt"), StandardCharsets.UTF_8)) {
            int equals = line.indexOf('=');
            if (!line.startsWith("#") && equals > 0) {
                String list = line.substring(equals + 1).trim();
                tracks.put(line.substring(0, equals).trim(),
                        list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split("\\|")));
            }
        }
        first = tracks.keySet().iterator().next();
        cover = Files.readAllBytes(HOME.resolve("capa.png"));
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        ExecutorService threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "station");
            thread.setDaemon(true);
            return thread;
        });
        threads.execute(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    threads.execute(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** The first station's current track, "Artist - Title". */
    public String currentTrack() {
        return currentTrack(first);
    }

    private String currentTrack(String station) {
        List<String> list = tracks.get(station);
        if (list.isEmpty()) {
            return null;
        }
        return list.get((int) ((System.currentTimeMillis() - startedAt) / trackMillis % list.size())).trim();
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = URI.create(in.readLine().split(" ")[1]).getPath();
            boolean icyAsked = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icyAsked |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = socket.getOutputStream();
            String track = currentTrack();
            if (path.equals("/admin")) {
                respond(out, "text/html; charset=ISO-8859-1", ("<br>" + track + "<br>").getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/capa.json")) {
                String image = track == null ? ""
                        : "http://localhost:" + PORT + "/capa/" + URLEncoder.encode(track, "UTF-8") + ".png";
                respond(out, "application/json",
                        ("{\"data\":[{\"track\":{\"imageurl\":\"" + image + "\"}}]}").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/capa/")) {
                respond(out, "image/png", cover);
            } else if (tracks.containsKey(path.substring(1))) {
                stream(out, path.substring(1), icyAsked && currentTrack(path.substring(1)) != null);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // The player hung up, or the request was not one this station answers.
        }
    }

    private static void respond(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /** Silence in real time after a 3 s head start; with ICY, a metadata block every METAINT bytes. */
    private void stream(OutputStream out, String station, boolean icy) throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "")
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(BYTES_PER_SECOND / 2).putInt(BYTES_PER_SECOND)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        int untilMeta = write(out, header.array(), icy, METAINT, station);
        untilMeta = write(out, new byte[3 * BYTES_PER_SECOND], icy, untilMeta, station);
        byte[] tenth = new byte[BYTES_PER_SECOND / 10];
        while (true) {
            untilMeta = write(out, tenth, icy, untilMeta, station);
            out.flush();
            Thread.sleep(100);
        }
    }

    private int write(OutputStream out, byte[] data, boolean icy, int untilMeta, String station) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            int count = icy ? Math.min(untilMeta, data.length - offset) : data.length - offset;
            out.write(data, offset, count);
            offset += count;
            untilMeta -= count;
            if (icy && untilMeta == 0) {
                byte[] text = ("StreamTitle='" + currentTrack(station) + "';").getBytes(StandardCharsets.UTF_8);
                byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                block[0] = (byte) ((block.length - 1) / 16);
                System.arraycopy(text, 0, block, 1, text.length);
                out.write(block);
                untilMeta = METAINT;
            }
        }
        return untilMeta;
    }
}
