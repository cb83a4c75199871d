/*
 * Robolectric tests that launch MainActivity, drive its WebViewClient callbacks by hand and check
 * which URL the bridge's WebView ends up on. The start helpers build the activity and keep its
 * ActivityController, which later tests reuse for new intents and to fetch a rebuilt activity.
 * startPage and visit play the WebView's side of a navigation: push a history entry, then call the
 * client's callbacks. Every helper that triggers activity work drains the main looper afterwards,
 * so posted tasks have run before the assertions. A @Before hook resets MainActivity's static
 * fields, because static state would otherwise carry over from one test to the next.
 */
package com.pelvolin.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URL loaded on a plain launch. It has no trailing slash, so referral URLs are built as GAME +
     * "/?r=...".
     */
    private static final String GAME = "https://game.example";
    /**
     * Where the activity sends a copy whose signing check fails.
     */
    private static final String UNOFFICIAL_URL = "https://game.example/apk?unofficial=1";

    /**
     * Assigned by start() and read later for newIntent and for the activity that replaces a
     * crashed one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void newProcess() {
        // Clears the cached signature result so each test runs the signing check again.
        ReflectionHelpers.setStaticField(MainActivity.class, "sigState", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "sigShort", "");
        // Zero puts the last renderer loss far in the past, so a test's first crash falls outside
        // the eight-second window and triggers a rebuild.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastRendererGone", 0L);
    }

    private MainActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Without this drain, the first loadUrl may still be queued and loaded() would see
        // nothing.
        idle();
        return controller.get();
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static WebView web(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /**
     * Returns the last URL passed to loadUrl, not the current history entry, which is why
     * navigation checks use getUrl() instead.
     */
    private static String loaded(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /** The WebView's part of a navigation: the page enters the history and starts. */
    private static void startPage(MainActivity activity, String url) {
        // The entry is pushed before onPageStarted, so getUrl() already reports the new page when
        // the client reacts; the back-navigation tests rely on this order.
        shadowOf(web(activity)).pushEntryToHistory(url);
        client(activity).onPageStarted(web(activity), url, null);
        idle();
    }

    /** A page that starts and finishes loading. */
    private static void visit(MainActivity activity, String url) {
        startPage(activity, url);
        // Completing the load is what lets the activity evaluate its marker script on the finished
        // page.
        client(activity).onPageFinished(web(activity), url);
        idle();
    }

    private static void back(MainActivity activity) {
        // Goes through the dispatcher, so whatever callback the activity registered handles it
        // just as it would a system back press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET request with no headers, where only the URL changes between calls.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static RenderProcessGoneDetail crash() {
        // Reports a crash (didCrash true) rather than a renderer the system killed.
        return new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return true;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        };
    }

    @Test
    public void startLoadsTheGameThroughTheBridge() {
        MainActivity activity = start();
        assertEquals(GAME, loaded(activity));
        assertTrue(client(activity) instanceof MainActivity.MusicAssetClient);
        assertNotNull(activity.getBridge().getPlugin("NavGuard"));
        assertNotNull(activity.getBridge().getPlugin("PelvolinSig"));
    }

    @Test
    public void systemBarsStayHidden() {
        MainActivity activity = start();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        int statusAndNavigation = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Zero means neither status nor navigation bars are requested visible.
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Showing the bars and then regaining focus mimics a user swipe; the activity must hide
        // them again.
        bars.show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);
    }

    @Test
    public void unofficialCopyIsSentToTheOfficialDownload() {
        // A single signature of arbitrary bytes is installed as the package's signing info, so the
        // app's check cannot match its official signature.
        SigningInfo foreign = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(foreign)).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.pelvolin.game").signingInfo = foreign;
        MainActivity activity = start();
        // The expected text is read from the activity itself, so the test follows any change to
        // the message.
        assertEquals(ReflectionHelpers.getStaticField(MainActivity.class, "UNOFFICIAL_MSG"), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(UNOFFICIAL_URL, loaded(activity));

        // A game page other than the download is sent back to the unofficial notice, while a path
        // under /apk may stay open.
        visit(activity, GAME + "/play");
        assertEquals(UNOFFICIAL_URL, web(activity).getUrl());
        visit(activity, GAME + "/apk/latest");
        assertEquals(GAME + "/apk/latest", web(activity).getUrl());
        // The marker script is never injected for an unofficial copy.
        assertNull(shadowOf(web(activity)).getLastEvaluatedJavascript());

        // Even a valid referral link ends on the unofficial page.
        controller.newIntent(link(GAME + "/?r=ABC123"));
        idle();
        assertEquals(UNOFFICIAL_URL, loaded(activity));
    }

    @Test
    public void markerOnlyOnTheGamesHost() {
        MainActivity activity = start();
        visit(activity, "https://other.example/");
        assertNull(shadowOf(web(activity)).getLastEvaluatedJavascript());
        // The www subdomain counts as the game's host, while other.example does not.
        visit(activity, "https://www.game.example/play");
        assertEquals("window.PELVOLIN_APP={v:6,ok:1,s:''};", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void offlinePageBackClosesTheApp() {
        MainActivity activity = start();
        // A host-lookup failure on the game's main frame swaps in the local offline page.
        client(activity).onReceivedError(web(activity), request(GAME + "/"), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        String offline = "https://localhost/offline.html";
        assertEquals(offline, loaded(activity));
        visit(activity, offline);
        // Simulates a retry that has started loading the game but has not finished; back must
        // return to the offline page and leave the app open.
        startPage(activity, GAME + "/");
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(offline, web(activity).getUrl());
        visit(activity, offline);
        // Once the offline page is the current one, back closes the app even though history still
        // holds entries.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        MainActivity activity = start();
        visit(activity, GAME + "/");
        visit(activity, GAME + "/level/2");
        // With /level/2 current, back returns to GAME + "/"; a second back at that first page
        // finishes the activity.
        back(activity);
        assertEquals(GAME + "/", web(activity).getUrl());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void referralLinksLoadTheGameWithTheirCode() {
        assertEquals(GAME + "/?r=ABC123", loaded(start(link(GAME + "/?r=ABC123"))));
        // www host with no slash, a lower-case eight-character code and an extra parameter: the
        // code is kept, x is dropped and the host is normalized.
        controller.newIntent(link("https://www.game.example?r=abcd5678&x=1"));
        idle();
        assertEquals(GAME + "/?r=abcd5678", loaded(controller.get()));
    }

    @Test
    public void otherLinksAreIgnored() {
        MainActivity activity = start();
        // Rejected in turn: five and nine characters, a hyphen, another host, a non-root path,
        // plain http, and no code at all; six and eight characters pass elsewhere.
        for (String url : new String[] {GAME + "/?r=ABC12", GAME + "/?r=ABC123456", GAME + "/?r=ABC-12", "https://other.example/?r=ABC123",
                GAME + "/shop?r=ABC123", "http://game.example/?r=ABC123", GAME + "/"}) {
            controller.newIntent(link(url));
            idle();
            // The URL is the failure message, so it names the case that broke.
            assertEquals(url, GAME, loaded(activity));
        }
    }

    @Test
    public void rendererGoneRebuildsOnceWithinEightSeconds() {
        MainActivity first = start();
        // The first crash is reported as handled (true), and the controller's activity is replaced
        // by a new instance.
        assertTrue(client(first).onRenderProcessGone(web(first), crash()));
        idle();
        MainActivity second = controller.get();
        assertNotEquals(first, second);
        // A second crash within eight seconds is left unhandled, and the activity is not rebuilt
        // again.
        assertFalse(client(second).onRenderProcessGone(web(second), crash()));
        idle();
        assertSame(second, controller.get());
    }

    @Test
    public void musicComesFromTheApk() throws Exception {
        MainActivity activity = start();
        // Music under the game's host is served from the APK's music assets with status 200 and an
        // audio MIME type.
        WebResourceResponse music = client(activity).shouldInterceptRequest(web(activity), request(GAME + "/music/placeholder.wav"));
        assertEquals(200, music.getStatusCode());
        assertTrue(music.getMimeType(), music.getMimeType().startsWith("audio/"));
        try (InputStream expected = activity.getAssets().open("music/placeholder.wav")) {
            assertArrayEquals(expected.readAllBytes(), music.getData().readAllBytes());
        }
        // A null response means the WebView fetches the file itself; this happens for a missing
        // asset and for any other host.
        assertNull(client(activity).shouldInterceptRequest(web(activity), request(GAME + "/music/missing.mp3")));
        assertNull(client(activity).shouldInterceptRequest(web(activity), request("https://cdn.other.example/music/placeholder.wav")));
    }
}
