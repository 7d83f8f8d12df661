/*
 * Shows a household's upcoming events and lets the user add, edit or delete them, sending each
 * change as a whole new state tagged with the revision it was based on. Network calls run on a
 * single background thread, and results come back through onUi. A load fills session, and only
 * then are events drawn and the editor allowed. The saving flag locks every entry point while a
 * sync is in flight. On a 409 conflict the session is fetched again, and the editor stays open so
 * the user can save again. An open draft survives activity recreation through the instance state
 * bundle.
 */
package com.meldatix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Family calendar with revision-checked saves. */
public final class NativeCalendarActivity extends Activity {
  private static final int NAVY = Color.rgb(23, 50, 77);
  private static final int INK = Color.rgb(23, 43, 58);
  private static final int MUTED = Color.rgb(92, 105, 126);
  /**
   * A single thread runs bootstrap and sync calls one at a time, in the order they were submitted.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private HomeApiClient api;
  private NativeSessionStore sessionStore;
  /**
   * Last bootstrap payload, read for "state", "revision" and "household_name". It stays null until
   * the first load succeeds, so renderEvents and persist must not run before then.
   */
  private JSONObject session;
  private boolean arabic;
  /**
   * True between persist starting a sync and its result arriving. openEditor, saveDraft and
   * confirmDelete return early while it is set.
   */
  private boolean saving;
  private LinearLayout list;
  private TextView status;
  private TextView addButton;
  private AlertDialog editor;
  private EditText titleInput;
  private EditText locationInput;
  private TextView dateButton;
  private TextView timeButton;
  private CheckBox allDay;
  private Spinner category;
  /**
   * Working copy of the event in the editor. Cancel, dismissal by back or outside tap, and a
   * successful save set it to null, so onSaveInstanceState stores nothing for a closed editor.
   */
  private JSONObject draft;
  private TextView editorStatus;
  /**
   * Set when a draft came back from saved state. The editor is reopened only after load succeeds,
   * because saving needs session.
   */
  private boolean restoreEditor;

  @Override protected void onCreate(Bundle state) {
    NativeTheme.apply(this); super.onCreate(state);
    api = new HomeApiClient();
    sessionStore = new NativeSessionStore(this);
    // Every language value other than exactly "en" selects Arabic text and right-to-left layout.
    arabic = !"en".equals(sessionStore.language());
    try {
      // A draft that cannot be parsed is ignored, so the page opens without an editor.
      String saved = state == null ? null : state.getString("calendar_draft");
      if (saved != null) { draft = new JSONObject(saved); restoreEditor = true; }
    } catch (Exception ignored) {}
    buildPage(); load();
  }

