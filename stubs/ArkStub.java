/*
 * Stand-in for the Volcengine Ark embeddings API, which can't be reached from this machine.
 * An HTTP server on 127.0.0.1, port ARK_STUB_PORT (8765 by default), answering what the Ark Java SDK
 * sends: POST /api/v3/embeddings with {"model": ..., "input": [texts]} and a Bearer key. Each text's
 * vector is computed by the served Chinese embedding model bge-small-zh-v1.5 (512 values a text),
 * which runs in this process; whatever the model id asked for, that model answers.
 * Run: java -cp "$(cat stubs/target/classpath)" stubs/ArkStub.java (stubs/start.sh does it).
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.bgesmallzhv15q.BgeSmallZhV15QuantizedEmbeddingModel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArkStub {

    static final ObjectMapper JSON = new ObjectMapper();
    static final EmbeddingModel MODEL = new BgeSmallZhV15QuantizedEmbeddingModel();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getenv().getOrDefault("ARK_STUB_PORT", "8765"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/api/v3/embeddings", ArkStub::embeddings);
        server.start();
        System.out.println("Ark stand-in listening on 127.0.0.1:" + port);
    }

    static void embeddings(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod()) || authorization == null || !authorization.startsWith("Bearer ")) {
                reply(exchange, 401, Map.of("error", Map.of("code", "AuthenticationError", "message", "a POST with a Bearer key is required")));
                return;
            }
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            List<String> texts = new ArrayList<>();
            JsonNode input = request.path("input");
            if (input.isTextual()) {
                texts.add(input.asText());
            } else {
                input.forEach(text -> texts.add(text.asText()));
            }
            if (texts.isEmpty() || texts.stream().anyMatch(String::isBlank)) {
                reply(exchange, 400, Map.of("error", Map.of("code", "InvalidParameter", "message", "input texts must not be blank")));
                return;
            }
            List<Map<String, Object>> data = new ArrayList<>();
            int tokens = 0;
            for (int i = 0; i < texts.size(); i++) {
                data.add(Map.of("object", "embedding", "index", i, "embedding", MODEL.embed(texts.get(i)).content().vectorAsList()));
                tokens += texts.get(i).length();
            }
            reply(exchange, 200, Map.of("object", "list", "data", data, "model", request.path("model").asText(),
                    "usage", Map.of("prompt_tokens", tokens, "total_tokens", tokens)));
        }
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
