// Stand-in for the game's server (a game's server, so plain): an HTTP server on this machine. It hands
// out a social id and a session cookie, answers small game pages, the sound list and silent sound
// files, lists the fields of a posted form and checks purchases at game/shop/callback.
package stubs;

import android.util.Log;
import com.google.gson.Gson;
import fi.iki.elonen.NanoHTTPD;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer extends NanoHTTPD {

    public static final List<String> SOUNDS = Arrays.asList("bgm_title.wav", "bgm_battle.wav", "voice_hello.wav");

    /** A request as received: "GET /uri", header names in lower case, form fields. */
    public static class Request {
        public String line;
        public Map<String, String> headers;
        public Map<String, String> fields;
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Run on each request, as it arrives (lets a test look at the app while a page loads). */
    public volatile Runnable onRequest;
    /** Requests being answered now. */
    public final AtomicInteger busy = new AtomicInteger();
    private final AtomicInteger ids = new AtomicInteger(10000);

    public GameServer(int port) throws IOException {
        super("localhost", port);
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String host() {
        return "http://localhost:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        busy.incrementAndGet();
        try {
            return answer(session);
        } finally {
            busy.decrementAndGet();
        }
    }

    private Response answer(IHTTPSession session) {
        Request request = new Request();
        request.line = session.getMethod() + " " + session.getUri();
        request.headers = new HashMap<>(session.getHeaders());
        try {
            session.parseBody(new HashMap<>());
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
        }
        request.fields = new HashMap<>(session.getParms());
        requests.add(request);
        Log.i("GameServer", request.line + " " + request.fields + " id=" + request.headers.get("x-open-social-id")
                + " cookie=" + request.headers.get("cookie"));
        if (onRequest != null) onRequest.run();

        Response response = route(session.getMethod(), session.getUri().substring(1), request.fields);
        if (!request.headers.containsKey("x-open-social-id")) {
            response.addHeader("X-Open-Social-Id", String.valueOf(ids.incrementAndGet()));
        }
        String cookie = request.headers.get("cookie");
        if (cookie == null || cookie.isEmpty() || cookie.equals("null")) {
            response.addHeader("Set-Cookie", "session=s" + System.nanoTime() + "; Path=/");
        }
        return response;
    }

    private Response route(Method method, String path, Map<String, String> fields) {
        if (path.equals("assets/sound/list.txt")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, String.join("\n", SOUNDS));
        } else if (path.startsWith("assets/sound/") && SOUNDS.contains(path.substring(13))) {
            byte[] wav = silentWav();
            return newFixedLengthResponse(Response.Status.OK, "audio/wav", new java.io.ByteArrayInputStream(wav), wav.length);
        } else if (path.equals("game/shop/callback")) {
            Response response = page(path, "");
            response.addHeader("Status", purchaseValid(fields) ? "200" : "400");
            return response;
        } else if (path.startsWith("game/")) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                list.append("<li>").append(field.getKey()).append('=').append(field.getValue()).append("</li>");
            }
            return page(path, method == Method.POST ? "<ul>" + list + "</ul>" : "");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, "<html><body>404</body></html>");
    }

    // receipt: URL-safe base64 of the purchase JSON; valid when purchased (state 0) for this paymentId
    private static boolean purchaseValid(Map<String, String> fields) {
        try {
            String json = new String(Base64.getUrlDecoder().decode(fields.get("receipt")), StandardCharsets.UTF_8);
            Map<?, ?> purchase = new Gson().fromJson(json, Map.class);
            return ((Number) purchase.get("purchaseState")).intValue() == 0
                    && String.valueOf(purchase.get("developerPayload")).startsWith(fields.get("paymentId"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Response page(String path, String body) {
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML,
                "<html><body><h1>" + path + "</h1>" + body + "</body></html>");
    }

    // 0.1 s of 8 kHz 8-bit mono silence
    private static byte[] silentWav() {
        int samples = 800;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        return wav.array();
    }
}
