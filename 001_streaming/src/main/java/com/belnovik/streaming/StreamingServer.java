package com.belnovik.streaming;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.Endpoint;
import com.belnovik.io.endpoint.EventManager;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.streaming.context.DefaultStreamingContext;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.endpoint.DefaultIcecastRequestHandler;
import com.belnovik.streaming.endpoint.DefaultShoutcastSourceHandler;
import com.belnovik.streaming.endpoint.IcecastProxyHandler;
import com.belnovik.streaming.endpoint.LocalStreamingEndpoint;
import com.belnovik.streaming.endpoint.ShoutcastEndpoint;
import com.belnovik.streaming.endpoint.ShoutcastProxySourceHandler;
import com.belnovik.streaming.mountpoint.DefaultHttpMountPoint;
import com.belnovik.streaming.mountpoint.RelayMountPoint;

import io.netty.channel.local.LocalAddress;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's start. It reads a settings file, adds a mount point for each
 * {@code mount.<path>=<user>:<password>} and {@code relay.<path>=<url>[,<url>...]} line, activates
 * the context and binds the endpoints whose port or address is set.
 */
public class StreamingServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingServer.class);

    /** All-idle timeout of every accepted connection, in milliseconds. */
    private static final long ENDPOINT_TIMEOUT = 30_000;

    private final Properties settings;
    private final EventManager eventManager = new EventManager();
    private final DefaultStreamingContext context;
    private final List<Endpoint> endpoints = new ArrayList<>();
    private final Map<String, InetSocketAddress> boundAddresses = new HashMap<>();

    public StreamingServer(Properties settings, StreamingContext.EventBus eventBus) {
        this.settings = settings;
        this.context = new DefaultStreamingContext(eventManager, eventBus);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: StreamingServer <settings file>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        StreamingServer server = new StreamingServer(settings, event -> { });
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();
        // Netty's event loop threads are daemons, so the main thread waits until the process is stopped.
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name).trim();
            if (name.startsWith("mount.")) {
                String[] credentials = value.split(":", 2);
                context.addMountPoint(new DefaultHttpMountPoint(name.substring(6), credentials[0], credentials[1]));
            } else if (name.startsWith("relay.")) {
                context.addMountPoint(new RelayMountPoint(name.substring(6), value.split("\\s*,\\s*")));
            }
        }
        context.activate();

        bind("icecast.port", new HttpEndpoint(address("icecast.port"), ENDPOINT_TIMEOUT,
                new DefaultIcecastRequestHandler(context)));
        bind("shoutcast.port", new ShoutcastEndpoint(address("shoutcast.port"), ENDPOINT_TIMEOUT,
                new DefaultShoutcastSourceHandler(context)));
        if (settings.getProperty("proxy.icecast.port") != null) {
            InetSocketAddress target = target("proxy.icecast.target");
            bind("proxy.icecast.port", new HttpEndpoint(address("proxy.icecast.port"), ENDPOINT_TIMEOUT,
                    new IcecastProxyHandler(channel -> target, new Connector.Socket(eventManager))));
        }
        if (settings.getProperty("proxy.shoutcast.port") != null) {
            InetSocketAddress target = target("proxy.shoutcast.target");
            bind("proxy.shoutcast.port", new ShoutcastEndpoint(address("proxy.shoutcast.port"), ENDPOINT_TIMEOUT,
                    new ShoutcastProxySourceHandler(channel -> target, new Connector.Socket(eventManager))));
        }
        if (settings.getProperty("local.address") != null) {
            bind("local.address", new LocalStreamingEndpoint(localAddress(), ENDPOINT_TIMEOUT, context));
        }
    }

    public void stop() {
        endpoints.forEach(Endpoint::close);
        try {
            context.deactivate();
        } catch (Exception e) {
            LOGGER.error("Failed to deactivate the streaming context.", e);
        }
        eventManager.shutdown();
    }

    public StreamingContext getContext() {
        return context;
    }

    /** The address bound for the given port setting, with the port that the OS picked for 0. */
    public InetSocketAddress getBoundAddress(String portSetting) {
        return boundAddresses.get(portSetting);
    }

    /** The address of the local endpoint that {@code context.getLocalConnector()} reaches. */
    public LocalAddress localAddress() {
        return new LocalAddress(settings.getProperty("local.address").trim());
    }

    private void bind(String setting, Endpoint endpoint) throws InterruptedException {
        Object bound = endpoint.bind(eventManager).sync().channel().localAddress();
        endpoints.add(endpoint);
        if (bound instanceof InetSocketAddress) {
            boundAddresses.put(setting, (InetSocketAddress) bound);
        }
        LOGGER.info("Listening on {} ({}).", bound, setting);
    }

    private InetSocketAddress address(String portSetting) {
        return new InetSocketAddress(settings.getProperty("bind.address", "0.0.0.0").trim(),
                Integer.parseInt(settings.getProperty(portSetting).trim()));
    }

    private InetSocketAddress target(String setting) {
        String[] hostPort = settings.getProperty(setting).trim().split(":");
        return new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
    }
}
