/*
 * Keeps a per-call diagnostic log as JSON lines appended to a file named after the call id under
 * the app's files directory. start creates the folder and writes the first line. event, write and
 * end append only while the record is started, and end closes it. The frame counters are atomic
 * and are bumped without the monitor, while the volatile fields are set by the call code and
 * copied into each stats line. due lets a caller limit stats to one line every five seconds.
 */
package app.garnotro.nativeclient;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoFrame;

/**
 * Per-call diagnostic record, one JSON line per entry, in app-private storage. Nothing is written
 * before start(); after end() the record is closed.
 */
final class NativeCallMetrics {
    /**
     * Minimum gap in milliseconds between two stats lines, measured from lastStats.
     */
    private static final long STATS_INTERVAL = 5_000L;
    /**
     * Written by the call code on other threads and read only when a stats line is built, so they
     * are volatile rather than guarded by the monitor.
     */
    volatile boolean panelVisible = true;
    volatile int generation;
    volatile String pcState = "new";
    volatile boolean audioEnabled;
    volatile boolean activityVisible = true;
    private final File file;
    private final String callId;
    /**
     * Incremented once per frame without taking the monitor, so frame callbacks never wait on file
     * writes.
     */
    private final AtomicLong sourceFrames = new AtomicLong();
    private final AtomicLong receivedFrames = new AtomicLong();
    private boolean started;
    /**
     * Starts at 0, so the first due() after start is true at once: now minus 0 is far above 5000.
     */
    private long lastStats;

    NativeCallMetrics(Activity activity, String callId) {
        this.callId = callId;
        // For call id abc the record is call-diagnostics/abc.jsonl inside the app's files
        // directory.
        file = new File(new File(activity.getFilesDir(), "call-diagnostics"), callId + ".jsonl");
    }

    synchronized void start() throws IOException {
        // A second start adds no duplicate start line.
        if (started) return;
        File folder = file.getParentFile();
        // The exception is thrown before started is set, so the record stays closed and start can
        // be called again.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("诊断记录目录不可用");
        started = true;
        append(NativeUi.json("type", "start", "call", callId, "at", System.currentTimeMillis()));
    }

    synchronized void event(String name, int generation) {
        if (started) append(NativeUi.json("type", "event", "name", name, "generation", generation, "at", System.currentTimeMillis()));
    }

    synchronized void end() {
        if (!started) return;
        append(NativeUi.json("type", "end", "sourceFrames", sourceFrames.get(), "receivedFrames", receivedFrames.get(), "at", System.currentTimeMillis()));
        // A later start reopens the record and appends to the same file, because append always
        // opens in append mode.
        started = false;
    }

    synchronized boolean due() {
        // With lastStats at 10000, a call at 14999 gives false and a call at 15000 gives true.
        return started && System.currentTimeMillis() - lastStats >= STATS_INTERVAL;
    }

    synchronized void write(RTCStatsReport report) throws Exception {
        if (!started) return;
        // Set before the line is built, so due() throttles from this write and the line's time
        // equals lastStats.
        lastStats = System.currentTimeMillis();
        JSONObject stats = new JSONObject();
        // Each report entry is stored under its stats id as its member map plus its type.
        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet())
            stats.put(entry.getKey(), new JSONObject(entry.getValue().getMembers()).put("type", entry.getValue().getType()));
        append(NativeUi.json("type", "stats", "generation", generation, "pcState", pcState, "audioEnabled", audioEnabled,
                "panelVisible", panelVisible, "activityVisible", activityVisible, "sourceFrames", sourceFrames.get(),
                "receivedFrames", receivedFrames.get(), "stats", stats, "at", lastStats));
    }

    void sourceFrame(VideoFrame frame) { sourceFrames.incrementAndGet(); }

    void receivedFrame(VideoFrame frame) { receivedFrames.incrementAndGet(); }

    /** A failed write is dropped: the diagnostic record never stops the call. */
    private void append(JSONObject line) {
        // The file is opened and closed for each line, so no handle is held between entries.
        try (FileOutputStream output = new FileOutputStream(file, true)) {
            output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
