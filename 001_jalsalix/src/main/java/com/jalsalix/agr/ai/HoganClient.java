/*
 * Sends one prompt per ask as a streamed generate request and reads the reply line by line, each
 * line a JSON object whose error, thinking, response and done fields are handled in that order;
 * response pieces are both passed on and gathered into the returned string. The open connection is
 * kept in current so that stop, called from another thread, can disconnect it, and stopped then
 * turns the resulting IOException into a stop message. Fields are volatile because configure,
 * setOnThought and stop may run on threads other than the one inside ask.
 */
package com.jalsalix.agr.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Hogan's model: a local model server speaking Ollama's generate API ({@code POST
 * <server>/api/generate}, streamed JSON lines). The thinking goes to the thought listener, the
 * reply to {@code onToken}. {@link #stop()} cuts the reply being read.
 */
public final class HoganClient implements HoganLoop.Turn {
    private static final ObjectMapper JSON = new ObjectMapper();

    private volatile String server;
    private volatile String model;
    /**
     * Starts as a no-op, so thinking from asks made before setOnThought is dropped.
     */
    private volatile Consumer<String> onThought = piece -> { };
    private volatile HttpURLConnection current;
    private volatile boolean stopped;

    public HoganClient(String server, String model) {
        configure(server, model);
    }

    public void configure(String server, String model) {
        // Trailing slashes are removed so that appending /api/generate gives a single slash; a
        // server ending in two slashes loses both.
        this.server = server.replaceAll("/+$", "");
        this.model = model;
    }

    public void setOnThought(Consumer<String> onThought) {
        this.onThought = onThought;
    }

    @Override
    public String ask(String systemPrompt, String prompt, int maxTokens) throws Exception {
        return ask(systemPrompt, prompt, maxTokens, token -> { });
    }

    @Override
    public String ask(String systemPrompt, String prompt, int maxTokens, Consumer<String> onToken) throws Exception {
        // The request streams, turns thinking on and caps output at maxTokens through num_predict.
        // The server is read once into where, so a configure during the call changes neither the
        // URL nor the error messages. stopped is reset first, so a Stop before this ask began does
        // not cancel it.
        ObjectNode body = JSON.createObjectNode().put("model", this.model);
        if (systemPrompt != null)
            body.put("system", systemPrompt);
        body.put("prompt", prompt).put("stream", true).put("think", true);
        body.putObject("options").put("num_predict", maxTokens);

        String where = this.server;
        this.stopped = false;
        StringBuilder reply = new StringBuilder();
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(where + "/api/generate").toURL().openConnection();
            this.current = c;
            // Only connecting is limited to five seconds; no read timeout is set, so a server that
            // stays silent is ended only by stop.
            c.setConnectTimeout(5000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                JSON.writeValue(out, body);
            }
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                InputStream err = c.getErrorStream();
                String text = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
                throw new Exception("The model server at " + where + " answered HTTP " + status + ": " + text.strip());
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    JsonNode piece = JSON.readTree(line);
                    if (piece.hasNonNull("error"))
                        throw new Exception("The model server at " + where + " reported: " + piece.get("error").asText());
                    String thinking = piece.path("thinking").asText("");
                    if (!thinking.isEmpty())
                        this.onThought.accept(thinking);
                    String token = piece.path("response").asText("");
                    if (!token.isEmpty()) {
                        reply.append(token);
                        onToken.accept(token);
                    }
                    // A done piece ends reading even if the server keeps the stream open.
                    if (piece.path("done").asBoolean(false))
                        break;
                }
            }
        } catch (IOException e) {
            // After stop, the disconnect surfaces as an IOException here and is reported as
            // stopped rather than unreachable. A server-reported error is a plain Exception, so it
            // passes through this catch unchanged.
            if (this.stopped)
                throw new IOException("The reply was stopped.", e);
            throw new IOException("The model server at " + where + " could not be reached: " + e, e);
        } finally {
            // Cleared however ask ends, so a later stop has no connection left to disconnect.
            this.current = null;
        }
        return reply.toString();
    }

    /** Cuts the reply being read, if any; its ask throws. */
    public void stop() {
        // Set before disconnecting so the reader's IOException already sees it.
        this.stopped = true;
        HttpURLConnection c = this.current;
        if (c != null)
            c.disconnect();
    }
}
