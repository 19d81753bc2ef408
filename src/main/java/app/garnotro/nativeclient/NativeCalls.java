/*
 * Runs one WebRTC audio or video call at a time and signals it over HTTP under a fixed prefix,
 * with a polling loop in place of a push channel. An outgoing call goes through start and begin,
 * waits for permissions if needed, and reaches beginAuthorized, which saves a recovery record and
 * creates or fetches the call record. Then ensureICE and initialize build the media stack, and
 * description and poll trade SDP and ICE with the server. Most state changes are funnelled onto
 * the single `signal` thread, and each async step first checks live(), which a per-call
 * SignalFence backs. checkIncoming rings for invites, and end tears a call down once.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Holds at most one current call in `call`, plus a request parked on a permission dialog and an
 * incoming-invite dialog. The owner must call close() to end the call and stop the signalling
 * thread.
 */
public final class NativeCalls implements AutoCloseable {
    /**
     * Base path for every call endpoint used here: create, per-id GET and PATCH, ice-config and
     * incoming.
     */
    private static final String PREFIX = "/api/plugins/calls";
    /**
     * Request code handed to requestPermissions; the host activity must forward permission results
     * here, and onRequestPermissionsResult returns false for any other code.
     */
    public static final int CALL_PERMISSION = 7424;
    /**
     * Process-wide flag, read and written under the NativeCalls.class lock, so
     * PeerConnectionFactory.initialize runs once even across several NativeCalls instances.
     */
    private static boolean initialized;
    private final Activity activity;
    private final NativeApiClient api;
    private final Listener listener;
    /**
     * Single worker thread: execute() hops network and WebRTC callbacks onto it so call state
     * changes run one after another, and it also carries the delayed polls, ICE retries and
     * recovery deadlines. close() shuts it down.
     */
    private final ScheduledExecutorService signal = Executors.newSingleThreadScheduledExecutor();
    /**
     * The start request waiting on the system permission dialog; while it is set, begin and
     * checkIncoming refuse to start anything else.
     */
    private Pending permission;
    /**
     * Current call, read from the UI thread, the signal thread and library callbacks; end() clears
     * it only if it still points at the call being ended.
     */
    private volatile Call call;
    /**
     * Set by recordCurrentDiagnostic when no call is live, and consumed by the next
     * beginAuthorized, which starts metrics capture for the new call.
     */
    private volatile boolean diagnosticNext;
    /**
     * Keeps checkIncoming to one outstanding request; it is cleared when the reply arrives.
     */
    private boolean checking;
    /**
     * Id of the invite currently shown, or empty; when empty, checkIncoming asks for the incoming
     * list instead of watching one call.
     */
    private String incomingId = "";
    private AlertDialog incomingDialog;
    private Ringtone incomingSound;
    private volatile boolean closed;

    /**
     * Runs a teardown step and swallows any Throwable, so one failing release in end() does not
     * skip the releases after it.
     */
    private static void quiet(Runnable action) {
        try { action.run(); } catch (Throwable ignored) {}
    }

    /**
     * Walks to the deepest cause, since futures wrap failures. For example, a CompletionException
     * around an ApiException with status 403 gives true. poll uses this to stop the call when
     * access is gone.
     */
    private static boolean accessLost(Throwable error) {
        Throwable value = error;
        while (value != null && value.getCause() != null) value = value.getCause();
        return value instanceof NativeApiClient.ApiException && ((NativeApiClient.ApiException)value).status == 401
                || value instanceof NativeApiClient.ApiException && ((NativeApiClient.ApiException)value).status == 403;
    }

    /**
     * Same deepest-cause walk, but matches only status 404 with code CALL_NOT_FOUND; callers treat
     * that as the record already being gone, for example when clearing the recovery record.
     */
    private static boolean notFound(Throwable error) {
        Throwable value = error;
        while (value != null && value.getCause() != null) value = value.getCause();
        return value instanceof NativeApiClient.ApiException && ((NativeApiClient.ApiException)value).status == 404 && "CALL_NOT_FOUND".equals(((NativeApiClient.ApiException)value).code);
    }

    /**
     * Receives status texts and error texts; state() and error() post to it on the UI thread, and
     * drop the update once the call is stale or the instance is closed.
     */
    public interface Listener {
        void onState(String text);
        void onError(String text);
    }

    /**
     * Per-call guard bound to one owner and epoch. Once ended it rejects everything. It also hands
     * out local ICE sequence numbers under a fixed cap, and tracks which remote-description
     * generation is being applied so concurrent polls cannot apply it twice.
     */
    static final class SignalFence {
        private final String owner;
        private final long epoch;
        private int nextIce;
        private boolean remoteStarted;
        /**
         * -1 means no remote description has been started yet, so generation 0 passes the
         * `generation < remoteGeneration` test.
         */
        private int remoteGeneration = -1;
        private boolean ended;

        /**
         * beginAuthorized creates the fence only after owner() returned non-null; an empty owner
         * is rejected here as well.
         */
        SignalFence(String owner, long epoch) {
            if (owner == null || owner.isEmpty()) throw new IllegalArgumentException("账号无效");
            this.owner = owner;
            this.epoch = epoch;
        }

        synchronized boolean accepts(String owner, long epoch) {
            return !ended && this.owner.equals(owner) && this.epoch == epoch;
        }

        /**
         * Only the first caller gets true; end() relies on this so teardown and the server report
         * happen once even when a local hang-up and a remote end race.
         */
        synchronized boolean endOnce() {
            if (ended) return false;
            ended = true; return true;
        }

        /**
         * Numbers run 0 to 31 and the counter is not reset by later generations, so the 33rd
         * gathered candidate of a call gets -1 and is dropped. poll likewise accepts only remote
         * seq values below 32.
         */
        synchronized int reserveIce() {
            if (ended || nextIce >= 32) return -1;
            return nextIce++;
        }

        synchronized boolean beginRemote() {
            return beginRemote(0);
        }

        /**
         * Rejects generations outside 0..2, older than the latest started, or equal to one already
         * started. Example: after beginRemote(1) returns true, beginRemote(1) and beginRemote(0)
         * return false and beginRemote(2) returns true; remoteFailed(1) lets 1 be retried.
         */
        synchronized boolean beginRemote(int generation) {
            if (ended || generation < 0 || generation > 2 || generation < remoteGeneration || remoteStarted && generation == remoteGeneration) return false;
            remoteGeneration = generation;
            remoteStarted = true;
            return true;
        }

        synchronized void remoteFailed() {
            remoteFailed(0);
        }

        /**
         * Only a failure for the latest generation reopens it, so a late failure from an older
         * attempt cannot let a newer description be applied twice.
         */
        synchronized void remoteFailed(int generation) {
            if (!ended && generation == remoteGeneration) remoteStarted = false;
        }
    }

    /**
     * Snapshot of a start request kept across the permission dialog; its owner and epoch are
     * checked again before the call is built.
     */
    private static final class Pending {
        String conversation;
        String peer;
        String peerName;
        String kind;
        String owner;
        long epoch;
        /**
         * Invite JSON when accepting an incoming call, null for an outgoing one; beginAuthorized
         * takes the call id from it.
         */
        JSONObject incoming;
    }

