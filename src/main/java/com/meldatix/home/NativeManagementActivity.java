/*
 * Phone screen for managing a household. It bootstraps the member session on a single background
 * thread, then draws one surface at a time from that session, with a tab strip to switch between
 * surfaces. Screen edits go to NativeSyncQueue, not to the API, and render and screens() overlay
 * the queued edits onto the loaded session so changes show before they sync. The calendar and
 * household surfaces open other activities and reload the session when those return RESULT_OK.
 * Background results come back through onUi, and every label and the layout direction follow the
 * arabic flag.
 */
package com.meldatix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Phone management: one surface per ManagementSurface, all reading the same bootstrapped session. */
public final class NativeManagementActivity extends Activity {
  /**
   * Fixed palette; text colours pass through NativeTheme.ink before use.
   */
  private static final int NAVY = Color.rgb(23, 50, 77);
  private static final int INK = Color.rgb(23, 43, 58);
  private static final int MUTED = Color.rgb(92, 105, 126);
  private static final int LINE = Color.rgb(213, 222, 232);
  /**
   * onActivityResult matches these request codes to decide whether to reload.
   */
  private static final int REQUEST_CALENDAR = 1, REQUEST_HOUSEHOLD = 2;
  /**
   * A single thread means bootstrap and pairing calls run in submission order and never overlap.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private HomeApiClient api;
  private NativeSessionStore store;
  /**
   * null until the first bootstrap succeeds, and null again after a reset. While it is null,
   * render shows only disabled tabs.
   */
  private JSONObject session;
  private ManagementSurface surface = ManagementSurface.HOME;
  /**
   * Id of the screen picked in the gallery. An empty or unknown id falls back to the first screen.
   */
  private String galleryScreen = "";
  private boolean arabic;
  private LinearLayout tabs, content;
  /**
   * syncLine is set only while the HOME surface is shown. render clears it, so syncWatcher stops
   * writing to a detached view.
   */
  private TextView status, syncLine;
  // Registered while resumed; it updates whichever sync line the HOME surface currently shows.
  private final Runnable syncWatcher = () -> { if (syncLine != null) syncLine.setText(NativeSyncQueue.get(this).status(arabic)); };

  @Override protected void onCreate(Bundle state) {
    // The theme call comes before super.onCreate and before buildPage creates any view.
    NativeTheme.apply(this); super.onCreate(state);
    api = new HomeApiClient();
    store = new NativeSessionStore(this);
    // Any stored language other than "en" selects Arabic.
    arabic = !"en".equals(store.language());
    // A saved surface name survives recreation. An unknown name makes valueOf throw; the exception
    // is ignored, so HOME stays.
    if (state != null) try { surface = ManagementSurface.valueOf(state.getString("surface", surface.name())); } catch (Exception ignored) {}
    // buildPage first shows disabled tabs, and load fills the content once the session arrives.
    buildPage(); load();
  }

  /**
   * Rebuilds the whole view tree and replaces the content view, so it can run again after a
   * language switch. Afterwards tabs, content and status point to the new views.
   */
  private void buildPage() {
    LinearLayout root = column(); root.setPadding(dp(16), dp(10), dp(16), dp(12));
    root.setBackgroundColor(NativeTheme.surface(this, Color.rgb(244, 247, 250)));
    root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    TextView title = text("MK Home", 21, NAVY); title.setGravity(Gravity.CENTER);
    root.addView(NativeUi.heading(this, title, arabic), new LinearLayout.LayoutParams(-1, -2));
    HorizontalScrollView strip = new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false);
    tabs = new LinearLayout(this); strip.addView(tabs); root.addView(strip, rowParams());
    status = text("", 13, MUTED); status.setPadding(0, dp(8), 0, dp(4)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    ScrollView scroll = new ScrollView(this); content = column(); scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    // render is called last because it needs tabs and content to exist.
    NativeUi.safeArea(root); setContentView(root); render();
  }

