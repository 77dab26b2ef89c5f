/*
 * Robolectric tests of MainActivity's launch address and saved host move, double Back to close,
 * hidden system bars, the delayed and periodic update check with its dialog, WebView permission
 * answers, and its version and host helpers. Every https request in the JVM goes to one handler
 * installed once, which logs the URL and answers with the static status and body. serve sets that
 * answer, and the per-test reset clears it. start builds a fresh activity, settle drains the main
 * looper around joining the update thread, and resumeLater moves the clock past the recheck
 * interval before resuming. Shared preferences persist between start calls within a test, which
 * the move tests use to see what a later launch would load.
 */
package cloud.calvorix.blackcrown;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The expected first address once the move to the game host is saved; OLD_START is what a
     * launch loads before then.
     */
    static final String START = "https://game.example/pirates/?app=android";
    static final String OLD_START = "https://legacy.studio.example/?app=android";
    /**
     * Short names for the two capture resources a page can request.
     */
    static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    // The game site as this JVM sees it: every https request gets this answer.
    static volatile int status = 404;
    /**
     * Volatile, like status, because serve writes both on the test thread while the handler reads
     * them on whichever thread opens the connection.
     */
    static volatile String body = "";
    /**
     * The handler appends under this list's own lock; tests read it only after settle has joined
     * the update thread, and it is emptied before each test.
     */
    static final List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void gameSite() {
        // URL.setURLStreamHandlerFactory accepts one factory per JVM and throws an Error after
        // that, so a later test class reaching here keeps the first factory.
        try {
            // Returning null for every protocol other than https leaves those protocols to the
            // JVM's built-in handlers.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    // Logged before any answer is built, so checks are counted even when the reply
                    // is an error status.
                    synchronized (requests) { requests.add(u.toString()); }
                    // connect does nothing, and the code and stream read status and body at call
                    // time, so serve between checks changes only later ones; the body is returned
                    // for any status, so a 500 still carries JSON.
                    return new HttpURLConnection(u) {
                        @Override public void connect() { }
                        @Override public void disconnect() { }
                        @Override public boolean usingProxy() { return false; }
                        @Override public int getResponseCode() { return status; }
                        @Override public InputStream getInputStream() {
                            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                        }
                    };
                }
            });
        } catch (Error alreadySet) { /* a JVM takes one factory; the first one stays */ }
    }

    /**
     * Statics outlive a test in the same JVM, so each test begins with a 404, an empty body and an
     * empty log.
     */
    @Before
    public void siteAnswersNothingYet() {
        serve(404, "");
        requests.clear();
    }

    static ActivityController<MainActivity> start() {
        // The device's WebView package, which Capacitor's bridge checks against its minimum.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs create, start, resume and visible, and idling afterwards runs posted work so
        // the first page load has been issued when start returns; each call makes a new activity
        // over the same preferences.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return c;
    }

    static WebView webView(ActivityController<MainActivity> c) {
        // The bridge's own WebView, so assertions see the settings the app applied through
        // Capacitor.
        return c.get().getBridge().getWebView();
    }

    /**
     * Takes effect for the next request the handler serves, not for one already answered.
     */
    static void serve(int code, String json) {
        status = code;
        body = json;
    }

    /** Runs due UI work, waits for the update check's thread, then runs what it posted. */
    static void settle() throws InterruptedException {
        // The first idle runs due tasks, which may start the check thread.
        shadowOf(getMainLooper()).idle();
        // Joins every live thread named bc-update for at most 5 s each, so a stalled check makes
        // later assertions fail instead of hanging the run.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("bc-update")) t.join(5000);
        // The second idle runs the UI work the thread posted back, such as the page language
        // query.
        shadowOf(getMainLooper()).idle();
    }

    /** A resume more than 6 h after the last check, which checks again. */
    static void resumeLater(ActivityController<MainActivity> c) throws InterruptedException {
        // One second past six hours, so the resume falls clearly outside the recheck window.
        ShadowSystemClock.advanceBy(Duration.ofHours(6).plusSeconds(1));
        c.pause().resume();
        settle();
    }

    static boolean barsHidden(MainActivity a) {
        // Reads what the app asked the insets controller for, not what is drawn; the masked result
        // is zero only when both status and navigation bars are requested hidden.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return (a.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == 0;
    }

    static void showBars(MainActivity a) {
        // Simulates the user revealing the bars, so a later check shows whether the app hid them
        // again.
        a.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    }

    /**
     * With the move already saved as "moved" in preferences "bc", the first launch opens the game
     * address. The WebView arrives with the screen kept on, no overscroll, no zoom, media allowed
     * without a gesture, and the app's chrome client.
     */
    @Test
    public void startOpensTheGameInAPreparedWebView() {
        RuntimeEnvironment.getApplication().getSharedPreferences("bc", 0)
                .edit().putBoolean("moved", true).commit();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        WebView wv = webView(c);
        assertEquals(START, wv.getUrl());
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
        assertEquals(0xff05080d, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xff05080d, shadowOf(wv).getBackgroundColor());
        assertTrue(wv.getKeepScreenOn());
        assertEquals(View.OVER_SCROLL_NEVER, wv.getOverScrollMode());
        assertFalse(wv.getSettings().getMediaPlaybackRequiresUserGesture());
        assertFalse(wv.getSettings().supportZoom());
        // Compared by simple name only, since the class itself is not referenced here.
        assertEquals("GameChromeClient", shadowOf(wv).getWebChromeClient().getClass().getSimpleName());
    }

    /**
     * Without a saved move the first launch loads the old address. The shadow then runs client
     * callbacks for later loads, so loading the old page and then a mixed-case subdomain of the
     * game host goes through the app's client. The next launch expects the game address, which
     * also shows that host matching ignores case.
     */
    @Test
    public void moveIsSavedWhenAnOldHostPageLeadsToTheGame() {
        ActivityController<MainActivity> c = start();
        WebView wv = webView(c);
        assertEquals(OLD_START, wv.getUrl());
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
        wv.loadUrl(OLD_START);
        shadowOf(getMainLooper()).idle();
        wv.loadUrl("https://Play.Game.example/pirates/");
        shadowOf(getMainLooper()).idle();
        assertEquals(START, webView(start()).getUrl());
    }

    /**
     * Loading the game host with no old page before it saves nothing. Launches one to three load
     * the old address and launches four and five load the game address, so after three launches
     * the app switches without a saved move.
     */
    @Test
    public void moveIsNotSavedByTheGameAloneAndGivesUpAfterThreeTries() {
        WebView wv = webView(start());
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
        wv.loadUrl("https://game.example/pirates/");
        shadowOf(getMainLooper()).idle();
        assertEquals(OLD_START, webView(start()).getUrl());
        assertEquals(OLD_START, webView(start()).getUrl());
        assertEquals(START, webView(start()).getUrl());
        assertEquals(START, webView(start()).getUrl());
    }

    /**
     * Advancing 10 s first puts the first press more than 2 s after the clock's start. Trace: a
     * press at T shows the hint; T+2001 is outside 2 s, so the hint shows again; T+4000 is 1999 ms
     * after that press, so the activity finishes.
     */
    @Test
    public void secondBackWithinTwoSecondsCloses() {
        MainActivity a = start().get();
        String again = a.getString(R.string.press_back_again);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Past the window the next Back counts as a first one again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        ShadowToast.reset();
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1999));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * The bars start hidden with swipe-to-reveal behaviour, and they are hidden again both on
     * resume and when the window regains focus.
     */
    @Test
    public void systemBarsStayHidden() {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        assertTrue(barsHidden(a));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                a.getWindow().getInsetsController().getSystemBarsBehavior());
        showBars(a);
        assertFalse(barsHidden(a));
        c.pause().resume();
        assertTrue(barsHidden(a));
        showBars(a);
        a.onWindowFocusChanged(true);
        assertTrue(barsHidden(a));
    }

    /**
     * Trace: at 5900 ms there is no request, and a resume then does not check; 100 ms later, 6000
     * ms after start, one request goes to the version file under the game path with a t parameter.
     * The page answers "en-US", which selects English, and Download starts a view intent for the
     * apk link, closes the dialog and hides the bars shown just before.
     */
    @Test
    public void updateIsOfferedOnceInThePageLanguageAndDownloadOpensTheApk() throws Exception {
        serve(200, "{\"android\":\"1.2.0\",\"apk\":\"https://dl.studio.example/bc.apk\","
                + "\"notes\":{\"ru\":\"Новые корабли\",\"en\":\"New ships\"}}");
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        WebView wv = webView(c);
        // Nothing before 6 s, and a resume within 6 h does not check.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5900));
        c.pause().resume();
        settle();
        assertTrue(requests.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("https://game.example/pirates/dl/version.json?t="));
        // evaluateJavascript callbacks receive the result JSON-encoded, so the language arrives
        // inside quotes.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"en-US\"");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update: Black Crown 1.2.0", shadowOf(d).getTitle().toString());
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.startsWith("A new version of the app is out: 1.2.0.\n\nNew ships\n\nDownload it now?"));
        assertEquals("Later", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        showBars(a);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://dl.studio.example/bc.apk"), open.getData());
        assertFalse(d.isShowing());
        assertTrue(barsHidden(a));
        // A resume after 6 h checks again, but the same version is not offered twice.
        resumeLater(c);
        assertEquals(2, requests.size());
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"en\"");
        // The latest dialog is still the first one, so the second check with the same version
        // showed nothing new.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    /**
     * The system locale is Turkish, and the notes are one string rather than a per-language map;
     * their 700 characters are cut to the first 600 plus an ellipsis.
     */
    @Test
    public void updateDialogFallsBackToTheSystemLanguageThenRussian() throws Exception {
        Locale.setDefault(new Locale("tr", "TR"));
        String notes = "x".repeat(700);
        serve(200, "{\"android\":\"2.0.0\",\"apk\":\"https://studio.example/bc.apk\",\"notes\":\"" + notes + "\"}");
        ActivityController<MainActivity> c = start();
        WebView wv = webView(c);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        // The page names a language the dialog lacks.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"de\"");
        // A page language the dialog lacks falls back to the Turkish system locale.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Güncelleme: Black Crown 2.0.0", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("\n\n" + notes.substring(0, 600) + "…\n\n"));
        // The page does not answer within 1.5 s.
        serve(200, body.replace("2.0.0", "3.0.0"));
        resumeLater(c);
        // Nothing calls the JavaScript callback here, so only the 1.5 s timeout can bring up this
        // dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Güncelleme: Black Crown 3.0.0", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // Off the game hosts the page is not asked, and an unsupported system language gives Russian.
        Locale.setDefault(Locale.FRANCE);
        // A host outside the game hosts; with French unsupported the expected title is the Russian
        // one, which has no colon.
        wv.loadUrl("https://example.org/");
        serve(200, body.replace("3.0.0", "4.0.0"));
        resumeLater(c);
        assertEquals("Обновление Black Crown 4.0.0", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    /**
     * Five answers, each checked after a resume past the recheck window: an http link, a lookalike
     * host that ends in the studio name without a dot boundary, no apk, a lower version, and a 500
     * with otherwise valid JSON.
     */
    @Test
    public void updateIsNotOfferedForAnUntrustedLinkAnOlderVersionOrAFailedAnswer() throws Exception {
        ActivityController<MainActivity> c = start();
        String[][] answers = {
            {"200", "{\"android\":\"9.0.0\",\"apk\":\"http://studio.example/bc.apk\"}"},
            {"200", "{\"android\":\"9.0.0\",\"apk\":\"https://xstudio.example/bc.apk\"}"},
            {"200", "{\"android\":\"9.0.0\"}"},
            {"200", "{\"android\":\"1.0.0\",\"apk\":\"https://studio.example/bc.apk\"}"},
            {"500", "{\"android\":\"9.0.0\",\"apk\":\"https://studio.example/bc.apk\"}"},
        };
        for (String[] answer : answers) {
            serve(Integer.parseInt(answer[0]), answer[1]);
            resumeLater(c);
            // String.valueOf turns a missing script into "null"; the language query is recognised
            // by its pir_lang text, so its absence shows the check stopped before the dialog step.
            assertFalse(answer[1], String.valueOf(shadowOf(webView(c)).getLastEvaluatedJavascript()).contains("pir_lang"));
            assertNull(answer[1], ShadowDialog.getLatestDialog());
        }
        // The first resume also runs the check due 6 s after start.
        assertEquals(answers.length + 1, requests.size());
    }

    @Test
    public void versionsCompareAsNumbers() {
        // 10 beats 9 as a number, even though "1.10.0" sorts before "1.9.5" as text.
        assertTrue(MainActivity.isNewer("1.10.0", "1.9.5"));
        assertFalse(MainActivity.isNewer("1.9.5", "1.10.0"));
        assertFalse(MainActivity.isNewer("1.2.3", "1.2.3"));
        // A suffix after the last number does not stop 4 from beating 3.
        assertTrue(MainActivity.isNewer("1.2.4-beta", "1.2.3"));
        // A null candidate is never newer, while a null current version lets any candidate count
        // as newer.
        assertFalse(MainActivity.isNewer(null, "0.0.1"));
        assertTrue(MainActivity.isNewer("0.0.1", null));
    }

    /**
     * Records the app's answer: granted stays null unless grant is called, and denied stays false
     * unless deny is called. The origin may be null, to test a request with no origin.
     */
    static class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = origin == null ? null : Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * The app holds both audio permissions first, so only the origin and resource rules decide.
     * Only a single audio capture from an https game host is granted; plain http, a lookalike
     * host, no origin, video, audio with video, and no resources are all denied. Geolocation is
     * refused without being retained.
     */
    @Test
    public void onlyTheMicrophoneFromAGameHostOverHttpsIsGranted() {
        ActivityController<MainActivity> c = start();
        shadowOf(c.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        WebChromeClient client = shadowOf(webView(c)).getWebChromeClient();
        Request mic = new Request("https://play.game.example", AUDIO);
        client.onPermissionRequest(mic);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{AUDIO}, mic.granted);
        Request[] refused = {
            new Request("http://game.example", AUDIO),
            new Request("https://notgame.example", AUDIO),
            new Request(null, AUDIO),
            new Request("https://game.example", VIDEO),
            new Request("https://game.example", AUDIO, VIDEO),
            new Request("https://game.example"),
        };
        for (Request r : refused) {
            client.onPermissionRequest(r);
            shadowOf(getMainLooper()).idle();
            assertTrue(r.denied);
            assertNull(r.granted);
        }
        List<Object> answer = new ArrayList<>();
        client.onGeolocationPermissionsShowPrompt("https://game.example",
                (origin, allow, retain) -> { answer.add(origin); answer.add(allow); answer.add(retain); });
        assertEquals(List.of("https://game.example", false, false), answer);
    }

    /**
     * Matching ignores case and accepts subdomains only at a dot, so notgame does not match. The
     * old host counts on its own while its parent domain does not, and null is not a game host.
     */
    @Test
    public void gameHostsAreTheGameDomainItsSubdomainsAndTheOldHost() {
        assertTrue(MainActivity.isGameHost("GAME.example"));
        assertTrue(MainActivity.isGameHost("play.game.example"));
        assertTrue(MainActivity.isGameHost("legacy.studio.example"));
        assertFalse(MainActivity.isGameHost("notgame.example"));
        assertFalse(MainActivity.isGameHost("studio.example"));
        assertFalse(MainActivity.isGameHost(null));
    }
}