    /**
     * All state of one call, touched from the signal thread, the UI thread and WebRTC callbacks;
     * the flags read across threads are volatile.
     */
    private static final class Call {
        String id;
        String conversation;
        String peer;
        String peerName;
        String kind;
        String owner;
        long epoch;
        /**
         * Moves forward as initialize progresses; end() sends it with a "failed" report, and the
         * catch in initialize picks its user message from it.
         */
        String failureStage = "setup";
        boolean incoming;
        NativeCallMetrics metrics;
        /**
         * Negotiation generation, limited to 0..2; restartOffer raises it locally, and
         * acceptGeneration adopts a higher value from the server.
         */
        volatile int generation;
        /**
         * Highest generation the server has echoed back; sendIce waits until it equals
         * `generation`, so candidates never go ahead of their description.
         */
        volatile int confirmedGeneration;
        boolean speakerOn;
        boolean communicationSelected;
        Dialog dialog;
        TextView status;
        NativeCallPanel panel;
        SurfaceViewRenderer local;
        SurfaceViewRenderer remote;
        PeerConnectionFactory factory;
        AudioDeviceModule audioDevice;
        AudioSource audioSource;
        AudioTrack audioTrack;
        VideoSource videoSource;
        VideoTrack videoTrack;
        VideoCapturer capturer;
        SurfaceTextureHelper texture;
        EglBase egl;
        PeerConnection pc;
        AudioManager audioManager;
        AudioFocusRequest focus;
        int previousAudioMode;
        boolean previousSpeaker;
        volatile PeerConnection.PeerConnectionState connectionState;
        volatile boolean recovering;
        volatile boolean serverAccepted;
        /**
         * Counter bumped on every connection state change; the delayed DISCONNECTED check compares
         * its captured value, so any later change cancels that pending recovery.
         */
        long disconnected;
        /**
         * -1 until setLocalDescription succeeds for the current generation; reset whenever the
         * generation changes.
         */
        volatile int localDescriptionGeneration = -1;
        /**
         * Generation whose remote description was applied, -1 if none; remote ICE is added only
         * once it matches `generation`.
         */
        volatile int remoteAppliedGeneration = -1;
        boolean userMuted;
        boolean focusLost;
        /**
         * True from the ice-config fetch until the peer connection exists or the fetch fails, so
         * ensureICE cannot start two initializations.
         */
        volatile boolean initializing;
        /**
         * Allows one ICE PATCH in flight at a time, which keeps the uploads in seq order.
         */
        volatile boolean iceBusy;
        volatile boolean reconciling;
        SignalFence fence;
        /**
         * Time of the last heartbeat PATCH; it starts at 0, so the first poll that sees "accepted"
         * sends one.
         */
        long heartbeat;
        /**
         * Remote ICE seq numbers already added; each poll returns the full list, so this stops
         * re-adding.
         */
        final Set<Integer> seen = new HashSet<>();
        /**
         * Remote video track ids already wired to sinks, since onAddTrack and onTrack may both
         * report the same track.
         */
        final Set<String> rendered = new HashSet<>();
        /**
         * Gathered local candidates in gathering order, sent from the head by sendIce.
         */
        final ArrayDeque<Ice> localIce = new ArrayDeque<>();
        /**
         * In-flight requests that end() cancels; it is a synchronized list because completions
         * remove themselves from other threads.
         */
        final List<CompletableFuture<?>> requests = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * A local candidate with its fenced seq, the generation it was gathered under, and how many
     * uploads were tried (sendIce stops at 3).
     */
    private static final class Ice {
        final int seq;
        final JSONObject candidate;
        final int generation;
        int attempts;
        Ice(int seq, JSONObject candidate, int generation) { this.seq = seq; this.candidate = candidate; this.generation = generation; }
    }

    public NativeCalls(Activity activity, NativeApiClient api, Listener listener) {
        this.activity = activity;
        this.api = api;
        this.listener = listener;
    }

    /**
     * Id of the signed-in user from the API client, or null when nobody is signed in.
     */
    private String owner() {
        JSONObject user = api.user();
        return user == null ? null : user.optString("id", null);
    }

    /**
     * A sign-out, a different user or a bumped API epoch makes this false, which silently drops
     * work queued for the old session.
     */
    private boolean same(String owner, long epoch) {
        return !closed && owner != null && owner.equals(owner()) && epoch == api.epoch();
    }

    /**
     * Checked first by every async callback: the call must still be current, the instance open,
     * and the fence unended and matching the present owner and epoch.
     */
    private boolean live(Call call) {
        return this.call == call && !closed && call.fence.accepts(owner(), api.epoch());
    }

    /**
     * Builds an object from alternating key and value arguments, for example json("action", "end")
     * gives {"action":"end"}; a non-string key or odd-length list surfaces as
     * IllegalArgumentException.
     */
    private static JSONObject json(Object... values) {
        try {
            JSONObject output = new JSONObject();
            for (int i = 0; i < values.length; i += 2) output.put((String)values[i], values[i + 1]);
            return output;
        } catch (Exception error) {
            throw new IllegalArgumentException("通话参数无效");
        }
    }

    private void error(String text) { activity.runOnUiThread(() -> { if (!closed) listener.onError(text); }); }

    /**
     * Status goes only to a live call. The reconnect button is shown only for texts containing
     * either of the two marker phrases that the pending-check and unavailable messages use, and is
     * hidden for all others.
     */
    private void state(Call call, String text) {
        activity.runOnUiThread(() -> {
            if (!live(call)) return;
            if (call.status != null) call.status.setText(text);
            if (call.panel != null) call.panel.reconnectButton.setVisibility(
                    text.contains("待核对") || text.contains("暂不可用") ? View.VISIBLE : View.GONE);
            listener.onState(text);
        });
    }

    /**
     * Private preferences holding one recovery record per origin and owner; it is written before a
     * call is created and removed only after the end is confirmed, so an unconfirmed earlier call
     * is caught on the next start.
     */
    private SharedPreferences journal() {
        return activity.getSharedPreferences("native-call-recovery", Activity.MODE_PRIVATE);
    }

    /**
     * Scopes the record by server and user, for example origin A with owner u1 gives "A|u1".
     */
    private String key(String owner) { return api.origin() + "|" + owner; }

    /**
     * Registers the future so end() can cancel it, and unregisters it on completion, cancellation
     * included.
     */
    private <T> CompletableFuture<T> track(Call call, CompletableFuture<T> future) {
        call.requests.add(future);
        future.whenComplete((result, error) -> call.requests.remove(future));
        return future;
    }

    /**
     * Drops the task if the executor is already shut down or rejects it during a shutdown race.
     */
    private void execute(Runnable action) {
        try {
            if (!signal.isShutdown()) signal.execute(action);
        } catch (RejectedExecutionException ignored) {}
    }

    public void start(String conversation, String peer, String kind) { start(conversation, peer, "联系人", kind); }

    /**
     * When a call is already live, this only re-shows its panel. The name travels as
     * "outgoingName" so begin treats the options as outgoing rather than as an invite.
     */
    public void start(String conversation, String peer, String peerName, String kind) {
        if (showActive()) return;
        begin(conversation, peer, kind, json("outgoingName", peerName == null ? "联系人" : peerName));
    }

    /**
     * Returns true whenever a live call exists, and re-shows the panel only after beginAuthorized
     * has built it (dialog set).
     */
    public boolean showActive() {
        Call current = call;
        if (current == null || !live(current)) return false;
        if (current.dialog != null) {
            current.metrics.panelVisible = true;
            current.panel.show();
        }
        return true;
    }

