/*
 * Builds a full-screen call screen in code, wraps it in a Dialog that is shown as soon as it is
 * constructed, and separately builds an incoming-call prompt. Every user action arrives as a
 * Runnable, so the panel only lays out views and forwards taps. The caller keeps the exposed
 * buttons, status text and video renderers to update them as the call changes. hide and show reuse
 * the same Dialog without rebuilding it, and present reapplies the window settings on every show.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.webrtc.SurfaceViewRenderer;

final class NativeCallPanel {
    /**
     * Left package-private so the caller can update them; camera is null for voice calls, and
     * remote and local are null unless the type is video.
     */
    final Button mute, speaker, camera, reconnectButton; final TextView status;
    final Activity activity; final Dialog dialog; final SurfaceViewRenderer remote, local;
    private final FrameLayout root; private final LinearLayout identity;
    /**
     * Converts dp to pixels with rounding, e.g. density 2.75 gives dp(58) = round(159.5) = 160.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private GradientDrawable round(int color, int radius) { GradientDrawable item = new GradientDrawable(); item.setColor(color); item.setCornerRadius(dp(radius)); return item; }
    private TextView text(String value, int size, int color) { TextView item = new TextView(activity); item.setText(value); item.setTextSize(size); item.setTextColor(color); item.setGravity(Gravity.CENTER); return item; }
    /**
     * Stacks a 58dp square icon button over a caption and returns the button for later state
     * changes. The icon comes from NativeIcons keyed by the label, which also becomes the
     * accessibility description.
     */
    private Button control(LinearLayout parent, String glyph, String label, int background, Runnable action) {
        LinearLayout holder = new LinearLayout(activity); holder.setOrientation(LinearLayout.VERTICAL); holder.setGravity(Gravity.CENTER);
        // The theme tint is cleared so it cannot recolor the custom rounded background, and the
        // state-list animator is removed so the theme's press animation does not apply; the ripple
        // is a translucent white over that shape.
        Button button = new Button(activity); button.setText(""); button.setCompoundDrawablesRelativeWithIntrinsicBounds(NativeIcons.of(activity, label, Color.WHITE), null, null, null); button.setAllCaps(false); button.setTextSize(23); button.setTextColor(Color.WHITE); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(16), 0, dp(16), 0); button.setBackgroundTintList(null); button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), round(background, 32), null)); button.setStateListAnimator(null); button.setContentDescription(label); button.setOnClickListener(view -> action.run());
        // A width of 0 with weight 1 gives each holder an equal share of the row, so three or four
        // controls split it evenly.
        holder.addView(button, new LinearLayout.LayoutParams(dp(58), dp(58))); TextView caption = text(label, 12, 0xFFDBE5E1); LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(-1, -2); captionParams.topMargin = dp(9); holder.addView(caption, captionParams); parent.addView(holder, new LinearLayout.LayoutParams(0, -2, 1f)); return button;
    }
    /**
     * The transparent window background lets the root gradient show. The MATCH_PARENT layout fills
     * the screen, and the keep-screen-on flag holds while the panel is visible. Returns quietly if
     * the dialog has no window.
     */
    private void fullscreen() { Window window = dialog.getWindow(); if (window == null) return; window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(-1, -1); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); window.setStatusBarColor(0xFF142A29); window.setNavigationBarColor(0xFF142A29); window.getDecorView().setSystemUiVisibility(0); }
    /**
     * The window settings are applied after show and repeated each time, so a panel restored by
     * show gets them again.
     */
    private void present() { dialog.show(); fullscreen(); }

    NativeCallPanel(Activity host, String name, String type, Runnable hangup, Runnable minimize, Runnable toggleMute, Runnable toggleSpeaker, Runnable toggleCamera, Runnable reconnect) {
        // Only the exact string "video" selects the video layout; null or any other type builds
        // the voice layout.
        activity = host; boolean video = "video".equals(type); root = new FrameLayout(host); root.setPadding(dp(12), dp(12), dp(12), dp(24));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF203C3B, 0xFF101C25}));
        LinearLayout chrome = new LinearLayout(host); chrome.setOrientation(LinearLayout.VERTICAL); root.addView(chrome, new FrameLayout.LayoutParams(-1, -1));
        // The collapse button runs minimize, not hangup, so the call continues while the panel is
        // hidden.
        LinearLayout top = new LinearLayout(host); top.setGravity(Gravity.CENTER_VERTICAL); Button collapse = new Button(host); collapse.setText("⌄"); collapse.setTextSize(24); collapse.setTextColor(Color.WHITE); collapse.setBackgroundColor(Color.TRANSPARENT); collapse.setContentDescription("收起通话"); collapse.setOnClickListener(view -> minimize.run());
        // The 48dp spacer mirrors the 48dp collapse button, so the weighted title stays centred
        // across the bar.
        top.addView(collapse, new LinearLayout.LayoutParams(dp(48), dp(48))); top.addView(text(video ? "视频通话" : "语音通话", 14, 0xFFD2DFDA), new LinearLayout.LayoutParams(0, -2, 1f)); View spacer = new View(host); top.addView(spacer, new LinearLayout.LayoutParams(dp(48), 1)); chrome.addView(top);
        // A null or empty name falls back to a generic label here, in the avatar and in the
        // incoming prompt.
        identity = new LinearLayout(host); identity.setOrientation(LinearLayout.VERTICAL); identity.setGravity(Gravity.CENTER); identity.setPadding(dp(10), dp(18), dp(10), dp(14)); TextView title = text(name == null || name.isEmpty() ? "联系人" : name, 25, Color.WHITE); title.setTypeface(null, Typeface.BOLD); identity.addView(title);
        status = text("正在准备通话…", 14, 0xFFC3D5D0); LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2); statusParams.topMargin = dp(10); identity.addView(status, statusParams);
        // Starts GONE; only the caller can reveal it, and tapping it runs reconnect.
        reconnectButton = new Button(host); reconnectButton.setText("重新连接"); reconnectButton.setTextSize(13); reconnectButton.setTextColor(Color.WHITE); reconnectButton.setBackgroundTintList(null); reconnectButton.setBackground(round(0xFF36594F, 22)); reconnectButton.setVisibility(View.GONE); reconnectButton.setOnClickListener(view -> reconnect.run()); identity.addView(reconnectButton, new LinearLayout.LayoutParams(dp(130), dp(44))); chrome.addView(identity);
        // Height 0 with weight 1 lets the stage take all vertical space left between the identity
        // block and the controls.
        FrameLayout stage = new FrameLayout(host); chrome.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1f)); View center; FrameLayout.LayoutParams centerParams;
        // The remote renderer fills the stage, and the local preview is a 100x140dp box in the
        // top-end corner. setZOrderMediaOverlay lets its surface draw above the remote surface. No
        // renderer is initialised here.
        if (video) { remote = new SurfaceViewRenderer(host); remote.setContentDescription("对方视频"); stage.addView(remote, new FrameLayout.LayoutParams(-1, -1)); local = new SurfaceViewRenderer(host); local.setContentDescription("自己的视频"); local.setZOrderMediaOverlay(true); centerParams = new FrameLayout.LayoutParams(dp(100), dp(140), Gravity.TOP | Gravity.END); centerParams.setMargins(dp(8), dp(8), dp(8), dp(8)); center = local; }
        else {
            // The avatar shows the name's first code point, so a character stored as a surrogate
            // pair stays whole: offsetByCodePoints(0, 1) returns 2 for it and 1 for an ordinary
            // character.
            remote = null; local = null; center = text(name == null || name.isEmpty() ? "联" : name.substring(0, name.offsetByCodePoints(0, 1)), 42, 0xFFE7FFF5); ((TextView)center).setTypeface(null, Typeface.BOLD); center.setBackground(round(0xFF375B56, 36)); centerParams = new FrameLayout.LayoutParams(dp(120), dp(120), Gravity.CENTER);
        } stage.addView(center, centerParams);
        // Controls appear in the order mute, speaker, camera (video only), hang up; the hang-up
        // button is not stored because its look never changes.
        LinearLayout bottom = new LinearLayout(host); bottom.setPadding(0, dp(24), 0, dp(8)); mute = control(bottom, "♩", "静音", 0xFF344D50, toggleMute); speaker = control(bottom, "◖", "扬声器", 0xFF344D50, toggleSpeaker); camera = video ? control(bottom, "▣", "摄像头", 0xFF344D50, toggleCamera) : null; control(bottom, "×", "挂断", 0xFFE4565D, hangup); chrome.addView(bottom);
        // Cancelling the dialog, for example with Back, runs hangup. The listener parameter
        // shadows the dialog field.
        dialog = new Dialog(host, android.R.style.Theme_Material_Light_NoActionBar); dialog.setContentView(root, new ViewGroup.LayoutParams(-1, -1)); dialog.setOnCancelListener(dialog -> hangup.run()); present();
    }

    /**
     * Dialog.hide keeps the window and its views, unlike dismiss, so show can bring back the same
     * panel.
     */
    void hide() { dialog.hide(); }
    void show() { present(); }
    /**
     * Does nothing for a null button, so the caller may pass camera on voice calls. A selected
     * control is dimmed to 65% opacity, and the label replaces the accessibility description.
     */
    void selected(Button button, boolean value, String label) { if (button == null) return; button.setSelected(value); button.setContentDescription(label); button.setAlpha(value ? 0.65f : 1f); }

    /**
     * Shows the prompt at once and returns it. The accept and decline handlers do not close it, so
     * the caller must dismiss it, and any dismissal then runs dismiss.
     */
    static AlertDialog incoming(Activity activity, String name, String type, Runnable accept, Runnable decline, Runnable dismiss) {
        // Pixels are computed from density inline because this static method cannot use dp().
        float density = activity.getResources().getDisplayMetrics().density; int padding = Math.round(24*density); LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER); layout.setPadding(padding,padding*2,padding,padding*2); layout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFE8F4EF,0xFFFFFFFF}));
        ImageView logo = new ImageView(activity); logo.setImageResource(R.drawable.anminxin_logo); layout.addView(logo,new LinearLayout.LayoutParams(Math.round(72*density),Math.round(72*density)));
        TextView title = new TextView(activity); title.setText(name == null || name.isEmpty() ? "联系人" : name); title.setTextSize(25); title.setTextColor(0xFF203830); title.setTypeface(null,Typeface.BOLD); title.setGravity(Gravity.CENTER); title.setPadding(0,padding,0,padding/2); layout.addView(title);
        TextView subtitle = new TextView(activity); subtitle.setText("video".equals(type)?"邀请你进行视频通话":"邀请你进行语音通话"); subtitle.setTextColor(0xFF64776F); subtitle.setTextSize(15); subtitle.setGravity(Gravity.CENTER); layout.addView(subtitle);
        LinearLayout buttons = new LinearLayout(activity); buttons.setPadding(0,padding*2,0,0);
        // Iterating false then true places decline on the left and accept on the right; each
        // listener captures its own accepting value.
        for (boolean accepting:new boolean[]{false,true}) { Button button=new Button(activity); button.setText(accepting?"接听":"拒绝"); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTextSize(17); GradientDrawable background=new GradientDrawable(); background.setColor(accepting?0xFF07A953:0xFFE4565D); background.setCornerRadius(24*density); button.setBackgroundTintList(null); button.setBackground(background); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,Math.round(52*density),1); params.setMargins(Math.round(8*density),0,Math.round(8*density),0); buttons.addView(button,params); button.setOnClickListener(view -> { if (accepting) accept.run(); else decline.run(); }); }
        layout.addView(buttons,new LinearLayout.LayoutParams(-1,-2));
        // Outside touches cannot close the prompt, but Back may still cancel it, and that
        // dismissal runs dismiss too. The layout is set after show, making the window full width
        // with wrapped height.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).create(); dialog.setOnDismissListener(value -> dismiss.run()); dialog.setCanceledOnTouchOutside(false); dialog.show(); Window window=dialog.getWindow(); if(window!=null){window.setBackgroundDrawableResource(android.R.color.transparent);window.setLayout(-1,-2);} return dialog;
    }
}
