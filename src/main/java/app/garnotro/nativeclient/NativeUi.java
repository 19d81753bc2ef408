/*
 * Builds and restyles the app's native screens from plain Android views. shell creates one frame
 * holding a header, a status line, a content column and, when wx is set, a bottom tab bar. Each
 * page call then empties the content column so helpers such as row, input, list and messages can
 * append to it. The fields back, authenticated and selectedTab hold the header state, and
 * updateChrome derives button and tab visibility from them, so shell must run before page or any
 * helper that uses header, heading or content. messages and updateMessages share one ListView and
 * adapter, keeping the scroll position anchored by message key and holding updates back while the
 * reader is scrolled away from the end.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-activity view state, so one instance serves one Activity and every view it builds is
 * created with that Activity as context.
 */
final class NativeUi {
    /**
     * Callback that fills an image message's preview; the adapter calls bind once per row build
     * with the row's own ImageView and caption, so an implementation writing to them later must
     * cope with views that are rebuilt on each getView.
     */
    interface MediaPreview {
        void bind(JSONObject message, ImageView imageView, TextView caption);
    }
    final Activity activity;
    /**
     * Chosen once from the build variant; nearly every styling branch below (corner radius,
     * gradients, tabs, the nav button's behaviour) reads this flag.
     */
    final boolean wx = "wechat".equals(BuildConfig.CLIENT_VARIANT);
    final int accent = Color.parseColor(wx ? "#07A953" : "#2488C7");
    /**
     * Non-null while the current page has a back target; page replaces it on every call, and
     * updateChrome uses it to hide the add button and tabs on sub-pages.
     */
    Runnable back;
    /**
     * Route callback taking a route key such as "chats", "contacts", "settings" or "new"; shell
     * stores it and the header, tab and drawer buttons call it.
     */
    Consumer<String> navigate;
    MediaPreview mediaPreview;
    LinearLayout frame;
    LinearLayout header;
    LinearLayout tabs;
    LinearLayout content;
    TextView heading;
    TextView status;
    private Button navButton;
    private Button addButton;
    private Button callButton;
    private Button newest;
    private ListView messageList;
    private MessageAdapter messageAdapter;
    private final Map<String, Button> tabButtons = new LinkedHashMap<>();
    private String selectedTab = "chats";
    /**
     * Holds a newer message list that updateMessages declined to show because the anchored message
     * vanished; the newest button swaps it in, and a later accepted update clears it.
     */
    private JSONArray deferredMessages;
    private boolean authenticated;
    /**
     * Receives the highest message id currently on screen; reportVisibleMessages does nothing
     * while this is null.
     */
    LongConsumer visibleMessages;