    private void begin(String conversation, String peer, String kind, JSONObject options) {
        // Outgoing calls only carry the display name; any other options are an incoming invite.
        JSONObject incoming = options != null && options.has("outgoingName") ? null : options;
        if (closed) return;
        // An accepted invite is let through while its dialog field is still set, because the
        // dialog clears that field in its dismiss handler; an outgoing call is refused while any
        // invite dialog is up.
        if (call != null || permission != null || incomingDialog != null && incoming == null) {
            error("已有进行中的通话");
            return;
        }
        String owner = owner();
        if (owner == null) {
            error("请先登录");
            return;
        }
        if (!"audio".equals(kind) && !"video".equals(kind)) {
            error("通话类型无效");
            return;
        }
        Pending request = new Pending();
        request.conversation = conversation;
        request.peer = peer;
        // Incoming calls name the peer from callerName, outgoing calls from outgoingName, and both
        // fall back to a generic label.
        request.peerName = incoming != null ? incoming.optString("callerName", "联系人")
                : options != null ? options.optString("outgoingName", "联系人") : "联系人";
        request.kind = kind;
        request.owner = owner;
        request.epoch = api.epoch();
        request.incoming = incoming;
        // The microphone is always required and the camera only for video; a parked request
        // resumes in onRequestPermissionsResult.
        List<String> missing = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.RECORD_AUDIO);
        if (kind.equals("video") && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.CAMERA);
        if (!missing.isEmpty()) {
            permission = request;
            activity.requestPermissions(missing.toArray(new String[0]), CALL_PERMISSION);
            return;
        }
        beginAuthorized(request);
    }

    /**
     * Checks the session again because the permission dialog may have spanned a sign-out or epoch
     * change; it also refuses if another call appeared meanwhile.
     */
    private void beginAuthorized(Pending request) {
        if (!same(request.owner, request.epoch) || call != null) return;
        Call instance = new Call();
        // An outgoing call gets a fresh client-chosen UUID that the create request sends; an
        // incoming call reuses the invite's id.
        instance.id = request.incoming == null ? UUID.randomUUID().toString() : request.incoming.optString("id");
        instance.owner = request.owner;
        instance.epoch = request.epoch;
        instance.fence = new SignalFence(request.owner, request.epoch);
        instance.kind = request.kind;
        instance.conversation = request.conversation;
        instance.peer = request.peer;
        instance.peerName = request.peerName;
        instance.incoming = request.incoming != null;
        instance.metrics = new NativeCallMetrics(activity, instance.id);
        // The call is published before anything async starts, because every callback below gates
        // on live(), which compares against this field.
        call = instance;
        if (diagnosticNext) {
            diagnosticNext = false;
            execute(() -> { try { instance.metrics.start(); } catch (Exception ignored) {} });
        }
        // If the foreground service later reports it could not start, the call ends as failed; if
        // begin throws, the call ends without a server report, since nothing was created.
        try {
            NativeOngoingCallService.begin(activity, instance.id, instance.kind,
                    () -> { if (live(instance)) { error("通话后台运行未能启动，请核对系统权限"); end(instance, true, "failed"); } });
        } catch (RuntimeException error) {
            error("通话运行权限未确认，没有开始媒体");
            end(instance, false, "end");
            return;
        }
        // Panel actions: hang up, hide, mute, speaker, camera and check connection. Mute goes
        // through applyMicrophone so it combines with the focus state; the check runs reconcile on
        // the signal thread.
        instance.panel = new NativeCallPanel(activity, instance.peerName, instance.kind,
                () -> end(instance, true, "end"),
                () -> { if (live(instance)) { instance.metrics.panelVisible = false; instance.panel.hide(); listener.onState("通话继续中，可从聊天菜单返回通话"); } },
                () -> { if (live(instance)) { instance.userMuted = !instance.userMuted; applyMicrophone(instance); instance.panel.selected(instance.panel.mute, instance.userMuted, instance.userMuted ? "取消静音" : "静音"); } },
                () -> { if (live(instance)) { setSpeaker(instance, !instance.speakerOn); instance.panel.selected(instance.panel.speaker, instance.speakerOn, instance.speakerOn ? "关闭扬声器" : "开启扬声器"); } },
                () -> {
                    if (live(instance) && instance.videoTrack != null) {
                        boolean enabled = instance.videoTrack.enabled();
                        instance.videoTrack.setEnabled(!enabled);
                        // The old `enabled` value is passed as the selected flag, so the button
                        // reads selected once the camera has been turned off.
                        instance.panel.selected(instance.panel.camera, enabled, enabled ? "开启摄像头" : "关闭摄像头");
                    }
                }, () -> execute(() -> reconcile(instance)));
        instance.dialog = instance.panel.dialog;
        instance.status = instance.panel.status;
        instance.local = instance.panel.local;
        instance.remote = instance.panel.remote;
        execute(() -> {
            try {
                if (!live(instance)) return;
                // A stored record with a different id is a call whose end was never confirmed. The
                // user must end it first; a 404 counts as ended, and the new call is then dropped
                // locally so the user starts again. A record with the same id passes.
                String raw = journal().getString(key(instance.owner), "");
                if (!raw.isEmpty()) {
                    String previous = new JSONObject(raw).optString("id");
                    if (!previous.equals(instance.id)) {
                        activity.runOnUiThread(() -> {
                            if (live(instance)) NativeDialogs.builder(activity, api).setTitle("上次通话结果待核对").setMessage("先核对并结束上次通话，再发起新通话。")
                                    .setPositiveButton("核对并结束上次通话", (dialog, button) -> track(instance,
                                            api.request("PATCH", PREFIX + "/" + previous, json("action", "end"), instance.epoch)).whenComplete((ignored, error) -> {
                                                if (!live(instance)) return;
                                                if (error != null && !notFound(error)) {
                                                    state(instance, "上次通话尚未确认结束，请稍后核对");
                                                    return;
                                                }
                                                execute(() -> {
                                                    clearJournal(instance.owner, previous);
                                                    end(instance, false, "end");
                                                });
                                            }))
                                            .setNegativeButton("取消", (dialog, button) -> end(instance, false, "end"))
                                            .show();
                        });
                        return;
                    }
                }
                if (!live(instance)) return;
                // commit() writes synchronously and returns false on failure; the thrown exception
                // lands in the catch below before any server request is made.
                if (!journal().edit().putString(key(instance.owner), json("id", instance.id, "conversationId",
                        instance.conversation, "kind", instance.kind).toString()).commit())
                    throw new Exception("通话恢复记录无法保存");
                if (!live(instance)) return;
                // Incoming calls fetch the existing record, and outgoing calls create one with the
                // client id. On error the loop still polls, because a create whose reply was lost
                // may already exist on the server.
                track(instance, instance.incoming ? api.get(PREFIX + "/" + instance.id, instance.epoch)
                : api.post(PREFIX + "/create", json("id", instance.id,
                        "conversationId", instance.conversation, "peerId", instance.peer,
                        "kind", instance.kind), instance.epoch)).whenComplete((reply, error) -> {
                            if (!live(instance)) return;
                            if (error != null) {
                                state(instance, "呼叫结果待核对，可保留原记录或挂断");
                                poll(instance);
                                return;
                            }
                            // A record already marked ended is closed without notifying the
                            // server.
                            if ("ended".equals(reply.optString("state"))) {
                                end(instance, false, "end");
                                return;
                            }
                            ensureICE(instance);
                            poll(instance);
                        });
            } catch (Exception error) {
                // The call stays current after this failure; only the panel's hang-up or a later
                // end clears it.
                state(instance, "通话尚未开始，原记录未确认");
                error("通话初始化失败，请核对权限与本机音视频支持");
            }
        });
    }

