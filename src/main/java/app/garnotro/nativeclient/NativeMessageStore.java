/*
 * Keeps an on-device SQLite cache per owner: server messages, an outbox of pending sends, and one
 * replay cursor. Every payload is sealed by NativeSessionStore under a domain string built from
 * kind, owner, conversation and key. enqueue() writes pending rows. merge(), confirm(),
 * applyReplay() and resetReplay() all pass server records through mergeOne() inside a single
 * transaction. mergeOne() keeps the higher revision and removes the matching pending send, and
 * trim() then caps the owner's cached rows. messages() and pending() unseal bounded pages. All
 * public methods synchronize on the store and share one helper.
 */
package app.garnotro.nativeclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable native message cache with encrypted payloads, pending records, and server replay cursor. */
public final class NativeMessageStore implements AutoCloseable {
  /**
   * Largest page accepted by messages(), merge() and resetReplay().
   */
  public static final int WINDOW = 150;
  /**
   * Number of messages rows trim() keeps per owner and conversation.
   */
  public static final int MAX_CACHED = 5000;
  /**
   * Cap on pending rows checked by enqueue() before each insert.
   */
  public static final int MAX_PENDING = 64;
  private final SQLiteOpenHelper helper;
  private final NativeSessionStore crypto;

  public NativeMessageStore(Context context, String origin) {
    String safeOrigin = NativeApiClient.checkedOrigin(origin);
    crypto = new NativeSessionStore(context, safeOrigin);
    try {
      // The file name uses the first 24 hex characters of the SHA-256 of the checked origin,
      // giving each origin its own database file.
      String digest =
          NativeSessionStore.hex(
              MessageDigest.getInstance("SHA-256").digest(safeOrigin.getBytes(StandardCharsets.UTF_8)));
      helper =
          new SQLiteOpenHelper(
              context.getApplicationContext(), "native-messages-" + digest.substring(0, 24) + ".sqlite", null, 1) {
            public void onConfigure(SQLiteDatabase db) {
              // FULL sync makes SQLite sync to disk at each commit, so committed pending sends and
              // merges survive a crash.
              db.execSQL("PRAGMA synchronous=FULL");
            }

            public void onCreate(SQLiteDatabase db) {
              // pending is keyed by owner and client UUID; messages by owner, conversation and
              // server ID, so a repeated server ID targets the same row.
              db.execSQL(
                  "CREATE TABLE pending(owner TEXT NOT NULL,conversation TEXT NOT NULL,client TEXT NOT NULL,"
                      + "payload TEXT NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(owner,client))");
              db.execSQL(
                  "CREATE TABLE messages(owner TEXT NOT NULL,conversation TEXT NOT NULL,server INTEGER NOT NULL,"
                      + "client TEXT NOT NULL,sender TEXT NOT NULL,revision INTEGER NOT NULL,payload TEXT NOT NULL,"
                      + "PRIMARY KEY(owner,conversation,server))");
              db.execSQL("CREATE INDEX message_window ON messages(owner,conversation,server)");
              // One cursor row per owner, overwritten on each replay or rebuild.
              db.execSQL("CREATE TABLE replay(owner TEXT PRIMARY KEY,cursor TEXT NOT NULL)");
            }

            public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
              // An unexpected schema version is left untouched rather than migrated.
              throw new IllegalStateException("Unrecognized native message schema; preserve database");
            }
          };
    } catch (Exception ex) {
      throw new IllegalStateException("Native message storage unavailable", ex);
    }
  }

  private static void id(String value) {
    // IDs must be 1 to 128 letters, digits, colons, underscores or hyphens, which also keeps the
    // '|' separator out of domain strings.
    if (value == null || !value.matches("[A-Za-z0-9:_-]{1,128}"))
      throw new IllegalArgumentException("Invalid local identity");
  }

  private SQLiteDatabase database() {
    return helper.getWritableDatabase();
  }

  private static String domain(String kind, String owner, String conversation, String key) {
    // For example, domain("message", "u1", "c9", "42") gives "message|u1|c9|42". Sealing and
    // unsealing must use the same string, so readers rebuild it from the row's own columns.
    return kind + "|" + owner + "|" + conversation + "|" + key;
  }

  private JSONObject decode(String kind, String owner, String conversation, String key, String sealed)
      throws IOException {
    try {
      // Any unseal or JSON parse failure surfaces as IOException, and it fails the whole read that
      // hit it.
      return new JSONObject(crypto.unseal(domain(kind, owner, conversation, key), sealed));
    } catch (Exception ex) {
      throw new IOException("Local encrypted message cannot be recovered", ex);
    }
  }

  /** Persists one client-originated message as a pending record. */
  public synchronized JSONObject enqueue(String owner, String conversation, String body, Long replyTo)
      throws IOException {
    id(owner);
    id(conversation);
    if (body == null) throw new IllegalArgumentException("Empty message");
    // Length is counted in code points after trimming, so whitespace-only bodies fail, and a
    // character outside the BMP counts once although it takes two chars.
    String text = body.trim();
    if (text.codePointCount(0, text.length()) < 1
        || text.codePointCount(0, text.length()) > 4000
        || (replyTo != null && replyTo <= 0L))
      throw new IllegalArgumentException("Invalid message");
    // This UUID becomes the client message ID that mergeOne() later matches to delete the pending
    // row.
    String client = UUID.randomUUID().toString();
    SQLiteDatabase db = database();
    db.beginTransaction();
    try {
      // The cap is counted over the owner's rows in pending, inside the same transaction as the
      // insert.
      try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM pending WHERE owner=?", new String[] {owner})) {
        count.moveToFirst();
        if (count.getInt(0) >= MAX_PENDING)
          throw new IOException("最多64条待确认消息，请先恢复原发送");
      }
      JSONObject out =
          new JSONObject()
              .put("owner", owner)
              .put("conversationId", conversation)
              .put("clientMessageId", client)
              .put("body", text)
              .put("createdAt", System.currentTimeMillis())
              .put("state", "pending");
      if (replyTo != null) out.put("replyToId", replyTo);
      ContentValues values = new ContentValues();
      values.put("owner", owner);
      values.put("conversation", conversation);
      values.put("client", client);
      values.put(
          "payload", crypto.seal(domain("pending", owner, conversation, client), out.toString()));
      values.put("created", System.currentTimeMillis());
      db.insertOrThrow("pending", null, values);
      db.setTransactionSuccessful();
      return out;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("原消息编号尚未可靠保存，未发送", e);
    } finally {
      db.endTransaction();
    }
  }

  public synchronized JSONArray pending(String owner) throws IOException {
    id(owner);
    JSONArray result = new JSONArray();
    try (Cursor cursor =
        database()
            .rawQuery(
                "SELECT conversation,client,payload FROM pending WHERE owner=? ORDER BY created,client LIMIT 64",
                new String[] {owner})) {
      while (cursor.moveToNext())
        result.put(
            decode(
                "pending",
                owner,
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2)));
    }
    return result;
  }

  public synchronized JSONArray messages(String owner, String conversation, int limit)
      throws IOException {
    return messages(owner, conversation, limit, 0L);
  }

  /** Returns one bounded chronological page for the logged-in owner and target, never a scan-all surface. */
  public synchronized JSONArray messages(String owner, String conversation, int limit, long beforeId)
      throws IOException {
    id(owner);
    id(conversation);
    // A beforeId of 0 pages from the newest; a positive value restricts the page to strictly
    // smaller server IDs.
    if (limit < 1 || limit > WINDOW || beforeId < 0L)
      throw new IllegalArgumentException("Message window1..150");
    JSONArray newestFirst = new JSONArray();
    JSONArray chronological = new JSONArray();
    String query =
        "SELECT server,payload FROM messages WHERE owner=? AND conversation=?"
            + (beforeId > 0L ? " AND server<?" : "")
            + " ORDER BY server DESC LIMIT ?";
    String[] args =
        beforeId > 0L
            ? new String[] {owner, conversation, String.valueOf(beforeId), String.valueOf(limit)}
            : new String[] {owner, conversation, String.valueOf(limit)};
    try (Cursor cursor = database().rawQuery(query, args)) {
      while (cursor.moveToNext())
        newestFirst.put(
            decode(
                "message",
                owner,
                conversation,
                cursor.getString(0),
                cursor.getString(1)));
    }
    for (int i = newestFirst.length() - 1; i >= 0; --i)
      chronological.put(newestFirst.optJSONObject(i));
    return chronological;
  }

  private void mergeOne(
      SQLiteDatabase db, String owner, String conversation, JSONObject server)
      throws IOException {
    try {
      // Rejects a null record, one over 65536 UTF-8 bytes, one tagged with another conversation,
      // or one whose ID is below 1. A missing field throws JSONException, which is wrapped below.
      if (server == null
          || server.toString().getBytes(StandardCharsets.UTF_8).length > 65_536
          || !conversation.equals(server.getString("conversationId"))
          || server.getLong("id") < 1L) throw new IOException("Message ownership or size mismatch");
      long serverId = server.getLong("id");
      String sender = server.getString("senderId");
      String client = server.optString("clientMessageId", "");
      id(sender);
      if (client.length() > 100) throw new IOException("Client identifier limit");
      // Works on a copy, so the caller's JSONObject is never modified.
      JSONObject chosen = new JSONObject(server.toString());
      // A missing or negative revision counts as 0.
      long revision = Math.max(0L, server.optLong("revision"));
      try (Cursor old =
          db.rawQuery(
              "SELECT revision,payload FROM messages WHERE owner=? AND conversation=? AND server=?",
              new String[] {owner, conversation, String.valueOf(serverId)})) {
        if (old.moveToFirst()) {
          JSONObject current =
              decode(
                  "message", owner, conversation, String.valueOf(serverId), old.getString(1));
          // The stored record is kept only with a strictly higher revision; on a tie the incoming
          // copy replaces it.
          if (old.getLong(0) > revision) {
            revision = old.getLong(0);
            chosen = current;
          }
          // Whichever record is kept, its replyTo quote is replaced by the other record's quote
          // when both name the same ID and the other's revision is higher. For example, stored
          // record revision 3 with quote revision 1, and incoming quote revision 2, stores quote
          // revision 2.
          JSONObject chosenQuote = chosen.optJSONObject("replyTo");
          JSONObject otherQuote = (chosen == current ? server : current).optJSONObject("replyTo");
          if (chosenQuote != null
              && otherQuote != null
              && chosenQuote.optLong("id") == otherQuote.optLong("id")
              && otherQuote.optLong("revision") > chosenQuote.optLong("revision"))
            chosen.put("replyTo", otherQuote);
        }
      }
      ContentValues values = new ContentValues();
      values.put("owner", owner);
      values.put("conversation", conversation);
      values.put("server", serverId);
      values.put("client", client);
      values.put("sender", sender);
      values.put("revision", revision);
      values.put(
          "payload",
          crypto.seal(
              domain("message", owner, conversation, String.valueOf(serverId)),
              chosen.toString()));
      // REPLACE on the primary key overwrites the existing row for this server ID.
      if (db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0L)
        throw new IOException("Message commit refused");
      // The server copy of the owner's own send clears the pending row carrying the same client ID
      // from enqueue().
      if (sender.equals(owner) && !client.isEmpty())
        db.delete(
            "pending",
            "owner=? AND conversation=? AND client=?",
            new String[] {owner, conversation, client});
    } catch (IOException e) {
      // Any non-IO failure is wrapped so callers see only IOException, and it aborts the caller's
      // transaction.
      throw e;
    } catch (Exception e) {
      throw new IOException("Message could not be durably merged", e);
    }
  }

  private void trim(SQLiteDatabase db, String owner, String conversation) {
    // Deletes every messages row of the owner, and of the conversation unless it is empty, except
    // the MAX_CACHED with the highest rowid. LIMIT -1 means no limit, so OFFSET 5000 selects all
    // older rows.
    db.execSQL(
        "DELETE FROM messages WHERE rowid IN (SELECT rowid FROM messages WHERE owner=? AND (?='' OR conversation=?) ORDER BY rowid DESC LIMIT -1 OFFSET "
            + MAX_CACHED
            + ")", new Object[] {owner, conversation, conversation});
  }

  public synchronized void confirm(
      String owner, String conversation, String clientMessageId, JSONObject record)
      throws IOException {
    id(owner);
    id(conversation);
    // The acknowledgement must name the owner as sender and carry the same client ID, so the merge
    // below also removes that pending row.
    if (record == null
        || !owner.equals(record.optString("senderId"))
        || !clientMessageId.equals(record.optString("clientMessageId")))
      throw new IOException("Send acknowledgement does not match original owner and ID");
    JSONArray one = new JSONArray();
    one.put(record);
    merge(owner, conversation, one);
  }

  public synchronized void merge(String owner, String conversation, JSONArray page)
      throws IOException {
    id(owner);
    id(conversation);
    // A null or oversized page is refused before any write. Any failing record leaves the
    // transaction unmarked, so the whole page rolls back.
    if (page == null || page.length() > WINDOW)
      throw new IOException("Message page exceeds" + WINDOW);
    SQLiteDatabase db = database();
    db.beginTransaction();
    try {
      for (int i = 0; i < page.length(); ++i)
        mergeOne(db, owner, conversation, page.optJSONObject(i));
      trim(db, owner, conversation);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public synchronized String cursor(String owner) {
    id(owner);
    try (Cursor cursor =
        database()
            .rawQuery("SELECT cursor FROM replay WHERE owner=?", new String[] {owner})) {
      // Returns an empty string when the owner has no cursor yet.
      return cursor.moveToFirst() ? cursor.getString(0) : "";
    }
  }

  public synchronized void applyReplay(String owner, JSONArray events, String cursor)
      throws IOException {
    id(owner);
    // Accepts at most 100 events and a cursor of 1 to 512 letters, digits, underscores or hyphens.
    if (events == null
        || events.length() > 100
        || cursor == null
        || cursor.length() > 512
        || !cursor.matches("[A-Za-z0-9_-]+"))
      throw new IOException("Replay page or cursor invalid");
    SQLiteDatabase db = database();
    db.beginTransaction();
    try {
      Set<String> affected = new HashSet<>();
      for (int i = 0; i < events.length(); ++i) {
        JSONObject event = events.optJSONObject(i);
        // Any other event type aborts the transaction, so neither the messages merged so far nor
        // the cursor are committed.
        if (event == null
            || !Arrays.asList("message.created", "message.updated")
                .contains(event.optString("type")))
          throw new ReplayRebuildRequiredException();
        JSONObject item = event.optJSONObject("message");
        String conversation = item == null ? "" : item.optString("conversationId");
        // The conversation comes from each message itself; an absent one is the empty string and
        // fails id().
        id(conversation);
        mergeOne(db, owner, conversation, item);
        affected.add(conversation);
      }
      for (String conversation : affected) trim(db, owner, conversation);
      ContentValues values = new ContentValues();
      values.put("owner", owner);
      values.put("cursor", cursor);
      // The cursor is committed in the same transaction as the messages, so after a crash both are
      // old or both are new.
      if (db.insertWithOnConflict("replay", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0L)
        throw new IOException("Replay cursor commit refused");
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * A distinct subclass, so callers can tell a rebuild request apart from other IOExceptions.
   */
  public static final class ReplayRebuildRequiredException extends IOException {
    ReplayRebuildRequiredException() {
      super("SYNC_REBUILD_REQUIRED: unknown replay event; reload bootstrap and visible history before replacing cursor");
    }
  }

  /**
   * Atomically replaces the owner-scoped replay cache after an explicit rebuild boundary.
   * Undelivered pending sends are preserved.
   */
  public synchronized void resetReplay(String owner, JSONArray messages, String cursor)
      throws IOException {
    id(owner);
    if (messages == null
        || messages.length() > WINDOW
        || cursor == null
        || cursor.length() > 512
        || !cursor.matches("[A-Za-z0-9_-]+"))
      throw new IOException("Replay rebuild bounds invalid");
    SQLiteDatabase db = database();
    db.beginTransaction();
    try {
      // Removes only this owner's messages; pending rows and other owners are untouched.
      db.delete("messages", "owner=?", new String[] {owner});
      for (int i = 0; i < messages.length(); ++i) {
        JSONObject item = messages.optJSONObject(i);
        String conversation = item == null ? "" : item.optString("conversationId");
        id(conversation);
        mergeOne(db, owner, conversation, item);
      }
      // Enforces the MAX_CACHED cap after the rebuilt page is written.
      trim(db, owner, "");
      ContentValues values = new ContentValues();
      values.put("owner", owner);
      values.put("cursor", cursor);
      if (db.insertWithOnConflict("replay", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0L)
        throw new IOException("Replay rebuild cursor refused");
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public synchronized void close() {
    helper.close();
  }
}
