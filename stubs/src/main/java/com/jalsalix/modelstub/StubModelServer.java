// Stand-in for a local language-model server (no model can be had on these machines). It serves
// the part of Ollama's generate API that AGR's Hogan client uses, POST /api/generate with streamed
// JSON lines, answering from a reply file that the person running it writes. It is not a model.
//
// The reply file: each entry starts with a line ">>> pattern" (a Java regular expression, found
// anywhere in the prompt, case ignored); the lines after it are the thinking, then a line "---",
// then the reply text. The first entry whose pattern matches is streamed piece by piece (a word
// and the space after it), "thinking" lines first when the request asks to think, then "response"
// lines, at most options.num_predict pieces, with a pause between pieces (system property
// modelstub.pauseMillis, default 60). No match is an HTTP 404 naming the prompt's start.
package com.jalsalix.modelstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class StubModelServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private record Entry(Pattern pattern, String thinking, String reply) { }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StubModelServer <port> <reply file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]),
                Long.getLong("modelstub.pauseMillis", 60));
        System.out.println("Stand-in model server on http://localhost:" + server.getAddress().getPort()
                + " answering from " + args[1]);
    }

    /** Serves the reply file on the loopback port (0: a free one) until the server is stopped. */
    public static HttpServer start(int port, Path replyFile, long pauseMillis) throws IOException {
        List<Entry> entries = read(Files.readAllLines(replyFile, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/generate", ex -> {
            try (ex) {
                generate(ex, entries, pauseMillis);
            } catch (IOException e) {
                // the client went away mid-reply
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "model-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static List<Entry> read(List<String> lines) {
        List<Entry> entries = new ArrayList<>();
        String pattern = null;
        StringBuilder thinking = new StringBuilder();
        StringBuilder text = new StringBuilder();
        boolean inReply = false;
        lines = new ArrayList<>(lines);
        lines.add(">>> ");
        for (String line : lines) {
            if (line.startsWith(">>> ")) {
                if (pattern != null)
                    entries.add(new Entry(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
                            thinking.toString().strip(), text.toString().strip()));
                pattern = line.substring(4).strip();
                thinking.setLength(0);
                text.setLength(0);
                inReply = false;
            } else if (line.equals("---") && !inReply) {
                inReply = true;
            } else if (pattern != null) {
                (inReply ? text : thinking).append(line).append('\n');
            }
        }
        return entries;
    }

    private static void generate(HttpExchange ex, List<Entry> entries, long pauseMillis) throws IOException {
        JsonNode request = JSON.readTree(ex.getRequestBody());
        String prompt = request.path("prompt").asText("");
        Entry entry = entries.stream().filter(e -> e.pattern().matcher(prompt).find()).findFirst().orElse(null);
        if (entry == null) {
            String start = prompt.length() > 60 ? prompt.substring(0, 60) + "…" : prompt;
            byte[] error = JSON.writeValueAsBytes(
                    Map.of("error", "no entry of the reply file matches the prompt \"" + start + "\""));
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(404, error.length);
            ex.getResponseBody().write(error);
            return;
        }
        String model = request.path("model").asText("");
        int budget = request.path("options").path("num_predict").asInt(Integer.MAX_VALUE);
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        List<String[]> pieces = new ArrayList<>();
        if (request.path("think").asBoolean(false))
            for (String p : entry.thinking().split("(?<=\\s)"))
                pieces.add(new String[] {"thinking", p});
        for (String p : entry.reply().split("(?<=\\s)"))
            pieces.add(new String[] {"response", p});
        for (String[] piece : pieces.subList(0, Math.min(budget, pieces.size()))) {
            if (piece[1].isEmpty())
                continue;
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("model", model);
            line.put("response", piece[0].equals("response") ? piece[1] : "");
            if (piece[0].equals("thinking"))
                line.put("thinking", piece[1]);
            line.put("done", false);
            write(out, line);
            try {
                Thread.sleep(pauseMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        write(out, Map.of("model", model, "response", "", "done", true));
    }

    private static void write(OutputStream out, Map<String, Object> line) throws IOException {
        out.write(JSON.writeValueAsBytes(line));
        out.write('\n');
        out.flush();
    }
}