    /**
     * Removes the record only when it still names this id, so a late end for an old call cannot
     * erase a newer call's record; an unreadable or missing record is ignored.
     */
    private void clearJournal(String owner, String id) {
        String raw = journal().getString(key(owner), "");
        try { if (new JSONObject(raw).optString("id").equals(id)) journal().edit().remove(key(owner)).commit(); }
        catch (Exception ignored) {}
    }

    /**
     * Runs for the panel's check action; `reconciling` blocks overlapping runs and is cleared on
     * every path that gets a reply. It re-reads the record, re-creates it if an outgoing create
     * never landed, then re-sends the current local description and restarts ICE upload.
     */
    private void reconcile(Call call) {
        if (!live(call) || call.reconciling) return;
        call.reconciling = true;
        state(call, "正在核对连接…");
        track(call, api.get(PREFIX + "/" + call.id, call.epoch)).whenComplete((reply, error) -> execute(() -> {
            if (!live(call)) return;
            // A 404 on an outgoing call means the create never reached the server, so the same id
            // is posted again; an incoming call cannot re-create its caller's record.
            if (error != null && notFound(error) && !call.incoming) {
                track(call, api.post(PREFIX + "/create", json("id", call.id, "conversationId", call.conversation,
                        "peerId", call.peer, "kind", call.kind), call.epoch)).whenComplete((created, createError) -> execute(() -> {
                    call.reconciling = false;
                    if (!live(call)) return;
                    if (createError != null) {
                        state(call, "连接结果仍待核对，请稍后重试");
                        return;
                    }
                    if ("ended".equals(created.optString("state"))) {
                        end(call, false, "end");
                        return;
                    }
                    ensureICE(call);
                }));
                return;
            }
            call.reconciling = false;
            if (error != null) {
                state(call, "连接结果仍待核对，请稍后重试");
                return;
            }
            if ("ended".equals(reply.optString("state"))) {
                end(call, false, "end");
                return;
            }
            acceptGeneration(call, reply);
            if (!live(call)) return;
            ensureICE(call);
            // Re-sends the local description for the current generation in case its first PATCH
            // was lost; an offer ahead of the confirmed generation is flagged as a restart, as in
            // description().
            if (call.pc != null && call.pc.getLocalDescription() != null && call.localDescriptionGeneration == call.generation) {
                SessionDescription local = call.pc.getLocalDescription();
                String type = local.type == SessionDescription.Type.OFFER ? "offer" : "answer";
                JSONObject message = json("action", type, "generation", call.generation, "description",
                        json("type", type, "sdp", local.description));
                try { if (type.equals("offer") && call.generation > call.confirmedGeneration) message.put("restart", true); } catch (Exception ignored) {}
                track(call, api.request("PATCH", PREFIX + "/" + call.id, message, call.epoch))
                        .whenComplete((updated, updateError) -> execute(() -> {
                            if (updateError != null) {
                                state(call, "协商结果仍待核对");
                                return;
                            }
                            if (!live(call)) return;
                            acceptGeneration(call, updated);
                            sendIce(call);
                        }));
            }
            // Resetting the head's attempt count lets a candidate that used up its three tries be
            // sent again.
            if (!call.localIce.isEmpty() && !call.iceBusy) {
                call.localIce.peek().attempts = 0;
                sendIce(call);
            }
        }));
    }

    /**
     * Initialization starts once per call: it is skipped if the peer connection exists or a fetch
     * is in flight. A failed fetch clears `initializing`, so the next poll or reconcile retries.
     */
    private void ensureICE(Call call) {
        if (!live(call) || call.pc != null || call.initializing) return;
        call.failureStage = "connection-config";
        call.initializing = true;
        track(call, api.get(PREFIX + "/" + call.id + "/ice-config", call.epoch)).whenComplete((reply, error) -> {
                if (!live(call)) return;
                if (error != null) {
                    call.initializing = false;
                    state(call, "连接配置暂不可用，请核对连接");
                    return;
                }
                execute(() -> initialize(call, reply));
        });
    }

