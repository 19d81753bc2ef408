/*
 * Drives the customer money screens: wallet and ledger, funds password, identity review with photo
 * upload, payout accounts, withdrawals, the prize wheel, and sending or viewing cash red packets.
 * open, openCash and openPacket pick a section and call render, which starts a new UI generation,
 * records the API epoch and dispatches to one section builder. Builders fetch JSON through get or
 * getPath and drop any reply once current() no longer holds. Writes go through submit or ensure,
 * which first obtain login and funds re-authentication, then hand the body to the commit callback.
 * Photo reading and chunked upload run on the disk executor and post results back with
 * runOnUiThread.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Customer wallet, funds security, identity, collection, withdrawal, wheel and red packet screens. */
final class NativeCustomerBusiness {
    /**
     * Every business action is a query or post against this one endpoint, told apart by the action
     * parameter. Cash packets use the sibling cash path.
     */
    private static final String BASE = "/api/plugins/wallet-redpacket/community/business";
    private final Activity activity; private final NativeApiClient api; private final NativeUi ui;
    private final NativeUiState state; private final ExecutorService disk; private final Runnable back;
    private final BiConsumer<String, JSONObject> commit; private final Consumer<String> navigate;
    /**
     * section selects the builder in render. owner is the user id captured on open, so a reply for
     * another signed-in account is ignored. before is the pagination cursor that path appends.
     * packetId is the packet shown in the packet section.
     */
    private String section = "", owner = "", before = "", packetId = "";
    /**
     * Per-side state for the identity screen, keyed "front" and "back". It is filled while the
     * identity form is built and emptied by clearMaterials on every render.
     */
    private final Map<String, ImageView> previews = new HashMap<>();
    private final Map<String, Material> materials = new HashMap<>();
    private final Map<String, Button> pickers = new HashMap<>();
    /**
     * generation and epoch snapshot the page and API session that render set up, and current()
     * compares against them. uploading blocks both re-picking and re-submitting while identity
     * photos are sent. authDialog lets only one re-auth dialog exist at a time. closed stops all
     * further rendering.
     */
    private long epoch, generation; private boolean uploading, authDialog, closed; private JSONObject cashConversation;

