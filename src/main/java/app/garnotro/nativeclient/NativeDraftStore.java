/*
 * Keeps drafts in a local SQLite table, one per owner and conversation. Each body, and an optional
 * reply, is sealed through a NativeSessionStore before it is written and unsealed when read. save
 * writes inside one transaction: it deletes the row when the body is empty and there is no reply,
 * and refuses new rows once 64 exist. read returns an empty string and readReply returns null when
 * no row exists. All public methods are synchronized on the instance, so they do not interleave.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import org.json.JSONObject;

final class NativeDraftStore extends SQLiteOpenHelper {
  /**
   * Seals and unseals column values for the same origin as the database; each value's label joins
   * its kind with owner and conversation.
   */
  private final NativeSessionStore crypto;

  NativeDraftStore(Context context, String origin) {
    // Schema version 2; a version 1 database goes through onUpgrade, which adds the reply column.
    super(context, NativeOriginPolicy.databaseName("native-drafts", origin), null, 2);
    crypto = new NativeSessionStore(context, origin);
  }

  @Override public void onConfigure(SQLiteDatabase db) {
    // Runs on every open, before create or upgrade; FULL sync with write-ahead logging syncs each
    // commit before the transaction returns.
    db.execSQL("PRAGMA synchronous=FULL");
    db.enableWriteAheadLogging();
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // Fresh installs get the version 2 schema directly, so onUpgrade never runs for them; the
    // composite key allows one draft per owner and conversation.
    db.execSQL("CREATE TABLE drafts(owner TEXT NOT NULL,conversation TEXT NOT NULL," +
        "body TEXT NOT NULL,reply TEXT NOT NULL DEFAULT '',PRIMARY KEY(owner,conversation))");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only the step from 1 to 2 is handled; any other pair fails the open rather than guessing a
    // schema.
    if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("draft migration unsupported");
    db.execSQL("ALTER TABLE drafts ADD COLUMN reply TEXT NOT NULL DEFAULT ''");
  }

  synchronized String read(String owner, String conversation) throws IOException {
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT body FROM drafts WHERE owner=? AND conversation=?", new String[] { owner, conversation })) {
      // No row yields an empty string; the unseal label here is kept identical to the one save
      // seals with.
      return c.moveToFirst() ? crypto.unseal("draft:" + owner + ":" + conversation, c.getString(0)) : "";
    }
  }

  synchronized JSONObject readReply(String owner, String conversation) throws IOException {
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT reply FROM drafts WHERE owner=? AND conversation=?", new String[] { owner, conversation })) {
      // An empty reply column means no reply, which is the column default and what save writes for
      // a null reply.
      if (!c.moveToFirst() || c.getString(0).isEmpty()) return null;
      try {
        JSONObject value = new JSONObject(crypto.unseal("reply-draft:" + owner + ":" + conversation, c.getString(0)));
        // A decoded reply must carry a positive id and a body of at most 300 characters; failures
        // here, in unsealing or in JSON parsing all surface as one IOException.
        if (value.optLong("id") <= 0 || value.optString("body").length() > 300) throw new Exception();
        return value;
      } catch (Exception error) { throw new IOException("quote draft unreadable", error); }
    }
  }

  synchronized void save(String owner, String conversation, String body) throws IOException {
    // Passes a null reply, so any stored reply for the conversation is cleared.
    save(owner, conversation, body, null);
  }

  synchronized void save(String owner, String conversation, String body, JSONObject reply) throws IOException {
    // Checked before the transaction opens, so a body over 4000 characters writes nothing.
    if (body.length() > 4000) throw new IOException("draft length");
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // An empty body with a reply is still stored; only an empty body with no reply removes the
      // row.
      if (body.isEmpty() && reply == null) {
        db.delete("drafts", "owner=? AND conversation=?", new String[] { owner, conversation });
      } else {
        boolean exists;
        try (Cursor c = db.rawQuery("SELECT 1 FROM drafts WHERE owner=? AND conversation=?",
            new String[] { owner, conversation })) { exists = c.moveToFirst(); }
        // The 64-row limit spans all owners and applies only to new rows: with 64 rows, an
        // existing conversation still updates, but a new one fails and the transaction rolls back.
        if (!exists) {
          try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM drafts", null)) {
            c.moveToFirst();
            if (c.getInt(0) >= 64) throw new IOException("draft capacity");
          }
        }
        String sealed = crypto.seal("draft:" + owner + ":" + conversation, body);
        String replySealed = reply == null ? "" : crypto.seal("reply-draft:" + owner + ":" + conversation, reply.toString());
        if (exists) {
          db.execSQL("UPDATE drafts SET body=?,reply=? WHERE owner=? AND conversation=?",
              new Object[] { sealed, replySealed, owner, conversation });
        } else {
          db.execSQL("INSERT INTO drafts(owner,conversation,body,reply) VALUES(?,?,?,?)",
              new Object[] { owner, conversation, sealed, replySealed });
        }
      }
      // Reached only when nothing threw; otherwise endTransaction rolls back the delete, update or
      // insert.
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }
}
