/*
 * Collects delivery and read progress per conversation and sends it to the server as receipts, at
 * most one request in flight per conversation and roughly one every 3 seconds. Both public methods
 * feed update, which keeps a row per epoch and conversation holding the highest ids seen and the
 * highest the server acknowledged. schedule then posts a delayed request on the main looper while
 * the row is ahead. Work for any epoch other than api.epoch() is dropped.
 */
package app.garnotro.nativeclient;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeReceipts {
    private final NativeApiClient api;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered and capped at 50 rows, so eviction in update removes the oldest row that
     * has no request in flight.
     */
    private final LinkedHashMap<String, Progress> rows = new LinkedHashMap<>();
    NativeReceipts(NativeApiClient api){this.api=api;}
    /**
     * Uses the largest "id" in the batch. Entries that are not objects or have no id count as 0,
     * so an empty array gives 0, which update ignores.
     */
    void delivered(String conversation, JSONArray messages, long epoch){long through=0;for(int i=0;i<messages.length();i++){JSONObject message=messages.optJSONObject(i);if(message!=null)through=Math.max(through,message.optLong("id",0));}
        update(conversation,through,0,epoch);
    }
    /**
     * A visible message is also treated as delivered, so both marks advance to through.
     */
    void visible(String conversation, long through, long epoch){update(conversation,through,through,epoch);}
    /**
     * Math.max keeps progress from moving backwards on out-of-order calls. If all 50 rows are
     * busy, the new conversation's update is dropped.
     */
    private void update(String conversation,long delivered,long read,long epoch){if(conversation.isEmpty()||epoch!=api.epoch()||!api.authenticated()||delivered<1)return;String key=epoch+":"+conversation;Progress row=rows.get(key);if(row==null){if(rows.size()>=50){for(Iterator<Progress>it=rows.values().iterator();it.hasNext();){if(!it.next().busy){it.remove();break;}}if(rows.size()>=50)return;}row=new Progress();row.conversation=conversation;row.epoch=epoch;rows.put(key,row);}row.delivered=Math.max(row.delivered,delivered);row.read=Math.max(row.read,read);schedule(row);}
    /**
     * The delay is max(150, 3000 - ms since the last attempt). For example, an attempt 1000 ms ago
     * gives 2000 ms, and a row never sent gives 150. The posted values are copied first, so
     * progress arriving while busy triggers a follow-up send after 3000 ms. On error nothing is
     * rescheduled here, and the next update call tries again.
     */
    private void schedule(Progress row){if(row.busy||row.scheduled||row.epoch!=api.epoch()||(row.delivered<=row.ackedDelivered&&row.read<=row.ackedRead))return;row.scheduled=true;long delay=Math.max(150,3000-(SystemClock.elapsedRealtime()-row.lastAttempt));handler.postDelayed(()->{row.scheduled=false;if(row.epoch!=api.epoch()||!api.authenticated()||row.busy)return;long delivered=row.delivered,read=row.read;row.busy=true;row.lastAttempt=SystemClock.elapsedRealtime();api.post("/api/conversations/"+NativeMainActivity.enc(row.conversation)+"/receipts",NativeUi.json(new Object[]{"deliveredThrough",delivered,"readThrough",read}),row.epoch).whenComplete((response,error)->{row.busy=false;if(row.epoch!=api.epoch()||error!=null)return;JSONObject progress=response.optJSONObject("progress");if(progress!=null){row.ackedDelivered=Math.max(row.ackedDelivered,progress.optLong("deliveredThrough"));row.ackedRead=Math.max(row.ackedRead,progress.optLong("readThrough"));}if(row.delivered>delivered||row.read>read)handler.postDelayed(()->schedule(row),3000);});},delay);}
    /**
     * scheduled stops a second pending post, and busy marks a request in flight. The acked fields
     * hold what the server reported back.
     */
    private static final class Progress{String conversation;long epoch,delivered,read,ackedDelivered,ackedRead,lastAttempt;boolean scheduled,busy;}
}