  private void load() {
    status.setText(t("جارٍ تحميل بيانات المنزل…", "Loading Home data…"));
    executor.execute(() -> {
      try {
        // Runs off the UI thread. The stored member token is sent, and any non-empty token in the
        // answer replaces it.
        HomeApiClient.Session fresh = api.bootstrap(store.deviceId(), store.loadMemberToken());
        // A session that has not joined the household counts as a failure, so the retry path below
        // shows instead of an empty page.
        if (!fresh.joined) throw new HomeApiClient.ApiException("not_joined", 401);
        if (!fresh.memberToken.isEmpty()) store.saveMemberToken(fresh.memberToken);
        // The server's session is cached as it came; render() overlays the queued edits onto the
        // shown copy, so the preferences screen and the sync queue read the confirmed one.
        new SecureMobileStore(this, "session").save(new JSONObject().put("device", store.deviceId()).put("session", fresh.json).toString(), System.currentTimeMillis());
        // Fields and views change only on the UI thread.
        onUi(() -> { session = fresh.json; status.setText(""); render(); });
      } catch (Exception ignored) {
        // Network, HTTP, parse and not-joined failures all end here with the same message. The
        // Retry button disables itself before starting load again.
        onUi(() -> {
          status.setText(t("تعذر تحميل بيانات المنزل. تحقق من الاتصال.", "Could not load Home data. Check your connection."));
          content.removeAllViews(); TextView retry = button(t("إعادة المحاولة", "Retry"));
          retry.setOnClickListener(v -> { retry.setEnabled(false); load(); });
          content.addView(retry, rowParams());
        });
      }
    });
  }

