/*
 * Stand-in for a Redis server with the search module's vector fields, which can't be had on this
 * machine (Debian's Redis has no search module, and its redis-redisearch has no vector fields).
 * A RESP2 server on 127.0.0.1, port REDIS_STUB_PORT (6379 by default), keeping its data in memory,
 * with only the commands that Jedis sends for this service: PING, CLIENT, AUTH (refused, as by a Redis
 * with no password set), GET, SET, HSET, HGET, DEL,
 * FT.CREATE (ON HASH, PREFIX, SCHEMA with TEXT, NUMERIC and VECTOR FLAT FLOAT32 COSINE fields),
 * FT.SEARCH with a "*=>[KNN k @field $param AS name]" query, and FT.DROPINDEX.
 * Run: java stubs/RedisStub.java
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedisStub {

    /** A search index: the key prefixes it covers and the name and size of its vector field. */
    record Index(List<String> prefixes, String vectorField, int dim) {}

    /** An error reply. */
    static class RedisError extends RuntimeException {
        RedisError(String message) {
            super(message);
        }
    }

    static final Pattern KNN = Pattern.compile("\\*=>\\[KNN (\\S+) @(\\S+) \\$(\\S+)(?: AS (\\S+))?\\]");

    // Keys, fields and values are kept as ISO-8859-1 strings, one char a byte, so binary values stay intact.
    static final Map<String, Object> data = new HashMap<>();
    static final Map<String, Index> indexes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getenv().getOrDefault("REDIS_STUB_PORT", "6379"));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Redis stand-in listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                Thread.ofVirtual().start(() -> serve(socket));
            }
        }
    }

    static void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream());
             OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
            List<String> command;
            while ((command = readCommand(in)) != null) {
                Object reply;
                try {
                    synchronized (data) {
                        reply = execute(command);
                    }
                } catch (RedisError e) {
                    reply = e;
                }
                write(out, reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    static List<String> readCommand(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return null;
        }
        int count = Integer.parseInt(line.substring(1));
        List<String> command = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int length = Integer.parseInt(readLine(in).substring(1));
            // Only RESP arrays of bulk strings are read here; unlike Redis, inline commands are
            // not understood.
            byte[] bytes = in.readNBytes(length + 2);
            command.add(new String(bytes, 0, length, StandardCharsets.ISO_8859_1));
        }
        return command;
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    static void write(OutputStream out, Object reply) throws IOException {
        switch (reply) {
            case null -> out.write("$-1\r\n".getBytes(StandardCharsets.ISO_8859_1));
            case RedisError e -> out.write(("-" + e.getMessage() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            case Status status -> out.write(("+" + status.text() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            case Integer n -> out.write((":" + n + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            case List<?> list -> {
                out.write(("*" + list.size() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                for (Object item : list) {
                    write(out, item);
                }
            }
            default -> {
                String s = reply.toString();
                out.write(("$" + s.length() + "\r\n" + s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> hash(String key) {
        Object value = data.get(key);
        if (value != null && !(value instanceof Map)) {
            throw new RedisError("WRONGTYPE Operation against a key holding the wrong kind of value");
        }
        return (Map<String, String>) value;
    }

    static Object execute(List<String> c) {
        String name = c.getFirst().toUpperCase();
        return switch (name) {
            case "PING" -> new Status("PONG");
            // Every CLIENT subcommand answers OK here, unlike Redis, where CLIENT ID, for example,
            // answers with an integer.
            case "CLIENT" -> new Status("OK");
            // AUTH always fails here, as in a Redis with no password set; a Redis that has a
            // password accepts the right one.
            case "AUTH" -> throw new RedisError("ERR AUTH <password> called without any password configured for the default user");
            case "SET" -> {
                // Options such as EX or NX are ignored here, unlike Redis, which honors them.
                data.put(c.get(1), c.get(2));
                yield new Status("OK");
            }
            case "GET" -> {
                Object value = data.get(c.get(1));
                if (value instanceof Map) {
                    throw new RedisError("WRONGTYPE Operation against a key holding the wrong kind of value");
                }
                yield value;
            }
            case "HSET" -> {
                Map<String, String> hash = hash(c.get(1));
                if (hash == null) {
                    hash = new LinkedHashMap<>();
                    data.put(c.get(1), hash);
                }
                int added = 0;
                // A trailing field without a value is skipped here, whereas Redis rejects the
                // whole command for a wrong number of arguments.
                for (int i = 2; i + 1 < c.size(); i += 2) {
                    added += hash.put(c.get(i), c.get(i + 1)) == null ? 1 : 0;
                }
                yield added;
            }
            case "HGET" -> {
                Map<String, String> hash = hash(c.get(1));
                yield hash == null ? null : hash.get(c.get(2));
            }
            case "DEL" -> {
                int removed = 0;
                for (String key : c.subList(1, c.size())) {
                    removed += data.remove(key) == null ? 0 : 1;
                }
                yield removed;
            }
            case "FT.CREATE" -> createIndex(c);
            case "FT.DROPINDEX" -> {
                // Only the index is removed. A DD argument is ignored, so hashes are never
                // deleted, unlike Redis, where DD deletes the indexed documents too.
                if (indexes.remove(c.get(1)) == null) {
                    throw new RedisError("Unknown Index name");
                }
                yield new Status("OK");
            }
            case "FT.SEARCH" -> search(c);
            default -> throw new RedisError("ERR unknown command '" + c.getFirst() + "'");
        };
    }

    /** A simple string reply, such as +OK. */
    record Status(String text) {}

    static Object createIndex(List<String> c) {
        if (indexes.containsKey(c.get(1))) {
            throw new RedisError("Index already exists");
        }
        List<String> prefixes = new ArrayList<>();
        int i = 2;
        while (!c.get(i).equalsIgnoreCase("SCHEMA")) {
            if (c.get(i).equalsIgnoreCase("PREFIX")) {
                int n = Integer.parseInt(c.get(i + 1));
                prefixes.addAll(c.subList(i + 2, i + 2 + n));
                i += 2 + n;
            } else {
                i++;
            }
        }
        String vectorField = null;
        int dim = 0;
        for (i++; i < c.size(); i++) {
            if (c.get(i).equalsIgnoreCase("VECTOR")) {
                vectorField = c.get(i - 1);
                // Only FLAT vectors are accepted here, whereas Redis also allows HNSW; TEXT and
                // NUMERIC fields are skipped without any checks.
                if (!c.get(i + 1).equalsIgnoreCase("FLAT")) {
                    throw new RedisError("Only FLAT vector fields are supported here");
                }
                int n = Integer.parseInt(c.get(i + 2));
                for (int a = i + 3; a < i + 3 + n; a += 2) {
                    String value = c.get(a + 1).toUpperCase();
                    switch (c.get(a).toUpperCase()) {
                        case "DIM" -> dim = Integer.parseInt(value);
                        case "TYPE" -> require(value.equals("FLOAT32"), "Only FLOAT32 vectors are supported here");
                        case "DISTANCE_METRIC" -> require(value.equals("COSINE"), "Only COSINE distance is supported here");
                        default -> throw new RedisError("Bad arguments for vector similarity FLAT index");
                    }
                }
                i += 2 + n;
            }
        }
        indexes.put(c.get(1), new Index(prefixes.isEmpty() ? List.of("") : prefixes, vectorField, dim));
        return new Status("OK");
    }

    static void require(boolean condition, String message) {
        if (!condition) {
            throw new RedisError(message);
        }
    }

    static Object search(List<String> c) {
        Index index = indexes.get(c.get(1));
        if (index == null) {
            throw new RedisError("Unknown Index name");
        }
        List<String> returnFields = null;
        String sortBy = null;
        boolean ascending = true;
        Map<String, String> params = new HashMap<>();
        for (int i = 3; i < c.size(); i++) {
            switch (c.get(i).toUpperCase()) {
                case "RETURN" -> {
                    int n = Integer.parseInt(c.get(i + 1));
                    returnFields = c.subList(i + 2, i + 2 + n);
                    i += 1 + n;
                }
                case "SORTBY" -> {
                    sortBy = c.get(++i);
                    if (i + 1 < c.size() && c.get(i + 1).matches("(?i)ASC|DESC")) {
                        ascending = c.get(++i).equalsIgnoreCase("ASC");
                    }
                }
                case "PARAMS" -> {
                    int n = Integer.parseInt(c.get(i + 1));
                    for (int p = i + 2; p < i + 2 + n; p += 2) {
                        params.put(c.get(p), c.get(p + 1));
                    }
                    i += 1 + n;
                }
                case "DIALECT" -> i++;
                // Any other argument, LIMIT included, is refused here. Redis accepts LIMIT and,
                // without it, returns at most ten documents, a cap this stub does not apply.
                default -> throw new RedisError("Unknown argument `" + c.get(i) + "`");
            }
        }
        Matcher knn = KNN.matcher(c.get(2));
        if (!knn.matches() || !knn.group(2).equals(index.vectorField())) {
            throw new RedisError("Syntax error: only \"*=>[KNN k @vector $blob AS name]\" queries are supported here");
        }
        String k = knn.group(1);
        int limit = Integer.parseInt(k.startsWith("$") ? params.get(k.substring(1)) : k);
        float[] query = toFloats(params.get(knn.group(3)), index.dim());
        require(query != null, "Error parsing vector similarity query: query vector blob size does not match");
        String scoreName = knn.group(4) == null ? "__" + index.vectorField() + "_score" : knn.group(4);

        // Every hash under the index's prefixes holding a vector of the right size, by cosine distance.
        List<Map.Entry<String, Double>> hits = new ArrayList<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> h
                    && index.prefixes().stream().anyMatch(entry.getKey()::startsWith)) {
                float[] vector = toFloats((String) h.get(index.vectorField()), index.dim());
                if (vector != null) {
                    hits.add(Map.entry(entry.getKey(), cosineDistance(query, vector)));
                }
            }
        }
        hits.sort(Map.Entry.comparingByValue());
        hits = new ArrayList<>(hits.subList(0, Math.min(limit, hits.size())));

        // Each hit's key with its fields and its distance under the score name.
        List<Map.Entry<String, Map<String, String>>> documents = new ArrayList<>();
        for (Map.Entry<String, Double> hit : hits) {
            Map<String, String> fields = new LinkedHashMap<>(hash(hit.getKey()));
            fields.put(scoreName, String.valueOf(hit.getValue()));
            documents.add(Map.entry(hit.getKey(), fields));
        }
        if (sortBy != null) {
            String field = sortBy.startsWith("@") ? sortBy.substring(1) : sortBy;
            Comparator<Map.Entry<String, Map<String, String>>> order =
                    (a, b) -> compareValues(a.getValue().get(field), b.getValue().get(field));
            documents.sort(ascending ? order : order.reversed());
        }
        List<Object> reply = new ArrayList<>();
        reply.add(documents.size());
        for (Map.Entry<String, Map<String, String>> document : documents) {
            reply.add(document.getKey());
            List<String> fields = new ArrayList<>();
            for (String field : returnFields == null ? document.getValue().keySet() : returnFields) {
                if (document.getValue().containsKey(field)) {
                    fields.add(field);
                    fields.add(document.getValue().get(field));
                }
            }
            reply.add(fields);
        }
        return reply;
    }

    /** Numbers compare as numbers, anything else as text. */
    static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException | NullPointerException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    static float[] toFloats(String blob, int dim) {
        if (blob == null || blob.length() != dim * 4) {
            return null;
        }
        float[] floats = new float[dim];
        ByteBuffer.wrap(blob.getBytes(StandardCharsets.ISO_8859_1)).order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer().get(floats);
        return floats;
    }

    static double cosineDistance(float[] a, float[] b) {
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return 1 - dot / Math.sqrt(normA * normB);
    }
}