    /**
     * Builds the stack in order: factory, ICE servers, peer connection, audio track, audio focus
     * and routing, then the camera for video. failureStage advances at each phase for the catch.
     * The caller then creates the offer, while the callee waits for poll to deliver one.
     */
    private void initialize(Call call, JSONObject reply) {
        if (!live(call)) return;
        try {
            synchronized (NativeCalls.class) {
                if (!initialized) {
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(activity.getApplicationContext())
                            .setEnableInternalTracer(false).createInitializationOptions());
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE); initialized = true;
                }
            }
            call.egl = EglBase.create();
            call.audioDevice = JavaAudioDeviceModule.builder(activity).createAudioDeviceModule();
            call.factory = PeerConnectionFactory.builder().setAudioDeviceModule(call.audioDevice)
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(call.egl.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(call.egl.getEglBaseContext())).createPeerConnectionFactory();
            List<PeerConnection.IceServer> servers = new ArrayList<>();
            JSONArray input = reply.optJSONArray("iceServers");
            if (input != null) for (int i = 0; i < input.length(); i++) {
                JSONObject source = input.getJSONObject(i);
                Object value = source.opt("urls");
                List<String> urls = new ArrayList<>();
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray)value;
                    for (int j = 0; j < array.length(); j++) urls.add(array.getString(j));
                } else if (value instanceof String) urls.add((String)value);
                // At most four server URLs in total across all entries. For example, entries with
                // 3 and 2 URLs pass the first (3) and fail on the second (3 + 2 = 5); an entry
                // with no URL fails too.
                if (urls.isEmpty() || servers.size() + urls.size() > 4) throw new Exception("ICE预算无效");
                for (String url : urls) servers.add(PeerConnection.IceServer.builder(url)
                        .setUsername(source.optString("username", "")).setPassword(source.optString("credential", "")).createIceServer());
            }
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // Relay-only transport is used only when the server says "relay"; any other value
            // allows all candidate types.
            config.iceTransportsType = "relay".equals(reply.optString("iceTransportPolicy"))
                    ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;
            call.pc = call.factory.createPeerConnection(config, observer(call));
            if (call.pc == null) throw new Exception("PeerConnection不可用");
            call.audioSource = call.factory.createAudioSource(new MediaConstraints());
            call.audioTrack = call.factory.createAudioTrack("native-audio", call.audioSource);
            // Audio and video share one stream id so the remote side groups them.
            call.pc.addTrack(call.audioTrack, Collections.singletonList("native-media"));
            call.failureStage = "audio-unavailable";
            call.audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            // The prior mode and speaker state are saved so end() can restore them.
            call.previousAudioMode = call.audioManager.getMode();
            call.previousSpeaker = call.audioManager.isSpeakerphoneOn();
            // A negative focus change means loss: the microphone is muted through applyMicrophone
            // and a notice is shown. Regained focus updates the status only while connected, so it
            // does not hide a connecting message.
            call.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(change -> execute(() -> {
                        if (!live(call)) return;
                        call.focusLost = change < 0;
                        applyMicrophone(call);
                        if (change >= 0 && call.connectionState != PeerConnection.PeerConnectionState.CONNECTED) return;
                        state(call, change < 0 ? "其他应用正在使用声音，返回后继续通话" : "通话中");
                    })).build();
            // Focus is required; a denial throws while failureStage is audio-unavailable, which
            // selects the busy-audio message.
            if (call.audioManager.requestAudioFocus(call.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new Exception("音频焦点不可用");
            call.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Video calls start on the loudspeaker, audio calls on the earpiece.
            setSpeaker(call, call.kind.equals("video"));
            applyMicrophone(call);
            call.failureStage = "capture-unavailable";
            if (call.kind.equals("video")) {
                // The renderers are views, so they are initialized on the UI thread with the
                // shared EGL context; the local preview is mirrored.
                activity.runOnUiThread(() -> { if (live(call)) { call.local.init(call.egl.getEglBaseContext(), null); call.local.setMirror(true); call.remote.init(call.egl.getEglBaseContext(), null); } });
                // Camera2 is used when supported, otherwise Camera1; a front-facing camera is
                // preferred, otherwise the first listed one.
                CameraEnumerator provider = Camera2Enumerator.isSupported(activity) ? new Camera2Enumerator(activity) : new Camera1Enumerator(true);
                String name = null;
                for (String candidate : provider.getDeviceNames()) if (provider.isFrontFacing(candidate)) { name = candidate; break; }
                if (name == null && provider.getDeviceNames().length > 0) name = provider.getDeviceNames()[0];
                if (name == null) throw new Exception("摄像头不可用");
                call.capturer = provider.createCapturer(name, null);
                if (call.capturer == null) throw new Exception("摄像头无法启动");
                call.texture = SurfaceTextureHelper.create("native-call-camera", call.egl.getEglBaseContext());
                call.videoSource = call.factory.createVideoSource(call.capturer.isScreencast());
                call.capturer.initialize(call.texture, activity, call.videoSource.getCapturerObserver());
                // Requests 640x480 capture at 24 frames per second.
                call.capturer.startCapture(640, 480, 24);
                call.videoTrack = call.factory.createVideoTrack("native-video", call.videoSource);
                call.videoTrack.addSink(call.local);
                call.videoTrack.addSink(call.metrics::sourceFrame);
                call.pc.addTrack(call.videoTrack, Collections.singletonList("native-media"));
            }
            call.failureStage = "negotiation";
            state(call, reply.optBoolean("relayConfigured") ? "正在连接（中继可用）" : "正在直连（未配置中继）");
            if (!call.incoming) call.pc.createOffer(description(call, "offer"), new MediaConstraints());
        } catch (Throwable error) {
            // Catches Throwable so failures in the native layer also end the call, reporting it as
            // failed with the stage reached.
            if (live(call)) error(call.failureStage.equals("audio-unavailable")
                    ? "麦克风或声音正被其他应用占用，请关闭其他通话后重试"
                    : "摄像头或麦克风未能打开，请检查系统权限后重试");
            end(call, true, "failed");
        }
    }

    /**
     * Merges a server reply. "accepted" enables later restarts, and a generation outside 0..2 ends
     * the call. A higher generation is adopted and resets both description markers, drops queued
     * ICE and arms an 18-second deadline. Example: local 0 and reply 1 leave generation and
     * confirmed at 1 and both markers at -1.
     */
    private void acceptGeneration(Call call, JSONObject reply) {
        if ("accepted".equals(reply.optString("state"))) call.serverAccepted = true;
        int value = reply.optInt("generation", 0);
        if (value < 0 || value > 2) { end(call, true, "failed"); return; }
        if (value > call.generation) {
            call.generation = value; call.confirmedGeneration = value; call.localDescriptionGeneration = -1;
            call.remoteAppliedGeneration = -1; call.localIce.clear(); call.recovering = true; call.metrics.event("generation-adopted", value); recoveryDeadline(call, value); state(call, "正在恢复媒体连接…");
        } else if (value == call.generation) call.confirmedGeneration = value;
        // Only the caller answers a restart request, and only when not already recovering, so
        // repeated polls with the same flag start one restart.
        if (!call.incoming && reply.optBoolean("restartRequested") && value == call.generation && !call.recovering) restartOffer(call);
    }

    /**
     * Only the caller restarts; it needs a server-accepted call and allows two restarts (0 to 1 to
     * 2). The generation is raised before createOffer so description() captures the new one, and
     * the IceRestart constraint yields a new ufrag that sendIce uses to drop old candidates.
     */
    private void restartOffer(Call call) {
        if (!live(call) || call.pc == null || call.recovering) return;
        if (!call.serverAccepted) { end(call, true, "failed"); return; }
        if (call.generation >= 2) { end(call, true, "failed"); return; }
        call.recovering = true; call.generation++; call.localDescriptionGeneration = -1; call.remoteAppliedGeneration = -1; call.localIce.clear();
        call.metrics.event("restart-offer", call.generation); state(call, "正在恢复媒体连接…");
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        call.pc.createOffer(description(call, "offer"), constraints);
        recoveryDeadline(call, call.generation);
    }

    /**
     * Runs after FAILED, or after a disconnect that lasted 3 seconds. The caller restarts its
     * offer directly; the callee PATCHes a restart request, which the caller sees as
     * restartRequested in its poll.
     */
    private void recover(Call call) {
        if (!live(call) || call.pc == null || call.recovering) return;
        if (!call.serverAccepted) { end(call, true, "failed"); return; }
        if (call.generation >= 2) { end(call, true, "failed"); return; }
        if (!call.incoming) { restartOffer(call); return; }
        call.recovering = true; int generation = call.generation;
        call.metrics.event("restart-request", generation); state(call, "正在请求恢复连接…");
        track(call, api.request("PATCH", PREFIX + "/" + call.id,
                json("action", "restart-request", "generation", generation), call.epoch)).whenComplete((reply, error) -> execute(() -> {
                    // Ignores the reply if the generation moved on meanwhile, since
                    // acceptGeneration has already handled the newer one.
                    if (!live(call) || generation != call.generation) return;
                    if (error == null) acceptGeneration(call, reply);
                    else { call.recovering = false; state(call, "恢复请求尚待核对，可点核对连接"); }
                }));
        recoveryDeadline(call, generation);
    }

    /**
     * Ends the call as failed if, 18 seconds later, the same generation is still recovering and is
     * not connected, applied remotely and confirmed. Successful paths clear `recovering` first,
     * which turns this into a no-op.
     */
    private void recoveryDeadline(Call call, int generation) {
        signal.schedule(() -> {
            if (!live(call) || call.generation != generation || !call.recovering) return;
            if (call.connectionState == PeerConnection.PeerConnectionState.CONNECTED &&
                    call.remoteAppliedGeneration == generation && call.confirmedGeneration == generation) {
                call.recovering = false; state(call, "通话中"); return;
            }
            end(call, true, "failed");
        }, 18, TimeUnit.SECONDS);
    }

    /**
     * Takes the token after "ufrag" in a candidate line, for example "... typ host ufrag Ab12"
     * gives "Ab12", and returns "" when there is none.
     */
    private static String iceUfrag(String candidate) {
        if (candidate == null) return "";
        Matcher matcher = Pattern.compile("(?:^|\\s)ufrag\\s+([^\\s]+)").matcher(candidate);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Takes the first a=ice-ufrag line of the SDP, trimmed, or "" when the description is null or
     * has no such line.
     */
    private static String localUfrag(SessionDescription description) {
        if (description == null) return "";
        Matcher matcher = Pattern.compile("(?m)^a=ice-ufrag:([^\\r\\n]+)").matcher(description.description);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Observer for createOffer or createAnswer that captures the generation at creation, so
     * results arriving after a restart are dropped. On success it sets the local description,
     * PATCHes it with that generation, adopts the reply and flushes ICE.
     */
    private SdpObserver description(Call c, String type) {
        int generation = c.generation;
        return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                execute(() -> {
                    if (!live(c) || generation != c.generation) return;
                    c.pc.setLocalDescription(new SdpObserver() {
                        @Override public void onCreateSuccess(SessionDescription ignored) {}
                        @Override public void onSetSuccess() {
                            execute(() -> {
                                if (!live(c) || generation != c.generation) return;
                                c.localDescriptionGeneration = generation;
                                JSONObject message = json("action", type, "generation", generation, "description",
                                        json("type", type, "sdp", description.description));
                                if (type.equals("offer") && generation > c.confirmedGeneration)
                                    try { message.put("restart", true); } catch (Exception ignored) {}
                                track(c, api.request("PATCH", PREFIX + "/" + c.id, message, c.epoch))
                                        .whenComplete((reply, error) -> execute(() -> {
                                            if (!live(c) || generation != c.generation) return;
                                            if (error != null) state(c, "协商结果待核对，原记录已保留");
                                            else { acceptGeneration(c, reply); if (type.equals("answer") && c.connectionState == PeerConnection.PeerConnectionState.CONNECTED) { c.recovering = false; state(c, "通话中"); } sendIce(c); }
                                        }));
                                // Tries ICE right away; sendIce still holds the queue until the
                                // server confirms this generation.
                                sendIce(c);
                            });
                        }
                        @Override public void onCreateFailure(String value) {}
                        @Override public void onSetFailure(String value) {
                            if (generation == c.generation) state(c, "本地协商未完成");
                        }
                    }, description);
                });
            }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String value) {
                if (generation == c.generation) state(c, "通话协商未完成");
            }
            @Override public void onSetFailure(String value) {}
        };
    }

    /**
     * Connection state changes drive recovery, and each local candidate is queued for upload;
     * remote tracks go to render().
     */
    private PeerConnection.Observer observer(Call c) {
        return new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                execute(() -> {
                    if (!live(c)) return;
                    // Every state change bumps `disconnected`, so a timer armed by an earlier
                    // DISCONNECTED sees a changed marker and does nothing.
                    c.connectionState = state; c.metrics.event("pc-" + state.name().toLowerCase(Locale.ROOT), c.generation); long marker = ++c.disconnected;
                    if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                        // Recovery ends only if the remote description for the current generation
                        // is applied; otherwise the deadline keeps watching.
                        if (c.remoteAppliedGeneration == c.generation) c.recovering = false;
                        state(c, "通话中");
                    }
                    else if (state == PeerConnection.PeerConnectionState.DISCONNECTED) { state(c, "连接中断，正在等待恢复…"); signal.schedule(() -> {
                        if (live(c) && marker == c.disconnected && c.connectionState == PeerConnection.PeerConnectionState.DISCONNECTED) recover(c);
                    }, 3, TimeUnit.SECONDS); }
                    else if (state == PeerConnection.PeerConnectionState.FAILED) recover(c);
                });
            }
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
            @Override public void onIceConnectionReceivingChange(boolean value) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
            @Override public void onIceCandidate(IceCandidate value) {
                execute(() -> {
                    if (!live(c)) return;
                    JSONObject candidate = json("candidate", value.sdp, "sdpMid", value.sdpMid == null ? JSONObject.NULL : value.sdpMid,
                            "sdpMLineIndex", value.sdpMLineIndex);
                    // Candidates larger than 1200 characters once serialized are dropped, as are
                    // any beyond the fence's 32 sequence numbers.
                    if (candidate.toString().length() <= 1200) {
                        int seq = c.fence.reserveIce();
                        if (seq >= 0) { c.localIce.add(new Ice(seq, candidate, c.generation)); sendIce(c); }
                    }
                });
            }
            @Override public void onIceCandidatesRemoved(IceCandidate[] value) {}
            @Override public void onAddStream(MediaStream value) {}
            @Override public void onRemoveStream(MediaStream value) {}
            // Data channels opened by the remote side are closed at once; the call uses only media
            // tracks.
            @Override public void onDataChannel(DataChannel value) { value.close(); }
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { render(c, receiver.track()); }
            @Override public void onTrack(RtpTransceiver transceiver) { render(c, transceiver.getReceiver().track()); }
        };
    }

    /**
     * Only video tracks are rendered, only when a remote renderer exists (video calls), and only
     * once per track id; each also feeds the metrics frame counter.
     */
    private void render(Call c, MediaStreamTrack track) {
        if (track instanceof VideoTrack && c.remote != null) execute(() -> { if (live(c) && c.rendered.add(track.id())) { ((VideoTrack)track).addSink(c.remote); ((VideoTrack)track).addSink(c.metrics::receivedFrame); } });
    }

    /**
     * Uploads the queue head, one at a time. Stale heads are dropped first: those from another
     * generation, or whose ufrag differs from the current local description's. Each gets 3 tries,
     * 700 ms apart; after the third failure a message invites the check action, which resets the
     * tries.
     */
    private void sendIce(Call c) {
        if (!live(c) || c.iceBusy || c.localDescriptionGeneration != c.generation || c.confirmedGeneration != c.generation) return;
        while (!c.localIce.isEmpty()) {
            Ice candidate = c.localIce.peek();
            String candidateUfrag = iceUfrag(candidate.candidate.optString("candidate"));
            String localUfrag = localUfrag(c.pc.getLocalDescription());
            if (candidate.generation != c.generation || !candidateUfrag.isEmpty() && !localUfrag.isEmpty() && !candidateUfrag.equals(localUfrag)) c.localIce.remove();
            else break;
        }
        if (c.localIce.isEmpty()) return;
        Ice candidate = c.localIce.peek();
        if (candidate.attempts >= 3) return;
        c.iceBusy = true; candidate.attempts++;
        track(c, api.request("PATCH", PREFIX + "/" + c.id, json("action", "ice", "generation", candidate.generation,
                "seq", candidate.seq, "candidate", candidate.candidate), c.epoch)).whenComplete((ignored, error) -> execute(() -> {
                    c.iceBusy = false;
                    if (!live(c)) return;
                    // If the queue was cleared or the generation changed while the request ran,
                    // the result is ignored and the loop restarts from the new head.
                    if (candidate.generation != c.generation || c.localIce.peek() != candidate) { sendIce(c); return; }
                    if (error == null) { c.localIce.remove(); sendIce(c); }
                    else if (candidate.attempts < 3) signal.schedule(() -> sendIce(c), 700, TimeUnit.MILLISECONDS);
                    else state(c, "连接结果待核对，可点核对连接重试");
                }));
    }

    private void poll(Call c) {
        if (!live(c)) return;
        // Stats are sampled only when the metrics report one is due, with the generation,
        // connection state and microphone state attached.
        if (c.pc != null && c.metrics.due()) {
            c.metrics.generation = c.generation; c.metrics.pcState = c.connectionState == null ? "new" : c.connectionState.name(); c.metrics.audioEnabled = c.audioTrack != null && c.audioTrack.enabled();
            c.pc.getStats(report -> execute(() -> { if (live(c)) try { c.metrics.write(report); } catch (Exception ignored) {} }));
        }
        // Each reply drives the call: an ended record ends the call, the generation is adopted,
        // missing media is initialized, and the remote description and candidates are applied. The
        // next poll is scheduled 700 ms after this one finishes, so requests never overlap.
        track(c, api.get(PREFIX + "/" + c.id, c.epoch)).whenComplete((reply, error) -> {
            execute(() -> {
                if (!live(c)) return;
                if (error == null) {
                    if (reply.optString("state").equals("ended")) { end(c, false, "end"); return; }
                    acceptGeneration(c, reply);
                    if (!live(c)) return;
                    if (c.pc == null) ensureICE(c);
                    // Sends a heartbeat at most every 15 seconds once accepted; it is tracked so
                    // end() can cancel it, and its result is ignored.
                    if (reply.optString("state").equals("accepted") && System.currentTimeMillis() - c.heartbeat > 15000) {
                        c.heartbeat = System.currentTimeMillis(); track(c, api.request("PATCH", PREFIX + "/" + c.id, json("action", "heartbeat"), c.epoch));
                    }
                    int generation = reply.optInt("generation", 0);
                    if (generation == c.generation && c.pc != null && c.remoteAppliedGeneration != c.generation) {
                        // The callee applies the caller's offer and the caller applies the
                        // callee's answer, and only when the reply's generation is the current
                        // one.
                        JSONObject source = reply.optJSONObject(c.incoming ? "offer" : "answer");
                        int target = c.generation;
                        // The fence stops later polls from calling setRemoteDescription again
                        // while this one is in flight or after it succeeded.
                        if (source != null && c.fence.beginRemote(target))
                            c.pc.setRemoteDescription(new SdpObserver() {
                                @Override public void onCreateSuccess(SessionDescription ignored) {}
                                @Override public void onSetSuccess() {
                                    execute(() -> {
                                        if (!live(c) || target != c.generation) return;
                                        c.remoteAppliedGeneration = target;
                                        // Once the offer is applied, the callee creates its answer
                                        // for the same generation.
                                        if (c.incoming) c.pc.createAnswer(description(c, "answer"), new MediaConstraints());
                                        else if (c.connectionState == PeerConnection.PeerConnectionState.CONNECTED) { c.recovering = false; state(c, "通话中"); }
                                    });
                                }
                                @Override public void onCreateFailure(String value) {}
                                // A failed apply reopens this generation in the fence, so the next
                                // poll retries it.
                                @Override public void onSetFailure(String value) { c.fence.remoteFailed(target); if (target == c.generation) state(c, "远端协商尚未完成"); }
                            }, new SessionDescription(c.incoming ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER,
                                    source.optString("sdp")));
                    }
                    // Remote candidates are added only after the matching remote description,
                    // otherwise addIceCandidate would have no session to attach them to.
                    if (generation == c.generation && c.pc != null && c.remoteAppliedGeneration == c.generation) {
                        JSONArray ice = reply.optJSONArray("ice");
                        if (ice != null) for (int i = 0; i < ice.length(); i++) {
                            JSONObject entry = ice.optJSONObject(i); if (entry == null || entry.optInt("generation", 0) != c.generation) continue;
                            int seq = entry.optInt("seq", -1); JSONObject remoteCandidate = entry.optJSONObject("candidate");
                            // A seq is marked seen only when addIceCandidate returns true, so
                            // rejected candidates are retried on the next poll.
                            if (seq >= 0 && seq < 32 && remoteCandidate != null && !c.seen.contains(seq) && c.pc.addIceCandidate(new IceCandidate(remoteCandidate.isNull("sdpMid") ? null : remoteCandidate.optString("sdpMid"),
                                    remoteCandidate.optInt("sdpMLineIndex", 0), remoteCandidate.optString("candidate")))) c.seen.add(seq);
                        }
                    }
                } else {
                    // 401 or 403 means this user can no longer reach the call, so media stops and
                    // the end is reported; other errors keep polling.
                    if (accessLost(error)) {
                        state(c, "无法继续访问通话，已停止音视频");
                        end(c, true, "end");
                        return;
                    }
                    state(c, "通话信令暂不可用，媒体状态尚未重新确认");
                }
                if (live(c)) signal.schedule(() -> poll(c), 700, TimeUnit.MILLISECONDS);
            });
        });
    }

    private void stopIncomingSound() {
        Ringtone sound = incomingSound;
        if (sound == null) return;
        try { sound.stop(); } catch (RuntimeException ignored) {}
        incomingSound = null;
    }

    /**
     * Rings only in normal ringer mode with all interruptions allowed; the default ringtone loops
     * on Android 9 and later, and any failure stops it.
     */
    private void startIncomingSound() {
        stopIncomingSound();
        try {
            AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            NotificationManager notifications = activity.getSystemService(NotificationManager.class);
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ||
                    notifications.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;
            incomingSound = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (incomingSound == null) return;
            incomingSound.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) incomingSound.setLooping(true);
            incomingSound.play();
        } catch (RuntimeException ignored) {
            stopIncomingSound();
        }
    }

    /**
     * Makes at most one request at a time. With no invite shown it lists incoming calls and shows
     * the first; with an invite shown it watches that call and dismisses the dialog once the
     * record is ended.
     */
    public void checkIncoming() {
        if (closed || call != null || permission != null || checking) return;
        String owner = owner();
        if (owner == null) return;
        long epoch = api.epoch(); checking = true;
        String currentIncoming = incomingId;
        api.get(currentIncoming.isEmpty() ? PREFIX + "/incoming" : PREFIX + "/" + currentIncoming, epoch).whenComplete((reply, error) -> {
            // Replies from another session, or arriving after a call started, are dropped.
            checking = false; if (!same(owner, epoch) || call != null) return;
            if (!currentIncoming.isEmpty()) {
                // Acts only if the same invite is still shown and the record reads ended;
                // incomingId is cleared before dismissing so the dismiss handler sends no decline.
                if (!currentIncoming.equals(incomingId) || error != null || !"ended".equals(reply.optString("state"))) return;
                AlertDialog visible = incomingDialog;
                incomingId = "";
                stopIncomingSound();
                if (visible != null) visible.dismiss();
                return;
            }
            if (error != null || incomingDialog != null) return;
            JSONArray calls = reply.optJSONArray("calls"); if (calls == null || calls.length() == 0) return;
            JSONObject invite = calls.optJSONObject(0);
            if (invite == null) return;
            // One-element array so the lambdas share a mutable flag that tells an accept-dismiss
            // from a decline-dismiss.
            final boolean[] accepted = {false};
            String id = incomingId = invite.optString("id");
            String conversation = invite.optString("conversation");
            String peer = invite.optString("caller");
            // Runs on every dismissal. It declines only when this dialog still owns incomingId,
            // was not accepted and the session is unchanged, so an accept, a remote end or close()
            // sends no decline.
            Runnable onDismiss = () -> {
                stopIncomingSound();
                incomingDialog = null;
                boolean ownsDecline = id.equals(incomingId);
                if (ownsDecline) incomingId = "";
                if (ownsDecline && !accepted[0] && same(owner, epoch))
                    api.request("PATCH", PREFIX + "/" + id, json("action", "decline"), epoch);
            };
            incomingDialog = NativeCallPanel.incoming(activity, invite.optString("callerName", "联系人"), invite.optString("kind"),
                    () -> {
                        accepted[0] = true;
                        stopIncomingSound();
                        AlertDialog visible = incomingDialog;
                        if (visible != null) visible.dismiss();
                        // The invite is passed as the options, which makes begin treat the call as
                        // incoming and reuse the invite's id.
                        if (same(owner, epoch)) begin(conversation, peer, invite.optString("kind"), invite);
                    },
                    () -> {
                        AlertDialog visible = incomingDialog;
                        if (visible != null) visible.dismiss();
                    }, onDismiss);
            startIncomingSound();
        });
    }

    /**
     * The microphone is on only when the user has not muted it and audio focus is held.
     */
    private void applyMicrophone(Call call) {
        if (call.audioTrack != null) call.audioTrack.setEnabled(!call.userMuted && !call.focusLost);
    }

    /**
     * On Android 12 and later, picks the built-in speaker or earpiece as the communication device
     * and notes it so end() can clear it; if none is found or selection fails, speakerphone is
     * used instead.
     */
    private void setSpeaker(Call call, boolean enabled) {
        if (call.audioManager == null) return;
        call.speakerOn = enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : call.audioManager.getAvailableCommunicationDevices())
                if (device.getType() == (enabled ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                        && call.audioManager.setCommunicationDevice(device)) { call.communicationSelected = true; return; }
        }
        call.audioManager.setSpeakerphoneOn(enabled);
    }

    /**
     * Returns true for this request code even when nothing was pending. An empty result array
     * counts as refused, as does any denied permission; a refused incoming call is declined on the
     * server.
     */
    public boolean onRequestPermissionsResult(int code, String[] ignoredPermissions, int[] results) {
        if (code != CALL_PERMISSION) return false;
        Pending request = permission; permission = null;
        if (request == null) return true;
        boolean granted = results.length > 0; for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted && same(request.owner, request.epoch)) beginAuthorized(request);
        else if (same(request.owner, request.epoch)) {
            error("未获得音视频权限，没有开始通话");
            if (request.incoming != null) api.request("PATCH", PREFIX + "/" + request.incoming.optString("id"), json("action", "decline"), request.epoch);
        }
        return true;
    }

    /**
     * Idempotent through the fence. It stops the service, clears `call`, cancels requests and
     * reports the end when `notify` is set and the session matches. Media is released on the
     * signal thread: tracks off, peer connection closed, capture stopped, objects disposed, audio
     * routing restored. Renderers and EGL are released on the UI thread after that.
     */
    private void end(Call c, boolean notify, String reason) {
        if (c == null) return;
        if (!c.fence.endOnce()) return;
        NativeOngoingCallService.finish(c.id);
        if (call == c) call = null;
        // Cancels from a copy, because each cancellation triggers the removal registered in
        // track() on the live list.
        synchronized (c.requests) { for (Iterator<CompletableFuture<?>> iterator = new ArrayList<>(c.requests).iterator(); iterator.hasNext();) iterator.next().cancel(true); c.requests.clear(); }
        (notify && same(c.owner, c.epoch)
                ? api.request("PATCH", PREFIX + "/" + c.id,
                        json("action", reason, "client", "android",
                                "failureStage", reason.equals("failed") ? c.failureStage : ""), c.epoch)
                : CompletableFuture.completedFuture(json("state", "ended"))).whenComplete((ignored, error) -> {
                    // A failed report keeps the recovery record, so the next start asks the user
                    // to end this call first; a 404 counts as ended.
                    if (error != null && !notFound(error)) return;
                    // Once close() has shut the signal thread down, the record is cleared here.
                    try { signal.execute(() -> clearJournal(c.owner, c.id)); } catch (RejectedExecutionException shutDown) { clearJournal(c.owner, c.id); }
                });
        execute(() -> {
            // A local end is logged with its reason, and any other end as remote-ended.
            c.metrics.event(notify ? "local-" + reason : "remote-ended", c.generation); c.metrics.end();
            if (c.audioTrack != null) quiet(() -> c.audioTrack.setEnabled(false));
            if (c.videoTrack != null) quiet(() -> c.videoTrack.setEnabled(false));
            if (c.pc != null) { quiet(() -> c.pc.close()); quiet(() -> c.pc.dispose()); c.pc = null; }
            if (c.capturer != null) { try { c.capturer.stopCapture(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); } catch (Throwable ignored) {} quiet(() -> c.capturer.dispose()); }
            if (c.videoTrack != null) quiet(() -> c.videoTrack.dispose()); if (c.videoSource != null) quiet(() -> c.videoSource.dispose()); if (c.texture != null) quiet(() -> c.texture.dispose());
            if (c.audioTrack != null) quiet(() -> c.audioTrack.dispose()); if (c.audioSource != null) quiet(() -> c.audioSource.dispose());
            if (c.factory != null) quiet(() -> c.factory.dispose()); if (c.audioDevice != null) quiet(() -> c.audioDevice.release());
            if (c.audioManager != null) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && c.communicationSelected) quiet(() -> c.audioManager.clearCommunicationDevice());
                quiet(() -> c.audioManager.setSpeakerphoneOn(c.previousSpeaker)); quiet(() -> c.audioManager.setMode(c.previousAudioMode));
                if (c.focus != null) quiet(() -> c.audioManager.abandonAudioFocusRequest(c.focus)); }
            activity.runOnUiThread(() -> {
                if (c.dialog != null) quiet(() -> c.dialog.dismiss()); if (c.local != null) quiet(() -> c.local.release());
                if (c.remote != null) quiet(() -> c.remote.release()); if (c.egl != null) quiet(() -> c.egl.release());
                // The ended status is shown only if no new call started during teardown.
                if (!closed && call == null) listener.onState("通话已结束");
            });
        });
    }

    /**
     * Starts metrics capture for the live call, or marks the next call to start it.
     */
    public void recordCurrentDiagnostic() {
        Call current = call;
        if (current != null && live(current)) { execute(() -> { try { current.metrics.start(); } catch (Exception ignored) {} }); return; }
        if (!closed) diagnosticNext = true;
    }

    /**
     * The ringtone plays only while the activity is visible and restarts if an invite is still
     * showing; visibility is also recorded in the metrics.
     */
    public void activityVisible(boolean visible) {
        if (visible) {
            AlertDialog dialog = incomingDialog;
            if (dialog != null && dialog.isShowing()) startIncomingSound();
        } else stopIncomingSound();
        Call current = call; if (current != null) current.metrics.activityVisible = visible;
    }

    /**
     * incomingId is cleared before the dialog is dismissed so its handler sends no decline. The
     * call is ended while `closed` is still false, so the end report is sent. The teardown task
     * already queued still runs, because shutdown() lets submitted tasks finish.
     */
    @Override public void close() {
        permission = null; incomingId = ""; stopIncomingSound(); AlertDialog dialog = incomingDialog; if (dialog != null) { dialog.dismiss(); incomingDialog = null; }
        Call current = call; if (current != null) end(current, true, "end"); closed = true;
        signal.shutdown();
    }
}