  private void render() {
    // Queued edits are written into the session, so they stay shown once the queue has sent them.
    if (session != null) NativeSyncQueue.get(this).overlaySession(session);
    // syncLine is reset here and set again only by renderHome.
    syncLine = null; tabs.removeAllViews(); content.removeAllViews();
    for (ManagementSurface each : ManagementSurface.values()) {
      // Tabs stay disabled until a session exists, and each click rebuilds the page for the chosen
      // surface.
      TextView tab = chip(label(each), each == surface); tab.setEnabled(session != null);
      tab.setOnClickListener(v -> { surface = each; status.setText(""); render(); });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(44)); params.setMarginEnd(dp(6));
      tabs.addView(tab, params);
    }
    if (session == null) return;
    switch (surface) {
      case HOME: renderHome(); break;
      case SCREENS: renderScreens(); break;
      case GALLERY: renderGallery(); break;
      case CALENDAR:
        // Today's date is formatted as yyyy-MM-dd in the US locale, which keeps ASCII digits so it
        // compares as text with the stored event dates.
        int upcoming = NativeCalendarData.upcoming(session.optJSONObject("state"), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())).size();
        content.addView(text(upcoming + " " + t("مواعيد قادمة", "upcoming events"), 16, INK));
        action(t("فتح التقويم", "Open calendar"), () -> startActivityForResult(new Intent(this, NativeCalendarActivity.class), REQUEST_CALENDAR));
        break;
      case HOUSEHOLD:
        // By the labels shown, library(session, true) gives the team count and library(session,
        // false) the city count.
        content.addView(text(HouseholdContent.library(session, true).length() + " " + t("فرق", "teams") + " · " + HouseholdContent.library(session, false).length() + " " + t("مدن", "cities"), 16, INK));
        action(t("الفرق المفضلة", "Favorite teams"), () -> household(NativeHouseholdPreferencesActivity.MODE_TEAMS));
        action(t("المدن والساعات", "Cities & clocks"), () -> household(NativeHouseholdPreferencesActivity.MODE_CLOCKS));
        break;
      case ABOUT:
        // The About screen receives the stored language string unchanged.
        action(t("حول MK Home", "About MK Home"), () -> startActivity(new Intent(this, NativeAboutActivity.class).putExtra("language", store.language())));
        break;
    }
  }

  private void renderHome() {
    content.addView(text(session.optString("household_name", ""), 20, NAVY));
    // syncWatcher keeps this same view current while the activity is resumed.
    syncLine = text(NativeSyncQueue.get(this).status(arabic), 14, MUTED); syncLine.setPadding(0, dp(10), 0, dp(10));
    // A tap retries a failed or pending sync at once.
    syncLine.setOnClickListener(v -> NativeSyncQueue.get(this).kick());
    content.addView(syncLine, new LinearLayout.LayoutParams(-1, -2));
    // The language button names the language it switches to; the page is rebuilt in place.
    action(arabic ? "English" : "العربية", () -> { store.setLanguage(arabic ? "en" : "ar"); arabic = !arabic; buildPage(); });
    boolean dark = NativeTheme.dark(this);
    // dark is captured when the surface renders. recreate rebuilds the activity so the new theme
    // applies, and the surface is kept through onSaveInstanceState.
    action(dark ? t("الوضع الفاتح", "Light mode") : t("الوضع الداكن", "Dark mode"), () -> { NativeTheme.setDark(this, !dark); recreate(); });
    // A reset drops this device's token, queued edits and cached session; the next load signs in anew.
    action(t("إعادة ضبط هذا الجهاز", "Reset this device"), () -> new AlertDialog.Builder(this).setTitle(t("إعادة ضبط هذا الجهاز؟", "Reset this device?"))
      .setMessage(t("سيغادر هذا الهاتف المنزل وتُحذف التغييرات غير المتزامنة.", "This phone leaves the household and unsynced changes are dropped."))
      .setNegativeButton(t("إلغاء", "Cancel"), null).setPositiveButton(t("إعادة ضبط", "Reset"), (d, which) -> { store.resetIdentity(); session = null; render(); load(); }).show());
  }

  private void renderScreens() {
    // screens() already applies queued edits, so the cards show pending names.
    List<JSONObject> screens = screens();
    if (screens.isEmpty()) content.addView(text(t("لا توجد شاشات بعد. اربط شاشة بالرمز الظاهر عليها.", "No screens yet. Pair a screen with the code it shows."), 15, MUTED));
    for (JSONObject screen : screens) {
      LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(12), dp(8), dp(8), dp(8));
      card.setBackgroundColor(NativeTheme.surface(this, Color.WHITE));
      card.addView(text(name(screen), 17, INK), new LinearLayout.LayoutParams(0, -2, 1));
      TextView edit = button(t("تعديل", "Edit")); edit.setContentDescription(t("تعديل ", "Edit ") + name(screen));
      // The dialog receives the overlaid screen, so it opens with any pending changes in place.
      edit.setOnClickListener(v -> editScreen(screen));
      card.addView(edit, new LinearLayout.LayoutParams(dp(88), dp(44))); content.addView(card, rowParams());
    }
    action(t("ربط شاشة", "Pair a screen"), this::pairDialog);
    // The action appears only when the shorter side is at least 600 dp.
    if (DeviceProfileResolver.supportsDisplayMode(this)) action(t("استخدام هذا الجهاز كشاشة عرض", "Use this device as a display"), () -> startActivity(new Intent(this, NativeDisplayActivity.class)));
  }

  /**
   * The ticks start from the screen's current config. Teams are compared by their numeric id
   * written as a string, and clocks by HouseholdContent.clockKey. A library entry with a matching
   * key starts ticked.
   */
  private void editScreen(JSONObject origin) {
    JSONObject base = origin.optJSONObject("config");
    JSONObject sports = base == null ? null : base.optJSONObject("sports");
    Set<String> shownTeams = new HashSet<>(), shownClocks = new HashSet<>();
    JSONArray current = sports == null ? null : sports.optJSONArray("teams");
    // optLong gives 0 for a team without an id, so all such entries share the key "0".
    for (int i = 0; current != null && i < current.length(); i++) if (current.optJSONObject(i) != null) shownTeams.add(String.valueOf(current.optJSONObject(i).optLong("id")));
    current = base == null ? null : base.optJSONArray("extra_clocks");
    for (int i = 0; current != null && i < current.length(); i++) if (current.optJSONObject(i) != null) shownClocks.add(HouseholdContent.clockKey(current.optJSONObject(i)));
    LinearLayout form = column(); form.setPadding(dp(18), dp(4), dp(18), 0); form.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    form.addView(text(t("الاسم", "Name"), 13, MUTED));
    EditText nameInput = new EditText(this); nameInput.setSingleLine(true); nameInput.setTextColor(NativeTheme.ink(this, INK)); nameInput.setText(origin.optString("device_name", ""));
    form.addView(nameInput, new LinearLayout.LayoutParams(-1, dp(52)));
    JSONArray teams = HouseholdContent.library(session, true), clocks = HouseholdContent.library(session, false);
    List<CheckBox> teamBoxes = new ArrayList<>(), clockBoxes = new ArrayList<>();
    form.addView(text(teams.length() == 0 ? t("لا توجد فرق في المنزل.", "No teams in Home yet.") : t("الفرق", "Teams"), 13, MUTED));
    // Boxes are added in library order, so teamBoxes index i matches teams.getJSONObject(i) when
    // saving.
    for (int i = 0; i < teams.length(); i++) { JSONObject team = teams.optJSONObject(i); teamBoxes.add(check(form, team.optString("name"), shownTeams.contains(String.valueOf(team.optLong("id"))))); }
    form.addView(text(clocks.length() == 0 ? t("لا توجد مدن في المنزل.", "No cities in Home yet.") : t("المدن (حتى اثنتين)", "Cities (up to two)"), 13, MUTED));
    for (int i = 0; i < clocks.length(); i++) {
      JSONObject clock = clocks.optJSONObject(i);
      CheckBox box = check(form, clock.optString("display_name", clock.optString("city", "")), shownClocks.contains(HouseholdContent.clockKey(clock)));
      // A third city is unticked again at once.
      box.setOnCheckedChangeListener((v, on) -> { if (on && checked(clockBoxes) > 2) { v.setChecked(false); say(t("اختر مدينتين على الأكثر.", "Choose at most two cities.")); } });
      clockBoxes.add(box);
    }
    ScrollView scroll = new ScrollView(this); scroll.addView(form);
    new AlertDialog.Builder(this).setTitle(name(origin)).setView(scroll).setNegativeButton(t("إلغاء", "Cancel"), null)
      .setPositiveButton(t("حفظ", "Save"), (d, which) -> {
        try {
          // The dialog edits a copy of the config, so the shown screen object stays unchanged.
          // Keys other than sports.teams and extra_clocks are carried over.
          JSONObject config = base == null ? new JSONObject() : new JSONObject(base.toString());
          JSONObject nextSports = config.optJSONObject("sports"); if (nextSports == null) config.put("sports", nextSports = new JSONObject());
          JSONArray chosenTeams = new JSONArray(), chosenClocks = new JSONArray();
          // The chosen entries are the library objects themselves, so the saved config takes the
          // library's current fields.
          for (int i = 0; i < teamBoxes.size(); i++) if (teamBoxes.get(i).isChecked()) chosenTeams.put(teams.getJSONObject(i));
          for (int i = 0; i < clockBoxes.size(); i++) if (clockBoxes.get(i).isChecked()) chosenClocks.put(clocks.getJSONObject(i));
          nextSports.put("teams", chosenTeams); config.put("extra_clocks", chosenClocks);
          String name = nameInput.getText().toString().trim();
          // An empty name keeps the current device name, or Home TV when there is none. The queue
          // sends the update later.
          NativeSyncQueue.get(this).enqueue(origin, config, name.isEmpty() ? origin.optString("device_name", "Home TV") : name);
          render();
        } catch (Exception ignored) { say(t("تعذر حفظ الشاشة.", "Could not save the screen.")); }
      }).show();
  }

  private void pairDialog() {
    // The number keypad limits typing to digits; pair checks the length.
    EditText code = new EditText(this); code.setSingleLine(true); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setHint("123456");
    code.setTextColor(NativeTheme.ink(this, INK));
    LinearLayout box = column(); box.setPadding(dp(20), dp(4), dp(20), 0);
    box.addView(text(t("أدخل الرمز المكوّن من 6 أرقام الظاهر على الشاشة.", "Enter the 6-digit code shown on the screen."), 14, MUTED));
    box.addView(code, new LinearLayout.LayoutParams(-1, dp(52)));
    new AlertDialog.Builder(this).setTitle(t("ربط شاشة", "Pair a screen")).setView(box).setNegativeButton(t("إلغاء", "Cancel"), null)
      .setPositiveButton(t("ربط", "Pair"), (d, which) -> pair(code.getText().toString().trim())).show();
  }

  private void pair(String code) {
    // A malformed code never reaches the server.
    if (!code.matches("[0-9]{6}")) { say(t("الرمز يجب أن يتكون من 6 أرقام.", "The code must be exactly 6 digits.")); return; }
    executor.execute(() -> {
      try {
        api.pairScreen(store.deviceId(), store.loadMemberToken(), code);
        // load refreshes the session so the newly paired screen appears.
        onUi(() -> { say(t("تم ربط الشاشة.", "Screen paired.")); load(); });
      } catch (Exception failure) {
        // A 404 means no screen is waiting for the code. Any other ApiException counts as a
        // refusal, and every other exception as a connection failure.
        boolean refused = failure instanceof HomeApiClient.ApiException;
        onUi(() -> say(refused && ((HomeApiClient.ApiException) failure).statusCode == 404 ? t("لا توجد شاشة بانتظار هذا الرمز.", "No screen is waiting for this code.")
          : refused ? t("رفض الخادم الرمز.", "The server refused the code.") : t("تعذر الربط. تحقق من الاتصال.", "Could not pair. Check your connection.")));
      }
    });
  }

  private void renderGallery() {
    List<JSONObject> screens = screens();
    if (screens.isEmpty()) { content.addView(text(t("اربط شاشة أولاً.", "Pair a screen first."), 15, MUTED)); return; }
    JSONObject chosen = screens.get(0);
    // The last screen whose id matches galleryScreen wins. When none match, the first screen stays
    // chosen.
    for (JSONObject screen : screens) if (screen.optString("id").equals(galleryScreen)) chosen = screen;
    if (screens.size() > 1) {
      content.addView(text(t("الشاشة", "Screen"), 13, MUTED));
      for (JSONObject screen : screens) {
        // The identity comparison works because chosen is one of the objects in this same list.
        TextView option = chip(name(screen), screen == chosen);
        option.setOnClickListener(v -> { galleryScreen = screen.optString("id"); render(); });
        content.addView(option, rowParams());
      }
    }
    JSONObject origin = chosen, config = chosen.optJSONObject("config");
    // A missing config or display_design passes null to normalize, which yields the design to mark
    // as current.
    String current = TvDesignPreferences.normalize(config == null ? null : config.optString("display_design", null));
    content.addView(text(t("التصميم", "Design"), 13, MUTED));
    for (String design : TvDesignCatalog.SELECTABLE) {
      TextView option = chip(TvDesignPreferences.label(design, store.language()), design.equals(current));
      option.setOnClickListener(v -> {
        try {
          JSONObject next = config == null ? new JSONObject() : new JSONObject(config.toString());
          // Only display_design changes. The name sent is the existing device name, or Home TV
          // when there is none.
          NativeSyncQueue.get(this).enqueue(origin, next.put("display_design", design), origin.optString("device_name", "Home TV"));
          render();
        } catch (Exception ignored) { say(t("تعذر حفظ التصميم.", "Could not save the design.")); }
      });
      content.addView(option, rowParams());
    }
  }

  /** The household's screens with any queued local edit applied. */
  private List<JSONObject> screens() {
    List<JSONObject> result = new ArrayList<>(); JSONArray screens = session.optJSONArray("screens");
    // Array entries that are not objects are skipped.
    for (int i = 0; screens != null && i < screens.length(); i++) if (screens.optJSONObject(i) != null) result.add(NativeSyncQueue.get(this).overlay(screens.optJSONObject(i)));
    return result;
  }

  private void household(String mode) { startActivityForResult(new Intent(this, NativeHouseholdPreferencesActivity.class).putExtra(NativeHouseholdPreferencesActivity.EXTRA_MODE, mode), REQUEST_HOUSEHOLD); }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Child activities signal a change with RESULT_OK, which starts a fresh bootstrap. Any other
    // result leaves the session as it is.
    if (resultCode == RESULT_OK && (requestCode == REQUEST_CALENDAR || requestCode == REQUEST_HOUSEHOLD)) load();
  }
  /**
   * The watcher also runs once at once, so the sync line is current after returning from another
   * screen.
   */
  @Override protected void onResume() { super.onResume(); NativeSyncQueue.get(this).observe(syncWatcher); syncWatcher.run(); }
  /**
   * Removing the watcher before super.onPause stops the queue from updating views while the
   * activity is paused.
   */
  @Override protected void onPause() { NativeSyncQueue.get(this).unobserve(syncWatcher); super.onPause(); }
  @Override protected void onSaveInstanceState(Bundle outState) { outState.putString("surface", surface.name()); super.onSaveInstanceState(outState); }
  /**
   * Stops the executor; a result that still arrives is dropped by onUi's finishing and destroyed
   * checks.
   */
  @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

  private String label(ManagementSurface value) {
    switch (value) {
      case HOME: return t("الرئيسية", "Home");
      case SCREENS: return t("الشاشات", "Screens");
      case GALLERY: return t("المعرض", "Gallery");
      case CALENDAR: return t("التقويم", "Calendar");
      case HOUSEHOLD: return t("المنزل", "Household");
      default: return t("حول", "About");
    }
  }
  /**
   * A blank device name shows the generic Screen label.
   */
  private String name(JSONObject screen) { String value = screen.optString("device_name", "").trim(); return value.isEmpty() ? t("شاشة", "Screen") : value; }
  private int checked(List<CheckBox> boxes) { int count = 0; for (CheckBox box : boxes) if (box.isChecked()) count++; return count; }
  private CheckBox check(LinearLayout form, String label, boolean on) {
    CheckBox box = new CheckBox(this); box.setText(label); box.setTextColor(NativeTheme.ink(this, INK)); box.setButtonTintList(ColorStateList.valueOf(NAVY));
    box.setMinHeight(dp(48)); box.setChecked(on); form.addView(box); return box;
  }
  private void action(String label, Runnable run) { TextView view = button(label); view.setOnClickListener(v -> run.run()); content.addView(view, rowParams()); }
  /**
   * Messages appear both in the live-region status line and as a toast.
   */
  private void say(String message) { status.setText(message); Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
  /**
   * The isFinishing and isDestroyed checks stop late background results from touching views of a
   * closed activity.
   */
  private void onUi(Runnable action) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) action.run(); }); }
  private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  private LinearLayout.LayoutParams rowParams() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8); return params; }
  /** A selectable control; the selected one is filled navy. */
  private TextView chip(String label, boolean selected) {
    TextView view = button(label); view.setSelected(selected); view.setPadding(dp(14), 0, dp(14), 0);
    if (selected) { view.setTextColor(Color.WHITE); NativeUi.button(view, NAVY, NAVY, dp(8)); }
    return view;
  }
  private TextView button(String text) { TextView view = text(text, 14, NAVY); view.setMinHeight(dp(44)); view.setGravity(Gravity.CENTER); NativeUi.button(view, Color.WHITE, LINE, dp(8)); return view; }
  /**
   * Sizes below 13 sp are raised to 13.
   */
  private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextColor(NativeTheme.ink(this, color)); view.setTextSize(Math.max(13, size)); NativeUi.typeface(view, false); view.setTextDirection(arabic ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR); return view; }
  private String t(String ar, String en) { return arabic ? ar : en; }
  /**
   * Converts dp to pixels with rounding. For example, 44 dp at density 2.75 gives 121 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
