/*
 * Stand-in for the live-play host: the program on another machine that plays what the app sends
 * in live-play mode. It is not the real host; it stands in for it on this machine so that the
 * app's live-play path can run.
 *
 *   java stubs/LivePlayHost.java PORT      (PORT 0 takes a free port)
 *
 * POST /play?file=<name>    body: a standard MIDI file. Prints what it received and answers 200.
 * POST /stop                Prints that it stopped and answers 200.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

public class LivePlayHost {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/play", LivePlayHost::play);
        server.createContext("/stop", LivePlayHost::stop);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void play(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getRawQuery();
        String name = query == null || !query.startsWith("file=") ? "" : URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
        String reply;
        try {
            Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(body));
            int notes = 0;
            for (Track track : sequence.getTracks())
                for (int i = 0; i < track.size(); i++) {
                    byte[] message = track.get(i).getMessage().getMessage();
                    if ((message[0] & 0xF0) == 0x90 && message[2] != 0)
                        notes++;
                }
            reply = "playing " + name + ": tracks " + sequence.getTracks().length + ", ticks " + sequence.getTickLength()
                    + ", seconds " + sequence.getMicrosecondLength() / 1000000.0 + ", notes " + notes;
        } catch (Exception e) {
            reply = "not a MIDI file " + name + ": " + e;
        }
        System.out.println(reply);
        answer(exchange, reply);
    }

    private static void stop(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        System.out.println("stopped");
        answer(exchange, "stopped");
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
