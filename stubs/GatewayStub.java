// Stand-in for the gateway, an outside server that can't be had here. It answers
// GET /session/get/{id}?r=... on loopback with the JSON kept for that session id in
// {sessions folder}/{id}.json, and {"status":"identity-no-found"} where there is none.
// Run: java -cp target/classes stubs/GatewayStub.java [port] [sessions folder]
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.solnotor.gatewayagent.Constants;
import com.sun.net.httpserver.HttpServer;

public class GatewayStub {

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8090;
        Path sessions = Paths.get((args.length > 1) ? args[1] : "stubs/sessions");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/session/get/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/session/get/".length());
            Path answer = sessions.resolve(id + ".json");
            byte[] body = Files.isRegularFile(answer) ? Files.readAllBytes(answer)
                : ("{\"status\":\"" + Constants.IDENTITY_NOT_FOUND + "\"}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("Gateway stand-in on http://localhost:" + port + "/ answering from " + sessions);
    }
}
