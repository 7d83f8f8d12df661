/*
 * Runs a full-screen home display. It registers the device with a server, shows a pairing code and
 * QR until a phone pairs it, then polls for a display model that a dashboard view renders while a
 * small pool loads its images. refreshPairingState runs on a single scheduled executor and
 * schedules its next run in its finally block, with a delay chosen by the outcome. Background work
 * reaches the views only through mainHandler, and each posted block first checks destroyed. A
 * successful sync is cached, so a restart or a network failure can show the last model offline
 * with a badge until the cache stops being fresh.
 */
package com.meldatix.home;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class NativeDisplayActivity extends ComponentActivity {
    /**
     * The pairing QR encodes this prefix followed by the six-digit code; see pairingQrBitmap.
     */
    private static final String PAIR_QR_PREFIX = "https://home.pairing.example/pair?code=";
    /**
     * Colours shared by every view built here. CARD and INK pair for the light pairing card, and
     * CYAN marks focus and progress.
     */
    private static final int BG = Color.rgb(13, 17, 24);
    private static final int PANEL = Color.rgb(25, 32, 43);
    private static final int CARD = Color.rgb(247, 249, 252);
    private static final int INK = Color.rgb(16, 25, 40);
    private static final int MUTED = Color.rgb(157, 170, 190);
    private static final int CYAN = Color.rgb(0, 239, 246);
    /**
     * Executor and image threads route every view change through this handler so it runs on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each URL handed to the image pool for the current model, so a repeated poll does not fetch
     * it again. A failed load removes its URL so a later poll retries it. After each sync,
     * retainAll drops URLs the new model no longer uses.
     */
    private final Set<String> imageRequests = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * URLs of the first model that must load or fail before the dashboard is revealed. Only
     * main-thread code touches this plain HashSet.
     */
    private final Set<String> initialImageRequests = new HashSet<>();
    /**
     * Posted with a 2.5 s timeout and also run early once every initial image settles. The paired
     * check stops a queued reveal from showing a dashboard that has since been cleared.
     */
    private final Runnable revealDisplay = () -> { if (!this.destroyed && this.paired) showDisplay(); };
    /**
     * Failure delay in seconds. Each failure case in refreshPairingState doubles and clamps it,
     * and only a successful registration resets it to 5.
     */
    private long registrationBackoffSeconds = 5L;
    private FrameLayout root;
    private ScheduledExecutorService executor;
    private ExecutorService imageExecutor;
    private TextView preparationStatus;
    private LinearLayout preparationView;
    private LinearLayout pairingView;
    private ImageView pairingQrView;
    private TextView pairingCodeView;
    private TextView pairingStatusView;
    private LinearLayout recoveryView;
    private TextView recoveryStatusView;
    private LinearLayout settingsNavigation;
    private LinearLayout settingsBody;
    /**
     * Settings page shown in the body: 0 lists designs and 2 lists display actions. Indexes 1 and
     * 3 open other activities, so renderSettings turns them back into 0.
     */
    private int settingsPage;
    private NativeTvDashboardView dashboardView;
    private JSONObject lastDisplayModel;
    private HomeApiClient apiClient;
    private SecureTokenStore tokenStore;
    private SecureDisplayCache displayCache;
    private BroadcastReceiver appChanges;
    private BroadcastReceiver screenOnReceiver;
    private LayoutProfile profile;
    /**
     * These flags are written on the executor and read on the main thread, or the reverse, hence
     * volatile.
     */
    private volatile boolean paired;
    private volatile boolean cacheExpired;
    /**
     * In-memory copy of the token. currentToken fills it from tokenStore on first use, and
     * clearing it forces a reload or a new registration.
     */
    private volatile String sessionToken;
    private volatile boolean destroyed;
    /**
     * Becomes true once the dashboard is shown, from showDisplay or an offline restore.
     * clearDisplay sets it back to false.
     */
    private volatile boolean displayReady;
    /**
     * True while cached data is shown after a failure. It is also passed to the image loader and
     * to the About screen.
     */
    private volatile boolean offlineMode;
    private TextView offlineBadge;
    private volatile long lastSuccessfulSyncAt;
    private boolean arabic;
    private String settingsLanguage = AppLanguage.device();
    /**
     * Key for the per-screen design preference. It is empty until a payload carrying screen.id
     * arrives.
     */
    private String screenId = "";
    /**
     * clearDisplay increments this, so image results queued under an older model are dropped on
     * arrival.
     */
    private int contentGeneration;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from the device language. A language in the server's config later replaces it
        // through updateDisplayMetadata.
        arabic = "ar".equals(settingsLanguage);
        profile = DeviceProfileResolver.resolveDisplay(this);
        tokenStore = new SecureTokenStore(this);
        displayCache = new SecureDisplayCache(this);
        apiClient = new HomeApiClient();
        // Back is handled in order. An open settings panel closes first. Otherwise the dashboard
        // may dismiss its own prayer or Wi-Fi overlay. A TV then opens settings instead of
        // leaving, and any other case finishes the activity.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        if (recoveryView != null && recoveryView.getVisibility() == View.VISIBLE) {
                            recoveryView.setVisibility(View.GONE);
                            if (displayReady) dashboardView.requestFocus();
                            return;
                        }
                        if (dashboardView != null
                                && dashboardView.getVisibility() == View.VISIBLE) {
                            if (dashboardView.dismissPrayerFocus()
                                    || dashboardView.dismissWifiOverlay()) return;
                            if (isTvSurface()) {
                                if (recoveryView != null
                                        && recoveryView.getVisibility() == View.VISIBLE) {
                                    recoveryView.setVisibility(View.GONE);
                                } else {
                                    showRecoveryOptions(translate("خيارات الشاشة", "Display options"));
                                }
                                return;
                            }
                        }
                        finish();
                    }
                });
        // The display is meant to stay lit; this flag holds only while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enableImmersiveMode();
        // Views are added in a fixed order, and FrameLayout draws later children on top. The
        // dashboard is therefore at the bottom and preparation covers it when it starts; the
        // offline badge and the touch-screen buttons come last and stay above the screens.
        root = new FrameLayout(this); root.setBackgroundColor(BG); setContentView(root);
        buildDashboardView();
        buildPairingView();
        buildPreparationView();
        buildRecoveryView();
        addOfflineBadge();
        if (DeviceProfileResolver.supportsDisplayMode(this) && !isTvSurface()) {
            addManagementButton();
        }
        // A TV reaches the display options with Back or Menu; a touch screen needs this button.
        if (!isTvSurface()) addPairReconnectButton();
        // The single thread runs network polls one after another, so polls never overlap each
        // other. Images use a separate two-thread pool, so slow downloads do not delay polls.
        executor = Executors.newSingleThreadScheduledExecutor();
        imageExecutor = Executors.newFixedThreadPool(2);
        // Shows a fresh cached model at once, before the first network call, when a stored token
        // exists. Without a token nothing is restored.
        restoreOfflineDisplayIfAvailable();
        // Starts the poll loop. Each run schedules the next through schedulePairing.
        executor.execute(this::refreshPairingState);
        registerTvWakeReceiver();
    }

    /**
     * Only on a TV, and only once, this listens for the screen turning on. After 1.5 s it brings
     * this task to the front if the wake setting is still on, and records the outcome.
     */
    private void registerTvWakeReceiver() {
        if (!isTvSurface() || screenOnReceiver != null) return;
        screenOnReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent == null || !Intent.ACTION_SCREEN_ON.equals(intent.getAction())
                        || destroyed) return;
                // The policy decides from device type, the saved wake setting and whether the
                // activity is alive. A false answer leaves the wake event ignored.
                if (!TvStartupPolicy.resumeOnWake(
                        DeviceProfileResolver.isTelevision(context), TvStartupSettings.wakeEnabled(context),
                        !destroyed)) return;
                mainHandler.postDelayed(() -> { if (!destroyed) {
                    // The setting is read again after the delay, because it may have been switched
                    // off during the 1.5 s.
                    if (!TvStartupSettings.wakeEnabled(NativeDisplayActivity.this)) return;
                    TvStartupSettings.record(NativeDisplayActivity.this, "wake", "requested");
                    try {
                        ActivityManager manager = (ActivityManager) getSystemService(
                                Context.ACTIVITY_SERVICE);
                        if (manager == null) return;
                        // confirmStartupIntent carries this attempt id forward and confirms it 3 s
                        // later, but only if this window then has focus.
                        String attempt = TvStartupSettings.beginRequest(NativeDisplayActivity.this, "wake");
                        manager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                        confirmStartupIntent(new Intent().putExtra(
                                TvStartupSettings.EXTRA_ATTEMPT, attempt));
                    } catch (RuntimeException error) {
                        TvStartupSettings.record(NativeDisplayActivity.this, "wake", "rejected");
                    }
                } }, 1500L);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // From Android 13 a runtime receiver must declare whether it is exported. Older versions
        // lack that overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenOnReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else registerReceiver(screenOnReceiver, filter);
    }

    /**
     * Builds the full-screen splash with status text and an indeterminate bar. It is added after
     * the pairing view, so it covers that view while both are visible.
     */
    private void buildPreparationView() {
        preparationView = new LinearLayout(this);
        preparationView.setOrientation(LinearLayout.VERTICAL);
        preparationView.setGravity(Gravity.CENTER);
        preparationView.setPadding(dp(32), dp(32), dp(32), dp(32));
        preparationView.setBackgroundColor(BG);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setContentDescription("MK Home");
        preparationView.addView(logo, new LinearLayout.LayoutParams(dp(72), dp(72)));

        preparationStatus = center(text(preparationLabel(), 24, Color.WHITE, false));
        LinearLayout.LayoutParams status = wrap();
        status.topMargin = dp(18);
        preparationView.addView(preparationStatus, status);

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(CYAN));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(240), dp(5));
        progressParams.topMargin = dp(22);
        preparationView.addView(progress, progressParams);
        root.addView(preparationView, match());
    }

    private String preparationLabel() {
        // A French device locale gets French text here, although translate itself only chooses
        // between Arabic and English.
        if ("fr".equalsIgnoreCase(Locale.getDefault().getLanguage())) return "Préparation en cours…";
        return translate("جارٍ التجهيز…", "Preparing…");
    }

    /**
     * Callable from any thread. It hides pairing and dashboard but leaves the settings panel as it
     * is.
     */
    private void showPreparation(String status) {
        mainHandler.post(() -> {
            if (destroyed) return;
            preparationStatus.setText(status);
            preparationView.setVisibility(View.VISIBLE);
            pairingView.setVisibility(View.GONE);
            dashboardView.setVisibility(View.GONE);
        });
    }

    private void buildPairingView() {
        pairingView = new LinearLayout(this);
        pairingView.setOrientation(LinearLayout.VERTICAL);
        pairingView.setGravity(Gravity.CENTER);
        pairingView.setPadding(dp(32), dp(16), dp(32), dp(16));
        pairingView.setBackgroundColor(BG);
        pairingView.setVisibility(View.GONE);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("MK Home");
        pairingView.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text(translate("ربط هذه الشاشة", "Pair this display"), 28, Color.WHITE, true);
        title.setGravity(Gravity.CENTER); LinearLayout.LayoutParams titleParams = wrap();
        titleParams.topMargin = dp(10); pairingView.addView(title, titleParams);
        TextView instruction = text(translate("افتح MK Home على الهاتف > الشاشات ثم امسح رمز QR، أو أدخل الرمز يدوياً.", "Open MK Home on your phone > Screens and scan the QR code, or enter the code manually."), 17, MUTED, false);
        instruction.setGravity(Gravity.CENTER); instruction.setMaxWidth(dp(980));
        LinearLayout.LayoutParams instructionParams = wrap(); instructionParams.topMargin = dp(8);
        pairingView.addView(instruction, instructionParams);
        LinearLayout qrCard = new LinearLayout(this);
        // At 600 dp of screen width or more, the QR and code sit side by side; narrower screens
        // stack them.
        qrCard.setOrientation(getResources().getConfiguration().screenWidthDp >= 600
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        qrCard.setGravity(Gravity.CENTER); qrCard.setPadding(dp(34), dp(16), dp(34), dp(16));
        qrCard.setBackground(rounded(CARD, dp(26), 0, 0)); qrCard.setElevation(dp(10));
        pairingQrView = new ImageView(this); pairingQrView.setAdjustViewBounds(true);
        pairingQrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pairingQrView.setContentDescription(translate("رمز QR للربط", "Pairing QR code"));
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(185), dp(185));
        qrCard.addView(pairingQrView, qrParams);
        LinearLayout codeBox = new LinearLayout(this);
        codeBox.setOrientation(LinearLayout.VERTICAL); codeBox.setGravity(Gravity.CENTER);
        codeBox.setPadding(dp(20), 0, dp(20), 0);
        codeBox.addView(center(text(translate("أو استخدم رمز الربط", "Or use the pairing code"), 13, Color.rgb(91, 104, 122), false)));
        // Placeholder until a code arrives. Forcing LTR keeps the digits in order inside an RTL
        // layout.
        pairingCodeView = center(text("--- ---", 46, INK, true));
        pairingCodeView.setLetterSpacing(.1f); pairingCodeView.setTextDirection(View.TEXT_DIRECTION_LTR);
        pairingCodeView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout.LayoutParams codeParams = wrap(); codeParams.topMargin = dp(4);
        codeBox.addView(pairingCodeView, codeParams); qrCard.addView(codeBox);
        LinearLayout.LayoutParams cardParams = wrap(); cardParams.topMargin = dp(16);
        pairingView.addView(qrCard, cardParams);
        pairingStatusView = center(text(translate("جاري تجهيز رمز الربط…", "Preparing pairing code…"), 15, MUTED, false));
        LinearLayout.LayoutParams statusParams = wrap(); statusParams.topMargin = dp(12);
        pairingView.addView(pairingStatusView, statusParams);
        // The TV startup shortcut is only added on a TV, where openTvStartup would not return
        // early.
        if (isTvSurface()) {
            TextView startup = recoveryAction(translate("تشغيل التلفاز",
                    "TV startup"), this::openTvStartup);
            LinearLayout.LayoutParams startupParams = wrap();
            startupParams.topMargin = dp(10);
            pairingView.addView(startup, startupParams);
        }
        root.addView(pairingView, match());
    }

    private void buildDashboardView() {
        dashboardView = new NativeTvDashboardView(this);
        dashboardView.setProfileId(profile.id());
        dashboardView.setVisibility(View.GONE);
        // The launcher starts with zero apps. refreshAppShortcuts later sets the real favourite
        // count.
        dashboardView.setAppsLauncher(0, this::openFavoriteApps);
        root.addView(dashboardView, match());
    }

    /**
     * One pass of the poll, run on the executor. Without a token it registers, stores the token,
     * shows the code and returns with a 3 s delay. With a token it fetches the display. A paired
     * payload is cached and rendered, with the next poll in 20 s. An unpaired payload shows the
     * server's code with the next poll in 3 s. Other HTTP failures and malformed bodies throw into
     * the catch. Every path, including a return, reaches finally, which schedules the next run.
     */
    private void refreshPairingState() {
        if (destroyed || executor == null || executor.isShutdown()) return;
        // Default used when an exception matches no backoff case, for example a fetch timeout
        // while a token exists.
        long delay = 5L;
        try {
            String token = currentToken();
            if (token == null) {
                HomeApiClient.Registration registration = apiClient.registerScreen();
                registrationBackoffSeconds = 5L;
                sessionToken = registration.token;
                // A failed save is ignored, and the token still works from memory for this
                // process. After a restart, currentToken finds no token and the device registers
                // again.
                try { tokenStore.save(registration.token); } catch (Exception ignored) {}
                showPairing(registration.pairingCode, translate("بانتظار الربط من الهاتف…", "Waiting for pairing from your phone…"));
                delay = 3L;
                return;
            }
            HomeApiClient.NetworkResponse response = apiClient.fetchDisplay(token);
            // The server rejected the token. Forgetting the token and both caches makes the next
            // pass, 1 s later, register afresh.
            if (response.statusCode == 401 || response.statusCode == 403) {
                tokenStore.clear(); sessionToken = null; displayCache.clear();
                NativeDisplayMediaCache.clear(this); cacheExpired = false;
                clearDisplay();
                showPreparation(preparationLabel()); delay = 1L; return;
            }
            // The screen no longer exists on the server. The dashboard is cleared and settings
            // open for reconnect or new pairing, with a retry after 15 s.
            if (response.statusCode == 404) {
                displayCache.clear(); NativeDisplayMediaCache.clear(this); cacheExpired = false;
                clearDisplay();
                showRecoveryOptions(translate("لم يعد العثور على الشاشة. أعد الاتصال أو اربط شاشة جديدة.", "Screen not found. Reconnect or pair a new screen.")); delay = 15L; return;
            }
            if (response.statusCode < 200 || response.statusCode >= 300) {
                throw new IllegalStateException("screen_display_http_" + response.statusCode);
            }
            JSONObject payload = new JSONObject(response.utf8());
            if (!payload.optBoolean("ok", false) || !payload.has("paired")) {
                throw new IllegalStateException("invalid_display_response");
            }
            if (payload.optBoolean("paired", false)) {
                // Both sections are checked before any state changes, so a partial payload never
                // replaces the cached copy.
                if (payload.optJSONObject("content") == null || payload.optJSONObject("home") == null) {
                    throw new IllegalStateException("incomplete_display_response");
                }
                paired = true;
                long syncedAt = System.currentTimeMillis();
                // The raw server payload is cached rather than the design-adjusted copy, so
                // restoring it reapplies the current local design choice.
                displayCache.save(payload.toString(), syncedAt);
                lastSuccessfulSyncAt = syncedAt;
                offlineMode = false; cacheExpired = false;
                // Runs on the main thread, since it touches views and the non-concurrent
                // initialImageRequests.
                mainHandler.post(() -> {
                    if (!destroyed) {
                        hideOfflineBadge();
                        updateDisplayMetadata(payload);
                        dashboardView.setModel(applyTvDesign(payload));
                        Set<String> imageUrls = dashboardView.imageUrls();
                        // Forgets URLs the new model dropped, so they are fetched again if they
                        // come back later.
                        imageRequests.retainAll(imageUrls);
                        // For the first paired model, the preparation screen stays up and its URLs
                        // become the reveal set. The 2.5 s fallback is re-armed so a slow image
                        // cannot hold the dashboard back indefinitely.
                        if (!displayReady) {
                            preparationStatus.setText(preparationLabel());
                            preparationView.setVisibility(View.VISIBLE); pairingView.setVisibility(View.GONE);
                            initialImageRequests.clear(); initialImageRequests.addAll(imageUrls);
                            mainHandler.removeCallbacks(revealDisplay); mainHandler.postDelayed(revealDisplay, 2500L);
                        }
                        queueImages(imageUrls);
                        // A model with no images reveals at once instead of waiting for the
                        // timeout.
                        if (!displayReady && initialImageRequests.isEmpty()) revealDisplay.run();
                    }
                });
                delay = 20L;
                return;
            }
            // The server reports the screen as unpaired, so the cached copy goes. The pairing
            // screen appears only when the code is exactly six digits.
            displayCache.clear(); NativeDisplayMediaCache.clear(this); cacheExpired = false;
            clearDisplay();
            String code = payload.optString("pairing_code", "");
            if (code.matches("\\d{6}")) {
                showPairing(code, translate("بانتظار الربط من الهاتف…", "Waiting for pairing from your phone…"));
            } else {
                showPreparation(preparationLabel());
            }
            delay = 3L;
        } catch (Exception error) {
                String code = diagnosticCode(error);
                // The diagnostic string decides the backoff. For 429, 5 becomes 60, then 120, 240,
                // 480 and 900 at the cap. For a 5xx, 5 becomes 30, then 60, 120, 240 and 300.
                // Other failures with no token give 10, 20, 40, 80 and 120. A failure with a token
                // matching none of these keeps the 5 s delay.
                if ("screen_register_http_429".equals(code)) {
                    registrationBackoffSeconds = Math.min(900L, Math.max(60L,
                            registrationBackoffSeconds * 2L));
                    delay = registrationBackoffSeconds;
                } else if (code.matches("screen_register_http_5\\d\\d")) {
                    registrationBackoffSeconds = Math.min(300L, Math.max(30L,
                            registrationBackoffSeconds * 2L));
                    delay = registrationBackoffSeconds;
                } else if (currentToken() == null) {
                    registrationBackoffSeconds = Math.min(120L, Math.max(10L,
                            registrationBackoffSeconds * 2L));
                    delay = registrationBackoffSeconds;
                }
                // Runs after the delay is chosen, so a cache fallback or error message never
                // changes the retry timing.
                handleDisplayFailure(error);
        } finally { schedulePairing(delay); }
    }

    /**
     * Must run on the main thread. Each URL not already in imageRequests goes to the pool once.
     * The generation captured now lets results that arrive after clearDisplay be dropped.
     */
    private void queueImages(Set<String> urls) {
        if (imageExecutor == null || imageExecutor.isShutdown() || urls == null) return;
        int generation = contentGeneration;
        for (String url : urls) {
            if (url == null || url.trim().isEmpty() || !imageRequests.add(url)) continue;
            imageExecutor.execute(() -> {
                Bitmap bitmap;
                // Any loader exception is treated as a failed load, with a null bitmap.
                try { bitmap = NativeDisplayImageLoader.load(this, url, offlineMode); }
                catch (Exception ignored) { bitmap = null; }
                final Bitmap ready = bitmap;
                mainHandler.post(() -> {
                    if (destroyed || generation != contentGeneration) return;
                    // A failure frees the URL so a later poll can request it again. A success is
                    // applied only if the current model still lists the URL.
                    if (ready == null) imageRequests.remove(url);
                    else if (dashboardView.imageUrls().contains(url)) dashboardView.setBitmap(url, ready);
                    // Success and failure both count toward the initial reveal, so a broken image
                    // cannot block it.
                    initialImageRequests.remove(url);
                    if (!displayReady && initialImageRequests.isEmpty()) revealDisplay.run();
                });
            });
        }
    }

    /**
     * paired is cleared at once from any thread, so a pending reveal refuses to run. The view
     * reset is posted to the main thread.
     */
    private void clearDisplay() {
        paired = false;
        mainHandler.post(() -> {
            if (destroyed) return;
            // Incrementing the generation makes queueImages discard every result still in flight
            // for the old model.
            contentGeneration++;
            displayReady = false;
            mainHandler.removeCallbacks(revealDisplay);
            initialImageRequests.clear();
            imageRequests.clear();
            dashboardView.clearModel();
            dashboardView.setVisibility(View.GONE);
            hideOfflineBadge();
        });
    }

    /**
     * Uses the memory copy first, then the secure store. An empty string counts as no token, which
     * makes refreshPairingState register.
     */
    private String currentToken() {
        String cached = sessionToken;
        if (cached != null && !cached.isEmpty()) return cached;
        String stored = tokenStore.load();
        if (stored == null || stored.isEmpty()) return null;
        sessionToken = stored;
        return stored;
    }

    /**
     * A six-digit code such as 123456 is shown as "123  456" with a QR. Any other value shows the
     * placeholder. A missing QR bitmap becomes INVISIBLE rather than GONE, so the card keeps its
     * size.
     */
    private void showPairing(String code, String status) {
        mainHandler.post(() -> {
            if (destroyed) return;
            preparationView.setVisibility(View.GONE);
            dashboardView.setVisibility(View.GONE);
            pairingView.setVisibility(View.VISIBLE);
            if (code != null && code.matches("\\d{6}")) {
                pairingCodeView.setText(code.substring(0, 3) + "  " + code.substring(3));
                Bitmap qr = pairingQrBitmap(code);
                if (qr != null) { pairingQrView.setImageBitmap(qr); pairingQrView.setVisibility(View.VISIBLE); }
                else { pairingQrView.setImageDrawable(null); pairingQrView.setVisibility(View.INVISIBLE); }
            } else {
                pairingCodeView.setText("--- ---");
                pairingQrView.setImageDrawable(null);
                pairingQrView.setVisibility(View.INVISIBLE);
            }
            pairingStatusView.setText(status);
        });
    }

    private Bitmap pairingQrBitmap(String code) {
        // Returns whatever the dashboard's QR helper produces, which the caller treats as possibly
        // null.
        return NativeTvDashboardView.qr(PAIR_QR_PREFIX + code);
    }

    /**
     * Main thread only, and returns at once if the dashboard is already ready. It also cancels the
     * pending timeout reveal, so the reveal cannot run twice.
     */
    private void showDisplay() {
        if (displayReady) return;
        displayReady = true;
        mainHandler.removeCallbacks(revealDisplay);
        preparationView.setVisibility(View.GONE);
        pairingView.setVisibility(View.GONE);
        recoveryView.setVisibility(View.GONE);
        dashboardView.setVisibility(View.VISIBLE); dashboardView.requestFocus();
    }


    private void schedulePairing(long seconds) {
        // After onDestroy or shutdown nothing is scheduled, which ends this chain of polls.
        if (destroyed || executor == null || executor.isShutdown()) return;
        executor.schedule(this::refreshPairingState, seconds, TimeUnit.SECONDS);
    }

    /**
     * Badge in the bottom end corner, hidden until an offline state shows it.
     */
    private void addOfflineBadge() {
        offlineBadge = text(translate("وضع دون اتصال · إعادة الاتصال جارية", "Offline · reconnecting"), 13, Color.WHITE, true);
        offlineBadge.setGravity(Gravity.CENTER);
        offlineBadge.setPadding(dp(14), dp(8), dp(14), dp(8));
        offlineBadge.setBackground(rounded(Color.rgb(83, 67, 36), dp(18), Color.rgb(177, 140, 63), 1));
        offlineBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(dp(18), dp(18), dp(18), dp(18));
        root.addView(offlineBadge, params);
    }

    /**
     * handleDisplayFailure calls this on the executor, so that call is posted; the main-thread
     * callers change the badge at once, ahead of any hide already queued by a later sync.
     */
    private void showOfflineBadge() {
        if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post(this::showOfflineBadge); return; }
        if (!destroyed && offlineBadge != null) { offlineBadge.setVisibility(View.VISIBLE); offlineBadge.bringToFront(); }
    }

    private void hideOfflineBadge() {
        // Called on the main thread by sync, clear and restore paths.
        if (offlineBadge != null) offlineBadge.setVisibility(View.GONE);
    }


    /**
     * Touch screens only: this top end button opens settings, standing in for Back or Menu on a
     * TV.
     */
    private void addPairReconnectButton() {
        TextView button = recoveryAction(translate("الربط / إعادة الاتصال", "Pair / Reconnect"),
                () -> showRecoveryOptions(translate("اختر كيفية ربط هذه الشاشة.", "Choose how to connect this display.")));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(dp(18), dp(18), dp(18), dp(18));
        root.addView(button, params);
    }

    /**
     * The settings panel covers the screens when visible. It starts hidden and renderSettings
     * fills it.
     */
    private void buildRecoveryView() {
        recoveryView = new LinearLayout(this);
        recoveryView.setOrientation(LinearLayout.VERTICAL);
        recoveryView.setPadding(dp(32), dp(18), dp(32), dp(18));
        recoveryView.setBackgroundColor(BG);
        recoveryView.setVisibility(View.GONE);
        root.addView(recoveryView, match());
        renderSettings();
    }

    /**
     * Three-language lookup through AppLanguage, unlike translate, which only knows Arabic and
     * English.
     */
    private String local(String arabicText, String englishText, String frenchText) {
        return AppLanguage.text(settingsLanguage, arabicText, englishText, frenchText);
    }

    /**
     * Rebuilds the whole panel, so it picks up a changed language. Navigation items are tagged
     * with their index, so findViewWithTag can move focus to the current page. The Apps item is
     * skipped on touch screens.
     */
    private void renderSettings() {
        recoveryView.removeAllViews();
        recoveryView.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(local("إعدادات الشاشة", "Display settings", "Réglages de l’écran"),
                26, Color.WHITE, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(recoveryAction(local("رجوع إلى الشاشة", "Back to display", "Retour à l’écran"), () -> {
            recoveryView.setVisibility(View.GONE);
            if (displayReady) dashboardView.requestFocus();
        }));
        recoveryView.addView(header);
        recoveryStatusView = text("", 16, MUTED, false);
        recoveryStatusView.setPadding(0, dp(6), 0, dp(8));
        recoveryView.addView(recoveryStatusView);

        LinearLayout body = new LinearLayout(this);
        LinearLayout navigation = new LinearLayout(this);
        navigation.setOrientation(LinearLayout.VERTICAL);
        settingsNavigation = navigation;
        // Pages 1 and 3 open separate activities and have no body. Returning to either would show
        // an empty panel, so they fall back to page 0.
        if (settingsPage == 1 || settingsPage == 3) settingsPage = 0;
        String[] labels = {local("▣ الشاشة", "▣ Screen", "▣ Écran"),
                local("▦ التطبيقات", "▦ Apps", "▦ Apps"),
                local("☰ العرض", "☰ Display", "☰ Affichage"),
                local("ⓘ حول", "ⓘ About", "ⓘ À propos")};
        for (int index = 0; index < labels.length; index++) {
            if (index == 1 && !isTvSurface()) continue;
            final int page = index;
            // Index 1 opens the apps activity and index 3 opens About. The other indexes switch
            // the body to their page.
            Runnable action = index == 1
                    ? () -> startActivity(new Intent(this, NativeTvAppsActivity.class)
                            .putExtra("language", settingsLanguage)
                            .putExtra("qa_tv", false))
                    : index == 3 ? this::openAbout
                    : () -> { settingsPage = page; renderSettingsContent(); };
            TextView option = recoveryAction(labels[index], action);
            option.setTag(index);
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            optionParams.bottomMargin = dp(8); navigation.addView(option, optionParams);
        }
        body.addView(navigation, new LinearLayout.LayoutParams(dp(240), LinearLayout.LayoutParams.MATCH_PARENT));
        ScrollView scroll = new ScrollView(this);
        settingsBody = new LinearLayout(this); settingsBody.setOrientation(LinearLayout.VERTICAL);
        settingsBody.setPadding(dp(24), 0, dp(24), 0); scroll.addView(settingsBody);
        body.addView(scroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        recoveryView.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        renderSettingsContent();
    }

    private void settingAction(String label, Runnable action) {
        TextView row = recoveryAction(label, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10); settingsBody.addView(row, params);
    }

    /**
     * Fills the body for the current page. Page 0 lists every known design and ticks the active
     * one, which is the saved preference for this screen or the server's design if none is saved.
     * Page 2 lists TV startup, reconnect and new pairing.
     */
    private void renderSettingsContent() {
        settingsBody.removeAllViews(); if (settingsPage == 0) {
            settingsBody.addView(text(local("الشاشة", "Screen", "Écran"), 24, Color.WHITE, true));
        String active = TvDesignPreferences.get(this, screenId, serverDesign());
        for (String design : TvDesignPreferences.IDS) settingAction((design.equals(active) ? "✓ " : "")
                + TvDesignPreferences.label(design, settingsLanguage), () -> selectTvDesign(design));
        } else if (settingsPage == 2) {
            settingsBody.addView(text(local("العرض", "Display", "Affichage"), 24, Color.WHITE, true));
            settingAction(local("تشغيل التلفاز", "TV startup", "Démarrage TV"), this::openTvStartup);
            settingAction(local("إعادة الاتصال", "Reconnect", "Reconnecter"), this::reconnectCurrentScreen);
            settingAction(local("ربط شاشة جديدة", "Pair new screen", "Associer un nouvel écran"), this::startNewPairing);
        }
        View selected = settingsNavigation == null ? null
                : settingsNavigation.findViewWithTag(settingsPage);
        if (selected != null) selected.requestFocus();
    }

    /**
     * Reads content.config.display_design from the last model shown. It falls back to
     * material-light when any level is missing or reading fails, and always normalizes the result.
     */
    private String serverDesign() {
        try {
            JSONObject content = lastDisplayModel == null ? null
                    : lastDisplayModel.optJSONObject("content");
            JSONObject config = content == null ? null : content.optJSONObject("config");
            return TvDesignPreferences.normalize(config == null ? "material-light"
                    : config.optString("display_design", "material-light"));
        } catch (Exception ignored) { return "material-light"; }
    }

    /**
     * Works on a deep copy made through a string round trip, so the caller's payload and the cache
     * stay untouched. It writes the preferred design for this screen into config, creating config
     * if absent, and into presentation when present. If copying fails, the original model is used
     * and remembered.
     */
    private JSONObject applyTvDesign(JSONObject model) {
        if (model == null) return null;
        try {
            JSONObject adjusted = new JSONObject(model.toString());
            JSONObject content = adjusted.optJSONObject("content");
            if (content != null) {
                JSONObject config = content.optJSONObject("config");
                if (config == null) { config = new JSONObject(); content.put("config", config); }
                String design = TvDesignPreferences.get(this, screenId,
                        config.optString("display_design", "material-light"));
                config.put("display_design", design);
                JSONObject presentation = content.optJSONObject("presentation");
                if (presentation != null) presentation.put("display_design", design);
            }
            lastDisplayModel = adjusted;
            return adjusted;
        } catch (Exception ignored) { lastDisplayModel = model; return model; }
    }

    /**
     * An unapproved id is ignored. Otherwise the choice is saved for this screen and applied to
     * the model already shown, without waiting for the next poll.
     */
    private void selectTvDesign(String design) {
        if (!TvDesignPreferences.approved(design)) return;
        TvDesignPreferences.set(this, screenId, design);
        if (lastDisplayModel != null) dashboardView.setModel(applyTvDesign(lastDisplayModel));
        if (recoveryStatusView != null) recoveryStatusView.setText(local("تم حفظ التصميم لهذه الشاشة",
                "Design saved for this TV", "Design enregistré pour ce téléviseur"));
        renderSettingsContent();
    }

    private boolean isTvSurface() {
        return DeviceProfileResolver.isTelevision(this);
    }

    /**
     * Passes the last sync time and offline flag, so About can show connection state.
     */
    private void openAbout() {
        startActivity(new Intent(this, NativeAboutActivity.class)
                .putExtra("language", settingsLanguage)
                .putExtra("qa_tv", false)
                .putExtra("screen_id", screenId)
                .putExtra("last_sync", lastSuccessfulSyncAt)
                .putExtra("offline", offlineMode));
    }

    private void openFavoriteApps() {
        startActivity(new Intent(this, NativeTvAppsActivity.class)
                .putExtra("language", settingsLanguage)
                .putExtra("qa_tv", false).putExtra("launch_only", true));
    }

    /**
     * The screen id is always refreshed. The language changes only when the normalized config
     * value differs. The panel is rebuilt only while hidden, so an open panel is not rebuilt under
     * the user's focus. showRecoveryOptions rebuilds it the next time it opens.
     */
    private void updateDisplayMetadata(JSONObject response) {
        JSONObject content = response.optJSONObject("content");
        JSONObject config = content == null ? null : content.optJSONObject("config");
        String nextLanguage = config == null ? settingsLanguage
                : AppLanguage.normalize(config.optString("language", settingsLanguage));
        JSONObject screen = response.optJSONObject("screen"); screenId = screen == null ? ""
                : screen.optString("id", "");
        if (nextLanguage.equals(settingsLanguage)) return;
        settingsLanguage = nextLanguage; arabic = "ar".equals(settingsLanguage);
        if (recoveryView.getVisibility() != View.VISIBLE) {
            renderSettings();
        }
    }

    /**
     * TV only. Discovery runs on the poll executor, so it waits behind any running poll.
     * Favourites keep the order of the favourites list, and ids absent from the discovered apps
     * are skipped. A runtime failure leaves the previous shortcuts in place.
     */
    private void refreshAppShortcuts() {
        if (executor == null || executor.isShutdown() || !isTvSurface()) return;
        executor.execute(() -> {
            try {
                List<TvAppCatalog.App> apps = TvAppCatalog.discover(this);
                List<String> ids = TvAppCatalog.favorites(this, apps);
                List<TvAppCatalog.App> favorites = new ArrayList<>();
                for (String id : ids) for (TvAppCatalog.App app : apps) if (id.equals(app.id)) {
                    favorites.add(app); break;
                }
                mainHandler.post(() -> {
                    if (destroyed) return;
                    dashboardView.setAppsLauncher(favorites.size(), this::openFavoriteApps);
                    dashboardView.setFavoriteApps(favorites, id -> {
                        // A launch that fails shows a short notice and rescans, so an uninstalled
                        // app drops out of the row.
                        if (!TvAppCatalog.launch(this, id)) {
                            Toast.makeText(this, local("تعذر فتح التطبيق", "App is unavailable",
                                    "Application indisponible"), Toast.LENGTH_SHORT).show();
                            refreshAppShortcuts();
                        }
                    }, () -> startActivity(new Intent(this, NativeTvAppsActivity.class)
                            .putExtra("language", settingsLanguage)));
                });
            } catch (RuntimeException ignored) {}
        });
    }
    /**
     * Focusable rounded button for D-pad use. Focus turns it cyan with dark text and a thicker
     * border, and blur restores the panel style.
     */
    private TextView recoveryAction(String label, Runnable action) {
        TextView button = text(label, 17, Color.WHITE, true);
        button.setGravity(Gravity.CENTER); button.setPadding(dp(24), dp(13), dp(24), dp(13));
        button.setClickable(true); button.setFocusable(true);
        button.setBackground(rounded(PANEL, dp(20), Color.rgb(68, 80, 98), 1));
        button.setOnFocusChangeListener((view, focused) -> {
            button.setTextColor(focused ? INK : Color.WHITE);
            button.setBackground(rounded(focused ? CYAN : PANEL, dp(20),
                    focused ? CYAN : Color.rgb(68, 80, 98), focused ? 2 : 1));
        });
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void openTvStartup() {
        if (!isTvSurface()) return;
        startActivity(new Intent(this, NativeTvStartupActivity.class)
                .putExtra("language", settingsLanguage)
                .putExtra("qa_tv", false));
    }

    /**
     * Registers the package receiver on each resume and unregisters it on pause. An app update
     * sends a removal marked EXTRA_REPLACING, then an addition, so only the addition triggers a
     * refresh.
     */
    @Override protected void onResume() {
        super.onResume();
        TvStartupSettings.displayOpened(this);
        confirmStartupIntent(getIntent());
        refreshAppShortcuts();
        if (!isTvSurface() || appChanges != null) return;
        appChanges = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                        && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                refreshAppShortcuts();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(appChanges, filter, Context.RECEIVER_NOT_EXPORTED);
        } else registerReceiver(appChanges, filter);
    }

    @Override protected void onPause() {
        if (appChanges != null) {
            unregisterReceiver(appChanges);
            appChanges = null;
        }
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means a later getIntent in onResume sees the new extras and
        // not the launch intent.
        setIntent(intent);
        confirmStartupIntent(intent);
    }

    /**
     * The attempt extra is removed as soon as it is read, so a later onResume does not confirm the
     * same attempt again. Confirmation waits 3 s and needs window focus.
     */
    private void confirmStartupIntent(Intent intent) {
        if (intent == null) return;
        String attempt = intent.getStringExtra(TvStartupSettings.EXTRA_ATTEMPT);
        intent.removeExtra(TvStartupSettings.EXTRA_ATTEMPT);
        if (attempt == null) return;
        mainHandler.postDelayed(() -> {
            if (!destroyed && hasWindowFocus()) TvStartupSettings.confirmForeground(this, attempt);
        }, 3000L);
    }

    /**
     * Re-renders first so the panel reflects the current language. bringToFront raises the panel
     * above the badge and touch buttons added later.
     */
    private void showRecoveryOptions(String status) {
        mainHandler.post(() -> {
            if (destroyed) return;
            renderSettings(); recoveryStatusView.setText(status);
            recoveryView.setVisibility(View.VISIBLE); recoveryView.bringToFront();
            View selected = settingsNavigation.findViewWithTag(settingsPage);
            if (selected != null) selected.requestFocus();
        });
    }

    private void reconnectCurrentScreen() {
        recoveryStatusView.setText(translate("جارٍ إعادة الاتصال…", "Reconnecting…"));
        // Shows the offline badge until the next successful sync hides it. The extra refresh
        // starts its own chain of scheduled polls.
        recoveryView.setVisibility(View.GONE); showOfflineBadge();
        if (executor != null && !executor.isShutdown()) executor.execute(this::refreshPairingState);
    }

    /**
     * Wipes the token, both caches and sync state, so the next refresh registers the device again
     * and shows a new code.
     */
    private void startNewPairing() {
        tokenStore.clear(); sessionToken = null; displayCache.clear();
        NativeDisplayMediaCache.clear(this);
        lastSuccessfulSyncAt = 0L; cacheExpired = false; offlineMode = false;
        recoveryView.setVisibility(View.GONE); clearDisplay();
        showPreparation(preparationLabel());
        if (executor != null && !executor.isShutdown()) executor.execute(this::refreshPairingState);
    }

    /**
     * Called on the main thread from onCreate and on the executor from handleDisplayFailure. It
     * returns true only when a cached model is being shown. An expired copy is deleted, and
     * cacheExpired is set so a later failure can say so.
     */
    private boolean restoreOfflineDisplayIfAvailable() {
        if (displayCache == null || currentToken() == null) return false;
        long now = System.currentTimeMillis();
        long syncedAt = displayCache.lastSuccessfulSyncAt();
        lastSuccessfulSyncAt = syncedAt;
        // A zero timestamp means no sync was recorded, so the freshness check is skipped and load
        // decides on its own.
        if (syncedAt > 0L && !DisplayCachePolicy.isFresh(syncedAt, now)) {
            cacheExpired = true;
            displayCache.clear(); NativeDisplayMediaCache.clear(this);
            return false; }
        SecureDisplayCache.Entry entry = displayCache.load(now);
        if (entry == null) return false;
        try {
            JSONObject payload = new JSONObject(entry.json);
            paired = true; offlineMode = true; lastSuccessfulSyncAt = entry.lastSuccessfulSyncAt;
            mainHandler.post(() -> {
                if (destroyed) return;
                updateDisplayMetadata(payload);
                dashboardView.setModel(applyTvDesign(payload)); preparationView.setVisibility(View.GONE);
                pairingView.setVisibility(View.GONE); recoveryView.setVisibility(View.GONE);
                // displayReady is set here directly, so an offline restore shows at once without
                // waiting for images.
                dashboardView.setVisibility(View.VISIBLE); displayReady = true;
                showOfflineBadge(); queueImages(dashboardView.imageUrls());
                dashboardView.requestFocus();
            });
            return true;
        } catch (Exception error) { displayCache.clear(); return false; }
    }

    /**
     * On failure, a screen not yet shown first tries the cache. A shown dashboard switches to
     * offline mode with the badge. An expired cache opens settings. Otherwise the pairing or
     * preparation text shows a retry message.
     */
    private void handleDisplayFailure(Exception error) {
        if (!displayReady && restoreOfflineDisplayIfAvailable()) return;
        if (displayReady) {
            offlineMode = true; showOfflineBadge(); return;
        }
        if (cacheExpired) {
            showRecoveryOptions(translate("انتهت صلاحية النسخة دون اتصال بعد 7 أيام. أعد الاتصال أو اربط شاشة جديدة.", "The 7-day offline copy expired. Reconnect or pair a new screen."));
            return; }
        mainHandler.post(() -> {
            if (destroyed || displayReady) return;
            String message = translate("تعذر الاتصال. جارٍ إعادة المحاولة…", "Connection unavailable. Retrying…");
            if (pairingView.getVisibility() == View.VISIBLE) pairingStatusView.setText(message);
            else preparationStatus.setText(message + " [" + diagnosticCode(error) + "]");
        });
    }

    /**
     * Touch screens that support display mode get this top start button. It opens management and
     * finishes this activity.
     */
    private void addManagementButton() {
        TextView button = text(translate("الإدارة", "Management"), 13, Color.WHITE, true);
        button.setGravity(Gravity.CENTER); button.setPadding(dp(16), dp(9), dp(16), dp(9));
        button.setClickable(true); button.setFocusable(true);
        button.setBackground(rounded(PANEL, dp(19), Color.rgb(68, 80, 98), 1));
        button.setOnClickListener(view -> {
            startActivity(new Intent(this, NativeManagementActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.START; params.setMargins(dp(18), dp(18), dp(18), dp(18));
        root.addView(button, params);
    }

    /**
     * A message of 1 to 48 letters, digits, underscores or hyphens is returned as is, such as
     * screen_display_http_500. Otherwise the class name is lower-cased and loses "exception", so
     * SocketTimeoutException gives sockettimeout. The backoff branches rely on this text.
     */
    private String diagnosticCode(Exception error) {
        String type = error.getClass().getSimpleName();
        String detail = error.getMessage();
        if (detail != null && detail.matches("[A-Za-z0-9_\\-]{1,48}")) return detail;
        if (type != null && !type.isEmpty()) return type.toLowerCase(Locale.ROOT).replace("exception", "");
        return "network";
    }

    private TextView center(TextView view) { view.setGravity(Gravity.CENTER); return view; }

    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); NativeUi.typeface(view, bold);
        // The direction follows the language at creation time. Views built before a language
        // change keep their old direction until rebuilt.
        view.setTextDirection(arabic ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR); return view;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private GradientDrawable rounded(int fill, float radius, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill);
        drawable.setCornerRadius(radius); if (strokeDp > 0) drawable.setStroke(dp(strokeDp), strokeColor); return drawable;
    }


    private String translate(String arabicValue, String englishValue) {
        return arabic ? arabicValue : englishValue;
    }

    /**
     * Converts dp to pixels with rounding. At density 1.5, dp(18) is 27 and dp(5) is 7.5, which
     * rounds to 8.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Hides status and navigation bars in sticky immersive mode. onWindowFocusChanged reapplies
     * this each time the window regains focus.
     */
    private void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Applies only on a TV with the dashboard shown and settings closed. Menu or Settings opens
     * the panel, and other keys go to the dashboard before default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (dashboardView != null && dashboardView.getVisibility() == View.VISIBLE
                && (recoveryView == null || recoveryView.getVisibility() != View.VISIBLE)
                && isTvSurface()) {
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
                showRecoveryOptions(translate("خيارات اتصال الشاشة", "Display connection options"));
                return true;
            }
            if (dashboardView.handleNavigationKey(keyCode)) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus) enableImmersiveMode();
    }

    @Override protected void onDestroy() {
        // destroyed is set first so background tasks and queued posts stop at their checks. The
        // receiver is unregistered defensively.
        destroyed = true; if (screenOnReceiver != null) {
            try { unregisterReceiver(screenOnReceiver); }
            catch (RuntimeException ignored) {}
            screenOnReceiver = null;
        }
        // shutdownNow interrupts running polls and image loads and drops queued ones. Removing
        // every handler message cancels the pending reveal, wake and confirm callbacks.
        paired = false; sessionToken = null; if (executor != null) executor.shutdownNow();
        if (imageExecutor != null) imageExecutor.shutdownNow(); imageRequests.clear();
        mainHandler.removeCallbacksAndMessages(null); super.onDestroy();
    }
}
