/*
 * Shows a TV-only screen for automatic startup settings and diagnostics. It offers toggles for
 * launching after a restart and after standby, a boot delay picker, overlay-permission and
 * Home-app setup, and readouts of the last recorded startup request. onCreate closes the activity
 * on devices that are not TVs and chooses the language, and onResume rebuilds the whole view tree
 * through render. Each control writes to TvStartupSettings preferences and then calls render again
 * instead of updating single views. Small helpers build the styled TextViews and pick the Arabic
 * or English string through t.
 */
package com.meldatix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class NativeTvStartupActivity extends Activity {
    private static final int BG = 0xff0d1118;
    private static final int PANEL = 0xff172333;
    private static final int LINE = 0xff435369;
    private static final int CYAN = 0xff7ee3e8;
    private static final int MUTED = 0xffb3c1d2;
    /**
     * Set once in onCreate and read by t for every string and by render for layout direction.
     */
    private boolean arabic;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Returning here skips the language choice. onResume repeats the TV check so render never
        // builds on a non-TV device.
        if (!DeviceProfileResolver.isTelevision(this)) { finish(); return; }
        // Any language other than English selects Arabic; for example a French locale gets Arabic
        // text and a right-to-left layout.
        arabic = !"en".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }
    /**
     * Rebuilding on every resume refreshes the permission and Home status after the user comes
     * back from system settings.
     */
    @Override protected void onResume() { super.onResume(); if (DeviceProfileResolver.isTelevision(this)) render(); }

    /**
     * Builds a fresh tree on each call and replaces the content view, so every toggle callback can
     * simply call render to refresh all labels.
     */
    private void render() {
        LinearLayout root = column(); root.setBackgroundColor(BG); root.setPadding(dp(32),dp(20),dp(32),dp(20)); root.setLayoutDirection(arabic?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        // The title gets width 0 with weight 1 (-2 is WRAP_CONTENT), so it takes whatever width
        // the back button leaves.
        head.addView(text(t("تشغيل التلفاز","TV startup"),26,0xffffffff,true), new LinearLayout.LayoutParams(0,-2,1));
        head.addView(action(t("رجوع إلى الشاشة","Back to display"), this::finish), new LinearLayout.LayoutParams(-2,dp(56)));
        root.addView(head);
        ScrollView scroll = new ScrollView(this);
        // Wide screens show controls and diagnostics side by side, narrow ones stack them.
        LinearLayout spread = new LinearLayout(this); spread.setOrientation(getResources().getConfiguration().screenWidthDp>=800?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
        LinearLayout controls = column();
        LinearLayout diag = column();
        controls.setPadding(0,dp(12),dp(16),0);
        diag.setPadding(dp(16),dp(12),0,0);
        // Repeats the 800dp test used for the orientation. Side by side, each column gets width 0
        // with weight 1, giving equal halves. Stacked, each gets MATCH_PARENT (-1).
        boolean side = getResources().getConfiguration().screenWidthDp >= 800;
        spread.addView(controls, side ? new LinearLayout.LayoutParams(0,-2,1) : new LinearLayout.LayoutParams(-1,-2));
        spread.addView(diag, side ? new LinearLayout.LayoutParams(0,-2,1) : new LinearLayout.LayoutParams(-1,-2));
        controls.addView(text(t("التشغيل التلقائي","Automatic startup"),20,0xffffffff,true));
        // Writes the negation of the value currently shown, so each press flips it. apply saves in
        // the background while render redraws the label at once.
        controls.addView(action(t("بعد إعادة تشغيل التلفاز: ","After TV restart: ")+onOff(TvStartupSettings.bootEnabled(this)), () -> { TvStartupSettings.preferences(this).edit().putBoolean("boot",!TvStartupSettings.bootEnabled(this)).apply(); render(); }));
        controls.addView(action(t("العودة من وضع الاستعداد: ","Resume after standby: ")+onOff(TvStartupSettings.wakeEnabled(this)), () -> { TvStartupSettings.preferences(this).edit().putBoolean("wake",!TvStartupSettings.wakeEnabled(this)).apply(); render(); }));
        // The label shows whole seconds through integer division of the delay in ms. The dialog
        // index maps through v, so choosing "8 s" (i = 2) stores 8 under boot_delay_seconds.
        controls.addView(action(t("تأخير التشغيل: ","Startup delay: ")+(TvStartupSettings.bootDelayMs(this)/1000L)+t(" ثوانٍ"," sec"), () -> new AlertDialog.Builder(this).setTitle(t("تأخير فتح التطبيق بعد بدء التلفاز","Delay after TV boot")).setItems(new String[]{"0 s","5 s","8 s"}, (d,i) -> { int[]v={0,5,8}; TvStartupSettings.preferences(this).edit().putInt("boot_delay_seconds",v[i]).apply(); render();}).show()));
        // Sends the diagnostics text as text/plain through a system chooser, so the user picks the
        // receiving app.
        controls.addView(action(t("مشاركة تشخيص التشغيل","Share startup diagnostics"), () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,TvStartupSettings.diagnostics(this)),t("تشخيص التشغيل","Startup diagnostics")))));
        controls.addView(action(t("إذن المساعدة على التشغيل","Startup assistance permission"), this::requestOverlay));
        controls.addView(action(TvStartupSettings.homeOffered(this) ? t("إعداد التطبيق الرئيسي أو إيقافه","Set up or disable Home mode") : t("استخدام MK Home كتطبيق رئيسي","Use MK Home as Home app"), this::configureHome));
        controls.addView(action(t("إعدادات التلفاز","TV settings"), () -> open(new Intent(Settings.ACTION_SETTINGS))));
        // The button appears only when a previous Home intent is recorded.
        if (TvStartupSettings.previousHome(this) != null) controls.addView(action(t("فتح واجهة التلفاز الأصلية","Open original TV Home"), () -> open(TvStartupSettings.previousHome(this))));
        diag.addView(text(Build.MANUFACTURER+" · "+Build.MODEL+"\nAndroid "+Build.VERSION.RELEASE+" · API "+Build.VERSION.SDK_INT,17,MUTED,false));
        diag.addView(text(t("حالة الإعداد","Setup status"),20,0xffffffff,true));
        // The warning appears only on API 29 and above, and only when neither the overlay
        // permission is granted nor this app is the default Home.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && !TvStartupSettings.overlayAllowed(this) && !TvStartupSettings.isDefaultHome(this))
            diag.addView(text(t("إعداد إضافي مطلوب: قد يمنع النظام فتح التطبيق دون إذن المساعدة أو اختياره كتطبيق رئيسي.","Additional setup needed: Android may block launch without startup assistance or Home selection."),18,CYAN,true));
        if ("TCL".equalsIgnoreCase(Build.MANUFACTURER))
            diag.addView(text(t("في TCL، خيار التشغيل على آخر مدخل يخص HDMI أو التلفاز المباشر؛ لا يعني فتح آخر تطبيق. جرّب تأخير 5 أو 8 ثوانٍ ثم أعد تشغيل التلفاز.","On TCL, Last Input Used means HDMI or live TV, not the last app. Try a 5 or 8 second delay, then restart the TV."),17,MUTED,false));
        diag.addView(text(t("إذن الظهور فوق التطبيقات: ","Display-over-apps permission: ")+(TvStartupSettings.overlayAllowed(this)?t("مسموح","Granted"):t("غير ممنوح","Not granted")),17,MUTED,false));
        diag.addView(text(t("التطبيق الرئيسي: ","Default Home app: ")+(TvStartupSettings.isDefaultHome(this)?"MK Home":t("لم يتم اختيار MK Home","MK Home not selected")),17,MUTED,false));
        diag.addView(text(t("قد تمنع بعض أجهزة TCL وGoogle TV وغيرها التشغيل التلقائي. تحتاج الأذونات واختيار التطبيق الرئيسي إلى موافقتك على التلفاز. العودة من الاستعداد تعمل فقط ما دام التطبيق قيد التشغيل؛ لا يتم تشغيل التلفاز أو فرض تغيير مدخل HDMI.","TCL, Google TV and other manufacturers may restrict automatic launch. Permissions and Home selection require your approval on the TV. Standby resume needs the app process to remain alive; this does not power on the TV or force an HDMI input."),17,MUTED,false));
        if (TvStartupSettings.homeOffered(this)) diag.addView(text(t("عند اختيار MK Home كتطبيق رئيسي، قد يفتحه زر Home حتى لو أوقفت تشغيله بعد إعادة التشغيل. أوقف وضع التطبيق الرئيسي للعودة إلى واجهة التلفاز.","If selected as Home, the Home button may open MK Home even with restart launch switched off. Disable Home mode to restore the TV launcher."),17,CYAN,false));
        SharedPreferences p = TvStartupSettings.preferences(this);
        // A stored 0 means no request has been recorded. Missing event or result strings default
        // to empty and show as an em dash.
        diag.addView(text(t("آخر محاولة تشغيل: ","Last startup request: ")+timestamp(p.getLong("last_request_at",0))+"\n"+eventLabel(p.getString("last_event",""))+" · "+resultLabel(p.getString("last_result","")),15,MUTED,false));
        diag.addView(text(t("آخر فتح للشاشة: ","Last display opened: ")+timestamp(p.getLong("last_display_at",0)),15,MUTED,false));
        diag.addView(text(t("آخر ظهور مؤكد بعد طلب تشغيل: ","Last confirmed display after a startup request: ")+timestamp(p.getLong("confirmed_at",0)),16,CYAN,false));
        diag.addView(text(t("طلب التشغيل لا يثبت نجاح التشغيل التلقائي. أعد تشغيل التلفاز لاختبار النتيجة الفعلية.","A launch request does not prove automatic startup succeeded. Restart the TV to test the actual result."),15,MUTED,false));
        scroll.addView(spread);
        // Height 0 with weight 1 lets the scroll area fill the space below the header, which stays
        // fixed while the content scrolls.
        root.addView(scroll, new LinearLayout.LayoutParams(-1,0,1));
        // The immersive flags are set again after each setContentView, so the system bars stay
        // hidden after every render.
        setContentView(root); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Below API 30 the intent carries a package: URI to open this app's own overlay page. On API
     * 30 and above the generic permission screen opens. Cancel just dismisses the dialog.
     */
    private void requestOverlay() { new AlertDialog.Builder(this).setTitle(t("مساعدة التشغيل التلقائي","Startup assistance")).setMessage(t("قد يسمح إذن الظهور فوق التطبيقات بفتح MK Home بعد تشغيل التلفاز. هذا اختياري، ولا يمنح التطبيق إدارة التلفاز. افتح الإعدادات واختر MK Home إذا ظهر. يبقى سلوك الشركة المصنعة هو الحاسم.","The display-over-other-apps permission can allow MK Home to open after startup. It is optional and does not grant device management. In system settings, select MK Home if listed. Manufacturer restrictions may still apply.")).setNegativeButton(t("إلغاء","Cancel"),null).setPositiveButton(t("فتح الإعدادات","Open settings"),(d,w)->{Intent i=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)i.setData(Uri.parse("package:"+getPackageName()));open(i);}).show(); }
    /**
     * When Home mode is offered the list has two items, otherwise one, so index 1 can only mean
     * Disable Home mode. Index 0 always leads to a confirmation dialog. On Continue, a
     * RuntimeException from offerHome or open is reported by the unavailable toast, and render
     * runs in both outcomes.
     */
    private void configureHome() { String[] items=TvStartupSettings.homeOffered(this)?new String[]{t("اختيار التطبيق الرئيسي","Choose Home app"),t("إيقاف وضع التطبيق الرئيسي","Disable Home mode")}:new String[]{t("تفعيل واختيار MK Home","Enable and choose MK Home")}; new AlertDialog.Builder(this).setTitle(t("وضع الشاشة المخصصة","Dedicated display mode")).setItems(items,(d,w)->{if(w==1){TvStartupSettings.offerHome(this,false);render();return;}new AlertDialog.Builder(this).setTitle(t("استخدام MK Home كتطبيق رئيسي؟","Use MK Home as the Home app?")).setMessage(t("بعد موافقتك سيصبح MK Home خياراً للتطبيق الرئيسي. اختره في إعدادات النظام إذا سمح التلفاز. سيعيدك زر Home إلى الشاشة. يمكنك إيقاف الوضع من هذه الصفحة أو فتح واجهة التلفاز الأصلية.","MK Home will become an available Home app. Select it in system settings if your TV permits it. The Home button will return to this display. You can disable the mode here or open the original TV Home.")).setNegativeButton(t("إلغاء","Cancel"),null).setPositiveButton(t("متابعة","Continue"),(d2,w2)->{try{TvStartupSettings.offerHome(this,true);open(new Intent(Settings.ACTION_HOME_SETTINGS));}catch(RuntimeException e){unavailable();}render();}).show();}).setNegativeButton(t("إلغاء","Cancel"),null).show(); }
    // Falls back to the general settings screen when the requested one cannot be opened.
    private void open(Intent i){ if(i==null){unavailable();return;} try{startActivity(i);}catch(RuntimeException e){unavailable();try{startActivity(new Intent(Settings.ACTION_SETTINGS));}catch(RuntimeException ignored){}}}
    /**
     * A long toast, because the message asks the user to look through the system settings.
     */
    private void unavailable(){Toast.makeText(this,t("هذا الخيار غير متاح على هذا التلفاز. راجع إعدادات النظام المتاحة.","This option is unavailable on this TV. Check the available system settings."),Toast.LENGTH_LONG).show();}
    private String onOff(boolean v){return t(v?"مفعّل":"متوقف",v?"On":"Off");}
    /**
     * 0 is the "never recorded" marker. Any other value is epoch milliseconds, formatted as a
     * short date and time in the default locale.
     */
    private String timestamp(long v){return v==0?t("لا يوجد سجل بعد","No record yet"):java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,java.text.DateFormat.SHORT).format(new java.util.Date(v));}
    /**
     * Any unknown value, including the empty default, falls through to an em dash.
     */
    private String eventLabel(String v){return "boot".equals(v)?t("إعادة التشغيل","Restart"):"locked_boot".equals(v)?t("بدء التشغيل المقفل","Locked boot"):"wake".equals(v)?t("الاستعداد","Standby"):"—";}
    /**
     * "request_launch" and "requested" share one label.
     */
    private String resultLabel(String v){return "request_launch".equals(v)||"requested".equals(v)?t("تم إرسال الطلب","Requested"):"waiting_for_unlock".equals(v)?t("انتظار فتح النظام","Waiting for unlock"):"disabled".equals(v)?t("متوقف","Disabled"):"rejected".equals(v)?t("رفض النظام الطلب","System rejected request"):"—";}
    private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * The size is in scaled pixels, the unit setTextSize uses for a bare number. The vertical
     * padding of 6dp spaces out stacked lines.
     */
    private TextView text(String v,int s,int c,boolean b){TextView t=new TextView(this);t.setText(v);t.setTextSize(s);t.setTextColor(c);NativeUi.typeface(t,b);t.setPadding(0,dp(6),0,dp(6));return t;}
    /**
     * A focused button turns cyan with dark text so the remote's D-pad selection is visible. Each
     * button fills the column width with an 8dp top margin and is at least 56dp tall.
     */
    private TextView action(String v,Runnable r){TextView t=text(v,18,0xffffffff,true);t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(dp(16),dp(10),dp(16),dp(10));t.setMinHeight(dp(56));NativeUi.button(t,PANEL,LINE,dp(8));t.setOnFocusChangeListener((x,f)->{t.setBackgroundColor(f?CYAN:PANEL);t.setTextColor(f?BG:0xffffffff);});t.setOnClickListener(x->r.run());LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(8);t.setLayoutParams(p);return t;}
    /**
     * Converts dp to pixels with the screen density, rounded; for example 56dp at density 2.0
     * gives 112 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Returns the Arabic string when arabic is set, otherwise the English one.
     */
    private String t(String ar,String en){return arabic?ar:en;}
}
