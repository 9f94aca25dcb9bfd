/*
 * Checks TinyControl against a local HTTP server. Values read through the callback builder come
 * from the served JSON and are written to the "tinycontrol" shared preferences. Once the server is
 * unreachable, the same keys are answered from that cache and unknown keys get their default. The
 * fetch helper sets a callback and idles the main looper until the callback reports.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.pelnotro.tinycontrol.TinyCallbackBuilder;
import de.pelnotro.tinycontrol.TinyControl;

/** TinyControl fetches a value, caches it, and falls back to the cache or the default. */
@RunWith(RobolectricTestRunner.class)
public class TinyControlTest {

    @Test
    public void fetchesAndCachesThenFallsBackToCacheOrDefault() throws Exception {
        // Besides the boolean, string and number read below, "level" is a string and "nested" an
        // object, so reading them as another type must fall back.
        byte[] json = "{\"showBanner\":true,\"greeting\":\"hello\",\"interval\":7,\"level\":\"high\",\"nested\":{}}".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back to build the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/control.json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The exact body length is sent, so the client reads the body to its end without
            // chunking.
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        TinyControl.init("http://127.0.0.1:" + server.getAddress().getPort() + "/control.json");

        assertEquals(true, fetch(TinyControl.getPreference(context, "showBanner").getAsBoolean().setDefault(false)));
        assertEquals("hello", fetch(TinyControl.getPreference(context, "greeting").getAsString().setDefault("x")));
        assertEquals(7, (int) fetch(TinyControl.getPreference(context, "interval").getAsInteger().setDefault(1)));
        // The cache uses the JSON member names as keys and keeps each value's type.
        SharedPreferences cache = context.getSharedPreferences("tinycontrol", Context.MODE_PRIVATE);
        assertEquals(true, cache.getBoolean("showBanner", false));
        assertEquals("hello", cache.getString("greeting", null));
        assertEquals(7, cache.getInt("interval", 0));
        // A member that is missing or of another type is answered like a failed request.
        assertEquals(true, fetch(TinyControl.getPreference(context, "missing").getAsBoolean().setDefault(true)));
        // An object read as a string gives the default "x", and the string "high" read as a number
        // gives 3.
        assertEquals("x", fetch(TinyControl.getPreference(context, "nested").getAsString().setDefault("x")));
        assertEquals(3, (int) fetch(TinyControl.getPreference(context, "level").getAsInteger().setDefault(3)));

        // The server is gone and so is its name. (A refused connection to a local port is only
        // reported after Ion's 30 s timeout.)
        server.stop(0);
        // The .invalid top-level domain never resolves, so the request fails quickly and every
        // answer below must come from the cache or a default.
        TinyControl.init("http://tinycontrol.invalid/control.json");
        // Cached by the first round above.
        assertEquals(true, fetch(TinyControl.getPreference(context, "showBanner").getAsBoolean().setDefault(false)));
        assertEquals("hello", fetch(TinyControl.getPreference(context, "greeting").getAsString().setDefault("x")));
        assertEquals(7, (int) fetch(TinyControl.getPreference(context, "interval").getAsInteger().setDefault(1)));
        // "other" was never cached, so each type falls back to its given default.
        assertEquals(true, fetch(TinyControl.getPreference(context, "other").getAsBoolean().setDefault(true)));
        assertEquals("x", fetch(TinyControl.getPreference(context, "other").getAsString().setDefault("x")));
        assertEquals(3, (int) fetch(TinyControl.getPreference(context, "other").getAsInteger().setDefault(3)));
        // Without setDefault, an integer falls back to 0.
        assertEquals(0, (int) fetch(TinyControl.getPreference(context, "other").getAsInteger()));
    }

    /** Sets the callback and waits for the value it reports. */
    private static <T> T fetch(TinyCallbackBuilder<T> request) {
        List<T> values = new ArrayList<>();
        // The error argument is ignored, so a failure shows only through the value handed back.
        request.setCallback((e, value) -> values.add(value));
        TestSupport.idleUntil(() -> !values.isEmpty());
        // Only the first reported value is used.
        return values.get(0);
    }
}