  private void buildPage() {
    LinearLayout root = column(); root.setPadding(dp(16), dp(10), dp(16), dp(12));
    root.setBackgroundColor(NativeTheme.surface(this, Color.rgb(244, 247, 250)));
    root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
    TextView back = button(arabic ? "رجوع ›" : "‹ Back");
    back.setOnClickListener(v -> finish());
    top.addView(back, new LinearLayout.LayoutParams(dp(64), dp(44)));
    TextView title = text(t("تقويم الأسرة", "Family calendar"), 19, NAVY); title.setGravity(Gravity.CENTER);
    top.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
    // Add stays disabled until renderEvents runs, which only happens after a successful load.
    addButton = button(t("إضافة", "Add")); addButton.setEnabled(false);
    addButton.setOnClickListener(v -> openEditor(null));
    top.addView(addButton, new LinearLayout.LayoutParams(dp(64), dp(44)));
    root.addView(top);
    status = text(t("جارٍ التجهيز…", "Preparing…"), 13, MUTED);
    status.setPadding(0, dp(12), 0, dp(12)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    ScrollView scroll = new ScrollView(this); list = column(); scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    NativeUi.safeArea(root); setContentView(root);
  }

  private void load() {
    executor.execute(() -> {
      try {
        HomeApiClient.Session fresh = api.bootstrap(sessionStore.deviceId(), sessionStore.loadMemberToken());
        // Not being joined is thrown into the same catch as network errors, so the user sees the
        // retry UI either way.
        if (!fresh.joined) throw new HomeApiClient.ApiException("not_joined", 401);
        // The stored token is replaced only when the server returned a non-empty one.
        if (!fresh.memberToken.isEmpty()) sessionStore.saveMemberToken(fresh.memberToken);
        // renderEvents runs before the restored editor opens, so the list is behind the dialog
        // when it appears.
        onUi(() -> { session = fresh.json; renderEvents(); if (restoreEditor && draft != null) { restoreEditor = false; openEditor(draft); } });
      } catch (Exception ignored) {
        onUi(() -> {
          status.setText(t("تعذر تحميل التقويم. تحقق من الاتصال.", "Could not load the calendar. Check your connection."));
          list.removeAllViews(); TextView retry = button(t("إعادة المحاولة", "Retry"));
          // The retry button disables itself so repeated taps cannot queue several loads.
          retry.setOnClickListener(v -> { retry.setEnabled(false); load(); });
          list.addView(retry, rowParams());
        });
      }
    });
  }

  private void renderEvents() {
    addButton.setEnabled(!saving);
    // Events come from NativeCalendarData.upcoming, given the "state" object and today's local
    // date as yyyy-MM-dd.
    List<JSONObject> events = NativeCalendarData.upcoming(session.optJSONObject("state"), today());
    String householdName = session.optString("household_name", "");
    // For example, a household name "Home" and three events give "Home · 3 upcoming events".
    status.setText(householdName + " · " + events.size() + " " + t("مواعيد قادمة", "upcoming events"));
    list.removeAllViews();
    if (events.isEmpty()) list.addView(text(t("لا توجد مواعيد قادمة. أضف موعداً ليظهر على شاشات المنزل المفعّلة.", "No upcoming events. Add an event to show it on your enabled home screens."), 15, MUTED));
    for (JSONObject entry : events) {
      LinearLayout card = column(); card.setPadding(dp(12), dp(12), dp(12), dp(10));
      card.setBackgroundColor(NativeTheme.surface(this, Color.WHITE));
      String time = entry.optString("time", "");
      // An event counts as all day if its flag is set or its time is empty. So allDay false with
      // time "" still shows "All day", and the editor uses the same rule.
      card.addView(text(entry.optString("date", "") + " · " + (entry.optBoolean("allDay", false) || time.isEmpty() ? t("طوال اليوم", "All day") : time), 13, NAVY));
      TextView name = text(entry.optString("title", ""), 17, INK); name.setPadding(0, dp(5), 0, dp(4)); card.addView(name);
      String where = entry.optString("location", ""); if (!where.isEmpty()) card.addView(text(where, 13, MUTED));
      LinearLayout row = new LinearLayout(this); TextView edit = button(t("تعديل", "Edit"));
      edit.setOnClickListener(v -> openEditor(entry));
      TextView delete = button(t("حذف", "Delete")); delete.setTextColor(NativeTheme.ink(this, Color.rgb(145, 22, 35)));
      delete.setOnClickListener(v -> confirmDelete(entry));
      // Rows are rebuilt on every render, so these states follow saving as it was at render time.
      edit.setEnabled(!saving); delete.setEnabled(!saving);
      row.addView(edit, new LinearLayout.LayoutParams(0, dp(44), 1)); row.addView(delete, new LinearLayout.LayoutParams(0, dp(44), 1));
      card.addView(row, rowParams()); list.addView(card, rowParams());
    }
    NativeUi.paginate(list, 2, arabic);
  }

  /**
   * A new event gets a random UUID, today's date, no time, all day, and category "family". An
   * existing event is deep-copied through its JSON text, so edits never change the list's object
   * until a save succeeds.
   */
  private void openEditor(JSONObject source) {
    if (saving) return;
    try { draft = source == null ? new JSONObject().put("id", UUID.randomUUID().toString()).put("date", today()).put("time", "").put("allDay", true).put("category", "family") : new JSONObject(source.toString()); }
    catch (Exception ignored) { return; }
    LinearLayout form = column(); form.setPadding(dp(18), 0, dp(18), 0); form.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    titleInput = input(draft.optString("title", "")); field(form, t("العنوان", "Title"), titleInput);
    dateButton = button(draft.optString("date", today())); field(form, t("التاريخ", "Date"), dateButton);
    dateButton.setOnClickListener(v -> pickDate());
    allDay = new CheckBox(this); allDay.setText(t("طوال اليوم", "All day")); allDay.setTextColor(NativeTheme.ink(this, INK));
    allDay.setButtonTintList(ColorStateList.valueOf(NAVY)); allDay.setMinHeight(dp(48));
    allDay.setChecked(draft.optBoolean("allDay", false) || draft.optString("time", "").isEmpty()); form.addView(allDay);
    // With no stored time the button starts at 09:00. It is hidden while All day is checked, and
    // captureDraft then saves an empty time.
    timeButton = button(draft.optString("time", "").isEmpty() ? "09:00" : draft.optString("time")); timeButton.setVisibility(allDay.isChecked() ? View.GONE : View.VISIBLE);
    timeButton.setContentDescription(t("اختيار الوقت", "Choose time")); form.addView(timeButton, new LinearLayout.LayoutParams(-1, dp(48)));
    allDay.setOnCheckedChangeListener((v, checked) -> timeButton.setVisibility(checked ? View.GONE : View.VISIBLE));
    // The picker is seeded from the button's HH:mm text. If the text does not split into two
    // parts, or a part is not a number, it falls back to 9 and 0.
    timeButton.setOnClickListener(v -> { String[] p = timeButton.getText().toString().split(":"); new TimePickerDialog(this, (picker, hour, minute) -> timeButton.setText(String.format(Locale.US, "%02d:%02d", hour, minute)), p.length == 2 ? number(p[0], 9) : 9, p.length == 2 ? number(p[1], 0) : 0, true).show(); });
    // Label order must match NativeCalendarData.CATEGORIES, because the spinner position is used
    // to index that array in both directions.
    category = new Spinner(this); String[] labels = arabic ? new String[]{"العائلة", "المدرسة", "موعد", "أخرى"} : new String[]{"Family", "School", "Appointment", "Other"};
    category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
    // An unknown or missing category matches nothing and leaves the spinner on its first entry.
    for (int i = 0; i < NativeCalendarData.CATEGORIES.length; i++) if (NativeCalendarData.CATEGORIES[i].equals(draft.optString("category"))) category.setSelection(i);
    field(form, t("الفئة", "Category"), category);
    locationInput = input(draft.optString("location", "")); field(form, t("المكان (اختياري)", "Location (optional)"), locationInput);
    editorStatus = text("", 13, Color.rgb(145, 22, 35)); editorStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); form.addView(editorStatus);
    ScrollView formScroll = new ScrollView(this); formScroll.addView(form);
    editor = new AlertDialog.Builder(this).setTitle(t("موعد الأسرة", "Family event")).setView(formScroll)
      .setNegativeButton(t("إلغاء", "Cancel"), (d, i) -> draft = null).setPositiveButton(t("حفظ", "Save"), null).create();
    editor.setOnCancelListener(d -> draft = null);
    editor.setOnShowListener(d -> { editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> saveDraft()); if (editor.getWindow() != null) editor.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); });
    editor.show();
  }

  /**
   * Opens the date picker at the date on the button, or today if that text is not a valid date.
   * The picker's lowest date is set to local midnight today, so past days cannot be picked.
   */
  private void pickDate() {
    java.util.Calendar seed = java.util.Calendar.getInstance(); String current = dateButton.getText().toString();
    // Calendar months start at zero, so a month of "03" becomes 2 here. The listener adds 1 back
    // when writing the text.
    if (NativeCalendarData.validDate(current)) { String[] p = current.split("-"); seed.set(number(p[0], seed.get(java.util.Calendar.YEAR)), number(p[1], 1) - 1, number(p[2], 1)); }
    DatePickerDialog picker = new DatePickerDialog(this, (v, year, month, day) -> dateButton.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)), seed.get(java.util.Calendar.YEAR), seed.get(java.util.Calendar.MONTH), seed.get(java.util.Calendar.DAY_OF_MONTH));
    java.util.Calendar minimum = java.util.Calendar.getInstance(); minimum.set(java.util.Calendar.HOUR_OF_DAY, 0); minimum.set(java.util.Calendar.MINUTE, 0); minimum.set(java.util.Calendar.SECOND, 0); minimum.set(java.util.Calendar.MILLISECOND, 0);
    picker.getDatePicker().setMinDate(minimum.getTimeInMillis()); picker.show();
  }

  /**
   * Copies the current control values into draft. Title and location are trimmed, and time is
   * blank when All day is checked. deleted is reset to false, so saving an entry clears any
   * earlier deleted flag.
   */
  private void captureDraft() throws Exception {
    draft.put("title", titleInput.getText().toString().trim()); draft.put("date", dateButton.getText().toString());
    draft.put("time", allDay.isChecked() ? "" : timeButton.getText().toString()); draft.put("allDay", allDay.isChecked());
    draft.put("category", NativeCalendarData.CATEGORIES[category.getSelectedItemPosition()]); draft.put("location", locationInput.getText().toString().trim()); draft.put("deleted", false);
  }

  private void saveDraft() {
    if (saving) return;
    try {
      captureDraft();
      if (draft.optString("title").isEmpty()) { titleInput.setError(t("أدخل عنواناً", "Enter a title")); return; }
      // A string comparison works as a date check because yyyy-MM-dd is fixed-width and
      // zero-padded, so text order equals date order. Any date before today is rejected even if it
      // was saved earlier.
      if (!NativeCalendarData.validDate(draft.optString("date")) || draft.optString("date").compareTo(today()) < 0) { editorStatus.setText(t("اختر اليوم أو تاريخاً لاحقاً.", "Choose today or a future date.")); return; }
      persist(draft, false);
    } catch (Exception ignored) { editorStatus.setText(t("تحقق من بيانات الموعد.", "Check the event details.")); }
  }

  /**
   * Asks before deleting. A delete is sent as a copy of the event with deleted set to true, not by
   * removing it here, and deleteMode only changes the toast text.
   */
  private void confirmDelete(JSONObject entry) {
    if (saving) return;
    new AlertDialog.Builder(this).setTitle(t("حذف الموعد؟", "Delete event?")).setMessage(entry.optString("title", ""))
      .setNegativeButton(t("إلغاء", "Cancel"), null)
      .setPositiveButton(t("حذف", "Delete"), (d, i) -> { try { persist(new JSONObject(entry.toString()).put("deleted", true), true); } catch (Exception ignored) { showFailure(false); } }).show();
  }

  /**
   * Stamps updatedAt in UTC with milliseconds, builds the next state, and captures the base
   * revision, all before calling the network. The server checks that revision. On success the
   * local state becomes nextState with the returned revision. On 409 the session is fetched again.
   * Other failures keep the old session and show a connection message.
   */
  private void persist(JSONObject event, boolean deleteMode) throws Exception {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC")); JSONObject saved = new JSONObject(event.toString()).put("updatedAt", format.format(new Date()));
    JSONObject nextState = NativeCalendarData.withEvent(session.optJSONObject("state"), saved); int baseRevision = session.optInt("revision", 0);
    setSaving(true);
    executor.execute(() -> {
      try {
        JSONObject response = api.syncState(sessionStore.deviceId(), sessionStore.loadMemberToken(), baseRevision, nextState);
        onUi(() -> {
          // If the response lacks an integer revision, the code returns before dismissing the
          // editor, so the draft stays open with a failure message.
          try { session.put("state", nextState).put("revision", response.getInt("revision")); }
          catch (Exception ignored) { setSaving(false); showFailure(false); return; }
          // RESULT_OK tells the calling activity that household data changed.
          setResult(RESULT_OK); setSaving(false); if (editor != null && editor.isShowing()) editor.dismiss(); draft = null; renderEvents();
          Toast.makeText(this, deleteMode ? t("تم حذف الموعد.", "Event deleted.") : t("تم حفظ الموعد.", "Event saved."), Toast.LENGTH_SHORT).show();
        });
      } catch (Exception failure) {
        boolean conflict = failure instanceof HomeApiClient.ApiException && ((HomeApiClient.ApiException) failure).statusCode == 409;
        JSONObject conflictSession = null;
        // A failed refetch is ignored, and the old session with its old revision stays.
        if (conflict) { try { conflictSession = api.bootstrap(sessionStore.deviceId(), sessionStore.loadMemberToken()).json; } catch (Exception ignored) {} }
        final JSONObject finalConflictSession = conflictSession;
        // A refetched session is used only if it has a state object, so renderEvents never gets a
        // payload without events.
        onUi(() -> { if (finalConflictSession != null && finalConflictSession.optJSONObject("state") != null) session = finalConflictSession; setSaving(false); renderEvents(); showFailure(conflict); });
      }
    });
  }

  /**
   * Besides setting the flag, locks every editor control and makes the dialog non-cancelable while
   * a sync runs. This way the draft cannot be discarded or changed before the result arrives.
   */
  private void setSaving(boolean value) {
    saving = value; addButton.setEnabled(!value);
    if (editor != null && editor.isShowing()) {
      editor.setCancelable(!value);
      titleInput.setEnabled(!value); locationInput.setEnabled(!value); allDay.setEnabled(!value); category.setEnabled(!value);
      dateButton.setEnabled(!value); timeButton.setEnabled(!value); editor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!value); editor.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!value);
      editorStatus.setText(value ? t("جارٍ الحفظ…", "Saving…") : "");
    }
  }

  /**
   * Shows the message in the editor when it is open, otherwise in the page status line.
   */
  private void showFailure(boolean conflict) {
    String message = conflict
      ? t("تغيّرت بيانات المنزل. راجع الموعد ثم أعد الحفظ.", "Home data changed. Review the event, then save again.")
      : t("تعذر تأكيد الحفظ. تحقق من الاتصال ثم أعد المحاولة.", "Could not confirm the save. Check your connection and retry.");
    if (editor != null && editor.isShowing()) editorStatus.setText(message); else status.setText(message);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    // Reads the controls again first, so edits not yet saved are stored, not only the state when
    // the editor opened.
    if (editor != null && editor.isShowing() && draft != null) try { captureDraft(); outState.putString("calendar_draft", draft.toString()); } catch (Exception ignored) {}
    super.onSaveInstanceState(outState);
  }
  /**
   * shutdownNow interrupts a pending call. Any UI update it still posts is dropped by the guard in
   * onUi.
   */
  @Override protected void onDestroy() { executor.shutdownNow(); if (editor != null) editor.dismiss(); super.onDestroy(); }
  /**
   * Skips UI updates that arrive after the activity started finishing, so they do not touch views
   * that are going away.
   */
  private void onUi(Runnable action) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) action.run(); }); }
  /**
   * Uses the device's local time zone, unlike the UTC updatedAt stamp.
   */
  private String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }
  private int number(String value, int fallback) { try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; } }
  private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  private LinearLayout.LayoutParams rowParams() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8); return params; }
  private void field(LinearLayout layout, String label, View control) { TextView labelView = text(label, 13, MUTED); labelView.setPadding(0, dp(10), 0, dp(4)); layout.addView(labelView); layout.addView(control, new LinearLayout.LayoutParams(-1, dp(48))); }
  /**
   * Inputs are single-line and limited to 100 characters.
   */
  private EditText input(String value) { EditText edit = new EditText(this); edit.setSingleLine(true); edit.setTextSize(16); edit.setTextColor(NativeTheme.ink(this, INK)); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); edit.setText(value); return edit; }
  private TextView button(String text) { TextView view = text(text, 14, NAVY); view.setMinHeight(dp(44)); view.setGravity(Gravity.CENTER); NativeUi.button(view, Color.WHITE, Color.rgb(213, 222, 232), dp(8)); return view; }
  /**
   * Text size is never below 13, so a smaller request is raised to 13.
   */
  private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextColor(NativeTheme.ink(this, color)); view.setTextSize(Math.max(13, size)); NativeUi.typeface(view, false); view.setTextDirection(arabic ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR); return view; }
  private String t(String ar, String en) { return arabic ? ar : en; }
  /**
   * Rounds to the nearest pixel. For example, 16 dp at a density of 2.75 is 44 pixels.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
