/*
 * Tests bind AudioCacheService through bindCache and then call until. until repeatedly turns the
 * recorded startService intents into real onStartCommand calls and idles the main looper, so local
 * broadcasts and posted work run until a condition holds. listen collects broadcasts as they
 * arrive, and serve starts a local HTTP server for downloads to fetch from.
 */
package com.ralrorel.sholawat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the app under Robolectric, which only records started services: runs
 * each started intent in one instance per service class, binds AudioCacheService and idles the
 * main looper.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class name, so later intents for the same class reach the
     * same instance, as they would for a real started service. bindCache seeds the entry for the
     * cache service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with each start, so every startCommand gets a distinct id.
     */
    private int startId;

    /** Creates AudioCacheService and has bindService hand out its binder; returns the bound service. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // onBind gets an empty Intent because only the returned binder is used. The cast holds as
        // long as the service returns a ServiceBinder of itself.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // Makes a later bindService for this component deliver this binder, so the code under test
        // and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), binder);
        return binder.getService();
    }

    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A recorded bind has no action. Started intents to the cache service carry one, so
            // they still run.
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                continue; // Robolectric records bindService as a start too
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // A service class met for the first time is created with the intent that started
                // it.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper until done holds, for 10 s at most. */
    void until(BooleanSupplier done) throws Exception {
        // The condition is checked after each pass over services and the looper, with 10 ms of
        // sleep between passes so background threads can make progress. fail throws, so the loop
        // also ends on timeout.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            runStartedServices();
            // Idling runs the broadcasts and main-thread callbacks queued so far, and these may
            // start further services that the next pass picks up.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        // A CopyOnWriteArrayList lets tests iterate the list while the receiver appends to it.
        List<Intent> got = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every category of an intent must be in the filter for a match, and FileDownloader's
        // broadcasts carry CATEGORY_DEFAULT, so without this line they would not be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** An HTTP server on 127.0.0.1 answering each path with body: text/html for *.html, audio/x-wav else. */
    static HttpServer serve(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
            // The length is sent up front, so the client sees a Content-Length that the download
            // code reads as its total.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
