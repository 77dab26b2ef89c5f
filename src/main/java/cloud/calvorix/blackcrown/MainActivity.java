/*
 * Wraps the game's WebView in a Capacitor bridge activity. It sets up a dark, full-screen,
 * always-awake window with no zoom or overscroll, and a chrome client that admits only microphone
 * requests from game hosts and refuses geolocation. Back must be pressed twice to exit. On early
 * launches it loads the old start page and marks the move as done in SharedPreferences once an
 * old-host page load is followed by a new-domain one, giving up after three attempts. Shortly
 * after start, and on resume after long sessions, a background thread reads the version JSON, then
 * the main thread picks a language and may show a download dialog.
 */
package cloud.calvorix.blackcrown;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * WebView-игра Black Crown: нативная обёртка Android.
 *
 * Обновление: в фоне читается version.json, игроку показывается диалог,
 * кнопка "Скачать" открывает ссылку на APK.
 */
public class MainActivity extends BridgeActivity {

    /**
     * The toast from the first back press, kept so that the second press can cancel it before the
     * activity finishes.
     */
    private Toast backToast;
    /**
     * Elapsed-realtime timestamp of the last back press that did not exit. It is compared against
     * BACK_WINDOW_MS.
     */
    private long lastBackAt = 0;
    private static final long BACK_WINDOW_MS = 2000;
    /**
     * Used for both the window background and the WebView background, so no lighter frame shows
     * before the page paints.
     */
    private static final int BG = Color.rgb(5, 8, 13); // #05080d

    /**
     * Private preferences file holding the one-time move state: a done flag and an attempt
     * counter.
     */
    private static final String PREFS = "bc";
    private static final String K_MOVED = "moved";
    private static final String K_TRIES = "moveTries";
    /**
     * Number of launches that may retry the move. Once the counter reaches it, the move is marked
     * done without having been confirmed.
     */
    private static final int MOVE_TRIES = 3;

    // Однократный переезд: старый хост → новый.
    private static final String OLD_HOST = "legacy.studio.example";
    private static final String NEW_ROOT = "game.example";
    private static final String OLD_START = "https://legacy.studio.example/?app=android";

    // Обновление: version.json; APK принимается только по https с хоста студии.
    private static final String VERSION_URL = "https://game.example/pirates/dl/version.json";
    private static final long UPDATE_FIRST_MS = 6000; // 6 с после старта
    /**
     * Six hours in milliseconds, 21,600,000. It is compared with elapsed realtime in onResume.
     */
    private static final long UPDATE_EVERY_MS = 6 * 60 * 60 * 1000;
    /**
     * Zero until onCreate sets it, so onResume never triggers a check before the first scheduled
     * one has been queued.
     */
    private long lastUpdateCheck = 0;
    private String updateAsked = null; // версия, по которой уже спросили (анти-спам)

    /**
     * Main-looper handler: the delayed first update check, the language timeout and the dialog all
     * run through it on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on at window level. The WebView sets the same flag below as well.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(BG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // On Android 9 and later, lets content extend into the short-edge display cutout so
            // the full-screen game is not letterboxed.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        final Bridge bridge = getBridge();
        // Everything WebView-related is skipped if the bridge or its WebView is not ready,
        // including the move step.
        if (bridge != null && bridge.getWebView() != null) {
            final WebView wv = bridge.getWebView();
            wv.setBackgroundColor(BG);
            wv.setKeepScreenOn(true);
            wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

            WebSettings ws = wv.getSettings();
            // Allows the page to start audio or video without a tap.
            ws.setMediaPlaybackRequiresUserGesture(false);
            ws.setSupportZoom(false);

            // Разрешения mic/cam/геолокации решает GameChromeClient.
            wv.setWebChromeClient(new GameChromeClient(bridge));

            // Однократный переезд со старого хоста на новый.
            moveOnce(bridge, wv);
        }

        // Back: двойное нажатие в течение BACK_WINDOW_MS закрывает приложение.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Elapsed realtime is monotonic, so changing the wall clock cannot open or close
                // the exit window.
                long now = SystemClock.elapsedRealtime();
                // Example: a press at t=10,000 ms stores lastBackAt; a second press at 11,500 ms
                // is 1,500 ms later, below 2,000, so the app exits. A press at 12,500 ms would
                // instead restart the window.
                if (now - lastBackAt < BACK_WINDOW_MS) {
                    if (backToast != null) backToast.cancel();
                    finish();
                } else {
                    lastBackAt = now;
                    backToast = Toast.makeText(MainActivity.this, R.string.press_back_again, Toast.LENGTH_SHORT);
                    backToast.show();
                }
            }
        });

        hideSystemBars();

        // Stamped before the first check is posted, so the six-hour interval in onResume is
        // measured from launch.
        lastUpdateCheck = SystemClock.elapsedRealtime();
        // The first update check is delayed six seconds after start.
        ui.postDelayed(this::checkForUpdate, UPDATE_FIRST_MS);
    }

    /**
     * Хосты, которым мы доверяем (наш сайт игры): используется для страницы
     * и для запросов разрешений.
     */
    static boolean isGameHost(String host) {
        // Case-insensitive match: the old host exactly, the new root exactly, or any subdomain of
        // the new root. The leading dot rejects hosts that merely end with the same letters
        // without being subdomains.
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(OLD_HOST) || h.equals(NEW_ROOT)
            || h.endsWith("." + NEW_ROOT);
    }

