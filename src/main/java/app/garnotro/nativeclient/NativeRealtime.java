/*
 * Listens to a server-sent event stream on one background thread and turns its update events into
 * listener calls on the main thread. The loop reconnects with growing, jittered delays. It stops
 * when closed, when the API epoch changes, when authentication ends, or on a 401 or 403. Calls are
 * coalesced through queuedHint so at most one is pending. Each reconnect and each update triggers
 * one, so the listener can refetch anything the stream may have missed.
 */
package app.garnotro.nativeclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class NativeRealtime implements AutoCloseable {
  private final NativeApiClient api; private final long epoch; private final Runnable listener;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final AtomicBoolean started = new AtomicBoolean();
  /**
   * True while a listener call is queued, so a burst of events collapses into one call.
   */
  private final AtomicBoolean queuedHint = new AtomicBoolean();
  private volatile HttpsURLConnection active; private volatile boolean closed;
  public NativeRealtime(NativeApiClient api, Runnable listener) {
    if (api == null || listener == null) throw new IllegalArgumentException();
    this.api = api; this.listener = listener; epoch = api.epoch();
  }
  private boolean valid() { return !closed && api.epoch() == epoch && api.authenticated(); }
  private void hint() { if (valid() && queuedHint.compareAndSet(false,true)) api.mainHint(() -> { queuedHint.set(false); if(valid()) listener.run(); }, epoch); }
  /**
   * Runs at most once; if the executor refuses the task, the client closes.
   */
  public void start() { if (closed || !started.compareAndSet(false,true)) return; try { executor.execute(this::receive); } catch (RejectedExecutionException e) { close(); } }
  /**
   * Reads one character at a time, drops carriage returns and caps a line at 65536 characters; at
   * the end of the stream any leftover text is returned, and an empty remainder gives null.
   */
  private static String line(Reader r) throws IOException { StringBuilder s=new StringBuilder(); for(int c=r.read();c!=-1;c=r.read()){ if(c=='\n')return s.toString(); if(c!='\r')s.append((char)c); if(s.length()>65536) throw new IOException("SSE line limit");} return s.length()==0?null:s.toString(); }
  private void receive() {
    int backoff=1000;
    while(valid()) {
      HttpsURLConnection connection = null;
      int retryAfter=0;
      try {
        connection = api.openStream(epoch); active = connection;
        int status = connection.getResponseCode();
        // Rejected credentials end the epoch and stop the loop for good instead of retrying.
        if(status == 401 || status == 403) { api.invalidate(epoch); return; }
        // Retry-After is read as seconds; if it is absent or not a number, the parse throws, the
        // catch swallows it, and retryAfter stays 0.
        if(status != 200) retryAfter = Integer.parseInt(connection.getHeaderField("Retry-After")) * 1000;
        else {
          if(!String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT).startsWith("text/event-stream")) throw new IOException("Unexpected SSE response");
          // A good connection resets the delay and prompts a refresh for anything missed while
          // disconnected.
          backoff=1000; hint();
          try (Reader r=new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), 8192)) {
            StringBuilder data=new StringBuilder(); String name="";
            while(valid()) {
              String row=line(r);
              if(row==null) break;
              // A blank line ends the event; the payload is parsed only to reject malformed frames.
              if(row.isEmpty()) { if(name.equals("update") && data.length()>0) { new JSONObject(data.toString()); hint(); } data.setLength(0);name=""; continue; }
              // Event names are trimmed and limited to 80 characters; several data lines are
              // joined with newlines, up to 262144 characters.
              if(row.startsWith("event:")){name=row.substring(6).trim(); if(name.length()>80) throw new IOException("SSE event limit");}
              else if(row.startsWith("data:")) { if(data.length()>0) data.append('\n'); data.append(row.substring(5).trim()); if(data.length()>262_144) throw new IOException("SSE frame limit"); }
            }
          }
        }
      } catch (Exception ignored) {
      } finally { active = null; if(connection != null) api.releaseStream(connection); }
      // The wait is the larger of the backoff and Retry-After clamped to 60 seconds, plus up to
      // 499 ms of jitter; for example, a Retry-After of 120 gives 60000 ms plus jitter.
      if(!valid()) return; hint(); try { Thread.sleep(Math.max(backoff, Math.max(0, Math.min(60_000, retryAfter))) + ThreadLocalRandom.current().nextInt(500)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
      // Doubles after each attempt: 1, 2, 4, 8 and 16 seconds, then at most 30.
      backoff = Math.min(30_000, backoff * 2);
    }
  }
  /**
   * Disconnecting unblocks a pending read and shutdownNow interrupts a sleep, so the thread exits
   * promptly.
   */
  @Override public void close() { closed=true; HttpsURLConnection c=active; if(c!=null) c.disconnect(); executor.shutdownNow(); }
}
