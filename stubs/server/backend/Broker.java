/*
 * Part of the backend stand-in: a real MQTT broker (Moquette) in-process on 127.0.0.1,
 * for the tests and the start example.
 */
package backend;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

public class Broker {

    private final Server server = new Server();
    private final int port;

    public Broker(int port) {
        this.port = port;
    }

    public Broker start() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("data_path", Files.createTempDirectory("broker").toString());
        properties.setProperty("netty.mqtt.message_size", "1048576");
        // no usage reports to Moquette's outside host
        properties.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(properties));
        return this;
    }

    public void stop() {
        server.stopServer();
    }

    /** tcp://127.0.0.1:port */
    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    /** a free port on 127.0.0.1 */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
