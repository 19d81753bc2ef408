/*
 * Sends JSON and binary requests to one fixed HTTPS origin under a cookie session, and keeps that
 * session's CSRF token, reauthentication, funds and call-notification tickets in memory. Each
 * request is checked, bound to the current generation number, run on one of two bounded pools and
 * limited by a 15-second timer. Results are delivered on the main looper through complete, which
 * turns any result from an older generation into SESSION_CHANGED. Every field holding an identity
 * is read and written under identityLock. Adopting, clearing or closing the session advances the
 * generation so that earlier work is dropped. Media paths are sent to a separate media origin,
 * using short-lived grants that are fetched and cached per scope.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Callers must call close to stop its three executors and cancel pending work. Public futures
 * always complete on the main thread, never on a worker.
 */
public final class NativeApiClient implements AutoCloseable {
  /**
   * Cap on every JSON response parsed here, both API and media-grant responses: 1,048,576 bytes.
   */
  private static final int RESPONSE_LIMIT = 1024 * 1024;
  /**
   * Cap on a serialized JSON request body (32,768 bytes); raw binary block bodies use 60,000
   * instead.
   */
  private static final int REQUEST_LIMIT = 32 * 1024;
  /**
   * Every completion, failure and invalidation callback is posted through this handler, so
   * listeners run on the UI thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * General pool with two threads and 16 queue slots; AbortPolicy makes the next execute throw, so
   * at most 18 general operations are accepted at once before NATIVE_QUEUE_FULL.
   */
  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), new ThreadPoolExecutor.AbortPolicy());
  /**
   * Media pool for block uploads, media reads, previews and downloads: two threads plus 8 queued,
   * so at most 10 accepted before rejection.
   */
  private final ThreadPoolExecutor mediaExecutor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), new ThreadPoolExecutor.AbortPolicy());
  /**
   * Runs the 15-second timeout of each submitted request; after close shuts it down, schedule
   * throws and the request fails with CLIENT_CLOSED.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
  private final String origin;
  private final NativeSessionStore store;
  /**
   * Each open connection is registered here so that clearSession and close can disconnect them
   * all, including ones owned by other threads.
   */
  private final Set<HttpsURLConnection> connections = ConcurrentHashMap.newKeySet();
  /**
   * Futures still pending; close fails each of them with CLIENT_CLOSED.
   */
  private final Set<CompletableFuture<JSONObject>> futures = ConcurrentHashMap.newKeySet();
  /**
   * Identity generation, starting at 1 and only ever incremented (adopt, clearSession, close).
   * Operations capture it and are discarded once it moves.
   */
  private final AtomicLong generation = new AtomicLong(1);
  /**
   * Guards the cookie, every ticket and expiry, currentUser, mediaOrigin, mediaGrants and
   * realtime; the synchronized blocks reenter it freely, e.g. authenticated inside user.
   */
  private final Object identityLock = new Object();
  /**
   * Full header value in the form chat_session=<43 token characters>, or empty when no session is
   * held.
   */
  private String cookie = "";
  /**
   * Expiry times here and below are wall-clock milliseconds; zero means none.
   */
  private long cookieExpiry;
  private String csrf = "";
  private String reauth = "";
  private String funds = "";
  private String notifyCap = "";
  /**
   * Set only from a successful /api/bootstrap response; while it is empty, mediaGrant refuses with
   * MEDIA_SERVICE_UNCONFIRMED.
   */
  private String mediaOrigin = "";
  /**
   * Insertion-ordered cache of media grants keyed by scope and conversation, capped at 8 with the
   * oldest evicted first.
   */
  private final LinkedHashMap<String, NativeMediaRoute.Grant> mediaGrants = new LinkedHashMap<>();
  private long reauthExpiry;
  private long fundsExpiry;
  private long notifyExpiry;
  /**
   * Becomes true only after a session, bootstrap, login or register response returns a user
   * together with a valid cookie and CSRF token.
   */
  private volatile boolean validated;
  private JSONObject currentUser;
  private volatile boolean closed;
  private NativeRealtime realtime;
  private volatile Runnable invalidatedListener;

  /**
   * A saved session is restored only as a remembered cookie: validated stays false, so
   * authenticated() is false until restoreSession succeeds. Any storage or parse failure is
   * ignored and the client starts with no session.
   */
  public NativeApiClient(Context context, String origin) {
    this.origin = checkedOrigin(origin);
    store = new NativeSessionStore(context.getApplicationContext(), this.origin);
    try {
      JSONObject saved = store.session();
      if (saved != null && saved.optLong("expiresAt") > System.currentTimeMillis() && saved.optString("cookie").matches("chat_session=[A-Za-z0-9_-]{43}")) {
        cookie = saved.getString("cookie");
        cookieExpiry = saved.getLong("expiresAt");
      }
    } catch (Exception ignored) {}
  }

  public static String checkedOrigin(String value) {
    try {
      URI uri = new URI(value);
      // Because && binds tighter than ||, the port clause means the port is given and is not 443.
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getPort() != -1 && uri.getPort() != 443 || !uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/"))
        throw new IllegalArgumentException();
      return "https://" + uri.getHost().toLowerCase(Locale.ROOT);
    } catch (Exception error) {
      throw new IllegalArgumentException("An exact HTTPS origin is required");
    }
  }

  public String origin() { return origin; }
  /**
   * Callers pass this value back as expectedEpoch so that an action is refused if the identity
   * changes before it is sent.
   */
  public long epoch() { return generation.get(); }
  /**
   * Requires a validated user and an unexpired cookie; a cookie that is only remembered from
   * storage is not enough.
   */
  public boolean authenticated() { synchronized (identityLock) { return !closed && validated && currentUser != null && cookieExpiry > System.currentTimeMillis(); } }
  /**
   * True for a stored or adopted cookie even before the server has confirmed it.
   */
  public boolean hasRememberedSession() { synchronized (identityLock) { return !closed && !cookie.isEmpty() && cookieExpiry > System.currentTimeMillis(); } }
  /**
   * Returns a deep copy, so callers cannot change the stored user.
   */
  public JSONObject user() { synchronized (identityLock) { return authenticated() ? copy(currentUser) : null; } }
  /**
   * When the store cannot be read, this returns an object with recoveryUnavailable=true instead of
   * failing, and null only if that object itself cannot be built.
   */
  public JSONObject pendingRegistration() { try { return store.pendingRegistration(); } catch (IOException error) { try { return new JSONObject().put("recoveryUnavailable", true); } catch (Exception ignored) { return null; } } }

  /**
   * Installs a cookie taken from a browser. If it is the cookie already in use and the session is
   * authenticated, the method resolves at once with an empty object. Otherwise it advances the
   * generation, drops every ticket, gives the cookie a provisional ten-minute expiry, and lets
   * restoreSession confirm it. Nothing is written to the store until that confirmation succeeds.
   */
  public CompletableFuture<JSONObject> adoptBrowserSession(String adopted) {
    if (adopted == null || !adopted.matches("chat_session=[A-Za-z0-9_-]{43}")) return failed(new ApiException(401, "LOGIN_REQUIRED", "请先登录", false));
    synchronized (identityLock) {
      if (closed) return failed(new ApiException(503, "NATIVE_CLOSED", "应用已关闭", false));
      if (adopted.equals(cookie) && authenticated()) return CompletableFuture.completedFuture(new JSONObject());
      generation.incrementAndGet(); validated = false; currentUser = null; cookie = adopted; cookieExpiry = System.currentTimeMillis() + 10 * 60_000L;
      csrf = ""; reauth = ""; funds = ""; notifyCap = "";
    }
    return restoreSession();
  }

  /**
   * The success branch of submit for this path is what sets validated, currentUser and the CSRF
   * token.
   */
  public CompletableFuture<JSONObject> restoreSession() { return get("/api/session"); }
  public CompletableFuture<JSONObject> get(String path) { return request("GET", path, null); }
  public CompletableFuture<JSONObject> get(String path, long expectedEpoch) { return request("GET", path, null, expectedEpoch); }
  public CompletableFuture<JSONObject> post(String path, JSONObject body) { return request("POST", path, body); }
  public CompletableFuture<JSONObject> post(String path, JSONObject body, long expectedEpoch) { return request("POST", path, body, expectedEpoch); }
  /**
   * Demands more than one second of remaining validity, so a ticket about to expire reports false.
   */
  public boolean hasReauth() { synchronized (identityLock) { return authenticated() && !reauth.isEmpty() && reauthExpiry > System.currentTimeMillis() + 1000; } }
  /**
   * A funds ticket counts only while the reauthentication ticket it depends on is still valid.
   */
  public boolean hasFunds() { synchronized (identityLock) { return hasReauth() && !funds.isEmpty() && fundsExpiry > System.currentTimeMillis() + 1000; } }

  /**
   * The returned funds ticket is kept only if hasReauth() holds when the response arrives, so
   * setReauthPassword must succeed first.
   */
  public CompletableFuture<JSONObject> verifyFundsPassword(String password) {
    return post("/api/plugins/wallet-redpacket/community/business", NativeUi.json("action", "funds-verify", "password", password));
  }

  /**
   * Recognizes codes for a failed secondary step rather than a lost login, so that a 401 carrying
   * them does not invalidate the session. For example, WALLET_REAUTH_EXPIRED, REAUTH_REQUIRED and
   * FUNDS_PASSWORD_INCORRECT match in full. INVALID_LOGIN counts only on /api/security/reauth,
   * where it means a wrong password. A null code gives false.
   */
  static boolean secondaryAuthenticationFailure(String path, String code) {
    return code != null && (code.matches("(?:(?:FINANCIAL|WALLET|SECURITY)_)?REAUTH_(?:REQUIRED|EXPIRED|INVALID)|FUNDS_(?:REAUTH_REQUIRED|PASSWORD_INCORRECT|PASSWORD_CHANGED)") || path.equals("/api/security/reauth") && code.equals("INVALID_LOGIN"));
  }

  /**
   * Any exception while building the body turns into an INPUT_INVALID failed future instead of
   * propagating.
   */
  public CompletableFuture<JSONObject> setReauthPassword(String password) {
    try { return post("/api/security/reauth", new JSONObject().put("password", password)); }
    catch (Exception error) { return failed(new ApiException(400, "INPUT_INVALID", "密码输入无效", false)); }
  }

  public CompletableFuture<JSONObject> putBinary(String path, byte[] body) {
    return binary(path, body, null);
  }

  public CompletableFuture<JSONObject> putBinary(String path, byte[] body, long expectedEpoch) {
    return binary(path, body, expectedEpoch);
  }

  /**
   * Accepts 1 to 60,000 bytes aimed at a block path such as
   * /api/plugins/media/uploads/abcdefgh/blocks/3. The array is cloned, so later changes by the
   * caller do not alter the bytes sent.
   */
  private CompletableFuture<JSONObject> binary(String path, byte[] body, Long expectedEpoch) {
    if (body == null || body.length < 1 || body.length > 60_000 || !path.matches("/api/plugins/media/uploads/[A-Za-z0-9_-]{8,100}/blocks/[0-9]+"))
      return failed(new ApiException(400, "MEDIA_BINARY_ROUTE", "媒体块路由或长度不正确", false));
    return submit("PUT", path, null, body.clone(), expectedEpoch);
  }

  /**
   * The body is copied up front, so later changes by the caller, and the registrationRequestId
   * added for registration, never touch the caller's object.
   */
  public CompletableFuture<JSONObject> request(String method, String path, JSONObject body) {
    return submit(method, path, copy(body), null, null);
  }

  public CompletableFuture<JSONObject> request(String method, String path, JSONObject body, long expectedEpoch) {
    return submit(method, path, copy(body), null, expectedEpoch);
  }

  /**
   * A deep copy made by serializing and reparsing. A failure surfaces as IllegalArgumentException,
   * thrown synchronously to the caller of request rather than through the future.
   */
  private static JSONObject copy(JSONObject value) {
    if (value == null) return null;
    try { return new JSONObject(value.toString()); } catch (Exception error) { throw new IllegalArgumentException("Invalid JSON object"); }
  }

  /**
   * These methods get an Origin header and the CSRF requirement, and once sent they can report an
   * unknown outcome.
   */
  private static boolean write(String method) { return method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("DELETE"); }

  static boolean allowedPath(String path) {
    try {
      URI uri = new URI(path);
      String rawPath = uri.getRawPath();
      return !uri.isAbsolute() && uri.getRawAuthority() == null && uri.getRawFragment() == null && rawPath != null && rawPath.startsWith("/api/") && !path.contains("\\") && !path.contains("\r") && !path.contains("\n") && !rawPath.toLowerCase(Locale.ROOT).contains("%2e") && !rawPath.contains("/../") && !rawPath.contains("/./");
    } catch (Exception error) { return false; }
  }

  /**
   * Even an immediate rejection is completed through the main handler, so callers always see
   * results asynchronously on the main thread.
   */
  private CompletableFuture<JSONObject> failed(ApiException error) {
    CompletableFuture<JSONObject> future = new CompletableFuture<>();
    main.post(() -> future.completeExceptionally(error));
    return future;
  }

  private CompletableFuture<JSONObject> submit(String rawMethod, String path, JSONObject inputBody, byte[] rawBody, Long expectedEpoch) {
    // A null method becomes an empty string, which fails the allow-list check below.
    String method = rawMethod == null ? "" : rawMethod.toUpperCase(Locale.ROOT);
    if (closed || !Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE").contains(method) || !allowedPath(path))
      return failed(new ApiException(400, "NATIVE_ROUTE_REJECTED", "请求地址无效", false));
    // Login and register run without CSRF, and they first clear any previous identity.
    boolean authenticationStart = method.equals("POST") && (path.equals("/api/auth/login") || path.equals("/api/auth/register"));
    long requestEpoch; synchronized (identityLock) {
      // A given expectedEpoch that is no longer current rejects the request before sending.
      if (closed || expectedEpoch != null && expectedEpoch != epoch()) return failed(new ApiException(409, "SESSION_CHANGED", "账号已变化，旧操作尚未发送", false));
      // The epoch is captured after clearSession has advanced it, so the login request belongs to
      // the fresh generation.
      if (authenticationStart) clearSession(); requestEpoch = epoch();
    }
    // Epoch under which the result is delivered. When this request itself changes identity (a 401
    // invalidation, a missing user, logout), it is moved forward so that complete does not replace
    // the request's own result with SESSION_CHANGED.
    AtomicLong responseEpoch = new AtomicLong(requestEpoch);
    // requestWritten marks the moment after which a write may have reached the server, and so
    // makes a later failure report unknown=true.
    AtomicReference<HttpsURLConnection> active = new AtomicReference<>(); AtomicBoolean requestWritten = new AtomicBoolean(); AtomicBoolean cancelled = new AtomicBoolean();
    boolean mediaRead = path.matches("/api/plugins/media/uploads/[A-Za-z0-9_-]{8,100}(?:/(?:range|parts/[0-9]+)(?:\\?.*)?)?");
    // Binary uploads and media reads use the separate media pool.
    ThreadPoolExecutor operationExecutor = rawBody == null && (!method.equals("GET") || !mediaRead) ? executor : mediaExecutor;
    CompletableFuture<JSONObject> future = new CompletableFuture<JSONObject>() {
      // Cancelling also disconnects the live connection, so that blocking I/O on the worker ends
      // instead of running on.
      @Override public boolean cancel(boolean mayInterrupt) {
        cancelled.set(true); HttpsURLConnection connection = active.get(); if (connection != null) connection.disconnect();
        return super.cancel(mayInterrupt);
      }
    }; futures.add(future); NativeActionFeedback.bind(future);
    // One-element holder that lets the timeout lambda reach the task created below and remove it
    // from the queue if it has not started yet.
    ScheduledFuture<?> timeout; Runnable[] taskHolder = new Runnable[1];
    try {
      // On expiry the connection is dropped, the queued task is withdrawn, and a 504 is delivered.
      // unknown is true only for a write whose body was already being sent.
      timeout = timer.schedule(() -> { cancelled.set(true); HttpsURLConnection connection = active.get(); if (connection != null) connection.disconnect(); Runnable task = taskHolder[0]; if (task != null) operationExecutor.remove(task); complete(future, null, new ApiException(504, "NATIVE_TIMEOUT", "结果尚未确认，请保留原操作编号核对", write(method) && requestWritten.get()), responseEpoch.get()); }, 15, TimeUnit.SECONDS);
    } catch (RejectedExecutionException error) {
      // Only a shut-down timer rejects scheduling; in that case nothing is queued and the future
      // is removed from tracking.
      futures.remove(future); return failed(new ApiException(503, "CLIENT_CLOSED", "客户端已关闭，操作尚未发送", false));
    }
    // Whichever way the future ends, the timer is cancelled and the future leaves the pending set.
    future.whenComplete((ignored, error) -> { timeout.cancel(false); futures.remove(future); });
    taskHolder[0] = () -> {
      HttpsURLConnection connection = null;
      try {
        // The task may have waited in the queue, so the future, cancellation, closure and
        // generation are checked again before any work.
        if (future.isDone() || cancelled.get() || closed || requestEpoch != epoch()) throw new ApiException(409, "SESSION_CHANGED", "账号或页面已变化", false);
        // A write without a body sends an empty JSON object.
        byte[] bytes; JSONObject outbound = inputBody != null ? inputBody : new JSONObject();
        // The id returned by prepareRegistration is sent with the request. The registration is
        // finished when the response echoes the same id, and dropped when the server refuses it.
        if (path.equals("/api/auth/register") && method.equals("POST")) outbound.put("registrationRequestId", store.prepareRegistration(outbound).getString("registrationRequestId"));
        if (rawBody != null) bytes = rawBody; else bytes = write(method) ? outbound.toString().getBytes(StandardCharsets.UTF_8) : null;
        // Checks the serialized size, since the 32,768-byte JSON limit can only be known after
        // serialization.
        if (bytes != null && bytes.length > (rawBody == null ? REQUEST_LIMIT : 60_000)) throw new ApiException(413, "BODY_TOO_LARGE", "请求超过本地长度上限", false);
        boolean nativeMedia = NativeMediaRoute.remote(path);
        String connectionUrl = origin + path;
        // Media paths take their target URL from a grant for the separate media origin; the API
        // session cookie, CSRF token and tickets are not attached to them below.
        NativeMediaRoute.Grant mediaGrant = nativeMedia ? mediaGrant(path, method, outbound, requestEpoch, active, cancelled, future) : null;
        if (nativeMedia) connectionUrl = mediaGrant.url(path);
        // The connection is registered before any header is set, so clearSession or close can cut
        // it at any later point.
        connection = (HttpsURLConnection) new URL(connectionUrl).openConnection(); active.set(connection); connections.add(connection);
        // Redirects are not followed; a 3xx is turned into REDIRECT_REJECTED below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setRequestMethod(method);
        // Asking for identity encoding keeps the length caps on raw bytes; any other encoding in
        // the response is rejected.
        connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Encoding", "identity");
        // Credentials are read under the lock together with an epoch check, so headers always
        // belong to the identity the request was created under.
        synchronized (identityLock) {
          if (requestEpoch != epoch() || cancelled.get() || closed) throw new ApiException(409, "SESSION_CHANGED", "账号已变化", false);
          if (!nativeMedia && cookieExpiry > System.currentTimeMillis() && !cookie.isEmpty()) connection.setRequestProperty("Cookie", this.cookie);
          if (write(method)) {
            connection.setRequestProperty("Origin", origin);
            // Every write except login and register needs an authenticated user and a 43-character
            // CSRF token; otherwise it fails with LOGIN_REQUIRED before anything is sent.
            if (!authenticationStart) { if (!authenticated() || !csrf.matches("[A-Za-z0-9_-]{43}")) throw new ApiException(401, "LOGIN_REQUIRED", "请先登录并确认会话", false); if (!nativeMedia) connection.setRequestProperty("X-CSRF-Token", this.csrf); }
            if (!nativeMedia && reauthExpiry > System.currentTimeMillis() && !reauth.isEmpty()) connection.setRequestProperty("X-Reauth-Token", reauth);
          } else if (!nativeMedia && reauthExpiry > System.currentTimeMillis() && !reauth.isEmpty()) connection.setRequestProperty("X-Reauth-Token", reauth);
        }
        synchronized (identityLock) {
          // The funds ticket is sent only to wallet plugin paths, and only while both it and the
          // reauthentication ticket are unexpired.
          if (!nativeMedia && path.startsWith("/api/plugins/wallet-redpacket/") && fundsExpiry > System.currentTimeMillis() && reauthExpiry > System.currentTimeMillis() && !funds.isEmpty()) connection.setRequestProperty("X-Funds-Token", funds);
        }
        // Fixed-length streaming sends a Content-Length header and avoids buffering the body a
        // second time.
        if (bytes != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", rawBody == null ? "application/json" : "application/octet-stream"); connection.setFixedLengthStreamingMode(bytes.length); }
        if (future.isDone() || cancelled.get() || requestEpoch != epoch()) throw new ApiException(409, "SESSION_CHANGED", "账号已变化", false);
        // Set before opening the output stream, so a failure during the write already counts as
        // possibly received.
        requestWritten.set(true);
        if (bytes != null) try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        int status = connection.getResponseCode();
        // unknown is true for writes, because the server may have acted before it redirected.
        if (status >= 300 && status < 400) throw new ApiException(status, "REDIRECT_REJECTED", "服务地址发生重定向，已停止请求", write(method));
        String responseEncoding = connection.getContentEncoding();
        if (responseEncoding != null && !responseEncoding.equalsIgnoreCase("identity")) throw new IOException("Unexpected response encoding");
        JSONObject response = parse(connection, status, RESPONSE_LIMIT);
        // A response that arrives after an identity change is withheld; for a write it is flagged
        // unknown, since the server already answered.
        if (future.isDone() || cancelled.get() || requestEpoch != epoch() || closed) throw new ApiException(409, "SESSION_CHANGED", "账号已变化，旧结果已隔离", write(method));
        if (status < 200 || status >= 300) {
          JSONObject apiError = response.optJSONObject("error");
          // A plain 401 ends the session only if the request still belongs to the current
          // generation. responseEpoch then follows the new epoch, so that this 401 error is
          // delivered as it is.
          if (status == 401 && !authenticationStart && !secondaryAuthenticationFailure(path, apiError == null ? "" : apiError.optString("code"))) {
            invalidate(requestEpoch);
            responseEpoch.set(epoch());
          }
          String code = apiError == null ? "HTTP_ERROR" : apiError.optString("code", "HTTP_ERROR");
          String message = apiError == null ? "请求未完成" : apiError.optString("message", "请求未完成");
          // Only a 5xx on a write is unknown; a 4xx means the server refused the request.
          // A refusal other than 401 created no account, so its pending registration is dropped.
          if (path.equals("/api/auth/register") && status >= 400 && status < 500 && status != 401) store.finishRegistration(outbound.getString("registrationRequestId"));
          throw new ApiException(status, code, message, write(method) && status >= 500);
        }
        // All state updates from a successful response happen under the lock, after checking one
        // last time that the generation is unchanged.
        synchronized (identityLock) {
          if (requestEpoch != epoch() || cancelled.get() || closed) throw new ApiException(409, "SESSION_CHANGED", "账号已变化", write(method));
          if (path.equals("/api/bootstrap")) {
            JSONObject bootstrapApp = response.optJSONObject("app");
            String declaredMediaOrigin = bootstrapApp == null ? "" : bootstrapApp.optString("mediaOrigin", "");
            String trustedMediaOrigin = declaredMediaOrigin.isEmpty() ? "" : checkedOrigin(declaredMediaOrigin);
            if (!declaredMediaOrigin.equals(trustedMediaOrigin) || trustedMediaOrigin.equals(origin)) throw new IOException("Media origin policy");
            // A changed media origin invalidates every cached grant.
            if (!mediaOrigin.equals(trustedMediaOrigin)) { mediaGrants.clear(); mediaOrigin = trustedMediaOrigin; }
          }
          if (authenticationStart || path.equals("/api/session") || path.equals("/api/bootstrap")) {
            JSONObject responseUser = response.optJSONObject("user");
            // A session or bootstrap response without a user means the cookie is dead. A login or
            // register response without one leaves the state that was already cleared before
            // sending.
            if (responseUser == null) {
              if (path.equals("/api/session") || path.equals("/api/bootstrap")) invalidate(requestEpoch);
              responseEpoch.set(epoch());
            } else {
              // A Set-Cookie replaces the cookie and its expiry; without one, the current cookie
              // is kept, e.g. an adopted cookie with its provisional ten minutes.
              CookieValue refreshed = readCookie(connection.getHeaderFields());
              String nextCookie = refreshed == null ? this.cookie : refreshed.cookie;
              long nextExpiry = refreshed == null ? this.cookieExpiry : refreshed.expiresAt;
              String nextCsrf = response.optString("csrfToken", "");
              if (!nextCookie.matches("chat_session=[A-Za-z0-9_-]{43}") || !nextCsrf.matches("[A-Za-z0-9_-]{43}") || nextExpiry <= System.currentTimeMillis())
                throw new ApiException(503, "SESSION_NOT_CONFIRMED", "会话尚未确认，请重新登录", authenticationStart);
              // Persisting happens before the in-memory update, so a storage failure leaves memory
              // unchanged and fails the request.
              store.session(nextCookie, nextCsrf, responseUser, nextExpiry);
              this.cookie = nextCookie; csrf = nextCsrf; cookieExpiry = nextExpiry; currentUser = copy(responseUser); validated = true;
              if (path.equals("/api/auth/register") && response.optString("registrationRequestId").equals(outbound.optString("registrationRequestId"))) store.finishRegistration(outbound.getString("registrationRequestId"));
            }
          }
          // The cached user is updated only when the returned profile is a user profile whose id
          // matches the current user; the stored session is then rewritten with it.
          if (path.startsWith("/api/profile/avatar") && currentUser != null) {
            JSONObject avatarProfile = response.optJSONObject("currentAvatarProfile");
            if (avatarProfile == null) avatarProfile = response.optJSONObject("avatarProfile");
            if (avatarProfile != null && avatarProfile.optString("kind").equals("user") && avatarProfile.optString("id").equals(currentUser.optString("id"))) { currentUser.put("avatarProfile", avatarProfile); store.session(cookie, csrf, currentUser, cookieExpiry); }
          }
          if (path.equals("/api/security/reauth")) {
            String ticket = response.optString("ticket"); long expiresAt = response.optLong("expiresAt");
            // A ticket is accepted only if it has 43 characters and expires after now and within
            // 605,000 ms. For example, now+600,000 passes and now+700,000 fails. The ticket is
            // removed from the response, so callers only see verified=true.
            if (!ticket.matches("[A-Za-z0-9_-]{43}") || expiresAt <= System.currentTimeMillis() || expiresAt > System.currentTimeMillis() + 605_000) throw new IOException("Reauthentication not confirmed");
            // A new reauthentication drops the funds ticket that depended on the previous one.
            reauth = ticket; reauthExpiry = expiresAt; funds = ""; fundsExpiry = 0; response.remove("ticket"); response.put("verified", true);
          }
          if (path.equals("/api/plugins/wallet-redpacket/community/business") && inputBody != null) {
            String action = inputBody.optString("action");
            if (action.equals("funds-verify")) {
              String ticket = response.optString("ticket"); long expiresAt = response.optLong("expiresAt");
              if (!hasReauth() || !ticket.matches("[A-Za-z0-9_-]{43}") || expiresAt <= System.currentTimeMillis() || expiresAt > System.currentTimeMillis() + 605_000) throw new IOException("Funds verification not confirmed");
              // The funds ticket never outlives reauthentication. For example, with funds valid
              // for 9 minutes and reauth for 4, fundsExpiry is set to 4 minutes.
              funds = ticket; fundsExpiry = Math.min(expiresAt, reauthExpiry); response.remove("ticket"); response.put("verified", true);
            } else if (action.equals("funds-change") || action.equals("funds-set") || action.equals("funds-recover")) { funds = ""; fundsExpiry = 0; }
          }
          if (path.equals("/api/calls/notifications/register")) {
            String ticket = response.optString("notifyToken"); long expiresAt = response.optLong("expiresAt");
            // The notification token may be valid for at most 960,000 ms (16 minutes) ahead and is
            // removed from the response.
            if (!ticket.matches("[A-Za-z0-9_-]{43}") || expiresAt <= System.currentTimeMillis() || expiresAt > System.currentTimeMillis() + 960_000) throw new IOException("Notification capability not confirmed");
            notifyCap = ticket; notifyExpiry = expiresAt; response.remove("notifyToken");
          }
          // Logging out, or revoking the current session, clears everything; the epoch is advanced
          // so that this request's own success is still delivered. With && binding first,
          // currentRevoked matters only for the revoke path.
          if (path.equals("/api/auth/logout") || path.equals("/api/security/sessions/revoke") && response.optBoolean("currentRevoked")) { clearSession(); responseEpoch.set(epoch()); }
          if (path.equals("/api/security/password")) { reauth = ""; reauthExpiry = 0; funds = ""; fundsExpiry = 0; }
        }
        // The CSRF token is kept only inside the client, never returned.
        response.remove("csrfToken"); complete(future, response, null, responseEpoch.get());
      } catch (Exception error) {
        // Other failures become 503 NATIVE_REQUEST_UNCONFIRMED, which is unknown only for a write
        // whose sending had already begun.
        ApiException mapped = error instanceof ApiException ? (ApiException) error : new ApiException(503, "NATIVE_REQUEST_UNCONFIRMED", write(method) && requestWritten.get() ? "结果尚未确认，请保留原操作编号核对" : "请求未完成，请检查连接或私有存储", write(method) && requestWritten.get());
        complete(future, null, mapped, responseEpoch.get());
      } finally {
        active.set(null);
        // Each connection is unregistered and disconnected on every path, success or failure.
        if (connection != null) { connections.remove(connection); connection.disconnect(); }
      }
    };
    // When the pool rejects the task, the future fails with NATIVE_QUEUE_FULL and the pending
    // timer is cancelled by the whenComplete hook.
    try { operationExecutor.execute(taskHolder[0]); } catch (RejectedExecutionException error) {
      complete(future, null, new ApiException(503, "NATIVE_QUEUE_FULL", "操作排队已满，请稍后重试", false), requestEpoch);
    }
    return future;
  }

  /**
   * Returns a grant for the media origin, reusing a cached one when NativeMediaRoute.Grant.usable
   * accepts it. Otherwise it fetches a grant from /api/media/access with the session cookie and
   * CSRF token. The lock is released during the network call, and the generation, cancellation and
   * media origin are checked again before caching the result.
   */
  private NativeMediaRoute.Grant mediaGrant(String targetPath, String method, JSONObject requestBody,
                                            long requestEpoch, AtomicReference<HttpsURLConnection> active,
                                            AtomicBoolean cancelled, CompletableFuture<?> operation) throws Exception {
    // Creating an upload names its operation by id; every other media operation uses requestId.
    String field = targetPath.equals("/api/plugins/media/uploads") ? "id" : "requestId";
    String operationId = requestBody.optString(field);
    String scope = NativeMediaRoute.scope(targetPath, method, operationId);
    String conversation = requestBody.optString("conversationId", "");
    // Grants are cached per scope and conversation, so the same scope in two conversations gets
    // separate entries.
    String cacheKey = scope + "|" + conversation;
    String boundOrigin;
    synchronized (identityLock) {
      if (requestEpoch != epoch() || closed || cancelled.get() || operation.isDone() || !authenticated())
        throw new ApiException(409, "SESSION_CHANGED", "账号或操作已变化", false);
      // An empty media origin means bootstrap has not confirmed one yet.
      boundOrigin = mediaOrigin; if (boundOrigin.isEmpty()) throw new ApiException(503, "MEDIA_SERVICE_UNCONFIRMED", "附件服务尚未确认，请重新打开页面", false);
      NativeMediaRoute.Grant reusable = mediaGrants.get(cacheKey);
      if (reusable != null && reusable.usable(scope, boundOrigin, requestEpoch, System.currentTimeMillis())) return reusable;
    }
    JSONObject grant = new JSONObject().put("path", targetPath).put("method", method).put("scope", scope);
    if (targetPath.equals("/api/plugins/media/uploads")) grant.put("uploadId", operationId);
    if (targetPath.equals("/api/plugins/media/forwards")) grant.put("requestId", operationId);
    if (!conversation.isEmpty()) grant.put("conversationId", conversation);
    byte[] payload = grant.toString().getBytes(StandardCharsets.UTF_8);
    HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + "/api/media/access").openConnection();
    // The grant call is registered as active so that cancelling or timing out the operation also
    // cuts it; the finally block clears only this connection by compareAndSet.
    active.set(connection); connections.add(connection);
    try {
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
      connection.setRequestMethod("POST"); connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Origin", origin);
      synchronized (identityLock) {
        if (requestEpoch != epoch() || closed || cancelled.get() || operation.isDone() || !authenticated())
          throw new ApiException(409, "SESSION_CHANGED", "账号或操作已变化", false);
        connection.setRequestProperty("Cookie", cookie); connection.setRequestProperty("X-CSRF-Token", csrf);
      }
      connection.setDoOutput(true); connection.setFixedLengthStreamingMode(payload.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new ApiException(status, "REDIRECT_REJECTED", "附件授权地址发生变化", false);
      JSONObject response = parse(connection, status, RESPONSE_LIMIT);
      if (status < 200 || status >= 300) {
        JSONObject error = response.optJSONObject("error");
        throw new ApiException(status, error == null ? "MEDIA_ACCESS_UNCONFIRMED" : error.optString("code"),
            error == null ? "附件授权未确认" : error.optString("message"), false);
      }
      // The grant must echo the bound origin and scope, and the conversation when one was
      // requested; any mismatch fails the operation.
      if (!boundOrigin.equals(response.optString("mediaOrigin")) || !scope.equals(response.optString("scope")) ||
          !conversation.isEmpty() && !conversation.equals(response.optString("conversationId")))
        throw new IOException("Media grant binding");
      // getString and getLong throw on a missing token or expiry, which fails the operation.
      NativeMediaRoute.Grant created = new NativeMediaRoute.Grant(response.getString("token"), scope,
          boundOrigin, response.getLong("expiresAt"), requestEpoch, System.currentTimeMillis());
      synchronized (identityLock) {
        // The media origin is checked too: a bootstrap during the fetch may have replaced it and
        // cleared the cache.
        if (requestEpoch != epoch() || closed || cancelled.get() || operation.isDone() || !mediaOrigin.equals(boundOrigin))
          throw new ApiException(409, "SESSION_CHANGED", "账号或操作已变化", false);
        while (mediaGrants.size() >= 8) mediaGrants.remove(mediaGrants.keySet().iterator().next());
        mediaGrants.put(cacheKey, created);
      }
      return created;
    } finally {
      active.compareAndSet(connection, null); connections.remove(connection); connection.disconnect();
    }
  }

  /**
   * Reads one exact byte range from the original or compatible representation and returns it
   * Base64-encoded in data. length must be 1 to 65,536, and offset+length may not exceed
   * expectedSize; for example, with size 100,000 and length 65,536 the offset can be at most
   * 34,464. There is no 15-second timer; the 8- and 12-second connection timeouts bound it
   * instead.
   */
  public CompletableFuture<JSONObject> readMediaRange(String path, long offset, int length, long expectedSize, long requestEpoch) {
    // Writing the check as offset > expectedSize - length avoids adding offset and length.
    if (offset < 0 || length < 1 || length > 65_536 || expectedSize < 1 || expectedSize > NativeVideoPlan.MAX_BYTES || offset > expectedSize - length || !path.matches("/api/plugins/media/uploads/[A-Za-z0-9_-]{8,100}/content\\?representation=(?:original|compatible)"))
      return failed(new ApiException(400, "MEDIA_READ_ROUTE", "预览读取范围无效", false));
    AtomicReference<HttpsURLConnection> active = new AtomicReference<>(); AtomicBoolean cancelled = new AtomicBoolean();
    CompletableFuture<JSONObject> future = new CompletableFuture<JSONObject>() { @Override public boolean cancel(boolean mayInterrupt) { cancelled.set(true); HttpsURLConnection c = active.get(); if (c != null) c.disconnect(); return super.cancel(mayInterrupt); } };
    futures.add(future); future.whenComplete((ignored, error) -> futures.remove(future));
    try { mediaExecutor.execute(() -> {
      HttpsURLConnection connection = null;
      try {
        if (closed || requestEpoch != epoch() || !authenticated() || cancelled.get() || future.isDone()) throw new ApiException(409, "SESSION_CHANGED", "账号或操作已变化", false);
        NativeMediaRoute.Grant grant = mediaGrant(path, "GET", new JSONObject(), requestEpoch, active, cancelled, future);
        connection = (HttpsURLConnection) new URL(grant.url(path)).openConnection(); active.set(connection); connections.add(connection);
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8_000); connection.setReadTimeout(12_000);
        connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Origin", origin);
        // HTTP ranges are inclusive, so offset 0 and length 65,536 request bytes=0-65535.
        connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
        int status = connection.getResponseCode();
        if (status != 206) {
          if (status >= 300 && status < 400) throw new ApiException(status, "REDIRECT_REJECTED", "预览地址发生变化", false);
          throw new ApiException(status, "MEDIA_RANGE_UNCONFIRMED", "预览范围未确认，请打开附件重试", false);
        }
        // The server must answer with exactly the requested length and an exact Content-Range,
        // such as bytes 0-65535/100000 for a 100,000-byte file.
        if (connection.getContentLengthLong() != length || !("bytes " + offset + "-" + (offset + length - 1) + "/" + expectedSize).equals(connection.getHeaderField("Content-Range"))) throw new IOException("Preview range length");
        String encoding = connection.getContentEncoding(); if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException("Preview encoding");
        try (java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(length); InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[8192]; int read;
          while ((read = input.read(buffer)) != -1) {
            // Cancellation or an identity change between reads aborts; the resulting non-API
            // exception is delivered as MEDIA_PREVIEW_UNCONFIRMED.
            if (closed || requestEpoch != epoch() || cancelled.get() || future.isDone()) throw new CancellationException();
            if (output.size() + read > length) throw new IOException("Preview range budget"); output.write(buffer, 0, read);
          }
          if (output.size() != length) throw new IOException("Preview range incomplete");
          complete(future, new JSONObject().put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)), null, requestEpoch);
        }
      } catch (Exception error) { complete(future, null, error instanceof ApiException ? (ApiException) error : new ApiException(503, "MEDIA_PREVIEW_UNCONFIRMED", "预览暂未打开，原文件保留", false), requestEpoch); }
      finally { active.set(null); if (connection != null) { connections.remove(connection); connection.disconnect(); } }
    }); } catch (RejectedExecutionException error) { futures.remove(future); complete(future, null, new ApiException(503, "NATIVE_QUEUE_FULL", "预览排队已满，请稍后打开", false), requestEpoch); }
    return future;
  }

  /**
   * Downloads the original into target in consecutive ranges of up to 2,097,152 bytes, fetching or
   * reusing a grant for each range. It returns the byte count and a lowercase hex SHA-256 of the
   * whole file. Any failure deletes target.
   */
  public CompletableFuture<JSONObject> downloadMedia(String path, File target, long expectedSize, long requestEpoch) {
    if (expectedSize < 1 || expectedSize > NativeVideoPlan.MAX_BYTES || !path.matches("/api/plugins/media/uploads/[A-Za-z0-9_-]{8,100}/content\\?representation=original"))
      return failed(new ApiException(400, "MEDIA_READ_ROUTE", "附件读取范围无效", false));
    AtomicReference<HttpsURLConnection> active = new AtomicReference<>(); AtomicBoolean cancelled = new AtomicBoolean();
    CompletableFuture<JSONObject> future = new CompletableFuture<JSONObject>() { @Override public boolean cancel(boolean mayInterrupt) { cancelled.set(true); HttpsURLConnection c = active.get(); if (c != null) c.disconnect(); return super.cancel(mayInterrupt); } };
    futures.add(future); future.whenComplete((ignored, error) -> futures.remove(future));
    try { mediaExecutor.execute(() -> {
      HttpsURLConnection connection = null; 
      try {
        if (closed || requestEpoch != epoch() || !authenticated()) throw new ApiException(409, "SESSION_CHANGED", "账号已变化", false);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long offset = 0;
        try (FileOutputStream output = new FileOutputStream(target)) {
          while (offset < expectedSize) {
            if (closed || requestEpoch != epoch() || cancelled.get() || future.isDone()) throw new CancellationException();
            // For a 5,000,000-byte file the ranges are 0-2097151, 2097152-4194303 and
            // 4194304-4999999, the last holding 805,696 bytes.
            long end = Math.min(expectedSize - 1, offset + 2_097_151);
            long rangeSize = end - offset + 1;
            NativeMediaRoute.Grant grant = mediaGrant(path, "GET", new JSONObject(), requestEpoch, active, cancelled, future);
            connection = (HttpsURLConnection) new URL(grant.url(path)).openConnection(); active.set(connection); connections.add(connection);
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Origin", origin);
            connection.setRequestProperty("Range", "bytes=" + offset + "-" + end);
            int status = connection.getResponseCode();
            if (status != 206) {
              if (status >= 300 && status < 400) throw new ApiException(status, "REDIRECT_REJECTED", "附件地址发生变化", false);
              // A 200 means the server ignored Range and sent the whole body, which is refused as
              // an unconfirmed range; other statuses report the server's error code.
              if (status != 200) {
                JSONObject apiError = parse(connection, status, RESPONSE_LIMIT).optJSONObject("error");
                throw new ApiException(status, apiError == null ? "MEDIA_READ_FAILED" : apiError.optString("code"), apiError == null ? "附件暂未打开" : apiError.optString("message"), false);
              }
              throw new ApiException(502, "MEDIA_RANGE_UNCONFIRMED", "附件读取范围未确认，请重新打开", false);
            }
            if (connection.getContentLengthLong() != rangeSize || !("bytes " + offset + "-" + end + "/" + expectedSize).equals(connection.getHeaderField("Content-Range"))) throw new IOException("Media range length");
            String encoding = connection.getContentEncoding(); if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException("Media encoding");
            long rangeWritten = 0;
            try (InputStream input = connection.getInputStream()) {
              byte[] buffer = new byte[32768]; int read;
              while ((read = input.read(buffer)) != -1) {
                if (closed || requestEpoch != epoch() || cancelled.get() || future.isDone()) throw new CancellationException();
                // Aborts if a range overruns its size or if free space on the target's volume
                // drops below 32 MiB.
                rangeWritten += read; if (rangeWritten > rangeSize || target.getUsableSpace() < 32 * 1024 * 1024) throw new IOException("Media file budget");
                output.write(buffer, 0, read); digest.update(buffer, 0, read);
              }
            }
            if (rangeWritten != rangeSize) throw new IOException("Media range incomplete");
            // The connection variable is set to null after its range completes, so the finally
            // block does not handle a finished connection again.
            offset += rangeWritten; active.compareAndSet(connection, null); connections.remove(connection); connection.disconnect(); connection = null;
          }
          // Flushes the file to storage before success is reported.
          output.getFD().sync();
        }
        if (offset != expectedSize) throw new IOException("Media incomplete");
        // b & 255 makes each byte unsigned, so every byte prints as two hex digits.
        StringBuilder hash = new StringBuilder(); for (byte b : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", b & 255));
        complete(future, new JSONObject().put("bytes", offset).put("sha256", hash.toString()), null, requestEpoch);
      } catch (Exception error) { target.delete(); complete(future, null, error instanceof ApiException ? (ApiException) error : new ApiException(503, "MEDIA_READ_UNCONFIRMED", "附件下载未完成，原文件仍保留，可重新打开", false), requestEpoch); }
      finally { active.set(null); if (connection != null) { connections.remove(connection); connection.disconnect(); } }
    }); } catch (RejectedExecutionException error) { futures.remove(future); complete(future, null, new ApiException(503, "NATIVE_QUEUE_FULL", "附件排队已满，请稍后重试", false), requestEpoch); }
    return future;
  }

  /**
   * Responses are capped at the limit (1,048,576 bytes for API calls), both by Content-Length and
   * while streaming. Statuses of 400 or more are read from the error stream. No stream yields an
   * empty object, and a non-JSON body throws.
   */
  static JSONObject parse(HttpsURLConnection connection, int status, int limit) throws Exception {
    // getContentLengthLong returns -1 when no length is declared; in that case only the streaming
    // check enforces the cap.
    if (connection.getContentLengthLong() > limit) throw new IOException("Response limit");
    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (stream == null) return new JSONObject();
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read;
      while ((read = stream.read(buffer)) != -1) {
        if (output.size() + read > limit) throw new IOException("Response limit");
        output.write(buffer, 0, read);
      }
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } finally { stream.close(); }
  }

  /**
   * Session cookie header value paired with its absolute expiry in milliseconds.
   */
  static final class CookieValue {
    final String cookie; final long expiresAt;
    CookieValue(String cookie, long expiresAt) { this.cookie = cookie; this.expiresAt = expiresAt; }
  }

  /**
   * Returns the single chat_session cookie among all Set-Cookie headers, or null if none is
   * present. It must be host-only (no Domain), Secure, with Path=/, a 43-character value and a
   * Max-Age from 1 to 604,800 seconds. Any violation throws rather than being skipped, and a
   * second chat_session throws as ambiguous. For example, Max-Age=3600 gives an expiry of
   * now+3,600,000 ms.
   */
  static CookieValue readCookie(Map<String, List<String>> headers) throws IOException {
    CookieValue result = null;
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      // A null key is the HTTP status line in HttpURLConnection header maps.
      if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase("Set-Cookie")) continue;
      for (String value : entry.getValue()) {
        if (value == null || value.length() > 4096) throw new IOException("Cookie limit");
        for (HttpCookie cookie : HttpCookie.parse(value)) {
          if (!cookie.getName().equals("chat_session")) continue;
          if (cookie.getDomain() != null || !cookie.getSecure() || !"/".equals(cookie.getPath()) ||
              !cookie.getValue().matches("[A-Za-z0-9_-]{43}") || cookie.getMaxAge() <= 0 || cookie.getMaxAge() > 7 * 24 * 3600)
            throw new IOException("Session cookie policy rejected");
          if (result != null) throw new IOException("Ambiguous session cookie");
          result = new CookieValue("chat_session=" + cookie.getValue(), System.currentTimeMillis() + cookie.getMaxAge() * 1000L);
        }
      }
    }
    return result;
  }

  /**
   * Runs on the main thread, and the first completion wins. If the client has closed or the
   * generation has moved past operationEpoch, the result is replaced with SESSION_CHANGED, which
   * keeps the unknown flag of an error and is false for a success.
   */
  private void complete(CompletableFuture<JSONObject> future, JSONObject response, ApiException error, long operationEpoch) {
    main.post(() -> {
      if (future.isDone()) return; if (closed || operationEpoch != epoch()) {
        future.completeExceptionally(new ApiException(409, "SESSION_CHANGED", "账号已变化，旧结果已隔离", error != null && error.unknown)); return;
      }
      if (error == null) future.complete(response); else future.completeExceptionally(error);
    });
  }

  public void setSessionInvalidatedListener(Runnable listener) {
    invalidatedListener = listener;
  }

  /**
   * Runs the listener later on the main thread, and only if the generation is unchanged and no one
   * has authenticated in between, so a quick re-login suppresses a stale notification.
   */
  private void notifyInvalidated(long expectedEpoch) {
    main.post(() -> {
      Runnable listener = invalidatedListener;
      if (listener != null && !closed && expectedEpoch == epoch() && !authenticated()) listener.run();
    });
  }

  /**
   * Does nothing when expectedEpoch is not current, so a 401 from an older identity cannot clear a
   * newer one. The listener is notified only if something was actually held, and with the epoch
   * after clearing.
   */
  void invalidate(long expectedEpoch) {
    synchronized (identityLock) {
      if (expectedEpoch == epoch()) {
        boolean changed = validated || currentUser != null || !cookie.isEmpty();
        clearSession();
        if (changed) notifyInvalidated(epoch());
      }
    }
  }

  /**
   * Ends the call-notification service with the old token before wiping it. It then advances the
   * generation, resets every credential and expiry, the media origin and grants, the stored
   * session, and the realtime stream, and disconnects every open connection, including those of
   * other pending requests.
   */
  public void clearSession() {
    synchronized (identityLock) {
      NativeCallNotificationService.end(notifyCap);
      generation.incrementAndGet(); validated = false; currentUser = null; cookie = ""; csrf = ""; reauth = ""; funds = ""; notifyCap = "";
      notifyExpiry = 0; fundsExpiry = 0; reauthExpiry = 0; cookieExpiry = 0; mediaOrigin = ""; mediaGrants.clear(); store.clearSession();
      if (realtime != null) { realtime.close(); realtime = null; }
      for (HttpsURLConnection connection : connections) connection.disconnect();
    }
  }

  /**
   * Opens the server-sent events stream for the given generation, with the cookie attached and a
   * 25-second read timeout. The connection is registered so clearSession cuts it, and the caller
   * must return it through releaseStream.
   */
  HttpsURLConnection openStream(long streamEpoch) throws IOException {
    synchronized (identityLock) {
      if (streamEpoch != epoch() || !authenticated()) throw new ApiException(401, "LOGIN_REQUIRED", "请先登录", false);
      HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + "/api/events").openConnection();
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(25_000);
      connection.setRequestProperty("Accept", "text/event-stream"); connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Cookie", cookie); connections.add(connection); return connection;
    }
  }

  void releaseStream(HttpsURLConnection connection) { connections.remove(connection); connection.disconnect(); }
  /**
   * Gives out the notification token and its expiry only while authenticated and unexpired;
   * otherwise it returns null.
   */
  JSONObject callCapability() { synchronized (identityLock) { try { return authenticated() && notifyExpiry > System.currentTimeMillis() ? new JSONObject().put("notifyToken", notifyCap).put("expiresAt", notifyExpiry) : null; } catch (Exception ignored) { return null; } } }

  /**
   * Realtime hints reach the main thread only while the generation they were read under is still
   * current.
   */
  void mainHint(Runnable action, long streamEpoch) {
    main.post(() -> { if (!closed && streamEpoch == epoch() && authenticated()) action.run(); });
  }

  /**
   * Always closes any existing stream first; a new one starts only when authenticated, so an
   * unauthenticated call just leaves events stopped.
   */
  public void subscribeEvents(Runnable listener) {
    synchronized (identityLock) {
      if (realtime != null) { realtime.close(); realtime = null; }
      if (authenticated()) { realtime = new NativeRealtime(this, listener); realtime.start(); }
    }
  }

  public void stopEvents() {
    synchronized (identityLock) { if (realtime != null) { realtime.close(); realtime = null; } }
  }

  /**
   * Marks the client closed and advances the generation, so every later completion becomes
   * SESSION_CHANGED. The stored session is left in place, unlike clearSession. Pending futures are
   * failed with CLIENT_CLOSED as unknown, because their outcome cannot be confirmed. Finally the
   * workers are interrupted and the timer stops, so later timeouts cannot be scheduled.
   */
  @Override public void close() {
    synchronized (identityLock) {
      closed = true; invalidatedListener = null; generation.incrementAndGet(); validated = false; currentUser = null; cookie = ""; csrf = ""; reauth = "";
      funds = ""; notifyCap = ""; notifyExpiry = 0; fundsExpiry = 0; reauthExpiry = 0; cookieExpiry = 0;
      if (realtime != null) { realtime.close(); realtime = null; }
      for (HttpsURLConnection connection : connections) connection.disconnect();
    }
    for (CompletableFuture<JSONObject> future : futures)
      main.post(() -> future.completeExceptionally(new ApiException(503, "CLIENT_CLOSED", "客户端已关闭，未确认操作请保留原编号", true)));
    executor.shutdownNow(); mediaExecutor.shutdownNow(); timer.shutdownNow();
  }

  /**
   * Carries an HTTP-like status and a machine-readable code. unknown=true means a write may have
   * taken effect on the server, so callers should keep the operation id rather than blindly retry.
   */
  public static final class ApiException extends IOException {
    public final int status; public final String code; public final boolean unknown;
    ApiException(int status, String code, String message, boolean unknown) { super(message); this.status = status; this.code = code; this.unknown = unknown; }
  }
}