    /**
     * One compressed identity photo ready for upload, together with its random upload id and its
     * SHA-256 hex digest.
     */
    private static final class Material {
        /**
         * A fresh UUID is drawn per instance, so re-picking a side gives a new upload id rather
         * than reusing the old one.
         */
        final String id = UUID.randomUUID().toString(), side; final byte[] bytes; final String hash;
        Material(String side, byte[] bytes) throws Exception {
            this.side = side; this.bytes = bytes; StringBuilder s = new StringBuilder();
            // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, giving
            // a 64-character string that is sent as the hash in the material-init request.
            for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format(java.util.Locale.ROOT, "%02x", x & 255));
            hash = s.toString();
        }
        /**
         * Overwrites the photo bytes with zeros. Callers do this when a material is replaced,
         * discarded or cleared.
         */
        void clear(){ java.util.Arrays.fill(bytes, (byte) 0); }
    }

    NativeCustomerBusiness(Activity activity, NativeApiClient api, NativeUi ui, NativeUiState state,
                           ExecutorService disk, Runnable back, BiConsumer<String, JSONObject> commit, Consumer<String> navigate) {
        this.activity = activity; this.api = api; this.ui = ui; this.state = state; this.disk = disk;
        this.back = back; this.commit = commit; this.navigate = navigate;
    }

    /**
     * Sections reachable through open. "cash" and "packet" are entered only through openCash and
     * openPacket.
     */
    boolean handles(String s){ return java.util.Arrays.asList("wallet", "identity", "collections", "withdrawals", "fundsSecurity", "activities").contains(s); }
    /**
     * leave runs before the section changes, so selected photos from the previous screen are
     * wiped. The cursor is reset so lists start from the newest entries.
     */
    void open(String s){ leave(); section = s; owner = api.user() == null ? "" : api.user().optString("id"); before = ""; render(); }
    /**
     * The check applied to every async result. It fails after close, after a newer render or
     * editor page, after an API session change, after logout, or when a different user is signed
     * in than at open.
     */
    private boolean current(){ return !closed && state.current() == generation && api.epoch() == epoch && api.authenticated() && api.user().optString("id").equals(owner); }

    /**
     * Also serves as the refresh and retry target. Each call clears the content and rebuilds from
     * fresh server data.
     */
    private void render(){
        if (closed || !api.authenticated()) return;
        // state.begin advances the generation, which invalidates all replies still in flight from
        // the previous page. Chosen photos are cleared here too, so a refresh discards unsent
        // identity images.
        generation = state.begin(); epoch = api.epoch(); clearMaterials();
        // Cash and packet pages return to the chat route given by openCash or openPacket. Every
        // other section uses the shared back action.
        ui.page(title(), (section.equals("cash") || section.equals("packet")) && cashBack != null ? cashBack : back);
        ui.content.addView(ui.button("刷新", this::render));
        switch(section){ default: wallet(); break; case "fundsSecurity": fundsSecurity(); break;
            case "collections": collections(); break; case "identity": identity(); break; case "withdrawals": withdrawals(); break; case "activities": wheel(); break; case "cash": cashCreate(); break; case "packet": packet(); break; }
    }
    private String title(){ switch(section){ case "identity": return "实名认证"; case "collections": return "绑定提现账户"; case "withdrawals": return "提现"; case "fundsSecurity": return "资金安全"; case "activities": return "转盘与活动"; case "cash": return "发红包"; case "packet": return "红包"; default: return "钱包与红包"; } }
    private LinearLayout body(){ return ui.scroll(); }
    private static JSONObject obj(JSONObject o, String k){ JSONObject v = o.optJSONObject(k); return v == null ? new JSONObject() : v; }
    /**
     * The current cursor is appended to every action read by get, not only to the paged lists.
     * Example: before="abc" makes "overview" read as ...?action=overview&before=abc.
     */
    private String path(String action){ return BASE + "?action=" + action + (before.isEmpty() ? "" : "&before=" + NativeMainActivity.enc(before)); }
    private void row(LinearLayout c, String title, String detail){ ui.row(c, title, detail, null); }
    private void get(String action, Consumer<JSONObject> ok){ getPath(path(action), ok); }
    private void getPath(String path, Consumer<JSONObject> ok){
        // The generation and epoch are captured at request time. A late reply is ignored if the
        // page has changed, and errors go to failure with a retry that repeats the same path.
        long g = generation, e = epoch; api.get(path, e).whenComplete((json,error)->{ if(!current()||g!=generation) return;
            if(error!=null) failure(error,()->getPath(path, ok)); else ok.accept(json); });
    }

    /**
     * Maps API errors to recovery steps: login re-auth codes open the password dialog, funds codes
     * open the funds PIN dialog, and anything else becomes status text. Retry runs only after a
     * successful unlock.
     */
    private void failure(Throwable exception, Runnable retry){
        Throwable cause = NativeMainActivity.cause(exception);
        if (cause instanceof NativeApiClient.ApiException) {
            NativeApiClient.ApiException a = (NativeApiClient.ApiException) cause;
            // Matches REAUTH_REQUIRED, REAUTH_EXPIRED or REAUTH_INVALID, optionally prefixed by
            // FINANCIAL_, WALLET_ or SECURITY_, for example SECURITY_REAUTH_EXPIRED.
            if (a.code.matches("(?:(?:FINANCIAL|WALLET|SECURITY)_)?REAUTH_(?:REQUIRED|EXPIRED|INVALID)")) { unlockLogin(retry); return; }
            if (a.code.equals("FUNDS_REAUTH_REQUIRED") || a.code.equals("FUNDS_PASSWORD_NOT_SET")) { unlockFunds(retry); return; }
            // When the server flags the outcome as unknown, the user is told to check the pending
            // operations instead of being shown the raw message.
            ui.status(a.unknown ? "结果尚未确认，请到待确认操作核对原编号" : a.getMessage());
        } else ui.status(cause.getMessage() == null ? "操作未完成，请稍后核对" : cause.getMessage());
    }
    /**
     * Asks for the login password and passes it to api.setReauthPassword. The pending retry runs
     * only when that succeeds.
     */
    private void unlockLogin(Runnable retry){
        // The authDialog flag keeps repeated failures from stacking several password dialogs.
        if(authDialog||!current()) return; authDialog=true; LinearLayout l=ui.column(); EditText pw=ui.input(l,"当前登录密码",true,0);
        android.app.AlertDialog d=NativeDialogs.builder(activity,api).setTitle("验证当前账号").setView(l).setPositiveButton("确认",null).setNegativeButton("取消",null).create();
        // The positive button listener is replaced in onShow so a click does not auto-dismiss the
        // dialog, which lets a wrong password keep it open. The field is emptied before the
        // request, and the button stays disabled until the request completes.
        d.setOnDismissListener(x->{pw.setText("");authDialog=false;}); d.setOnShowListener(x->d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String p=pw.getText().toString();pw.setText("");d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);api.setReauthPassword(p).whenComplete((j,error)->{if(!current()){d.dismiss();return;}d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);if(error!=null)ui.status(NativeMainActivity.cause(error).getMessage());else{d.dismiss();retry.run();}});})); d.show();
    }
    /**
     * Gets permissions in order: login re-auth first, then the funds PIN when funds is true, then
     * runs the action. After a login unlock, ensure is called again, so the funds check still
     * applies.
     */
    private void ensure(boolean funds, Runnable action){ if(!api.hasReauth()) unlockLogin(()->ensure(funds,action)); else if(funds&&!api.hasFunds()) unlockFunds(action); else action.run(); }
    private EditText pin(LinearLayout l, String hint){ EditText e = ui.input(l, hint, true, 6); e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); return e; }
    /**
     * Loads funds-status to decide between verifying an existing six-digit PIN and setting a first
     * one. Both paths end in verifyFundsPassword before the action runs.
     */
    private void unlockFunds(Runnable action){
        if(!api.hasReauth()){ unlockLogin(()->unlockFunds(action)); return; }
        get("funds-status", s->{
            // The authDialog check sits inside the reply, so a second request made while a dialog
            // is open does nothing.
            if(authDialog) return; authDialog=true; LinearLayout l=ui.column(); boolean configured=s.optBoolean("configured");
            row(l,"独立资金密码","6位数字，与登录密码分开保存"); EditText pw=pin(l,configured?"资金密码":"设置资金密码"), pw2=configured?null:pin(l,"确认资金密码");
            android.app.AlertDialog d=NativeDialogs.builder(activity,api).setTitle(configured?"验证资金密码":"首次设置资金密码").setView(l).setPositiveButton("确认",null).setNegativeButton("取消",null).create();
            d.setOnDismissListener(x->{pw.setText("");if(pw2!=null)pw2.setText("");authDialog=false;});
            // Both fields are cleared before validation. The PIN must be exactly six digits, and
            // on first setup the confirmation must match.
            d.setOnShowListener(x->d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String p=pw.getText().toString(),p2=pw2==null?"":pw2.getText().toString();pw.setText("");if(pw2!=null)pw2.setText("");if(!p.matches("[0-9]{6}")||(!configured&&!p.equals(p2))){ui.status("请填写一致的6位数字资金密码");return;}d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                (configured?CompletableFuture.completedFuture(new JSONObject()):api.post(BASE,ui.json("action","funds-set","newPassword",p,"confirmPassword",p2),epoch)).thenCompose(j->api.verifyFundsPassword(p)).whenComplete((j,error)->{if(!current()){d.dismiss();return;}d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);if(error!=null)ui.status(NativeMainActivity.cause(error).getMessage());else{d.dismiss();action.run();}});}));
            d.show(); }); }
    /**
     * The commit callback receives the body only if the page is still current after any unlock
     * dialogs.
     */
    private void submit(JSONObject body, boolean funds){ ensure(funds,()->{ if(current()) commit.accept(BASE,body); }); }

    /**
     * The wallet is shown only when the account unit is "CNY". Any other or missing unit gives a
     * single unavailable row.
     */
    private void wallet(){ get("overview",o->{ LinearLayout c=body(); JSONObject a=obj(o,"account"); if(!"CNY".equals(a.optString("unit"))){ row(c,"钱包暂不可用","请稍后刷新或联系所属组织"); return; }
        row(c,"可用余额",NativeBusinessPolicy.money(a.optLong("available")));
        // Shows at most 32 freeze reasons, however many the server lists.
        JSONObject n=a.optJSONObject("freezeNotice"); if(n!=null&&n.optLong("amount")>0){ StringBuilder sb=new StringBuilder("当前冻结金额："+NativeBusinessPolicy.money(n.optLong("amount"))); JSONArray rs=n.optJSONArray("reasons"); if(rs!=null) for(int i=0;i<Math.min(32,rs.length());i++) sb.append("\n原因：").append(rs.optString(i)); row(c,"余额冻结说明",sb.toString()); }
        c.addView(ui.button("资金安全",()->open("fundsSecurity"))); c.addView(ui.button("绑定提现账户",()->open("collections"))); c.addView(ui.button("提现",()->open("withdrawals")));
        get("entries",e->{ JSONArray r=NativeUi.array(e,"items"); if(r.length()==0) r=NativeUi.array(e,"entries"); if(r.length()==0) row(c,"收支记录","暂无记录"); for(int i=0;i<r.length();i++){JSONObject x=r.optJSONObject(i); row(c,x.optString("label",x.optString("publicNote","收支记录")),NativeBusinessPolicy.money(x.optLong("amount"))+" · "+NativeDates.format(x.optLong("created")));} if(!e.isNull("nextBefore")&&e.has("nextBefore")) c.addView(ui.button("更早收支记录",()->{before=e.optString("nextBefore");render();})); });
    }); }

    /**
     * Opening this screen needs login re-auth only. The funds PIN is not required to view or
     * change it.
     */
    private void fundsSecurity(){ ensure(false,()->get("funds-status",s->{ LinearLayout c=body(); row(c,"资金密码",s.optBoolean("configured")?"已设置独立资金密码":"尚未设置资金密码"); row(c,"使用范围","用于发红包、提现等资金支出，与登录密码分别保存");
        // The lock notice appears only while lockedUntil, in epoch milliseconds, is later than the
        // device clock.
        if(s.optLong("lockedUntil")>System.currentTimeMillis()) row(c,"暂时锁定",NativeDates.format(s.optLong("lockedUntil"))+" 后可重试或申请恢复");
        boolean setup=s.optBoolean("configured"); EditText current=setup?pin(c,"当前资金密码"):null,n1=pin(c,"新资金密码"),n2=pin(c,"确认资金密码");
        // Posts funds-change when a PIN exists and funds-set otherwise, sending the entered
        // current PIN, which is empty for funds-set. All three fields are wiped before validation,
        // and success or a retried failure re-renders the screen.
        c.addView(ui.button(setup?"保存资金密码":"设置资金密码",()->{ String oldPin=current==null?"":current.getText().toString(),a=n1.getText().toString(),b=n2.getText().toString(); if(current!=null)current.setText(""); n1.setText(""); n2.setText(""); if(!a.matches("[0-9]{6}")||!a.equals(b)){ui.status("请填写一致的6位数字资金密码");return;} api.post(BASE,ui.json("action",setup?"funds-change":"funds-set","currentPassword",oldPin,"newPassword",a,"confirmPassword",b),epoch).whenComplete((j,error)->{if(!current())return;if(error!=null)failure(error,this::render);else render();}); })); JSONObject r=s.optJSONObject("recovery"); if(r!=null)row(c,"恢复申请",NativeBusinessPolicy.status(r.optString("status"))+" · "+r.optString("reviewNote"));
        // A recovery request is offered only when a PIN exists and no recovery is already pending.
        if(setup&&(r==null||!"pending".equals(r.optString("status")))){EditText why=ui.input(c,"忘记资金密码的恢复原因",false,200);c.addView(ui.button("申请恢复",()->submit(ui.json("action","funds-recover","reason",why.getText().toString()),false)));}
    })); }

    /**
     * The identity capability gates the form, and a pending submission shows progress and no form.
     */
    private void identity(){ get("identity",s->{ LinearLayout c=body(); if(!obj(s,"capabilities").optBoolean("identity")){row(c,"实名认证","此服务暂未开通，请联系管理员");return;} JSONObject o=s.optJSONObject("identity");
        row(c,"本人资料","请填写本人资料并上传证件正反面；所属组织人工审核，不代表权威实名认证"); if(o!=null){row(c,o.optString("name"),o.optString("document")+" · "+NativeBusinessPolicy.status(o.optString("status"))+" · "+o.optString("reason")); if("pending".equals(o.optString("status"))){row(c,"审核进度","资料已提交，请等待所属组织审核");return;}}
        EditText name=ui.input(c,"姓名",false,48), document=ui.input(c,"证件号码",false,18); if(o!=null)name.setText(o.optString("name"));
        // An approved identity can only be resubmitted as a correction, which requires a reason. A
        // null field means a plain first or repeat submission.
        EditText correction=o!=null&&"approved".equals(o.optString("status"))?ui.input(c,"更正或补充原因",false,200):null;
        // Each side gets a picker button and a preview registered in the maps, so onActivityResult
        // can update them once a photo is processed.
        for(String side:java.util.Arrays.asList("front","back")){ Button b=ui.button(side.equals("front")?"选择证件正面":"选择证件反面",()->chooseMaterial(side)); pickers.put(side,b); c.addView(b); ImageView img=new ImageView(activity); img.setContentDescription(side.equals("front")?"证件正面预览":"证件反面预览"); img.setAdjustViewBounds(true); img.setMaxHeight(ui.dp(180)); c.addView(img); previews.put(side,img); }
        CheckBox consent=new CheckBox(activity); consent.setText("我确认以上为本人资料，同意用于本次实名审核"); c.addView(consent);
        // Validates in order: name, document number via NativeBusinessPolicy.document, consent,
        // two photos, then correction reason. Any exception message becomes status text.
        // expectedVersion is sent for an existing record.
        c.addView(ui.button(o!=null&&"approved".equals(o.optString("status"))?"提交重新审核":"提交审核",()->{ if(uploading) return; try{ String n=NativeBusinessPolicy.normal(name.getText().toString()); String d=NativeBusinessPolicy.document(document.getText().toString(),System.currentTimeMillis()); if(n.isEmpty()) throw new IllegalArgumentException("请填写姓名"); if(!consent.isChecked()) throw new IllegalArgumentException("请确认本次实名资料使用授权"); if(materials.size()!=2) throw new IllegalArgumentException("请选择证件正面和反面"); String reason=correction==null?"":correction.getText().toString().trim(); if(correction!=null&&reason.isEmpty()) throw new IllegalArgumentException("请填写更正或补充原因"); JSONObject body=ui.json("action",correction==null?"identity-submit":"identity-correction-submit","name",n,"document",d,"consent",true); if(o!=null) body.put("expectedVersion",o.optLong("version")); if(correction!=null) body.put("correctionReason",reason);
            // The upload runs on the disk executor with the generation and epoch captured here. A
            // page or account change aborts it with an IOException, which is reported through
            // failure.
            long g=generation,e=epoch; uploading=true; disk.execute(()->{ try{ for(String side:java.util.Arrays.asList("front","back")){Material m=materials.get(side); if(m==null||!current()||g!=generation)throw new IOException("页面或账号已变化，请重新核对");
                    // Each post blocks up to 20 seconds. If init reports the material already
                    // complete, the part upload is skipped. Otherwise the bytes go in 6000-byte
                    // chunks numbered from 0; a 98,304-byte photo, the largest allowed, takes 17
                    // parts, the last one 2,304 bytes.
                    JSONObject init=api.post(BASE,ui.json("action","identity-material-init","id",m.id,"side",side,"mime","image/jpeg","size",m.bytes.length,"hash",m.hash),e).get(20,TimeUnit.SECONDS); if(!init.optBoolean("complete")){int part=0;for(int off=0;off<m.bytes.length;off+=6000,part++){
                        // Each chunk is Base64 encoded without line breaks, and the chunk copy is
                        // zeroed after it is sent.
                        if(!current()||g!=generation)throw new IOException("页面已变化"); byte[] piece=java.util.Arrays.copyOfRange(m.bytes,off,Math.min(off+6000,m.bytes.length)); api.post(BASE,ui.json("action","identity-material-part","id",m.id,"part",part,"data",android.util.Base64.encodeToString(piece,android.util.Base64.NO_WRAP)),e).get(20,TimeUnit.SECONDS); java.util.Arrays.fill(piece,(byte)0);}
                        // The upload ids are written into the body as frontId and backId. The
                        // uploading flag is cleared on the UI thread, and the body is committed
                        // only if the page is still current.
                        api.post(BASE,ui.json("action","identity-material-complete","id",m.id),e).get(20,TimeUnit.SECONDS);} body.put(side+"Id",m.id);} activity.runOnUiThread(()->{ uploading=false; if(current()&&g==generation) commit.accept(BASE,body); });
            } catch(Exception exception){ activity.runOnUiThread(()->{ uploading=false; if(current()) failure(exception,()->{}); }); } });
        }catch(Exception exception){ui.status(exception.getMessage());} })); }); }

    /**
     * Opens the system document picker limited to JPEG, PNG or WebP. A separate request code per
     * side tells onActivityResult which side was picked.
     */
    private void chooseMaterial(String side){ if(uploading)return; Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE); picker.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"});
        try{activity.startActivityForResult(picker,side.equals("front")?9201:9202);}catch(ActivityNotFoundException exception){ui.status("系统暂未提供图片选择入口");} }
    /**
     * Returns false for other request codes. Its own codes are consumed even when cancelled or
     * stale. The photo is read up to 12 MiB and rejected above 64 million pixels. Its decode
     * sample doubles until the long side is at most 2000 (6000 px gives 4, so 1500 px), it is
     * scaled to at most 1000 px (1500×1125 becomes 1000×750), and it is JPEG-compressed at quality
     * 82, 64, 45, then 30 until it fits 96 KiB. Results from a stale page are zeroed rather than
     * stored.
     */
    boolean onActivityResult(int request, int result, Intent data){ if(request!=9201&&request!=9202)return false; if(result!=android.app.Activity.RESULT_OK||data==null||data.getData()==null||!current()||!section.equals("identity"))return true; String side=request==9201?"front":"back"; Uri uri=data.getData(); long g=generation; disk.execute(()->{ try{ final String type=activity.getContentResolver().getType(uri); if(!Arrays.asList("image/jpeg","image/png","image/webp").contains(type))throw new IOException("请选择JPEG、PNG或WebP证件照片"); byte[] bytes; try(InputStream in=activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream out=new ByteArrayOutputStream()){ if(in==null)throw new IOException("无法读取照片"); byte[] b=new byte[8192]; for(int n;(n=in.read(b))!=-1;){if(out.size()+n>12*1024*1024)throw new IOException("请选择12MiB以内的证件照片"); out.write(b,0,n);} bytes=out.toByteArray(); } BitmapFactory.Options options=new BitmapFactory.Options(); options.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(bytes,0,bytes.length,options); if(options.outWidth<1||options.outHeight<1||(long)options.outWidth*options.outHeight>64_000_000L)throw new IOException("图片尺寸不合适"); options.inSampleSize=1; while((Math.max(options.outWidth,options.outHeight)/options.inSampleSize)>2000)options.inSampleSize*=2; options.inJustDecodeBounds=false; Bitmap decoded=BitmapFactory.decodeByteArray(bytes,0,bytes.length,options); java.util.Arrays.fill(bytes,(byte)0); if(decoded==null)throw new IOException("无法读取照片"); double scale=Math.min(1,1000.0/Math.max(decoded.getWidth(),decoded.getHeight())); Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,(int)Math.round(decoded.getWidth()*scale)),Math.max(1,(int)Math.round(decoded.getHeight()*scale)),true); if(scaled!=decoded)decoded.recycle(); byte[] jpeg=null; for(int q:new int[]{82,64,45,30}){ByteArrayOutputStream out=new ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.JPEG,q,out); if(out.size()<=96*1024){jpeg=out.toByteArray();break;}} scaled.recycle(); if(jpeg==null||jpeg.length==0)throw new IOException("照片仍然过大，请选择清晰且范围合适的照片"); Material m=new Material(side,jpeg); activity.runOnUiThread(()->{ if(current()&&g==generation){ Material old=materials.put(side,m); if(old!=null)old.clear(); Button p=pickers.get(side); if(p!=null)p.setText(side.equals("front")?"证件正面已选择（重新选择）":"证件反面已选择（重新选择）"); ImageView iv=previews.get(side); if(iv!=null)iv.setImageBitmap(BitmapFactory.decodeByteArray(m.bytes,0,m.bytes.length)); ui.status("照片已选择，请核对清晰度后提交"); } else m.clear(); });
            } catch(Exception exception){ activity.runOnUiThread(()->{if(current())ui.status(exception.getMessage());}); } }); return true; }

    /**
     * Payout accounts are listed only when the collections capability is on. Viewing one requires
     * funds re-auth and reads it with its expectedVersion, and deleting one asks for confirmation
     * first.
     */
    private void collections(){ get("overview",o->{ LinearLayout c=body(); if(!obj(o,"capabilities").optBoolean("collections")){row(c,"绑定提现账户","当前组织尚未开放，请联系管理员");return;} row(c,"本人收款方式","姓名须与已审核姓名一致；更正姓名请先更正实名认证资料"); c.addView(ui.button("实名认证",()->open("identity"))); get("collections",r->{ JSONArray items=NativeUi.array(r,"items"); if(items.length()==0)row(c,"已绑定的提现账户","暂无记录"); for(int i=0;i<items.length();i++){ JSONObject a=items.optJSONObject(i); row(c,a.optString("label"),a.optString("account")+" · "+a.optString("bank")+" · "+a.optString("branch")); c.addView(ui.button("查看并编辑 "+(i+1),()->ensure(true,()->getPath(BASE+"?action=collection-read&id="+NativeMainActivity.enc(a.optString("id"))+"&expectedVersion="+a.optLong("version"),d->collectionEditor(o,d.optJSONObject("collection"),a.optString("method")))))); c.addView(ui.button("删除账户 "+(i+1),()->NativeDialogs.builder(activity,api).setTitle("删除绑定提现账户").setMessage("历史提现申请中的资料快照会保留。").setPositiveButton("删除",(d,w)->submit(ui.json("action","collection-delete","id",a.optString("id"),"expectedVersion",a.optLong("version")),false)).setNegativeButton("取消",null).show())); }
            // Adding an account requires an approved identity; otherwise the user is sent to the
            // identity section.
            for(String item:java.util.Arrays.asList("bank","alipay","wechat")) c.addView(ui.button(item.equals("bank")?"添加银行卡":item.equals("alipay")?"添加支付宝":"添加微信",()->{if(!"approved".equals(o.optString("identityStatus"))){open("identity");return;}collectionEditor(o,null,item);})); }); }); }

    /**
     * Starts a new generation without render, so replies from the list page are dropped. Back and
     * cancel go through render, which rebuilds the collections list.
     */
    private void collectionEditor(JSONObject overview,JSONObject old,String method){ generation=state.begin(); ui.page("填写提现账户",this::render); LinearLayout c=body();
        EditText holder=ui.input(c,"收款人姓名",false,48),account=ui.input(c,"收款账号",false,64); holder.setText(old==null?"":old.optString("label")); account.setText(old==null?"":old.optString("account")); EditText bank=null,branch=null,phone=null; if(method.equals("bank")){bank=ui.input(c,"银行名称",false,80);branch=ui.input(c,"开户银行",false,80);phone=ui.input(c,"银行预留手机号",false,20); if(old!=null){bank.setText(old.optString("bank"));branch.setText(old.optString("branch"));phone.setText(old.optString("phone"));}}
        // For bank accounts, whitespace is stripped from the account number, and spaces and
        // hyphens from the phone. NativeBusinessPolicy.collection validates before anything is
        // sent, and any exception becomes status text. Edits carry id and expectedVersion.
        EditText b=bank,br=branch,p=phone; c.addView(ui.button("保存绑定提现账户",()->{try{String h=NativeBusinessPolicy.normal(holder.getText().toString()),acct=NativeBusinessPolicy.normal(account.getText().toString()),bk=b==null?"":NativeBusinessPolicy.normal(b.getText().toString()),bh=br==null?"":NativeBusinessPolicy.normal(br.getText().toString()),phoneValue=p==null?"":NativeBusinessPolicy.normal(p.getText().toString()).replaceAll("[\\s-]",""); if(method.equals("bank")) acct=acct.replaceAll("\\s",""); NativeBusinessPolicy.collection(method,h,acct,bk,bh,phoneValue,old!=null); JSONObject j=ui.json("action","collection-save","method",method,"label",h,"account",acct,"bank",bk,"branch",bh,"phone",phoneValue); if(old!=null){j.put("id",old.optString("id"));j.put("expectedVersion",old.optLong("version"));} submit(j,false);}catch(Exception e){ui.status(e.getMessage());}})); c.addView(ui.button("取消",this::render)); }

    /**
     * The withdrawal form appears only when the capability is on and an account is bound. The
     * spinner position indexes the same items array to pick collectionId, and the amount is
     * converted to cents. Submitting requires the funds PIN.
     */
    private void withdrawals(){ get("overview",o->{ LinearLayout c=body(); JSONObject a=obj(o,"account"); row(c,"可用余额",NativeBusinessPolicy.money(a.optLong("available"))); row(c,"处理说明","申请受理后，该笔金额暂不可用；请按申请记录查看处理进度和到账结果。"); if(obj(o,"capabilities").optBoolean("withdrawals")){ get("collections",r->{ JSONArray items=NativeUi.array(r,"items"); Button action; if(items.length()==0){row(c,"请先绑定本人提现账户","银行卡、支付宝或微信"); action=ui.button("绑定提现账户",()->open("collections"));} else { Spinner account=new Spinner(activity); String[] labels=new String[items.length()]; for(int i=0;i<labels.length;i++){JSONObject x=items.optJSONObject(i); labels[i]=x.optString("label")+" · "+x.optString("account");} account.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,labels)); account.setContentDescription("选择本人绑定提现账户"); c.addView(account); EditText amount=ui.input(c,"提现金额（元）",false,20); amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); action=ui.button("提交提现申请",()->{try{submit(ui.json("action","withdrawal-submit","collectionId",items.optJSONObject(account.getSelectedItemPosition()).optString("id"),"amount",NativeBusinessPolicy.cents(amount.getText().toString())),true);}catch(Exception x){ui.status(x.getMessage());}});} c.addView(action);}); } else row(c,"新提现暂未开通","已有记录保留"); get("withdrawals",r->{JSONArray items=NativeUi.array(r,"items"); for(int i=0;i<items.length();i++){JSONObject x=items.optJSONObject(i); JSONObject snap=obj(x,"collectionSnapshot"); row(c,NativeBusinessPolicy.money(x.optLong("amount")),x.optString("statusLabel",NativeBusinessPolicy.status(x.optString("status")))+" · "+NativeDates.format(x.optLong("created"))+"\n"+x.optString("reason")+"\n"+snap.optString("label")+" "+snap.optString("account"));} if(items.length()==0)row(c,"提现记录","暂无记录"); if(r.has("nextBefore")&&!r.isNull("nextBefore"))c.addView(ui.button("更早提现记录",()->{before=r.optString("nextBefore");render();}));});
    }); }

    /**
     * NativeWheelAction.choose decides from server flags whether the button draws, sends the user
     * to check-in, or stays disabled. Claim buttons appear only for pending prizes that are not
     * marked for reconciliation.
     */
    private void wheel(){ get("wheel",s->{ LinearLayout c=body(); c.addView(ui.button("历史活动与问答",()->navigate.accept("activityHistory"))); row(c,"转盘抽奖",s.optString("day")+" · 北京时间 · "+(s.optBoolean("checked")?"今日已签到":"今日未签到")); row(c,"剩余机会",String.valueOf(s.optInt("remainingChances"))); row(c,"活动规则",s.optString("rules","中奖后按所属组织规则办理领取")); JSONArray ps=NativeUi.array(s,"prizes"); for(int i=0;i<ps.length();i++){JSONObject p=ps.optJSONObject(i); row(c,p.optString("title"),p.optLong("amount")>0?NativeBusinessPolicy.money(p.optLong("amount")):"未获红包");} NativeWheelAction.Action action=NativeWheelAction.choose(s.optBoolean("canDraw"),s.optBoolean("checked"),s.optInt("dailyChances",1),s.optInt("remainingChances"),s.optBoolean("enabled"),s.optBoolean("ready")); Button draw=ui.button(action==NativeWheelAction.Action.DRAW?"开始抽奖":action==NativeWheelAction.Action.CHECK_IN?"先去签到":"暂无抽奖次数",()->{ if(action==NativeWheelAction.Action.CHECK_IN){navigate.accept("checkin");return;} if(action==NativeWheelAction.Action.DRAW)submit(ui.json("action","wheel-draw"),false);}); draw.setEnabled(action!=NativeWheelAction.Action.NONE); c.addView(draw); if(!s.optBoolean("enabled"))row(c,"活动状态","转盘抽奖暂未开放，请联系管理员"); else if(!s.optBoolean("ready"))row(c,"活动状态","奖池暂不可用，已有抽奖次数会保留"); JSONArray rows=NativeUi.array(s,"items"); for(int i=0;i<rows.length();i++){JSONObject x=rows.optJSONObject(i); row(c,x.optString("prize"),NativeBusinessPolicy.money(x.optLong("amount"))+" · "+NativeBusinessPolicy.status(x.optString("status"))+" · "+x.optString("day")); if("pending".equals(x.optString("status"))&&!x.optBoolean("needsReconciliation"))c.addView(ui.button("external-manual".equals(x.optString("payoutMode"))?"登记领奖":"领取红包",()->submit(ui.json("action","wheel-claim","id",x.optString("id")),false)));} if(s.has("nextBefore")&&!s.isNull("nextBefore"))c.addView(ui.button("更早抽奖记录",()->{before=s.optString("nextBefore");render();})); }); }

    /**
     * Remembers the conversation and the chat route to return to. owner is taken from the current
     * user without a null check.
     */
    void openCash(JSONObject conversation, Runnable backRoute){ leave(); cashConversation=conversation; cashBack=backRoute; section="cash"; owner=api.user().optString("id"); before=""; render(); }
    void openPacket(String id, Runnable backRoute){ leave(); packetId=id; cashBack=backRoute; section="packet"; owner=api.user().optString("id"); before=""; render(); }
    /**
     * Used by render only in the cash and packet sections. It stays set after leaving them.
     */
    private Runnable cashBack;

    private void cashCreate(){
        // Without a conversation from openCash, the page shows only the refresh button.
        if(cashConversation == null) return;
        LinearLayout c=body(); row(c,"发送到",cashConversation.optString("name","当前聊天"));
        row(c,"红包规则","从可用余额预留，24小时未领取的部分按原约定退回");
        // The balance is read from a top-level "available" field, with the nested account value as
        // the fallback.
        getPath("/api/plugins/wallet-redpacket/cash?action=account", a-> row(c,"可用余额",NativeBusinessPolicy.money(a.optLong("available",obj(a,"account").optLong("available")))));
        // Direct conversations get no share count or kind, so they always send one equal packet.
        EditText amount=ui.input(c,"总金额（元）",false,20), count="direct".equals(cashConversation.optString("type"))?null:ui.input(c,"红包份数",false,3); amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); if(count!=null){count.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);count.setText("1");}
        Spinner kind=new Spinner(activity); kind.setContentDescription("红包类型"); kind.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"等额红包","随机红包"})); if(count!=null)c.addView(kind);
        EditText greeting=ui.input(c,"祝福语",false,60); greeting.setText("祝你开心");
        // The member picker leaves out the current user. Choosing recipients sets the count to
        // their number, forces the equal kind, and locks both controls; clearing the choice
        // unlocks them.
        JSONArray[] selected={new JSONArray()}; if(count!=null) c.addView(ui.button("指定接收人（选填）",()->{ getPath("/api/conversations/"+NativeMainActivity.enc(cashConversation.optString("id"))+"/members?view=directory&limit=50",r->{JSONArray list=NativeUi.array(r,"members");final java.util.List<JSONObject>own=new java.util.ArrayList<>();for(int j=0;j<list.length();j++){JSONObject m=list.optJSONObject(j);if(!owner.equals(m.optString("id")))own.add(m);}String[]names=new String[own.size()];boolean[]checked=new boolean[own.size()];for(int j=0;j<names.length;j++)names[j]=own.get(j).optString("displayName","成员"); NativeDialogs.builder(activity,api).setTitle("指定领取成员").setMultiChoiceItems(names,checked,(d,w,ok)->checked[w]=ok).setPositiveButton("确定",(d,w)->{JSONArray ids=new JSONArray(); for(int j=0;j<checked.length;j++)if(checked[j])ids.put(own.get(j).optString("id")); selected[0]=ids; if(ids.length()>0){count.setText(String.valueOf(ids.length()));kind.setSelection(0);count.setEnabled(false);kind.setEnabled(false);}else{count.setEnabled(true);kind.setEnabled(true);}}).setNegativeButton("取消",null).show();}); }));
        // Limits: 1 to 100 shares, at least one cent per share, and at most 1,000,000 cents. Five
        // shares therefore need at least 5 cents. A non-numeric count also ends in the status
        // message. Sending needs confirmation, then login and funds re-auth.
        c.addView(ui.button("发送红包",()->{try{long cents=NativeBusinessPolicy.cents(amount.getText().toString()); int n=count==null?1:Integer.parseInt(count.getText().toString()); if(n<1||n>100||cents<n||cents>1_000_000)throw new IllegalArgumentException("每份至少0.01元，最多100份，总额最多10000元"); JSONObject j=ui.json("action","create","conversationId",cashConversation.optString("id"),"amount",cents,"count",n,"kind",count==null||kind.getSelectedItemPosition()==0?"equal":"random","greeting",greeting.getText().toString().trim()); if(selected[0].length()>0)j.put("recipientIds",selected[0]); NativeDialogs.builder(activity,api).setTitle("确认红包").setMessage(NativeBusinessPolicy.money(cents)+" · "+n+" 份\n"+greeting.getText().toString()+"\n从可用余额预留，未领取部分按原契约退回").setNegativeButton("返回修改",null).setPositiveButton("确认发送红包",(d,w)->ensure(true,()->{if(current())commit.accept("/api/plugins/wallet-redpacket/cash",j);})).show();}catch(Exception e){ui.status(e.getMessage());}}));
    }

    /**
     * Ids not matching 8 to 100 letters, digits, underscores or hyphens load nothing. Claiming is
     * offered only when the user has no claim yet and the packet status is "open", and it commits
     * without re-auth.
     */
    private void packet(){ if(!packetId.matches("[A-Za-z0-9_-]{8,100}"))return; getPath("/api/plugins/wallet-redpacket/cash?action=detail&id="+NativeMainActivity.enc(packetId),s->{JSONObject p=s.optJSONObject("packet"); LinearLayout c=body(); if(p==null)row(c,"红包","暂时无法读取，请稍后核对");else{row(c,p.optString("greeting","红包"),"总额 "+NativeBusinessPolicy.money(p.optLong("amount"))+" · "+p.optInt("count")+"份 · 已领取"+p.optInt("claimed")+"份");row(c,"有效期",NativeDates.format(p.optLong("expires"))); JSONObject m=p.optJSONObject("mine"); if(m!=null)row(c,"已领取",NativeBusinessPolicy.money(m.optLong("amount"))); else if("open".equals(p.optString("status")))c.addView(ui.button("领取红包",()->commit.accept("/api/plugins/wallet-redpacket/cash",ui.json("action","claim","id",packetId))));else row(c,"红包状态",NativeBusinessPolicy.status(p.optString("status"))); JSONArray claims=NativeUi.array(p,"recentClaims"); for(int i=0;i<claims.length();i++){JSONObject x=claims.optJSONObject(i); row(c,x.optBoolean("mine")?"你":"领取成员",NativeBusinessPolicy.money(x.optLong("amount"))+" · "+NativeDates.format(x.optLong("created")));}}});}

    /**
     * Zeroes every stored photo, then forgets the pickers and previews so later picks cannot
     * update detached views.
     */
    private void clearMaterials(){ for(Material m:materials.values())m.clear(); materials.clear(); pickers.clear(); for(ImageView v:previews.values())v.setImageDrawable(null); previews.clear(); }
    /**
     * close sets the flag that makes render and every current() check fail for good. leave only
     * discards photos.
     */
    void close(){ closed=true; clearMaterials(); } void leave(){ clearMaterials(); }
}
