/*
 * Keeps a durable journal of pending API operations per owner, in an SQLite database whose name is
 * derived from the origin. put stores each operation sealed through NativeSessionStore under the
 * label business:owner:id. pending reads the operations back oldest first and checks the unsealed
 * owner and requestId against the row. markCashNotice attaches a cash packet id to a stored red
 * packet cash operation, and confirmed deletes a row. All four methods are synchronized on the
 * journal.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOperationJournal extends SQLiteOpenHelper {
private final NativeSessionStore crypto;

NativeOperationJournal(Context context, String origin) {
  super(context, NativeOriginPolicy.databaseName("native-business-operations", origin), null, 1);
  crypto = new NativeSessionStore(context, origin);
}
@Override public void onConfigure(SQLiteDatabase database) {
  // Full sync with write-ahead logging makes each committed row survive a crash before the caller
  // relies on it.
  database.execSQL("PRAGMA synchronous=FULL");
  database.enableWriteAheadLogging();
}
@Override public void onCreate(SQLiteDatabase database) {
  database.execSQL("CREATE TABLE operations(owner TEXT NOT NULL,id TEXT NOT NULL,box TEXT NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(owner,id))");
}
/**
 * Only schema version 1 exists, so any other stored version fails to open.
 */
@Override public void onUpgrade(SQLiteDatabase database,int previous,int current) {
  throw new IllegalStateException("unsupported journal migration");
}

synchronized JSONObject put(String owner,String path,JSONObject body) throws Exception {
  SQLiteDatabase database=getWritableDatabase();
  database.beginTransaction();
  try {
    // The limit of 32 counts the rows of all owners, and this check runs inside the same
    // transaction as the insert.
    try(Cursor count=database.rawQuery("SELECT COUNT(*) FROM operations",null)){count.moveToFirst();if(count.getInt(0)>=32)throw new IllegalStateException("pending capacity");}
    String id=body.optString("requestId");
    // The requestId becomes the row id; a duplicate owner and id breaks the primary key, so
    // execSQL throws and the transaction rolls back.
    if(!id.matches("[A-Za-z0-9_-]{8,100}")||!path.startsWith("/api/"))throw new IllegalArgumentException("operation identity");
    JSONObject operation=NativeUi.json("owner",owner,"path",path,"body",body);
    database.execSQL("INSERT INTO operations VALUES(?,?,?,?)",new Object[]{owner,id,crypto.seal("business:"+owner+":"+id,operation.toString()),System.currentTimeMillis()});
    database.setTransactionSuccessful();
    return operation;
  } finally { database.endTransaction(); }
}

synchronized JSONArray pending(String owner) throws Exception {
  JSONArray result=new JSONArray();
  // LIMIT 32 matches the capacity in put, so a full journal for one owner is returned in one call.
  try(Cursor rows=getReadableDatabase().rawQuery("SELECT id,box FROM operations WHERE owner=? ORDER BY created LIMIT 32",new String[]{owner})) {
    while(rows.moveToNext()){
      JSONObject operation=new JSONObject(crypto.unseal("business:"+owner+":"+rows.getString(0),rows.getString(1)));
      // The sealed text must name the same owner and requestId as its row, so a box copied into
      // another row is rejected.
      if(!owner.equals(operation.optString("owner"))||!rows.getString(0).equals(operation.getJSONObject("body").getString("requestId")))throw new IllegalStateException("journal identity");
      result.put(operation);
    }
  }
  return result;
}

synchronized void markCashNotice(String owner,String originalRequestId,String cashPacketId) throws Exception {
  if(!cashPacketId.matches("[A-Za-z0-9_-]{8,100}"))throw new IllegalArgumentException("packet identity");
  try(Cursor rows=getReadableDatabase().rawQuery("SELECT box FROM operations WHERE owner=? AND id=?",new String[]{owner,originalRequestId})){
    if(!rows.moveToFirst())throw new IllegalStateException("original operation missing");
    JSONObject operation=new JSONObject(crypto.unseal("business:"+owner+":"+originalRequestId,rows.getString(0)));
    // Only operations on the red packet cash path can carry a notice, and the updated box is
    // resealed under the same label.
    if(!owner.equals(operation.optString("owner"))||!originalRequestId.equals(operation.getJSONObject("body").getString("requestId"))||!operation.optString("path").equals("/api/plugins/wallet-redpacket/cash"))throw new IllegalStateException("notice binding");
    operation.put("cashPacketId",cashPacketId);
    getWritableDatabase().execSQL("UPDATE operations SET box=? WHERE owner=? AND id=?",new Object[]{crypto.seal("business:"+owner+":"+originalRequestId,operation.toString()),owner,originalRequestId});
  }
}

/**
 * Deleting a row that is not there changes nothing, so repeated confirmations are harmless.
 */
synchronized void confirmed(String owner,String requestId) {
  getWritableDatabase().delete("operations","owner=? AND id=?",new String[]{owner,requestId});
}
}