    /**
     * Загружает OLD_START, если переезд ещё не отмечен и попытки не исчерпаны.
     * Переезд считается состоявшимся, когда после страницы старого хоста
     * загрузилась страница нового хоста (или его поддомена). Всё в try/catch:
     * ничто не должно уронить запуск игры.
     */
    private void moveOnce(final Bridge bridge, final WebView wv) {
        try {
            final SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A set flag ends the routine for good. It is set either by a confirmed move or by
            // running out of attempts.
            if (sp.getBoolean(K_MOVED, false)) return; // уже переехали
            int tries = sp.getInt(K_TRIES, 0);
            if (tries >= MOVE_TRIES) {
                // Example: after three launches that never confirmed the move, tries is 3, so the
                // flag is set and the old start page is never loaded again.
                sp.edit().putBoolean(K_MOVED, true).apply(); // сдаёмся, не спамим
                return;
            }
            // The counter is increased before the load, so a launch that crashes or is closed
            // mid-load still uses up an attempt.
            sp.edit().putInt(K_TRIES, tries + 1).apply();

            // A one-element array, because the listener's anonymous class can only capture
            // effectively final variables yet must change this flag.
            final boolean[] sawOld = {false};
            // The listener is registered before the load is posted, so it sees the old page's load
            // event. It stays attached for the activity's lifetime.
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    try {
                        String u = view.getUrl();
                        String h = (u == null) ? null : Uri.parse(u).getHost();
                        if (h == null) return;
                        String host = h.toLowerCase(Locale.ROOT);
                        // Сначала страница старого хоста, затем страница нового.
                        if (host.equals(OLD_HOST)) {
                            sawOld[0] = true;
                        } else if (sawOld[0]
                                && (host.equals(NEW_ROOT) || host.endsWith("." + NEW_ROOT))) {
                            sp.edit().putBoolean(K_MOVED, true).apply();
                        }
                    } catch (Throwable ignore) { }
                }
            });

            // Posting defers the navigation until the WebView's queued work runs, after onCreate
            // has returned.
            wv.post(() -> {
                try {
                    wv.loadUrl(OLD_START);
                } catch (Throwable ignore) { }
            });
        } catch (Throwable ignore) { /* ничто не смеет помешать игре */ }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemBars();
        // Повторная проверка обновления при долгих сессиях без рестарта.
        if (lastUpdateCheck != 0
                && SystemClock.elapsedRealtime() - lastUpdateCheck > UPDATE_EVERY_MS) {
            lastUpdateCheck = SystemClock.elapsedRealtime();
            checkForUpdate();
        }
    }

    // ── обновление через version.json ──────────────────────────

    /** Версия вида major.minor.patch в int[3]; нечисловое даёт 0. */
    private static int[] ver(String s) {
        // Defaults to zeros, so missing parts count as 0. Example: "1.4.2-beta" splits on dot,
        // plus and minus into 1, 4, 2 and beta; only the first three are parsed, giving {1,4,2}.
        int[] o = new int[]{0, 0, 0};
        String[] p = (s == null ? "" : s).split("[.+-]");
        for (int i = 0; i < 3 && i < p.length; i++) {
            try {
                // Non-digits are removed before parsing, so "v2" becomes 2. A part with no digits
                // becomes empty, parseInt throws, and the part is set to 0.
                o[i] = Integer.parseInt(p[i].replaceAll("[^0-9]", ""));
            } catch (Exception ignore) {
                o[i] = 0;
            }
        }
        return o;
    }

    /** true, если a новее b (сравнение major.minor.patch слева направо). */
    static boolean isNewer(String a, String b) {
        // Example: isNewer("1.10.0", "1.9.3") gives {1,10,0} against {1,9,3}. Index 1 differs and
        // 10 > 9, so the result is true. Equal versions return false.
        int[] A = ver(a), B = ver(b);
        for (int i = 0; i < 3; i++) {
            if (A[i] != B[i]) return A[i] > B[i];
        }
        return false;
    }

    private String currentVersion() {
        try {
            // If the lookup throws, "0" is used, which ver parses as {0,0,0}, so any remote
            // version with a nonzero part counts as newer.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /** version.json тянется в фоне; диалог показывается на UI-потоке. */
    private void checkForUpdate() {
        final String cur = currentVersion();
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                        VERSION_URL + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10_000);
                c.setUseCaches(false);
                c.setRequestProperty("Accept", "application/json");
                // Any status other than 200 ends the check silently.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return; }
                ByteArrayOutputStream bb = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0 && bb.size() < 65536) bb.write(buf, 0, n);
                }
                c.disconnect();
                JSONObject j = new JSONObject(new String(bb.toByteArray(), StandardCharsets.UTF_8));
                // Missing fields become empty strings. An empty version parses as {0,0,0} and is
                // never newer, and an empty link has no host, so it fails the check below.
                final String remote = j.optString("android", "");
                final String apkUrl = j.optString("apk", "");
                final Object nts = j.opt("notes");
                Uri au = Uri.parse(apkUrl);
                String ah = au.getHost() == null ? "" : au.getHost().toLowerCase(Locale.ROOT);
                boolean fromTrusted = "https".equals(au.getScheme()) &&
                        (ah.equals("studio.example") || ah.endsWith(".studio.example"));
                // Ссылку на APK принимаем только по https с хоста студии.
                if (!fromTrusted) return;
                if (!isNewer(remote, cur)) return;
                // Language lookup and the dialog both need the UI thread, so this worker thread
                // hands off here.
                ui.post(() -> gameLang(lang -> showUpdate(lang, remote, apkUrl, nts)));
            } catch (Throwable ignore) { /* офлайн / битый ответ / таймаут */ }
        }, "bc-update").start();
    }

    /** Получатель выбранного языка (вызывается на UI-потоке). */
    private interface LangCb { void got(String lang); }

    /** Нормализовать код языка до ru/az/en/tr или null. */
    private static String pickLang(String code) {
        if (code == null) return null;
        // Lowercases and strips non-letters before taking two characters. Example: "en-US" becomes
        // "enus" and then "en"; a JSON-quoted "ru" from evaluateJavascript loses its quotes and
        // becomes ru; the literal null becomes "nu" and is rejected.
        code = code.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        if (code.length() < 2) return null;
        code = code.substring(0, 2);
        return (code.equals("ru") || code.equals("az") || code.equals("en") || code.equals("tr")) ? code : null;
    }

    /**
     * Язык диалога: на игровом хосте — pir_lang из localStorage страницы,
     * иначе системная локаль, а если она не поддерживается — ru.
     */
    private void gameLang(LangCb cb) {
        String sys = pickLang(Locale.getDefault().getLanguage());
        // An unsupported system language falls back to ru.
        if (sys == null) sys = "ru";
        final String fallback = sys;
        try {
            Bridge bridge = getBridge();
            WebView wv = (bridge == null) ? null : bridge.getWebView();
            if (wv == null) { cb.got(fallback); return; }
            Uri u = (wv.getUrl() == null) ? null : Uri.parse(wv.getUrl());
            String host = (u == null) ? null : u.getHost();
            // localStorage is read only when the current page is on a game host. Any other page
            // gets the system-locale choice immediately.
            if (u == null || !isGameHost(host)) { cb.got(fallback); return; }
            // Both the timeout and the script callback run on the main thread. This flag makes
            // sure only the first of them calls cb, exactly once.
            final boolean[] done = {false};
            // Не ждём ответа страницы дольше 1,5 с.
            ui.postDelayed(() -> { if (!done[0]) { done[0] = true; cb.got(fallback); } }, 1500);
            wv.evaluateJavascript("(function(){try{return localStorage.getItem('pir_lang')}catch(e){return null}})()",
                value -> {
                    if (done[0]) return; done[0] = true;
                    String lang = pickLang(value);
                    cb.got(lang != null ? lang : fallback);
                });
        } catch (Throwable ignore) { cb.got(fallback); }
    }

    /**
     * Диалог обновления на языке lang (ru/az/en/tr). Notes: объект {ru,az,en,tr}
     * или строка; обрезается до 600 символов.
     */
    private void showUpdate(String lang, final String version, final String apkUrl, Object nts) {
        if (isFinishing() || isDestroyed()) return;
        // This check lives in memory only, so a recreated activity may ask again about the same
        // version.
        if (version.equals(updateAsked)) return; // уже спросили по этой версии
        updateAsked = version;
        String[] t;
        // Each array holds: title with %s, intro with %s, install prompt, positive button,
        // negative button. Any language other than en, az or tr uses the Russian strings.
        switch (lang) {
            case "en":
                t = new String[]{"Update: Black Crown %s",
                        "A new version of the app is out: %s.",
                        "Download it now? Android will offer to install it over the current one — your account and progress are kept.",
                        "Download", "Later"};
                break;
            case "az":
                t = new String[]{"Yeniləmə: Black Crown %s",
                        "Tətbiqin yeni versiyası çıxdı: %s.",
                        "İndi yükləyək? Android onu mövcud versiyanın üzərinə quraşdırmağı təklif edəcək — hesab və irəliləyiş qalacaq.",
                        "Yüklə", "Sonra"};
                break;
            case "tr":
                t = new String[]{"Güncelleme: Black Crown %s",
                        "Uygulamanın yeni sürümü çıktı: %s.",
                        "Şimdi indirilsin mi? Android onu mevcut sürümün üzerine kurmayı önerecek — hesabınız ve ilerlemeniz korunur.",
                        "İndir", "Sonra"};
                break;
            default: // ru
                t = new String[]{"Обновление Black Crown %s",
                        "Вышла новая версия приложения %s.",
                        "Скачать сейчас? Android предложит установить её поверх текущей — аккаунт и прогресс сохранятся.",
                        "Скачать", "Позже"};
        }
        String notes = "";
        if (nts instanceof JSONObject) {
            JSONObject n = (JSONObject) nts;
            // Notes are looked up in order: the chosen language, then en, then ru, then empty.
            notes = n.optString(lang, n.optString("en", n.optString("ru", "")));
        } else if (nts instanceof String) notes = (String) nts;
        StringBuilder msg = new StringBuilder(String.format(t[1], version));
        // Example: notes of 750 characters are cut to the first 600 and an ellipsis is added.
        // Empty notes add no paragraph.
        if (!notes.isEmpty()) msg.append("\n\n").append(notes.length() > 600 ? (notes.substring(0, 600) + "…") : notes);
        msg.append("\n\n").append(t[2]);
        try {
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(String.format(t[0], version))
                    .setMessage(msg.toString())
                    .setPositiveButton(t[3], (d, w) -> {
                        try {
                            // Opens the APK link with ACTION_VIEW, letting the system choose the
                            // app that downloads it. NEW_TASK keeps that app out of this
                            // activity's task.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Throwable ignore) { }
                    })
                    .setNegativeButton(t[4], null)
                    .setOnDismissListener(d -> hideSystemBars())
                    .show();
        } catch (Throwable ignore) { /* уведомление не смеет блокировать игру */ }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are re-hidden whenever the window regains focus, for example after a dialog, a
        // notification shade or another app.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        Window window = getWindow();
        // Lets content draw behind the system bar areas. Swiping from an edge shows the bars
        // briefly; otherwise they stay hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, window.getDecorView());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Пропускаем только запрос микрофона от нашего https-origin; всё прочее
     * отклоняется, геолокация запрещена.
     */
    private static class GameChromeClient extends BridgeWebChromeClient {
        GameChromeClient(Bridge bridge) { super(bridge); }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            // Разрешаем только https + наш хост и только RESOURCE_AUDIO_CAPTURE.
            boolean trustedOrigin = (origin != null) && "https".equals(origin.getScheme())
                    && isGameHost(origin.getHost());
            String[] want = request.getResources();
            // An empty or null resource list counts as not audio-only. Every requested resource
            // must be audio capture, so a request that combines audio and camera is refused as a
            // whole.
            boolean audioOnly = (want != null) && (want.length > 0);
            if (audioOnly) for (String w : want)
                if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(w)) { audioOnly = false; break; }
            if (trustedOrigin && audioOnly) {
                // A request that passes both checks goes to the bridge's own permission handling
                // instead of being granted here.
                super.onPermissionRequest(request); // наш origin, только аудио
                return;
            }
            // Чужой / отсутствующий origin или не только аудио: отказ.
            request.deny();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            // Refuses geolocation and, with retain set to false, does not remember the answer, so
            // the page may prompt again and be refused again.
            cb.invoke(origin, false, false); // геолокация запрещена
        }
    }
}
