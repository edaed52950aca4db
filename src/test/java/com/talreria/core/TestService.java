package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talreria.core.resources.StringResourceCache;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a content service on 127.0.0.1 (a free port) serving documents by path, with an
 * ETag, recording each request; the app is pointed at it through StringResourceCache. reset()
 * clears the app's singletons so each test starts from its own files.
 */
public class TestService implements AutoCloseable {
    public final Map<String, String> documents = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final String url;
    private final HttpServer server;

    public TestService() throws Exception {
        // answers leave at once, without waiting on the client's delayed ACK (~40 ms a request)
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String body = documents.get(exchange.getRequestURI().getPath().substring(1));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(body.hashCode()) + "\"");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        pointAt(url);
    }

    /** A plist document around the given XML value. */
    public static String plist(String value) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"><plist version=\"1.0\">" + value + "</plist>";
    }

    /** Makes the app use serviceUrl as R.string.service_url. */
    @SuppressWarnings("unchecked")
    public static void pointAt(String serviceUrl) throws Exception {
        ((Map<Integer, String>) field(StringResourceCache.class, "cache").get(null)).put(R.string.service_url, serviceUrl);
    }

    public static void reset() throws Exception {
        ((Map<?, ?>) field(StringResourceCache.class, "cache").get(null)).clear();
        String[][] singletons = {{"tools.FileManager", "instanceRef"}, {"tools.LoggerManager", "sInstance"},
                {"resources.BookmarkManager", "INSTANCE"}, {"resources.DownloadManager", "instance"},
                {"resources.NotesManager", "INSTANCE"}, {"resources.PasskeysManager", "INSTANCE"},
                {"resources.PinManager", "INSTANCE"}, {"resources.QRManager", "INSTANCE"},
                {"resources.NotificationManager", "INSTANCE"}};
        for (String[] singleton : singletons) {
            field(Class.forName("com.talreria.core." + singleton[0]), singleton[1]).set(null, null);
        }
    }

    /** Runs the main looper until condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
