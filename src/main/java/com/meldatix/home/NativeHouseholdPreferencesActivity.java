/*
 * Lets a household member list, add and remove either favorite teams or saved city clocks, picked
 * by the mode extra. onCreate builds the views and then calls load. load shows a cached session if
 * one from this device exists, then replaces it with a fresh bootstrap from the API. Both steps
 * run on one background executor and post UI changes back to the main thread. The list is rebuilt
 * from the session on every render. The Add dialog runs debounced searches on the same executor.
 * Adding or removing builds a complete new list, strips a removed item from each screen config,
 * queues everything through NativeSyncQueue and renders again.
 */
package com.meldatix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeHouseholdPreferencesActivity extends Activity {
  public static final String EXTRA_MODE = "mode";
  public static final String MODE_TEAMS = "teams";
  public static final String MODE_CLOCKS = "clocks";

  private static final int NAVY = 0xff17324d, BG = 0xfff4f6f8;
  private static final int INK = 0xff172b3a, MUTED = 0xff5b697e, LINE = 0xffdee6ec;
  /**
   * One thread only, so the bootstrap and every search run one after another; a search typed
   * during loading waits behind the bootstrap.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Used only for the search debounce, which is why removeCallbacksAndMessages(null) can safely
   * drop every pending message on it.
   */
  private final Handler searchHandler = new Handler(Looper.getMainLooper());
  /**
   * Keyed by mode plus the lower-cased query. When it reaches 16 entries it is emptied entirely
   * rather than losing only its oldest entry.
   */
  private final Map<String, JSONArray> searchCache = new LinkedHashMap<>();
  /**
   * Raised on every keystroke, search run, dialog dismissal and destroy. A background search
   * result is applied only if the value it captured still matches.
   */
  private int searchGeneration;
  private NativeSessionStore store;
  private HomeApiClient api;
  private JSONObject session;
  private String mode;
  /**
   * busy is true until the first session (cached or fresh) arrives or loading fails; while it is
   * set, searching, adding and removing do nothing.
   */
  private boolean arabic, busy;
  private LinearLayout list;
  private ScrollView listViewport;
  private TextView status, add;
  private ProgressBar progress;

  @Override protected void onCreate(Bundle saved) {
    NativeTheme.apply(this);
    super.onCreate(saved);
    getWindow().setStatusBarColor(NativeTheme.surface(this, BG));
    getWindow().setNavigationBarColor(NativeTheme.surface(this, BG));
    api = new HomeApiClient();
    store = new NativeSessionStore(this);
    // Arabic is used unless the stored language is exactly "en", so a missing or any other value
    // gives Arabic.
    arabic = !"en".equals(store.language());
    // Any extra other than exactly "clocks", including no extra, falls back to teams mode.
    mode = MODE_CLOCKS.equals(getIntent().getStringExtra(EXTRA_MODE)) ? MODE_CLOCKS : MODE_TEAMS;
    build();
    load();
  }

  @Override protected void onDestroy() {
    // Bumping the generation makes any search result already posted to the main thread drop
    // itself.
    searchGeneration++;
    searchHandler.removeCallbacksAndMessages(null);
    executor.shutdownNow();
    super.onDestroy();
  }

  private void build() {
    LinearLayout root = column();
    root.setPadding(dp(16), dp(10), dp(16), dp(12));
    root.setBackgroundColor(NativeTheme.surface(this, BG));
    root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView back = button(arabic ? "رجوع ›" : "‹ Back");
    back.setOnClickListener(v -> finish());
    header.addView(back, new LayoutParams(dp(66), dp(44)));
    TextView title = text(MODE_TEAMS.equals(mode)
            ? loc("الفرق المفضلة", "Favorite teams") : loc("المدن والساعات", "Cities & clocks"), 20, NAVY, true);
    title.setGravity(Gravity.CENTER);
    header.addView(NativeUi.heading(this, title, arabic), new LayoutParams(0, -2, 1));
    add = button(loc("إضافة", "Add"));
    // Add stays disabled until setBusy enables it, which requires a loaded session.
    add.setEnabled(false);
    add.setOnClickListener(v -> searchDialog());
    header.addView(add, new LayoutParams(dp(70), dp(44)));
    root.addView(header);

    status = text(loc("جاري تحميل بيانات المنزل…", "Loading Home data…"), 12, MUTED, false);
    status.setPadding(0, dp(6), 0, dp(6));
    root.addView(status);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminate(true);
    root.addView(progress, new LayoutParams(-1, dp(3)));

    listViewport = new ScrollView(this);
    listViewport.setFillViewport(true);
    list = column();
    listViewport.addView(list);
    // Zero height with weight 1 makes the list take whatever height the header, status and
    // progress bar leave.
    root.addView(listViewport, new LayoutParams(-1, 0, 1));
    NativeUi.safeArea(root);
    setContentView(root);
  }

  private void load() {
    setBusy(true);
    executor.execute(() -> {
      SecureMobileStore cache = new SecureMobileStore(this, "session");
      SecureMobileStore.Entry saved = cache.load(System.currentTimeMillis());
      // The cached session is shown first for a fast start. Any parse error is swallowed, and the
      // network request below runs either way.
      if (saved != null) try {
        JSONObject envelope = new JSONObject(saved.json);
        // A cached envelope saved for a different device id is ignored.
        if (store.deviceId().equals(envelope.optString("device"))) {
          JSONObject cached = envelope.getJSONObject("session");
          NativeSyncQueue.get(this).overlaySession(cached);
          runOnUiThread(() -> { session = cached; setBusy(false); render(); });
        }
      } catch (Exception ignored) { }
      try {
        HomeApiClient.Session fresh =
          api.recentBootstrap(store.deviceId(), store.loadMemberToken());
        // A bootstrap that reports not joined is thrown as an error, so it takes the failure path
        // below.
        if (!fresh.joined) throw new HomeApiClient.ApiException("not_joined", 401);
        // The stored token is replaced only when the server returns a non-empty one.
        if (!fresh.memberToken.isEmpty()) store.saveMemberToken(fresh.memberToken);
        runOnUiThread(() -> {
          session = fresh.json;
          NativeSyncQueue.get(this).overlaySession(session);
          setBusy(false);
          render();
        });
      } catch (Exception e) {
        // If a cached session was already rendered, its rows stay on screen and only the status
        // line changes to the error.
        runOnUiThread(() -> { setBusy(false); status.setText(loc(
          "تعذر تحميل البيانات. تحقق من الاتصال.", "Could not load data. Check the connection.")); });
      }
    });
  }

  /**
   * Rows are read from the current session on each call, never kept, so they follow whichever
   * session was rendered last.
   */
  private JSONArray rows() { return HouseholdContent.library(session, MODE_TEAMS.equals(mode)); }
  /**
   * Teams match on a positive id only, so teams with id 0 or no id never count as duplicates.
   * Clocks match on clockKey, whatever fields it compares.
   */
  private boolean contains(JSONArray values, JSONObject item) {
    for (int i = 0; i < values.length(); i++) {
      JSONObject current = values.optJSONObject(i);
      if (current == null) continue;
      if (MODE_TEAMS.equals(mode) && item.optLong("id")>0
          && current.optLong("id") == item.optLong("id")) return true;
      if (MODE_CLOCKS.equals(mode) && clockKey(current).equals(clockKey(item))) return true;
    }
    return false;
  }

  private String clockKey(JSONObject value) { return HouseholdContent.clockKey(value); }

  /**
   * Clears and rebuilds the whole list each time; nothing is updated in place.
   */
  private void render() {
    JSONArray values = rows();
    list.removeAllViews();
    status.setText(values.length() + " " + (MODE_TEAMS.equals(mode)
      ? loc("فرق في المنزل", "teams in Home") : loc("مدن محفوظة", "saved cities")));
    // Clocks mode also appends how many clocks the session has configured on screens.
    if (MODE_CLOCKS.equals(mode)) status.append(" · " +
      HouseholdContent.configured(session, false).length() +
      " " + loc("على الشاشات", "on screens"));
    if (values.length() == 0) list.addView(text(MODE_TEAMS.equals(mode)
      ? loc("أضف الفرق المفضلة مرة واحدة هنا، ثم اختر ما يظهر على كل شاشة.",
            "Add favorite teams once here, then choose what appears on each screen.")
      : loc("أضف المدن مرة واحدة هنا، ثم اختر ساعتين لكل شاشة.",
            "Add cities once here, then choose up to two on each screen."), 14, MUTED, false));

    for (int index = 0; index < values.length(); index++) {
      JSONObject item = values.optJSONObject(index);
      if (item == null) continue;
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(12), dp(6), dp(6), dp(6));
      row.setBackground(round(0xffffffff, dp(14), LINE));
      // Clocks show display_name, then city, then a localized "City" fallback; teams fall back to
      // a localized "Team".
      String value = MODE_TEAMS.equals(mode) ? item.optString("name", loc("فريق", "Team"))
        : item.optString("display_name", item.optString("city", loc("مدينة", "City")));
      LinearLayout labels = column();
      labels.addView(text(value, 16, INK, true));
      String detail = MODE_TEAMS.equals(mode) ? item.optString("country", "")
        : item.optString("timezone", "");
      if (!detail.isEmpty()) labels.addView(text(detail, 13, MUTED, false));
      row.addView(labels, new LayoutParams(0, -2, 1));
      TextView remove = button("×");
      remove.setTextSize(24);
      remove.setContentDescription(loc("إزالة ", "Remove ") + value);
      remove.setTextColor(NativeTheme.ink(this, 0xff911623));
      remove.setOnClickListener(view -> {
        if (busy) return;
        new AlertDialog.Builder(this)
          .setTitle(loc("إزالة من المنزل؟", "Remove from household?"))
          .setMessage(value + "\n" +
            loc("سيُزال أيضاً من الشاشات التي تستخدمه.", "It will also be removed from screens using it."))
          .setNegativeButton(loc("إلغاء", "Cancel"), null)
          // The row is looked up again, since a fresh session may have reordered the rows.
          .setPositiveButton(loc("إزالة", "Remove"), (dialog, which) -> {
            JSONArray now = rows();
            // Each current row is wrapped in a one-element array so contains can test it alone.
            // The first match is removed by its current index; if none matches, nothing happens.
            for (int i = 0; i < now.length(); i++) if (contains(new JSONArray().put(now.optJSONObject(i)), item)) { remove(i); return; }
          })
          .show();
      });
      row.addView(remove, new LayoutParams(dp(48), dp(48)));
      LayoutParams params = new LayoutParams(-1, -2);
      params.topMargin = dp(6);
      list.addView(row, params);
    }
    // Runs after all rows are added so the pagination sees the final list.
    NativeUi.paginateToViewport(list, listViewport, arabic);
  }

  private void searchDialog() {
    if (busy) return;
    LinearLayout dialog = column();
    dialog.setPadding(dp(20), dp(8), dp(20), dp(8));
    dialog.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    dialog.addView(text(MODE_TEAMS.equals(mode) ? loc("اختر الفريق والبلد · حتى 8 فرق",
      "Choose team and country · up to 8 teams") : loc("اختر المدينة والبلد · ساعتان لكل شاشة",
      "Choose city and country · two clocks per screen"), 14, MUTED, false));
    EditText query = new EditText(this);
    query.setSingleLine(true);
    query.setTextSize(16);
    query.setHint(MODE_TEAMS.equals(mode) ? loc("ابحث عن فريق", "Search teams")
      : loc("ابحث عن مدينة", "Search cities"));
    query.setInputType(InputType.TYPE_CLASS_TEXT);
    query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    dialog.addView(query, new LayoutParams(-1, dp(56)));
    ProgressBar searching = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    searching.setIndeterminate(true);
    searching.setVisibility(View.INVISIBLE);
    dialog.addView(searching, new LayoutParams(-1, dp(3)));
    TextView searchStatus = text(loc("ابدأ الكتابة للبحث", "Type to search"), 13, MUTED, false);
    dialog.addView(searchStatus);
    ScrollView resultScroll = new ScrollView(this);
    LinearLayout results = column();
    resultScroll.addView(results);
    dialog.addView(resultScroll, new LayoutParams(-1, dp(260)));

    AlertDialog alert = new AlertDialog.Builder(this)
      .setTitle(MODE_TEAMS.equals(mode) ? loc("إضافة فريق", "Add team") : loc("إضافة مدينة", "Add city"))
      .setView(dialog)
      .setNegativeButton(loc("إغلاق", "Close"), null)
      .setPositiveButton(loc("بحث", "Search"), null)
      .create();
    // Shared by the debounce, the Search button and the keyboard search action, so all three
    // behave the same.
    Runnable search = () -> {
      String value = query.getText().toString().trim();
      // Taking a new generation here means any earlier request still in flight is discarded when
      // it returns.
      int generation = ++searchGeneration;
      // Team queries need at least 3 characters and city queries 2; shorter input clears the
      // results and shows the minimum instead.
      int min = MODE_TEAMS.equals(mode) ? 3 : 2;
      if (value.length() < min) {
        searching.setVisibility(View.INVISIBLE); results.removeAllViews();
        searchStatus.setText(loc("أدخل ", "Enter ") + min + loc(" أحرف على الأقل", " characters or more"));
        return;
      }
      results.removeAllViews();
      searchStatus.setText(loc("جاري البحث…", "Searching…"));
      searching.setVisibility(View.VISIBLE);
      // For example, " Rome " in clocks mode trims and lower-cases to the key "clocks|rome", so
      // "ROME" reuses the same entry.
      String cacheKey = mode + "|" + value.toLowerCase(Locale.ROOT);
      JSONArray cached = searchCache.get(cacheKey);
      // A cache hit is shown at once with no network call.
      if (cached != null) {
        searching.setVisibility(View.INVISIBLE);
        renderSearchResults(cached, results, searchStatus, alert);
        return;
      }
      executor.execute(() -> {
        try {
          JSONArray found = api.discover(store.deviceId(), store.loadMemberToken(),
            MODE_TEAMS.equals(mode) ? "team" : "location", value, arabic ? "ar" : "en");
          runOnUiThread(() -> {
            // Ignore results of a superseded search or a closed dialog.
            if (isFinishing() || isDestroyed() || generation != searchGeneration
                || !alert.isShowing()) return;
            // Results are cached only after the staleness check above, so superseded searches
            // never fill the cache.
            if (searchCache.size() >= 16) searchCache.clear();
            searchCache.put(cacheKey, found);
            searching.setVisibility(View.INVISIBLE);
            renderSearchResults(found, results, searchStatus, alert);
          });
        } catch (Exception e) {
          runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || generation != searchGeneration
                || !alert.isShowing()) return;
            searching.setVisibility(View.INVISIBLE);
            searchStatus.setText(loc("تعذر البحث. اضغط بحث لإعادة المحاولة.",
              "Search failed. Tap Search to retry."));
          });
        }
      });
    };
    // Each keystroke invalidates the current search and restarts a 400 ms timer, so a search runs
    // only after typing pauses.
    query.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        searchGeneration++;
        searchHandler.removeCallbacksAndMessages(null);
        searchHandler.postDelayed(search, 400);
      }
      public void afterTextChanged(Editable s) {}
    });
    // Dismissing the dialog invalidates pending and in-flight searches; their results then fail
    // the isShowing and generation checks.
    alert.setOnDismissListener(d -> {
      searchGeneration++;
      searchHandler.removeCallbacksAndMessages(null);
    });
    alert.setOnShowListener(d -> {
      // The listener is replaced after show, because an AlertDialog button would otherwise dismiss
      // the dialog; this way Search keeps it open and runs a search.
      alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        searchHandler.removeCallbacksAndMessages(null); search.run();
      });
      query.setOnEditorActionListener((view, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          searchHandler.removeCallbacksAndMessages(null); search.run(); return true;
        }
        return false;
      });
    });
    alert.show();
  }

  private void renderSearchResults(
      JSONArray found, LinearLayout results, TextView searchStatus, AlertDialog alert) {
    results.removeAllViews();
    searchStatus.setText(found.length() == 0 ? loc("لا توجد نتائج. جرّب اسماً آخر.",
      "No results. Try another name.") : found.length() + " " + loc("نتائج", "results"));
    for (int i = 0; i < found.length(); i++) {
      JSONObject value = found.optJSONObject(i);
      if (value == null) continue;
      // Rows are checked against the session as it is now, so items already in the household are
      // marked "Added" and disabled.
      boolean present = contains(rows(), value);
      String admin = MODE_TEAMS.equals(mode) ? "" : value.optString("admin","");
      TextView row = button((MODE_TEAMS.equals(mode) ? value.optString("name","") : value.optString("city",""))
        + "\n" + value.optString("country","") + (admin.isEmpty() ? "" : " · " + admin) +
        (present ? " · " + loc("مضاف", "Added") : ""));
      row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      row.setPadding(dp(12), dp(10), dp(12), dp(10));
      row.setMinHeight(dp(64));
      row.setEnabled(!present);
      // The dialog closes before add runs; add still refuses the item if loading is in progress.
      row.setOnClickListener(v -> { alert.dismiss(); add(value); });
      results.addView(row, new LayoutParams(-1, -2));
    }
  }

  private void add(JSONObject item) {
    if (item == null || busy) return;
    JSONArray current = rows();
    Toast toast;
    if (contains(current, item)) {
      toast = Toast.makeText(this, loc("موجود مسبقاً.", "Already added."), Toast.LENGTH_SHORT);
    } else if (current.length() >= 8) {
      toast = Toast.makeText(this, loc("تم الوصول إلى الحد الأقصى.", "Maximum reached."), Toast.LENGTH_SHORT);
    } else try {
      // Both the list and the item are copied through a string round trip, so the session's own
      // arrays are never edited here.
      JSONArray next = new JSONArray(current.toString());
      JSONObject clone = new JSONObject(item.toString());
      // A clock with no display_name gets the city, or the country if there is no city.
      if (MODE_CLOCKS.equals(mode) && clone.optString("display_name", "").isEmpty())
        clone.put("display_name", clone.optString("city", clone.optString("country", "")));
      next.put(clone);
      // On success there is no toast; an exception from persist lands in the catch below and shows
      // the failure toast.
      persist(next, null);
      return;
    } catch (Exception e) {
      toast = Toast.makeText(this, loc("تعذر إضافة العنصر.", "Could not add item."), Toast.LENGTH_LONG);
    }
    toast.show();
  }

  /**
   * If the index is out of range, removed is null and persist skips the screen cleanup.
   */
  private void remove(int index) {
    if (busy) return;
    try {
      JSONArray current = rows();
      JSONArray next = new JSONArray(); JSONObject removed = current.optJSONObject(index);
      for (int i = 0; i < current.length(); i++)
        if (i != index && current.optJSONObject(i) != null)
          next.put(new JSONObject(current.optJSONObject(i).toString()));
      persist(next, removed);
    } catch (Exception e) {
      Toast.makeText(this, loc("تعذر حذف العنصر.", "Could not remove item."),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the changed list is sent under favoriteTeams or extraClocks. Screens are added only when
   * an item is removed and some screen uses it.
   */
  private void persist(JSONArray values, JSONObject removed) throws Exception {
    JSONObject body = new JSONObject().put(
      MODE_TEAMS.equals(mode) ? "favoriteTeams" : "extraClocks", values);
    JSONArray screens = new JSONArray(), snapshots = new JSONArray();
    JSONArray current = session.optJSONArray("screens");
    for (int i = 0; removed != null && current != null && i < current.length(); i++) {
      // Pending queued edits are overlaid first, and a deep copy is edited, so base stays the
      // untouched snapshot of the screen.
      JSONObject base = NativeSyncQueue.get(this).overlay(current.getJSONObject(i));
      JSONObject overlaid = new JSONObject(base.toString());
      JSONObject config = overlaid.optJSONObject("config");
      if (config == null) continue;
      if (MODE_TEAMS.equals(mode)) {
        // Teams are stored under config.sports.teams and clocks under config.extra_clocks; a
        // screen without that branch is skipped.
        config = config.optJSONObject("sports"); if (config == null) continue;
      }
      String key = MODE_TEAMS.equals(mode) ? "teams" : "extra_clocks";
      JSONArray existing = config.optJSONArray(key), next = new JSONArray();
      boolean changed = false;
      for (int j = 0; existing != null && j < existing.length(); j++) {
        JSONObject candidate = existing.optJSONObject(j);
        if (candidate == null) continue;
        boolean matches = MODE_TEAMS.equals(mode)
          ? candidate.optLong("id") == removed.optLong("id")
          : clockKey(candidate).equals(clockKey(removed));
        if (matches) changed = true; else next.put(candidate);
      }
      // Only screens that actually contained the item are queued, each with its edited copy and
      // its pre-edit snapshot at the same position.
      if (changed) {
        config.put(key, next); screens.put(overlaid); snapshots.put(base);
      }
    }
    NativeSyncQueue.get(this).enqueueSettings(body, screens, snapshots);
    // The queue is overlaid on the session again before rendering. RESULT_OK tells the calling
    // screen that the household may have changed.
    NativeSyncQueue.get(this).overlaySession(session); setResult(RESULT_OK); render();
  }

  private void setBusy(boolean value) {
    busy = value;
    if (progress != null) progress.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    // Add is enabled only when nothing is loading and a session exists, so a failed first load
    // leaves it disabled.
    if (add != null) add.setEnabled(!value && session != null);
  }
  private LinearLayout column(){LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);return layout;}
  private TextView button(String value){TextView view=text(value,13,NAVY,true);view.setGravity(Gravity.CENTER);view.setPadding(dp(10),0,dp(10),0);NativeUi.button(view, 0xffffffff, LINE, dp(12));return view;}
  /**
   * Sizes below 13 are raised to 13; for example, the size-12 status line is drawn at 13.
   */
  private TextView text(String value,float size,int color,boolean bold){TextView view=new TextView(this);view.setText(value);view.setTextSize(Math.max(13,size));view.setTextColor(NativeTheme.ink(this, color));NativeUi.typeface(view,bold);view.setTextDirection(arabic?View.TEXT_DIRECTION_RTL:View.TEXT_DIRECTION_LTR);return view;}
  private GradientDrawable round(int fill,float radius,int stroke){GradientDrawable drawable=new GradientDrawable();drawable.setColor(NativeTheme.surface(this, fill));drawable.setCornerRadius(radius);drawable.setStroke(dp(1),stroke);return drawable;}
  /**
   * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(16) gives 44.
   */
  private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
  private String loc(String ar,String en){return arabic?ar:en;}
}
