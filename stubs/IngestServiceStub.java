// A stand-in for the Snowflake Streaming Ingest service, for local runs and tests. It answers the
// calls that the ingest SDK's client makes over plain HTTP on loopback, keeps tables, channels,
// persisted sequencers and offset tokens, and committed rows per table in memory, and does not
// check the sign-in token. Start: java -cp <jar with Jackson> IngestServiceStub.java PORT TABLES_FILE
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests are parsed as JSON and answered under a lock on the class by a switch on their path,
 * with HTTP status 200 and the outcome carried in status_code. Opening a channel raises its client
 * sequencer, and registering blobs stores the row sequencer and offset token that the status call
 * later reports. Rows are counted only from each chunk's eps statistics, and no blob file in the
 * stage folder is read.
 */
public class IngestServiceStub {
    private static final ObjectMapper mapper = new ObjectMapper();

    static class Channel {
        long clientSequencer;
        long rowSequencer;
        String offsetToken;
    }

    // Table key DATABASE.SCHEMA.TABLE -> its columns, as read from the tables file.
    static JsonNode tables;
    static final Map<String, Long> committedRows = new HashMap<>();
    // Channel key DATABASE.SCHEMA.TABLE.CHANNEL -> what is persisted for it.
    static final Map<String, Channel> channels = new HashMap<>();
    static String stageFolder;

    public static void main(String[] args) throws IOException {
        tables = mapper.readTree(new File(args[1]));
        stageFolder = Files.createTempDirectory("ingest-stub-stage").toAbsolutePath().toString();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/", IngestServiceStub::handle);
        server.start();
        System.out.println("Ingest service stand-in listening on " + server.getAddress() + ", stage " + stageFolder);
    }

    static String tableKey(JsonNode n) {
        return (n.path("database").asText() + "." + n.path("schema").asText() + "."
                + n.path("table").asText()).toUpperCase();
    }

    static void handle(HttpExchange exchange) throws IOException {
        ObjectNode response = mapper.createObjectNode();
        try {
            JsonNode request = mapper.readTree(exchange.getRequestBody());
            synchronized (IngestServiceStub.class) {
                answer(exchange.getRequestURI().getPath(), request, response);
            }
        } catch (RuntimeException e) {
            response.put("status_code", 1).put("message", e.toString());
        }
        byte[] body = mapper.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answer(String path, JsonNode request, ObjectNode response) {
        response.put("status_code", 0).put("message", "Success");
        switch (path) {
            case "/v1/streaming/client/configure/":
                response.put("prefix", "stub").put("deployment_id", 1);
                response.putObject("stage_location").put("locationType", "LOCAL_FS")
                        .put("location", stageFolder).put("path", "");
                break;
            case "/v1/streaming/channels/open/":
                openChannel(request, response);
                break;
            case "/v1/streaming/channels/write/blobs/":
                registerBlobs(request, response);
                break;
            case "/v1/streaming/channels/status/":
                ArrayNode statuses = response.putArray("channels");
                for (JsonNode c : request.path("channels")) {
                    Channel channel = channels.get(tableKey(c) + "." + c.path("channel_name").asText().toUpperCase());
                    ObjectNode status = statuses.addObject();
                    if (channel == null) {
                        status.put("status_code", 1);
                    } else {
                        status.put("status_code", 0).put("persisted_offset_token", channel.offsetToken)
                                .put("persisted_client_sequencer", channel.clientSequencer)
                                .put("persisted_row_sequencer", channel.rowSequencer);
                    }
                }
                break;
            case "/v1/streaming/channels/drop/":
                String name = request.path("channel").asText();
                channels.remove(tableKey(request) + "." + name.toUpperCase());
                System.out.println("Dropped channel " + name + " of " + tableKey(request));
                response.put("channel", name).put("database", request.path("database").asText())
                        .put("schema", request.path("schema").asText()).put("table", request.path("table").asText());
                break;
            case "/telemetry/send/sessionless":
                break;
            default:
                response.put("status_code", 1).put("message", "Unknown call " + path);
        }
    }

    static void openChannel(JsonNode request, ObjectNode response) {
        String key = tableKey(request);
        String name = request.path("channel").asText();
        JsonNode columns = tables.get(key);
        if (columns == null) {
            response.put("status_code", 1).put("message", "Table " + key + " does not exist");
            return;
        }
        Channel channel = channels.computeIfAbsent(key + "." + name.toUpperCase(), k -> new Channel());
        channel.clientSequencer++;
        byte[] encryptionKey = new byte[32];
        new SecureRandom().nextBytes(encryptionKey);
        response.put("channel", name).put("database", request.path("database").asText())
                .put("schema", request.path("schema").asText()).put("table", request.path("table").asText())
                .put("client_sequencer", channel.clientSequencer).put("row_sequencer", channel.rowSequencer)
                .put("offset_token", channel.offsetToken)
                .put("encryption_key", Base64.getEncoder().encodeToString(encryptionKey))
                .put("encryption_key_id", channel.clientSequencer);
        ArrayNode tableColumns = response.putArray("table_columns");
        int ordinal = 0;
        for (JsonNode c : columns) {
            ObjectNode column = tableColumns.addObject().put("name", c.path("name").asText().toUpperCase())
                    .put("type", c.path("type").asText()).put("nullable", c.path("nullable").asBoolean())
                    .put("ordinal", ++ordinal);
            // Any type other than NUMBER is described as a text column, and NUMBER always as
            // precision 38 and scale 0, whereas the real service reports each column's declared
            // type.
            if (c.path("type").asText().equals("NUMBER")) {
                column.put("logical_type", "FIXED").put("physical_type", "SB16").put("precision", 38).put("scale", 0);
            } else {
                column.put("logical_type", "TEXT").put("physical_type", "LOB").put("length", 16777216)
                        .put("byte_length", 16777216);
            }
        }
        System.out.println("Opened channel " + name + " on " + key + ", client sequencer " + channel.clientSequencer);
    }

    static void registerBlobs(JsonNode request, ObjectNode response) {
        ArrayNode blobs = response.putArray("blobs");
        for (JsonNode blob : request.path("blobs")) {
            ArrayNode chunks = blobs.addObject().putArray("chunks");
            for (JsonNode chunk : blob.path("chunks")) {
                String key = tableKey(chunk);
                long rows = chunk.path("eps").path("rows").asLong();
                committedRows.merge(key, rows, Long::sum);
                ArrayNode answered = chunks.addObject().put("database", chunk.path("database").asText())
                        .put("schema", chunk.path("schema").asText()).put("table", chunk.path("table").asText())
                        .putArray("channels");
                for (JsonNode c : chunk.path("channels")) {
                    String name = c.path("channel_name").asText();
                    Channel channel = channels.get(key + "." + name.toUpperCase());
                    ObjectNode status = answered.addObject().put("channel", name)
                            .put("client_sequencer", c.path("client_sequencer").asLong());
                    if (channel == null) {
                        status.put("status_code", 1);
                        continue;
                    }
                    // The client sequencer sent with the chunk is only echoed back and never
                    // compared with the channel's current one, so a write from a channel that has
                    // since been reopened is still accepted, unlike the real service, which
                    // rejects writes from a stale channel.
                    channel.rowSequencer = c.path("row_sequencer").asLong();
                    channel.offsetToken = c.path("offset_token").isNull() ? null : c.path("offset_token").asText();
                    status.put("status_code", 0);
                    System.out.println("Registered blob for channel " + name + ": " + rows + " rows, offset token "
                            + channel.offsetToken + ", " + key + " now holds " + committedRows.get(key) + " rows");
                }
            }
        }
    }
}
