/*
 * Serves small DASH, HLS and progressive sources from the classpath over a local HTTP server and
 * walks each through the offline download flow, printing every step to the given stream. For each
 * source, download opens a handler, waits until it is prepared, picks at most one video and one
 * audio entry, queues their requests with the content's download manager, then marks whatever has
 * a state for deletion and removes it. A URL whose resource is absent ends the run by checking
 * which listener events arrive instead. All waiting goes through await, which advances
 * Robolectric's main looper while background loading threads run in real time.
 */
package com.telvatix.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.download.OfflineDownloadManager;
import com.bitmovin.player.offline.OfflineContent;
import com.bitmovin.player.offline.OfflineOptionsResolver;
import com.bitmovin.player.offline.dash.mapping.DashDownloadHandler;
import com.bitmovin.player.offline.download.DownloadHandler;
import com.bitmovin.player.offline.download.DownloadListener;
import com.bitmovin.player.offline.download.DownloadRegistry;
import com.bitmovin.player.offline.handler.hls.HlsDownloadHandler;
import com.bitmovin.player.offline.handler.progressive.ProgressiveDownloadHandler;
import com.bitmovin.player.offline.options.OfflineContentOptions;
import com.bitmovin.player.offline.options.OfflineOptionEntry;
import com.bitmovin.player.offline.options.OfflineOptionEntryAction;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Offline downloads, walked through on a DASH, an HLS and a progressive source served on 127.0.0.1
 * (start/resources/offline, made with ffmpeg): each handler lists the tracks to choose with their
 * states, the chosen ones are asked for and stay queued (the license is refused), then removed;
 * a manifest nobody serves ends in the handler's error callback. Run it with
 * `mvn -o -q -B test -Dtest=OfflineStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStart {
    /**
     * Passed both to every handler and to the download manager.
     */
    private static final String USER_AGENT = "telvatix-offline";

    @Test
    public void start() throws Exception {
        walkthrough(System.out);
    }

    /**
     * Takes the output stream as a parameter so the walkthrough can print elsewhere than the
     * test's System.out.
     */
    public static void walkthrough(PrintStream out) throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request path such as /dash/manifest.mpd maps to the classpath resource
            // /offline/dash/manifest.mpd.
            InputStream in = OfflineStart.class.getResourceAsStream("/offline" + exchange.getRequestURI().getPath());
            byte[] body = in == null ? null : in.readAllBytes();
            // A missing resource gets 404 with length -1, which tells the server no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        File root = new File(context.getFilesDir(), "offline");
        // The device is online: the downloads' network requirement is met, so only the license holds them.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The validated capability, set on the active network, is what the downloads' network
        // requirement checks.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The server is stopped in finally so a failing source does not leave the port bound.
        try {
            download(out, context, new OfflineContent("dash", root, new SourceItem(base + "/dash/manifest.mpd")));
            download(out, context, new OfflineContent("hls", root, new SourceItem(base + "/hls/master.m3u8")));
            download(out, context, new OfflineContent("progressive", root, new SourceItem(base + "/clip.mp4")));
            OfflineContent missing = new OfflineContent("missing", root, new SourceItem(base + "/missing.mpd"));
            // No manifest is served here, so only listener events show how the handler failed; the
            // wait ends on the first event of any kind.
            List<String> events = new CopyOnWriteArrayList<>();
            DownloadHandler handler = open(missing, context, out, events);
            await(() -> !events.isEmpty());
            out.println("missing: prepared " + handler.isPrepared() + ", events " + events);
            handler.release();
        } finally {
            server.stop(0);
        }
    }

    /**
     * Each step waits before reading state, because preparation, queueing and removal all finish
     * asynchronously.
     */
    private static void download(PrintStream out, Context context, OfflineContent content) throws Exception {
        String name = content.getContentID();
        // Listener callbacks may append while await polls and println iterates; the copy-on-write
        // list gives readers a snapshot, so neither side throws ConcurrentModificationException.
        List<String> events = new CopyOnWriteArrayList<>();
        DownloadHandler handler = open(content, context, out, events);
        await(handler::isPrepared);
        OfflineContentOptions options = handler.getOptions();
        print(out, name + " tracks", options);

        // The user chooses the first video and the first audio track.
        List<OfflineOptionEntry> chosen = new ArrayList<>();
        // A source with no video or no audio options still works; the list then holds one entry or
        // none.
        if (!options.getVideoOptions().isEmpty()) chosen.add(options.getVideoOptions().get(0));
        if (!options.getAudioOptions().isEmpty()) chosen.add(options.getAudioOptions().get(0));
        for (OfflineOptionEntry entry : chosen) entry.setAction(OfflineOptionEntryAction.DOWNLOAD);
        OfflineDownloadManager manager = DownloadRegistry.INSTANCE.getOrCreateDownloadManager(content, context, USER_AGENT);
        for (DownloadRequest request : handler.createDownloadRequests(options)) {
            out.println(name + " request " + request.id + " " + request.mimeType + " " + request.streamKeys);
            manager.addDownload(request);
        }
        // Waits for the manager to list the queued downloads and for the listener to report a
        // state change.
        await(() -> !manager.getCurrentDownloads().isEmpty() && events.contains("onStateChanged"));
        // Always runs all 30 steps, about 300 ms of looper time, leaving a download that could
        // start time to move off the queued state.
        await(() -> false, 30); // a running download would have started by now
        for (Download download : manager.getCurrentDownloads()) {
            out.println(name + " download " + download.request.id + " state " + download.state + " (queued " + Download.STATE_QUEUED
                    + "), downloaded bytes " + download.getBytesDownloaded());
        }
        // Printing and then clearing the OfflinePlayer log keeps the next source's lines limited
        // to its own messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OfflinePlayer")) out.println(name + " log: " + item.msg);
        ShadowLog.clear();
        print(out, name + " asked", handler.getOptions());

        // Fresh options are read so their states reflect the queued requests; any entry with a
        // state other than null or NOT_DOWNLOADED is marked DELETE.
        OfflineContentOptions remove = handler.getOptions();
        for (OfflineOptionEntry entry : OfflineOptionsResolver.resolve(remove)) {
            if (entry.getState() != null && entry.getState() != com.bitmovin.player.offline.options.OfflineOptionEntryState.NOT_DOWNLOADED) {
                entry.setAction(OfflineOptionEntryAction.DELETE);
            }
        }
        // The handler turns the DELETE marks into the keys the manager removes downloads by.
        for (String key : handler.getDeletionKeys(remove)) {
            out.println(name + " remove " + key);
            manager.removeDownload(key);
        }
        // Removal is asynchronous, so the remaining count is printed only after the manager's list
        // empties or the wait runs out.
        await(() -> manager.getCurrentDownloads().isEmpty());
        print(out, name + " removed", handler.getOptions());
        out.println(name + " downloads left " + manager.getCurrentDownloads().size() + ", events " + events);
        handler.release();
    }

    private static DownloadHandler open(OfflineContent content, Context context, PrintStream out, List<String> events) {
        String url = content.getSourceItem().getUrl();
        // The handler is chosen by URL suffix: .mpd gives DASH, .m3u8 gives HLS, anything else
        // progressive, so missing.mpd is handled as DASH.
        DownloadHandler handler = url.endsWith(".mpd") ? new DashDownloadHandler(content, USER_AGENT, context, 0)
                : url.endsWith(".m3u8") ? new HlsDownloadHandler(content, USER_AGENT, context, 0)
                : new ProgressiveDownloadHandler(content, USER_AGENT, context, 0);
        handler.setListener(new DownloadListener() {
            @Override public void onPrepared() { events.add("onPrepared"); }
            @Override public void onError(int code, String... args) { events.add("onError " + code); }
            // Progress is ignored so that the event list holds only the state transitions.
            @Override public void onProgress(float progress) { }
            @Override public void onCompleted() { events.add("onCompleted"); }
            @Override public void onStateChanged() { events.add("onStateChanged"); }
            @Override public void onActive() { events.add("onActive"); }
            @Override public void onInactive() { events.add("onInactive"); }
        });
        return handler;
    }

    private static void print(PrintStream out, String title, OfflineContentOptions options) {
        out.println(title + ":");
        // Entries are listed in the order resolve returns them, each with its stream key and
        // current state.
        for (OfflineOptionEntry entry : OfflineOptionsResolver.resolve(options)) {
            // The entry's class name, with OfflineOptionEntry cut out, marks which kind of track
            // the line is.
            out.println("  " + entry.getClass().getSimpleName().replace("OfflineOptionEntry", "") + " " + entry.getStreamKey()
                    + " state " + entry.getState());
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1500 steps of 10 ms give up to 15 s of looper time; a wait that runs out returns without
        // an error, so the printed state is what shows it.
        await(done, 1500);
    }

    /** Lets the app's clock and the loading threads move on until done, at most the given steps. */
    private static void await(BooleanSupplier done, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            // Moving the main looper's clock lets posted callbacks and delayed work run, while the
            // short sleep gives the loading threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