    NativeUi(Activity activity) { this.activity = activity; }
    /**
     * Converts density-independent units to pixels with rounding; with density 2.75, dp(14) gives
     * 38.5, rounded to 39 pixels.
     */
    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Shared base for labels: callers often override the padding or colour set here, so changing
     * these defaults shifts every such label that keeps them.
     */
    TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFF1E262B);
        view.setPadding(dp(14), dp(9), dp(14), dp(9));
        return view;
    }
    /**
     * Every app button goes through here, so its size, padding and minimum width and height set
     * the base look; iconAction, chrome and the tab setup restyle the result afterwards.
     */
    Button button(String label, Runnable action) {
        Button button = new NativeActionFeedback.ActionButton(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        // Clearing the state list animator removes the platform's press-elevation animation, so
        // the elevation set on the next line stays fixed.
        button.setStateListAnimator(null);
        button.setElevation(dp(wx ? 1 : 0));
        // Primary styling is picked from the label text, and only in the wx variant: exact matches
        // for the login and send labels, or labels beginning with the save or submit prefixes.
        boolean primary = wx && (label.equals("登录") || label.equals("发送")
                || label.startsWith("保存") || label.startsWith("提交"));
        styleButton(button, primary);
        button.setOnClickListener(view -> action.run());
        return button;
    }
    /**
     * Returns a rounded background. Only an opaque fill in the wx variant gets a three-stop
     * vertical gradient; a translucent or zero fill stays flat, which is why chrome and tabs pass
     * 0 to get an invisible shape.
     */
    private GradientDrawable surface(int fill, int stroke) {
        GradientDrawable drawable;
        if (wx && Color.alpha(fill) == 255) {
            drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                    blend(fill, 0xFFFFFFFF, 0.055f), fill, blend(fill, 0xFF000000, 0.025f)
            });
        } else {
            drawable = new GradientDrawable();
            drawable.setColor(fill);
        }
        drawable.setCornerRadius(dp(wx ? 12 : 20));
        // A stroke argument of 0 means no border, so fully transparent black cannot be requested
        // as a stroke colour.
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }
    void primary(Button button) { styleButton(button, true); }
    /**
     * Mixes each RGB channel linearly and always returns an opaque colour, dropping any alpha;
     * blending red 200 toward white at 0.055 gives 200*0.945 + 255*0.055 = 203.03, rounded to 203.
     */
    private static int blend(int from, int to, float ratio) {
        float inverse = 1f - ratio;
        return Color.rgb(
                Math.round(Color.red(from) * inverse + Color.red(to) * ratio),
                Math.round(Color.green(from) * inverse + Color.green(to) * ratio),
                Math.round(Color.blue(from) * inverse + Color.blue(to) * ratio));
    }
    /**
     * Only the wx variant reacts, and only after shell has built frame; custom=true shows the
     * given drawable behind mostly translucent panels, false restores the fixed opaque colours.
     */
    void interfaceBackground(Drawable background, boolean custom) {
        if (!wx || frame == null) return;
        frame.setBackground(custom ? background : new ColorDrawable(0xFFF3F5F3));
        if (header != null) header.setBackgroundColor(custom ? 0xF5FFFFFF : 0xFFF3F5F3);
        if (content != null) content.setBackgroundColor(custom ? 0xB3FFFFFF : 0x00000000);
        if (status != null) status.setBackgroundColor(custom ? 0xF5FFFFFF : 0x00000000);
        if (tabs != null) tabs.setBackgroundColor(custom ? 0xF5FFFFFF : 0xFFFAFAFA);
    }
    /**
     * Clearing the tint list first stops the theme tint from recolouring the ripple background;
     * the text colour list gives disabled buttons their own colour and uses the second entry for
     * every other state.
     */
    private void styleButton(Button button, boolean primary) {
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x22FFFFFF : 0x18000000),
                surface(primary ? accent : 0xFFFFFFFF, primary ? 0 : 0xFFD8E0E5), null));
        button.setTextColor(new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_enabled}, new int[0]
        }, new int[] {0xFF89949B, primary ? 0xFFFFFFFF : 0xFF36594A}));
    }
    /**
     * Restyles header buttons with a transparent rounded shape and larger glyph text; the text
     * colour differs per variant because the header background does.
     */
    private void chrome(Button button) {
        button.setTextColor(wx ? 0xFF263238 : 0xFFFFFFFF);
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), surface(0, 0), null));
        button.setTextSize(23);
    }

    /**
     * Login state only affects visibility here: updateChrome hides the whole header, nav button,
     * add button and tabs while this is false.
     */
    void authenticated(boolean value) {
        authenticated = value;
        updateChrome();
    }

    /**
     * Resets the add button to its plain "new chat" form each time, undoing any icon and handler
     * chatActions installed, and hides the call button; page calls this, so a chat page must call
     * chatActions after page.
     */
    private void updateChrome() {
        if (callButton != null) callButton.setVisibility(View.GONE);
        if (addButton != null) {
            addButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            addButton.setText("＋");
            addButton.setContentDescription("新建聊天");
            addButton.setOnClickListener(view -> navigate.accept("new"));
        }
        if (header != null) header.setVisibility(authenticated ? View.VISIBLE : View.GONE);
        if (navButton != null) {
            // In the wx variant the nav button appears only when there is a back target; the other
            // variant always shows it once authenticated, as a menu opener.
            navButton.setVisibility(authenticated && (!wx || back != null)
                    ? View.VISIBLE : View.GONE);
            navButton.setText(wx || back != null ? "‹" : "☰");
            navButton.setContentDescription(back != null ? "返回" : "打开菜单");
        }
        if (addButton != null) addButton.setVisibility(
                authenticated && back == null ? View.VISIBLE : View.GONE);
        if (tabs != null) tabs.setVisibility(authenticated && back == null
                ? View.VISIBLE : View.GONE);
    }
    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    /**
     * The anonymous subclass intercepts every addView path that supplies layout params: a
     * full-width Button with no horizontal margins is given 14dp side and 8dp vertical margins,
     * overwriting any top or bottom margin the caller set on that same params object.
     */
    private LinearLayout pageColumn() {
        LinearLayout layout = new LinearLayout(activity) {
            @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
                if (child instanceof Button && params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams button = (LinearLayout.LayoutParams) params;
                    if (button.width == LinearLayout.LayoutParams.MATCH_PARENT
                            && button.leftMargin == 0 && button.rightMargin == 0) {
                        button.setMargins(dp(14), dp(8), dp(14), dp(8));
                    }
                }
                super.addView(child, index, params);
            }
        };
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Builds the whole window once per call and replaces the activity's content view; calling it
     * again discards the previous frame, clears the tab map and rebuilds every button.
     */
    void shell(Consumer<String> navigate) {
        this.navigate = navigate;
        frame = column();
        frame.setFitsSystemWindows(true);
        frame.setBackgroundColor(wx ? 0xFFF3F5F3 : 0xFFF4F8FB);
        header = new LinearLayout(activity);
        // The call button belongs to the old header; chatActions adds a new one to this header.
        callButton = null;
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(wx ? 0xFFF3F5F3 : accent);
        // Tapping prefers the current back action; with none, the non-wx variant opens the drawer
        // dialog and the wx variant returns to the chats route.
        navButton = button(wx ? "‹" : "☰", () -> {
            if (back != null) back.run();
            else if (!wx) drawer();
            else this.navigate.accept("chats");
        });
        chrome(navButton);
        header.addView(navButton, new LinearLayout.LayoutParams(dp(56), dp(54)));
        heading = text(wx ? activity.getString(R.string.app_name) : "Telegram", 20);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setTypeface(null, Typeface.BOLD);
        if (!wx) heading.setTextColor(0xFFFFFFFF);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(54), 1));
        addButton = button("＋", () -> this.navigate.accept("new"));
        addButton.setContentDescription("新建聊天");
        chrome(addButton);
        header.addView(addButton, new LinearLayout.LayoutParams(dp(54), dp(54)));
        frame.addView(header);
        status = text("", 13);
        status.setPadding(dp(16), dp(7), dp(16), dp(7));
        status.setVisibility(View.GONE);
        frame.addView(status);
        content = pageColumn();
        // Zero height with weight 1 lets content take all space left between the status line above
        // and the tab bar below.
        frame.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        if (wx) {
            tabs = new LinearLayout(activity);
            tabs.setBackgroundColor(0xFFFAFAFA);
            String[][] spec = {
                    {"chats", "聊天"}, {"contacts", "通讯录"}, {"settings", "我"}
            };
            tabButtons.clear();
            for (String[] item : spec) {
                // Each tab highlights itself before navigating, so the highlight changes even if
                // navigate does not call page.
                Button button = button(item[1], () -> { selectTab(item[0]); this.navigate.accept(item[0]); });
                chrome(button);
                button.setTextSize(12);
                button.setPadding(dp(4), dp(5), dp(4), dp(5));
                button.setCompoundDrawablePadding(dp(3));
                tabButtons.put(item[0], button);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(64), 1);
                params.setMargins(dp(4), dp(4), dp(4), dp(4));
                tabs.addView(button, params);
            }
            frame.addView(tabs);
            // Reapplies the tab chosen before a rebuild, since selectedTab survives while the
            // buttons are recreated.
            selectTab(selectedTab);
        }
        updateChrome();
        activity.setContentView(frame);
    }

    /**
     * Must follow shell. In the wx variant a root page whose title matches the app name or one of
     * two tab labels also moves the tab highlight; other titles and sub-pages leave it alone.
     */
    void page(String title, Runnable onBack) {
        if (wx && onBack == null) {
            String selected = title.equals(activity.getString(R.string.app_name)) ? "chats"
                    : title.equals("通讯录") ? "contacts" : title.equals("我") ? "settings" : null;
            if (selected != null) selectTab(selected);
        }
        heading.setText(title);
        activity.setTitle(title);
        // The back action is replaced before updateChrome runs, so chrome visibility always
        // reflects the page just opened.
        back = onBack;
        // All views from the previous page are removed here, including any message list, so
        // helpers must be called again after each page.
        content.removeAllViews();
        status("");
        updateChrome();
    }
    /**
     * A null or empty message hides the status line instead of leaving an empty padded strip.
     */
    void status(String message) {
        if (message == null) message = "";
        status.setText(message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }
    LinearLayout authForm() {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        FrameLayout center = new FrameLayout(activity);
        LinearLayout form = column();
        form.setPadding(dp(24), dp(20), dp(24), dp(32));
        // Caps the form width at 440dp but never beyond the screen: at density 2.75 on a
        // 1080-pixel-wide screen, 440dp is 1210 pixels, so 1080 is used.
        int width = Math.min(dp(440), activity.getResources().getDisplayMetrics().widthPixels);
        center.addView(form, new FrameLayout.LayoutParams(width, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // fillViewport stretches the centring frame to at least the scroll view's height, so a
        // short form still sits at the top centre rather than collapsing.
        scroll.addView(center, new FrameLayout.LayoutParams(-1, -1));
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        return form;
    }
    /**
     * Appends a centred logo, title and slogan block to the form returned by authForm; the title
     * also becomes the logo's content description.
     */
    void loginBrand(LinearLayout form, String title) {
        LinearLayout brand = column();
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(dp(8), dp(24), dp(8), dp(24));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.anminxin_logo);
        logo.setContentDescription(title);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(76), dp(76)));
        TextView name = text(title, 25);
        name.setTypeface(null, Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams =
                new LinearLayout.LayoutParams(-1, -2);
        nameParams.topMargin = dp(10);
        brand.addView(name, nameParams);
        TextView slogan = text("连接朋友，安心沟通", 14);
        slogan.setGravity(Gravity.CENTER);
        slogan.setTextColor(0xFF74847D);
        brand.addView(slogan);
        form.addView(brand);
    }
    /**
     * Builds an icon-only button whose label serves as both accessibility text and the NativeIcons
     * lookup key; the 44dp params set here are replaced whenever a caller passes its own params to
     * addView.
     */
    Button iconAction(String label, Runnable action) {
        Button button = button("", action);
        button.setContentDescription(label);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                NativeIcons.of(activity, label, 0xFF53685D), null, null, null);
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        return button;
    }
    /**
     * Turns the header into chat mode. The call button is created once per header and inserted
     * just before the last child, the add button: with nav, heading and add present,
     * getChildCount() - 1 = 2 places it after the heading. Handlers are replaced on every call,
     * and a null call hides the button.
     */
    void chatActions(Runnable more, Runnable call) {
        if (callButton == null) {
            callButton = iconAction("语音通话", () -> {});
            header.addView(callButton, Math.max(0, header.getChildCount() - 1),
                    new LinearLayout.LayoutParams(dp(48), dp(52)));
        }
        callButton.setVisibility(call == null ? View.GONE : View.VISIBLE);
        callButton.setOnClickListener(view -> { if (call != null) call.run(); });
        // The add button is repurposed as a "more" icon; updateChrome reverses this on the next
        // page call.
        addButton.setText("");
        addButton.setContentDescription("更多");
        addButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                NativeIcons.of(activity, "更多", 0xFF263D32), null, null, null);
        addButton.setPadding(dp(12), 0, dp(12), 0);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(view -> more.run());
    }
    /**
     * Adds a search pill and a refresh button above the page content; the search icon comes from
     * symbol, which may fall back to the drawn glyph if NativeIcons lacks that label.
     */
    void conversationActions(Runnable onSearch, Runnable onRefresh) {
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(dp(14), dp(8), dp(14), dp(8));
        Button search = button("搜索联系人", onSearch);
        search.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        search.setTextColor(0xFF87938D);
        search.setTextSize(14);
        search.setCompoundDrawablesRelativeWithIntrinsicBounds(
                symbol("搜索", 0xFF87938D), null, null, null);
        search.setCompoundDrawablePadding(dp(9));
        actions.addView(search, new LinearLayout.LayoutParams(0, dp(42), 1));
        Button refresh = button("↻", onRefresh);
        refresh.setContentDescription("刷新会话");
        refresh.setTextSize(24);
        refresh.setBackgroundColor(Color.TRANSPARENT);
        actions.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(42)));
        content.addView(actions);
    }
    void section(LinearLayout layout, String title) {
        TextView label = text(title, 12);
        label.setTextColor(0xFF839189);
        label.setPadding(dp(5), dp(16), dp(5), dp(8));
        layout.addView(label);
    }
    /**
     * A null profile or a missing displayName falls back to a default name, and a missing username
     * switches the subtitle to a generic profile label.
     */
    void profileHeader(LinearLayout layout, JSONObject profile, Runnable onOpen, Runnable onAvatar) {
        String name = profile == null ? "我的账号"
                : profile.optString("displayName", "我的账号");
        String username = profile == null ? "" : profile.optString("username");
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(24), dp(14), dp(24));
        header.setBackground(surface(0xFFFFFFFF, 0xFFE3EBE6));
        // The avatar shows only the name's first code point, via initial.
        TextView avatar = text(initial(name), 27);
        avatar.setTypeface(null, Typeface.BOLD);
        avatar.setGravity(Gravity.CENTER);
        avatar.setPadding(0, 0, 0, 0);
        avatar.setTextColor(accent);
        avatar.setBackground(surface(0xFFE5F4EC, 0));
        avatar.setContentDescription("修改头像");
        // The avatar has its own click listener, so a tap on it runs onAvatar and does not reach
        // the header's onOpen handler.
        avatar.setOnClickListener(view -> onAvatar.run());
        header.addView(avatar, new LinearLayout.LayoutParams(dp(66), dp(66)));
        LinearLayout identity = column();
        identity.setPadding(dp(16), 0, dp(8), 0);
        TextView title = text(name, 21);
        title.setPadding(0, 0, 0, 0);
        title.setTypeface(null, Typeface.BOLD);
        identity.addView(title);
        TextView account = text(username.isEmpty() ? "个人资料" : "账号：" + username, 13);
        account.setTextColor(0xFF819088);
        account.setPadding(0, dp(7), 0, 0);
        identity.addView(account);
        header.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
        TextView caret = text("›", 28);
        caret.setTextColor(0xFFA4B1A9);
        header.addView(caret);
        header.setContentDescription("个人资料");
        header.setOnClickListener(view -> onOpen.run());
        layout.addView(header, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * Adds the button at full width with a 12dp top gap; inside a pageColumn, the zero side
     * margins here also trigger its automatic 14dp margins.
     */
    void formAction(LinearLayout layout, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        layout.addView(button, params);
    }
    /**
     * Shown only in the non-wx variant; labels and targets are parallel arrays, so the tapped
     * index selects the route at the same position, for example index 1 routes to "group".
     */
    void drawer() {
        String[] labels = {"聊天", "新建群组", "联系人", "收藏夹", "设置"};
        String[] targets = {"chats", "group", "contacts", "favorites", "settings"};
        NativeDialogs.builder(activity, null).setTitle("Telegram")
                .setItems(labels, (dialog, item) -> navigate.accept(targets[item]))
                .setNegativeButton("关闭", null).show();
    }
    /**
     * Returns the inner padded column of a new ScrollView that fills content; callers add rows to
     * the returned layout, not to content.
     */
    LinearLayout scroll() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout layout = column();
        layout.setPadding(dp(14), dp(14), dp(14), dp(28));
        scroll.addView(layout);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        return layout;
    }
    /**
     * Each row sits in its own wrapper so the gap below it comes from wrapper padding. Only the wx
     * variant adds a leading icon drawn by symbol from the title, and the trailing arrow, focus
     * and click handling appear only when action is non-null.
     */
    void row(LinearLayout layout, String title, String detail, Runnable action) {
        LinearLayout wrapper = column();
        wrapper.setPadding(0, 0, 0, dp(wx ? 8 : 1));
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13), dp(13), dp(11), dp(13));
        row.setMinimumHeight(dp(66));
        if (wx) {
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1207A953),
                    surface(0xFFFFFFFF, 0xFFE1E9E4), null));
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(symbol(title, accent));
            icon.setPadding(dp(8), dp(8), dp(8), dp(8));
            icon.setBackground(surface(0xFFE9F5EE, 0));
            row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        else row.setBackgroundColor(0xFFFFFFFF);
        LinearLayout copy = column();
        copy.setPadding(dp(wx ? 12 : 0), 0, dp(8), 0);
        TextView heading = text(title, 16);
        heading.setPadding(0, 0, 0, 0);
        heading.setTypeface(null, Typeface.BOLD);
        copy.addView(heading);
        // A null or empty detail adds no second line, so the row keeps a single-line layout.
        if (detail != null && !detail.isEmpty()) {
            TextView description = text(detail, 13);
            description.setPadding(0, dp(4), 0, 0);
            description.setTextColor(0xFF718078);
            copy.addView(description);
        }
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        row.setContentDescription(title);
        if (action != null) {
            TextView arrow = text("›", 24);
            arrow.setPadding(dp(4), 0, dp(1), 0);
            arrow.setTextColor(0xFF9AA69F);
            row.addView(arrow);
            row.setFocusable(true);
            row.setOnClickListener(view -> action.run());
        }
        wrapper.addView(row, new LinearLayout.LayoutParams(-1, -2));
        layout.addView(wrapper, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * Adds a label above a single-line field and returns the field; maxChars of 0 or below applies
     * no length filter, and password=true switches to the password text variation, which hides the
     * characters.
     */
    EditText input(LinearLayout layout, String hint, boolean password, int maxChars) {
        TextView label = text(hint, 14);
        label.setPadding(dp(4), dp(12), dp(4), dp(7));
        layout.addView(label);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(0xFF1E262B);
        input.setHintTextColor(0xFF85929B);
        input.setContentDescription(hint);
        input.setPadding(dp(14), dp(10), dp(14), dp(10));
        input.setBackgroundTintList(null);
        input.setBackground(surface(0xFFFFFFFF, 0xFFD8E0E5));
        if (maxChars > 0)
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChars)});
        input.setInputType(password ? InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        layout.addView(input, new LinearLayout.LayoutParams(-1, dp(50)));
        return input;
    }

    /**
     * Shows at most 100 items, though items can hold more; getItem and click lookups still index
     * straight into items, so positions match the array.
     */
    void list(JSONArray items, String primaryKey, String secondaryKey, Consumer<JSONObject> open) {
        ListView list = new ListView(activity);
        list.setBackgroundColor(Color.TRANSPARENT);
        list.setDivider(null);
        list.setPadding(dp(14), dp(12), dp(14), dp(12));
        list.setClipToPadding(false);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return Math.min(100, items.length()); }
            @Override public JSONObject getItem(int position) { return items.optJSONObject(position); }
            @Override public long getItemId(int position) {
                // Item ids come from each object's "id" string hashed by NativeUiState.stableId,
                // which lets the ListView track rows across data changes.
                return NativeUiState.stableId(getItem(position).optString("id"));
            }
            @Override public boolean hasStableIds() { return true; }
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                ListRow row;
                // A recycled row is reused only when it carries a ListRow tag, so views from
                // elsewhere are never repurposed.
                if (recycled != null && recycled.getTag() instanceof ListRow) {
                    row = (ListRow) recycled.getTag();
                } else {
                    row = new ListRow();
                    recycled = row.root;
                    recycled.setTag(row);
                }
                JSONObject item = getItem(position);
                // Name fallback order: primaryKey, then "displayName", then a fixed chat label; a
                // primaryKey present but empty also falls back to displayName.
                String name = item.optString(primaryKey, item.optString("displayName", "聊天"));
                if (name.isEmpty()) name = item.optString("displayName", "聊天");
                String summary = item.optString(secondaryKey, "");
                // A "lastMessage" object overrides the secondaryKey summary with its formatted
                // body and also supplies the clock time.
                JSONObject latest = item.optJSONObject("lastMessage");
                if (latest != null)
                    summary = NativeMessageText.display(latest.optString("body"));
                // Reads "unreadCount", falling back to "unread", and clamps negatives to 0; 150
                // unread shows "99+" on the badge while the spoken description still says 150.
                int unread = Math.max(0, item.optInt("unreadCount", item.optInt("unread", 0)));
                row.title.setText(name);
                row.title.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
                row.detail.setText(summary);
                row.detail.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);
                row.badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
                row.badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                row.initial.setText(initial(name));
                row.initial.setContentDescription(null);
                row.clock.setText(latest == null ? "" : shortClock(latest.optString("createdAt")));
                // The row speaks name, summary and unread count as one description, joining the
                // parts with full-width commas and omitting empty parts.
                row.root.setContentDescription(name
                        + (summary.isEmpty() ? "" : "，" + summary)
                        + (unread > 0 ? "，" + unread + "条未读" : ""));
                return recycled;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) ->
                open.accept(items.optJSONObject(position)));
        content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        if (items.length() == 0) status("暂无记录");
    }
    /**
     * Row views built once per recycled row; getView only rewrites their text, typeface and
     * visibility.
     */
    private final class ListRow {
        final LinearLayout root = column();
        final TextView initial = text("", 20);
        final TextView title = text("", 16);
        final TextView detail = text("", 13);
        final TextView clock = text("", 11);
        final TextView badge = text("", 11);

        ListRow() {
            root.setPadding(0, 0, 0, dp(8));
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(13), dp(12), dp(13));
            row.setMinimumHeight(dp(74));
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1207A953),
                    surface(0xFFFFFFFF, 0xFFE4E9E7), null));
            root.addView(row, new LinearLayout.LayoutParams(-1, -2));
            initial.setGravity(Gravity.CENTER);
            initial.setPadding(0, 0, 0, 0);
            initial.setTypeface(null, Typeface.BOLD);
            initial.setTextColor(accent);
            initial.setBackground(surface(0xFFE8F5ED, 0));
            row.addView(initial, new LinearLayout.LayoutParams(dp(46), dp(46)));
            LinearLayout copy = column();
            copy.setPadding(dp(12), 0, dp(8), 0);
            title.setPadding(0, 0, 0, 0);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            detail.setPadding(0, dp(4), 0, 0);
            detail.setSingleLine(true);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            detail.setTextColor(0xFF74817B);
            copy.addView(title);
            copy.addView(detail);
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout meta = column();
            meta.setGravity(Gravity.END);
            clock.setTextColor(0xFF85908B);
            clock.setPadding(0, 0, 0, dp(5));
            badge.setPadding(dp(6), dp(1), dp(6), dp(1));
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(20));
            badge.setTextColor(0xFFFFFFFF);
            badge.setBackground(surface(0xFFE65B55, 0));
            meta.addView(clock);
            meta.addView(badge);
            row.addView(meta);
        }
    }
    /**
     * Formats an ISO-8601 instant as hours and minutes in NativeDates.ZONE; a missing or malformed
     * value, including the empty string optString returns, yields an empty string.
     */
    private String shortClock(String iso) {
        try { return DateTimeFormatter.ofPattern("HH:mm").withZone(NativeDates.ZONE).format(Instant.parse(iso)); }
        catch (Exception ignored) { return ""; }
    }
    /**
     * Takes the first Unicode code point rather than the first char, so a leading character
     * outside the basic plane stays whole; null or empty names get a fixed placeholder character.
     */
    private String initial(String name) {
        if (name == null || name.isEmpty()) return "聊";
        int code = name.codePointAt(0);
        return new String(Character.toChars(code));
    }
    /**
     * Creates the message list and the jump-to-newest button for the current page; updateMessages
     * and reportVisibleMessages act only on the list created by the most recent call here.
     */
    void messages(JSONArray items, String self, Consumer<JSONObject> focus,
                  Consumer<JSONObject> longPress) {
        messageList = new ListView(activity);
        messageList.setBackgroundColor(Color.TRANSPARENT);
        messageList.setDivider(null);
        // Rows stack from the bottom and transcript mode is off, so new data never auto-scrolls;
        // jumping to the end is done explicitly in this method and in updateMessages.
        messageList.setStackFromBottom(true);
        messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        messageAdapter = new MessageAdapter(items, self, focus, longPress);
        messageList.setAdapter(messageAdapter);
        content.addView(messageList, new LinearLayout.LayoutParams(-1, 0, 1));
        // Applies any held-back update first, then jumps to the last visible row, since the
        // deferred list may change the count.
        newest = button("回到最新消息", () -> {
            if (deferredMessages != null) {
                messageAdapter.rows = deferredMessages;
                deferredMessages = null;
                messageAdapter.notifyDataSetChanged();
            }
            messageList.setSelection(Math.max(0, messageAdapter.getCount() - 1));
            newest.setVisibility(View.GONE);
        });
        newest.setVisibility(View.GONE);
        content.addView(newest);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // The button shows whenever the last row is not on screen: first 10, visible 8,
                // total 20 gives 18 < 20, so it shows.
                if (newest != null) newest.setVisibility(
                        total <= 0 || first + visible >= total ? View.GONE : View.VISIBLE);
                reportVisibleMessages();
            }
        });
        messageList.setSelection(Math.max(0, messageAdapter.getCount() - 1));
        reportVisibleMessages();
    }
    /**
     * Refreshes rows while keeping the reader's place. It records the first visible row's key and
     * top offset, and follows the end if the last visible row is within two of the end: with 50
     * rows, last visible 48 meets 48 >= 48. Identical JSON text skips the update entirely.
     */
    void updateMessages(JSONArray items) {
        if (messageList == null || messageAdapter == null) return;
        int first = messageList.getFirstVisiblePosition();
        View firstView = messageList.getChildAt(0);
        int top = firstView == null ? 0 : firstView.getTop();
        String anchor = first >= 0 && first < messageAdapter.getCount()
                ? messageAdapter.key(first) : "";
        boolean followLatest = messageAdapter.getCount() == 0
                || messageList.getLastVisiblePosition() >= messageAdapter.getCount() - 2;
        String oldFingerprint = messageAdapter.rows.toString();
        if (!items.toString().equals(oldFingerprint)) {
            int anchorPosition = -1;
            // When scrolled back and the anchored message is gone, hold the update until the user jumps to the newest.
            if (!followLatest && !anchor.isEmpty()) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    // Builds keys exactly as MessageAdapter.key does ("c:u1:abc" for sender u1
                    // with client id abc, else "s:42" from id 42); the two must stay in step or
                    // anchoring fails.
                    String key = item.optString("clientMessageId").isEmpty()
                            ? "s:" + item.optString("id")
                            : "c:" + item.optString("senderId") + ":"
                            + item.optString("clientMessageId");
                    if (key.equals(anchor)) { anchorPosition = index; break; }
                }
                if (anchorPosition < 0) {
                    deferredMessages = items;
                    newest.setVisibility(View.VISIBLE);
                    return;
                }
            }
            deferredMessages = null;
            messageAdapter.rows = items;
            messageAdapter.notifyDataSetChanged();
            // Posting waits until the list has laid out the new data, so the selection uses the
            // updated count and positions.
            messageList.post(() -> {
                if (followLatest) {
                    messageList.setSelection(Math.max(0, messageAdapter.getCount() - 1));
                    newest.setVisibility(View.GONE);
                } else {
                    // The anchor may exist in items yet fall outside the adapter's window, giving
                    // -1, in which case the scroll position is left as the list placed it.
                    int restored = messageAdapter.position(anchor);
                    if (restored >= 0) messageList.setSelectionFromTop(restored, top);
                    newest.setVisibility(View.VISIBLE);
                }
                reportVisibleMessages();
            });
        }
    }
    /**
     * Reports the highest numeric id among rows on screen, for example 43 when rows 40, 41 and 43
     * are visible. The attached-and-shown check is repeated inside the posted task because the
     * list may be detached before it runs, and an id of 0 is never reported.
     */
    void reportVisibleMessages() {
        if (messageList == null || messageAdapter == null
                || messageList.getWindowToken() == null || !messageList.isShown()
                || visibleMessages == null) return;
        messageList.post(() -> {
            if (messageList.getWindowToken() == null || !messageList.isShown()) return;
            int first = Math.max(0, messageList.getFirstVisiblePosition());
            int last = messageList.getLastVisiblePosition();
            long newestVisible = 0L;
            for (int position = first; position <= last
                    && position < messageAdapter.getCount(); position++) {
                JSONObject item = messageAdapter.getItem(position);
                if (item != null) newestVisible = Math.max(newestVisible, item.optLong("id", 0L));
            }
            if (newestVisible > 0) visibleMessages.accept(newestVisible);
        });
    }
    /**
     * Shows only the last NativeMessageStore.WINDOW rows; with five more rows than the window
     * holds, visible index 0 reads row 5. rows is swapped in place by updateMessages and the
     * newest button.
     */
    private final class MessageAdapter extends BaseAdapter {
        JSONArray rows;
        final String self;
        final Consumer<JSONObject> focus;
        final Consumer<JSONObject> longPress;
        MessageAdapter(JSONArray items, String userId, Consumer<JSONObject> openMessage,
                       Consumer<JSONObject> rowLongPress) {
            rows = items;
            self = userId;
            focus = openMessage;
            longPress = rowLongPress;
        }
        @Override public int getCount() { return Math.min(NativeMessageStore.WINDOW, rows.length()); }
        @Override public JSONObject getItem(int visibleIndex) {
            return rows.optJSONObject(Math.max(0, rows.length() - NativeMessageStore.WINDOW) + visibleIndex);
        }
        @Override public long getItemId(int position) { return NativeUiState.stableId(key(position)); }
        @Override public boolean hasStableIds() { return true; }
        /**
         * Messages with a client id are keyed by sender and client id, so a locally sent message
         * keeps its key once the server assigns an id; others use "s:" plus the server id.
         */
        String key(int visibleIndex) {
            JSONObject item = getItem(visibleIndex);
            return item.optString("clientMessageId").isEmpty()
                    ? "s:" + item.optString("id")
                    : "c:" + item.optString("senderId") + ":"
                    + item.optString("clientMessageId");
        }
        int position(String key) {
            for (int visibleIndex = 0; visibleIndex < getCount(); visibleIndex++)
                if (key(visibleIndex).equals(key)) return visibleIndex;
            return -1;
        }
        /**
         * Builds a fresh row on every call and ignores the recycled view. A message is the user's
         * own when its senderId equals self, which must therefore be non-null.
         */
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            JSONObject item = getItem(position);
            boolean mine = self.equals(item.optString("senderId"));
            // Revoked messages skip attachment parsing; only image or video attachments get the
            // visual media layout, while other attachments render as text.
            String[] media = item.optBoolean("revoked") ? null
                    : NativeChatMedia.attachment(item.optString("body"));
            boolean visual = media != null && (media[1].equals("image")
                    || media[1].equals("video"));
            LinearLayout layout = new LinearLayout(activity);
            layout.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.TOP);
            layout.setPadding(dp(10), dp(7), dp(10), dp(7));
            LinearLayout column = column();
            column.setGravity(mine ? Gravity.END : Gravity.START);
            String senderName = mine ? "我" : item.optString("senderName", "联系人");
            TextView author = text(initial(senderName), 17);
            author.setPadding(0, 0, 0, 0);
            author.setGravity(Gravity.CENTER);
            author.setTypeface(null, Typeface.BOLD);
            author.setTextColor(mine ? 0xFF24784F : 0xFF54748A);
            author.setBackground(surface(mine ? 0xFFD5EDDC : 0xFFDAE7EF, 0));
            // Other people's messages show the avatar on the left and a sender name above the
            // bubble; own messages add the avatar after the column, on the right.
            if (!mine) {
                layout.addView(author, new LinearLayout.LayoutParams(dp(36), dp(36)));
                TextView nameLabel = text(senderName, 11);
                nameLabel.setPadding(dp(3), 0, 0, dp(4));
                nameLabel.setTextColor(0xFF839087);
                column.addView(nameLabel);
            }
            LinearLayout bubble = column();
            // Visual media bubbles use a transparent fill and border so the image stands alone.
            bubble.setBackground(surface(visual ? Color.TRANSPARENT
                            : (mine ? (wx ? 0xFF95EC69 : 0xFFD7F6BE) : 0xFFFFFFFF),
                    visual ? Color.TRANSPARENT : (mine ? 0xFF8ADC62 : 0xFFE6EBE7)));
            JSONObject quoted = item.optJSONObject("replyTo");
            if (quoted != null && !item.optBoolean("revoked")) {
                TextView reply = text(quoted.optString("senderName") + "："
                        + NativeMessageText.display(quoted.optString("body")), 12);
                reply.setTextColor(0xFF667A6B);
                reply.setMaxLines(2);
                reply.setMaxWidth(dp(260));
                bubble.addView(reply);
            }
            if (visual) {
                boolean video = media[1].equals("video");
                FrameLayout mediaFrame = new FrameLayout(activity);
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setContentDescription(video ? "视频封面预览，点击播放" : "图片消息，点击查看原图");
                mediaFrame.addView(image, new FrameLayout.LayoutParams(dp(220), dp(video ? 124 : 280)));
                if (video) {
                    TextView play = text("▶", 28);
                    play.setTextColor(0xFFFFFFFF);
                    play.setGravity(Gravity.CENTER);
                    play.setBackgroundColor(0x33000000);
                    mediaFrame.addView(play, new FrameLayout.LayoutParams(-1, -1));
                }
                bubble.addView(mediaFrame);
                TextView caption = text("正在读取预览…", 12);
                bubble.addView(caption);
                // Without a MediaPreview the caption changes to tap-to-view text and the image
                // stays empty.
                if (mediaPreview != null) mediaPreview.bind(item, image, caption);
                else caption.setText("点击查看");
            } else {
                TextView body = text(item.optBoolean("revoked") ? "消息已撤回"
                        : NativeMessageText.display(item.optString("body")), 16);
                body.setTextColor(0xFF1D2E26);
                body.setPadding(dp(12), dp(10), dp(12), dp(10));
                // Text bubbles are capped at 290dp or screen width minus 112dp, whichever is
                // smaller: a 720-pixel screen at density 2 gives min(580, 496) = 496 pixels.
                body.setMaxWidth(Math.min(dp(290),
                        activity.getResources().getDisplayMetrics().widthPixels - dp(112)));
                bubble.addView(body);
            }
            bubble.setOnClickListener(view -> focus.accept(item));
            // Returning true consumes the long press, so the plain click handler does not also
            // run.
            bubble.setOnLongClickListener(view -> {
                longPress.accept(item);
                return true;
            });
            column.addView(bubble);
            String clock = "";
            try {
                clock = DateTimeFormatter.ofPattern("HH:mm").withZone(NativeDates.ZONE)
                        .format(Instant.parse(item.optString("createdAt")));
            } catch (Exception ignored) { }
            // Any non-empty localStatus replaces the time with a pending-send notice in a
            // different colour.
            String outgoingState = item.optString("localStatus").isEmpty() ? ""
                    : "发送结果待确认 · 长按重试";
            TextView time = text(outgoingState.isEmpty() ? clock : outgoingState, 10);
            time.setTextColor(outgoingState.isEmpty() ? 0xFF89978E : 0xFFAD793D);
            time.setPadding(dp(3), dp(4), dp(3), 0);
            column.addView(time);
            LinearLayout.LayoutParams columnParams =
                    new LinearLayout.LayoutParams(-2, -2);
            columnParams.setMargins(dp(mine ? 0 : 8), 0, dp(mine ? 8 : 0), 0);
            layout.addView(column, columnParams);
            if (mine) layout.addView(author,
                    new LinearLayout.LayoutParams(dp(36), dp(36)));
            return layout;
        }
    }
    void alert(String title, String message) {
        NativeDialogs.builder(activity, null).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Uses NativeIcons when it supports the label; otherwise returns a drawable that picks a
     * stroked glyph by keyword in the label, checked in order so the first match wins, with a
     * circled-line glyph as the default.
     */
    private Drawable symbol(String label, int color) {
        if (NativeIcons.supports(label))
            return NativeIcons.of(activity, label, color);
        return new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                int save = canvas.save();
                Rect bounds = getBounds();
                canvas.translate(bounds.left, bounds.top);
                // Glyphs are drawn on a 24-unit grid scaled to the bounds: a 46-pixel square
                // scales each unit by 46/24, about 1.92.
                canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                String name = label == null ? "" : label;
                if (name.contains("聊天") || name.contains("消息")) {
                    canvas.drawRoundRect(3, 4, 21, 17, 4, 4, paint);
                    canvas.drawLine(7, 17, 5, 21, paint);
                    canvas.drawLine(5, 21, 11, 17, paint);
                    canvas.drawLine(7, 9, 17, 9, paint);
                    canvas.drawLine(7, 13, 14, 13, paint);
                } else if (name.contains("通讯")
                        || name.contains("联系人")
                        || name.contains("头像")
                        || name.equals("我")) {
                    canvas.drawCircle(12, 8, 3.5f, paint);
                    canvas.drawArc(4, 12, 20, 25, 195, 150, false, paint);
                } else if (name.contains("钱包")
                        || name.contains("余额")
                        || name.contains("收款")
                        || name.contains("资金")) {
                    canvas.drawRoundRect(3, 5, 21, 20, 3, 3, paint);
                    canvas.drawRoundRect(14, 10, 22, 16, 2, 2, paint);
                    canvas.drawCircle(17.5f, 13, .65f, paint);
                } else if (name.contains("隐私")
                        || name.contains("安全")
                        || name.contains("密码")) {
                    Path shield = new Path();
                    shield.moveTo(12, 3);
                    shield.lineTo(20, 6);
                    shield.lineTo(19, 14);
                    shield.quadTo(17, 19, 12, 22);
                    shield.quadTo(7, 19, 5, 14);
                    shield.lineTo(4, 6);
                    shield.close();
                    canvas.drawPath(shield, paint);
                    canvas.drawLine(8, 12, 11, 15, paint);
                    canvas.drawLine(11, 15, 16, 9, paint);
                } else if (name.contains("签到")
                        || name.contains("活动")
                        || name.contains("转盘")
                        || name.contains("红包")) {
                    canvas.drawRoundRect(4, 5, 20, 21, 3, 3, paint);
                    canvas.drawLine(4, 10, 20, 10, paint);
                    canvas.drawLine(8, 3, 8, 7, paint);
                    canvas.drawLine(16, 3, 16, 7, paint);
                    canvas.drawLine(8, 15, 11, 18, paint);
                    canvas.drawLine(11, 18, 16, 13, paint);
                } else if (name.contains("收藏")) {
                    Path star = new Path();
                    // Ten vertices alternate radius 9 and 4 at 36-degree steps, starting straight
                    // up, so vertex 0 lands at (12, 3) and the outline forms a five-pointed star.
                    for (int point = 0; point < 10; point++) {
                        double angle = -Math.PI / 2 + point * Math.PI / 5;
                        float radius = point % 2 == 0 ? 9 : 4;
                        float x = 12 + (float) Math.cos(angle) * radius;
                        float y = 12 + (float) Math.sin(angle) * radius;
                        if (point == 0) star.moveTo(x, y);
                        else star.lineTo(x, y);
                    }
                    star.close();
                    canvas.drawPath(star, paint);
                } else if (name.contains("设置")
                        || name.contains("背景")) {
                    canvas.drawLine(4, 6, 20, 6, paint);
                    canvas.drawLine(4, 12, 20, 12, paint);
                    canvas.drawLine(4, 18, 20, 18, paint);
                    canvas.drawCircle(9, 6, 2, paint);
                    canvas.drawCircle(16, 12, 2, paint);
                    canvas.drawCircle(8, 18, 2, paint);
                } else {
                    canvas.drawCircle(12, 12, 8, paint);
                    canvas.drawLine(12, 7, 12, 8, paint);
                    canvas.drawLine(12, 11, 12, 17, paint);
                }
                // Restoring to the saved count undoes the translate and scale so later drawing on
                // the same canvas is unaffected.
                canvas.restoreToCount(save);
            }
            @Override public int getIntrinsicWidth() { return dp(23); }
            @Override public int getIntrinsicHeight() { return dp(23); }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
    /**
     * Restyles every tab: the active one gets the accent colour, a tinted background and its icon
     * above the text. The icon label comes from the key, and any key other than "chats" or
     * "contacts" maps to the last tab's label.
     */
    private void selectTab(String key) {
        selectedTab = key;
        for (Map.Entry<String, Button> entry : tabButtons.entrySet()) {
            boolean active = entry.getKey().equals(key);
            Button button = entry.getValue();
            String label = entry.getKey().equals("chats") ? "聊天"
                    : entry.getKey().equals("contacts") ? "通讯录" : "我";
            int color = active ? accent : 0xFF7B8781;
            button.setTextColor(color);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, symbol(label, color), null, null);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1407A953),
                    surface(active ? 0xFFE9F5EE : 0, 0), null));
            button.setSelected(active);
        }
    }
    /**
     * Restyles only the Button children already in the toolbar, so call it after they have been
     * added; other child views keep their own style.
     */
    void toolbar(LinearLayout toolbar) {
        toolbar.setPadding(dp(8), dp(3), dp(8), dp(3));
        toolbar.setBackgroundColor(0xFFF3F5F3);
        for (int index = 0; index < toolbar.getChildCount(); index++) {
            if (toolbar.getChildAt(index) instanceof Button) {
                Button button = (Button) toolbar.getChildAt(index);
                button.setTextSize(13);
                button.setElevation(0);
                button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1207A953),
                        surface(0, 0), null));
                button.setTextColor(0xFF617069);
            }
        }
    }
    /**
     * Styles an existing composer row and its input; bottom gravity keeps side buttons aligned
     * with the field's bottom edge as a multi-line input grows.
     */
    void composerStyle(LinearLayout row, EditText input) {
        row.setGravity(Gravity.BOTTOM);
        row.setPadding(dp(10), dp(8), dp(10), dp(10));
        row.setBackgroundColor(0xFFEDF2EF);
        input.setTextSize(16);
        input.setTextColor(0xFF1E262B);
        input.setHintTextColor(0xFF8C9991);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setBackgroundTintList(null);
        input.setBackground(surface(0xFFFFFFFF, 0xFFDDE6E0));
        input.setMinHeight(dp(44));
    }

    /**
     * Takes alternating key and value arguments, so it needs an even count with String keys; a
     * JSONException from put is rethrown as IllegalArgumentException, and a null value leaves that
     * key absent.
     */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2)
                object.put((String) pairs[index], pairs[index + 1]);
            return object;
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }
    /**
     * A missing or non-array field yields a new empty array that is not stored back into the
     * object, so additions to it do not reach the object.
     */
    static JSONArray array(JSONObject object, String name) {
        JSONArray result = object.optJSONArray(name);
        return result == null ? new JSONArray() : result;
    }
}
