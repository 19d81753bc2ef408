/*
 * Shows a staff-only label in a direct conversation with the peer's last login IP, city and time.
 * attach adds the label only when the user's staffCapabilities grant peerOrigin, then loads it at
 * once, and tapping the label reloads it. Each reply is applied on the UI thread only if the
 * screen and conversation are still current. The API epoch and the signed-in user id captured at
 * creation must also be unchanged, and the label must still be attached.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativePeerOrigin {
private final Activity activity; private final NativeApiClient api; private final TextView label;
private final String conversation; private final BooleanSupplier current; private final long epoch; private final String owner;
/**
 * busy blocks overlapping requests, denied and closed are final once set, and lastRead drives the
 * throttle.
 */
private boolean busy,denied,closed; private long lastRead;

private NativePeerOrigin(Activity host,NativeApiClient api,TextView label,String id,BooleanSupplier current){
 activity=host;this.api=api;this.label=label;conversation=id;this.current=current;epoch=api.epoch();owner=api.user().optString("id");
}
static NativePeerOrigin attach(Activity host,NativeApiClient api,NativeUi ui,JSONObject conversation,BooleanSupplier current){
 JSONObject user=api.user(),caps=user==null?null:user.optJSONObject("staffCapabilities");
 if(conversation==null||!"direct".equals(conversation.optString("type"))||caps==null||!caps.optBoolean("peerOrigin"))return null;
 TextView v=ui.text("正在读取对方登录信息…",11);v.setContentDescription("对方登录信息，仅管理员可见");v.setPadding(ui.dp(12),ui.dp(5),ui.dp(12),ui.dp(5));v.setTextColor(0xff52675d);v.setBackgroundColor(0xffeef6f0);ui.content.addView(v);
 NativePeerOrigin origin=new NativePeerOrigin(host,api,v,conversation.optString("id"),current);v.setOnClickListener(x->origin.refresh(true));origin.refresh(true);return origin;
}
private boolean live(){JSONObject u=api.user();return !closed&&!activity.isFinishing()&&current.getAsBoolean()&&api.epoch()==epoch&&u!=null&&owner.equals(u.optString("id"))&&label.getParent()!=null;}
/**
 * Without force, a read within 15 seconds of the last one is skipped; for example, a refresh 10
 * seconds after does nothing.
 */
void refresh(boolean force){if(!live()||busy||denied||(!force&&SystemClock.elapsedRealtime()-lastRead<15_000))return;busy=true;lastRead=SystemClock.elapsedRealtime();label.setText("正在读取对方登录信息…");
 api.get("/api/conversations/"+NativeMainActivity.enc(conversation)+"/peer-origin",epoch).whenComplete((value,error)->activity.runOnUiThread(()->{busy=false;if(!live())return;
  // A 401, 403 or 404 hides the label for good; other errors leave a message that invites a tap to
  // retry.
  if(error!=null){Throwable t=NativeMainActivity.cause(error);if(t instanceof NativeApiClient.ApiException&&( ((NativeApiClient.ApiException)t).status==401||((NativeApiClient.ApiException)t).status==403||((NativeApiClient.ApiException)t).status==404)){denied=true;label.setText("");label.setVisibility(View.GONE);return;}label.setText("对方登录信息暂不可用，点此重试");return;}
  label.setText(format(value));}));}
/**
 * A missing city, or the text null that optString gives for a JSON null, falls back to a phrase
 * chosen by location.status; an observedAt of zero or less shows that there is no record.
 */
static String format(JSONObject o){JSONObject loc=o.optJSONObject("location");String city=o.optString("city");if(city.isEmpty()||city.equals("null")){String status=loc==null?"":loc.optString("status");city=status.equals("not-public")?"局域网":status.equals("stale")?"城市信息待更新":status.equals("unavailable")?"城市暂不可用":"未知";}String ip=o.optString("ip");if(ip.isEmpty()||ip.equals("null"))ip="未知";long seen=o.optLong("observedAt");return "IP："+ip+" · 城市："+city+"\n最近登录："+(seen>0?NativeDates.format(seen):"暂无记录");}
/**
 * Also drops the click listener, so taps after closing do nothing.
 */
void close(){closed=true;label.setText("");label.setVisibility(View.GONE);label.setOnClickListener(null);}
}
