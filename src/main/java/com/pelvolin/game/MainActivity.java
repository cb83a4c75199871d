/*
 * Runs the game in Capacitor's WebView and checks once, at startup, whether the running app has
 * the expected package name and signing certificate. The result is cached in the static sigState,
 * which the page-start hook, the marker plugin and App Link handling all read. onCreate runs the
 * check first, then registers WebView listeners and plugins on the bridge builder before
 * super.onCreate builds the bridge, and only then installs the music-serving WebView client and
 * the offline back handler. An unofficial copy is steered to the download page; otherwise each
 * game page gets a window.PELVOLIN_APP marker.
 */
package com.pelvolin.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {
    /**
     * Window in milliseconds: a second renderer loss within it after the previous one is not
     * rebuilt.
     */
    private static final long LOOP_MS = 8000;
    private static final String PKG = "com.pelvolin.game";
    private static final String TAG = "Pelvolin";
    private static final String UNOFFICIAL_MSG = "دي نسخة مش رسمية — نزّل النسخة الأصلية من game.example/apk";
    private static final String UNOFFICIAL_URL = "https://game.example/apk?unofficial=1";
    private OnBackPressedCallback offlineBack;
    /**
     * Elapsed-realtime of the last renderer loss, with 0 meaning none yet; it is static, so it
     * survives the recreate() that a loss triggers.
     */
    private static long lastRendererGone = 0;
    /**
     * Compared with certSha256 output, which is lower-case hex, so entries must be lower-case to
     * match.
     */
    private static final String[] OUR_CERTS = {"585fe29c49bbd21cf1e165203e62ec5143e9176e30fed589c51fe2151a663df0", "d5732a796b894248266b950b42dbfff431d143e48be5bd5f4c8906b6709dbb8c"};
    // 0 = not checked yet, 1 = official (or could not be verified), 2 = unofficial copy
    private static int sigState = 0;
    /**
     * First 8 characters of the matched fingerprint; stays empty when nothing matched or the check
     * could not run, so the marker then carries s:''.
     */
    private static String sigShort = "";

    private static boolean isOfflinePage(String url) {
        return url != null && url.startsWith("https://localhost/");
    }

    /**
     * Runs the check only on the first call and afterwards answers from sigState, returning false
     * only for state 2. Wrong package name or certificates that match none of OUR_CERTS give 2; a
     * match, no readable certificate or any thrown error all report official.
     */
    private static synchronized boolean isOfficial(Context ctx) {
        boolean z = true;
        if (sigState != 0) {
            if (sigState == 2) {
                z = false;
            }
            return z;
        }
        // Set before any check so that every path except an explicit mismatch leaves the copy
        // counted as official, including an exception thrown part-way.
        sigState = 1;
        try {
            if (!"com.pelvolin.game".equals(ctx.getPackageName())) {
                sigState = 2;
                Log.w(TAG, "package name is not com.pelvolin.game: unofficial copy");
                return false;
            }
            String[] certs = certSha256(ctx);
            if (certs == null || certs.length == 0) {
                Log.w(TAG, "no signing certificate read: treated as official");
                return true;
            }
            int length = certs.length;
            for (int i = 0; i < length; i++) {
                String sha = certs[i];
                String[] strArr = OUR_CERTS;
                int length2 = strArr.length;
                for (int i2 = 0; i2 < length2; i2++) {
                    String ours = strArr[i2];
                    if (ours.equals(sha)) {
                        sigShort = sha.substring(0, 8);
                        return true;
                    }
                }
            }
            sigState = 2;
            Log.w(TAG, "signing certificate is not ours: unofficial copy");
            if (sigState == 2) {
                z = false;
            }
            return z;
        } catch (Throwable t) {
            sigState = 1;
            Log.w(TAG, "signing certificate check failed, treated as official: " + t);
            if (sigState == 2) {
                z = false;
            }
            return z;
        }
    }

    // SHA-256 fingerprints (lower-case hex) of the app's signing certificates
    private static String[] certSha256(Context ctx) throws Exception {
        Signature[] sigs;
        PackageManager pm = ctx.getPackageManager();
        // From API 28 the signingInfo is used: with several signers the current APK signers,
        // otherwise the signing history, which can also hold earlier certificates after key
        // rotation. A null signingInfo returns null, which isOfficial treats as official.
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 134217728);
            SigningInfo info = pi.signingInfo;
            if (info == null) {
                return null;
            }
            sigs = info.hasMultipleSigners() ? info.getApkContentsSigners() : info.getSigningCertificateHistory();
        } else {
            PackageInfo pi2 = pm.getPackageInfo(ctx.getPackageName(), 64);
            sigs = pi2.signatures;
        }
        if (sigs == null) {
            return null;
        }
        String[] out = new String[sigs.length];
        for (int i = 0; i < sigs.length; i++) {
            byte[] der = sigs[i].toByteArray();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0 to 255, so byte -1 becomes "ff"
                // instead of a negative number; 32 digest bytes give 64 characters.
                hex.append(String.format("%02x", Integer.valueOf(b & 255)));
            }
            out[i] = hex.toString();
        }
        return out;
    }

    /**
     * Builds the script that defines the marker object the web page reads, embedding sigShort as a
     * quoted string.
     */
    private static String markerJs() {
        return "window.PELVOLIN_APP={v:6,ok:1,s:'" + sigShort + "'};";
    }

    /**
     * Case-insensitive exact match on the two game hosts; a null Uri or host, or a subdomain such
     * as a.game.example, gives false.
     */
    private static boolean isOurHost(Uri u) {
        String h = u == null ? null : u.getHost();
        return h != null && (h.equalsIgnoreCase("game.example") || h.equalsIgnoreCase("www.game.example"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate so sigState is already set when the SigMarker plugin's load
        // runs while the bridge is built.
        boolean official = isOfficial(this);
        this.bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                long now = SystemClock.elapsedRealtime();
                // Example: a loss at 10000 ms and another at 15000 ms differ by 5000, under 8000,
                // so the second is not rebuilt; a third at 30000 ms is 15000 after the last and is
                // rebuilt.
                boolean again = MainActivity.lastRendererGone != 0 && now - MainActivity.lastRendererGone < LOOP_MS;
                MainActivity.lastRendererGone = now;
                boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash();
                Log.w(MainActivity.TAG, "WebView render process gone (didCrash=" + crashed + ")" + (again ? " - again within 8 s, not rebuilding" : " - rebuilding the screen"));
                if (again) {
                    return false;
                }
                // recreate() is posted to the main looper instead of being called inside the
                // callback, and skipped if the activity is already finishing or destroyed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
                            MainActivity.this.recreate();
                        }
                    }
                });
                // true reports the loss as handled; the again branch returns false and leaves it
                // unhandled.
                return true;
            }
        });
        registerPlugin(NavGuard.class);
        this.bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // Disabled while any page loads and re-enabled on load only for a localhost page,
                // so the close-on-back behaviour applies just to the offline page.
                if (MainActivity.this.offlineBack != null) {
                    MainActivity.this.offlineBack.setEnabled(false);
                }
            }

            @Override
            public void onPageLoaded(WebView view) {
                if (MainActivity.this.offlineBack != null) {
                    MainActivity.this.offlineBack.setEnabled(MainActivity.isOfflinePage(view.getUrl()));
                }
            }
        });
        registerPlugin(SigMarker.class);
        this.bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(final WebView webView) {
                try {
                    String u = webView.getUrl();
                    final Uri uri = u == null ? null : Uri.parse(u);
                    if (!MainActivity.isOurHost(uri)) {
                        return;
                    }
                    // On an unofficial copy every game-host page outside /apk is stopped and
                    // replaced by UNOFFICIAL_URL; that URL's path starts with /apk, so loading it
                    // does not hit this branch again.
                    if (MainActivity.sigState == 2) {
                        String path = uri.getPath();
                        if (path == null || !path.startsWith("/apk")) {
                            webView.stopLoading();
                            // Posted so the new load starts after stopLoading has taken effect and
                            // this callback has returned.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(MainActivity.UNOFFICIAL_URL);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    // Fallback for WebViews without document-start scripts; running again where
                    // SigMarker's script already did just reassigns the same object.
                    webView.evaluateJavascript(MainActivity.markerJs(), null);
                } catch (Throwable t) {
                    Log.w(MainActivity.TAG, "beta6 page-start hook: " + t);
                }
            }
        });
        // Builds the bridge from the builder, so every listener and plugin above has to be
        // registered before this call.
        super.onCreate(savedInstanceState);
        // Needs the bridge built by super.onCreate, which is why it follows it.
        getBridge().setWebViewClient(new MusicAssetClient(getBridge(), getAssets()));
        // Starts disabled and is added after NavGuard's callback; the dispatcher tries the most
        // recently added enabled callback first, so on the offline page back closes the app
        // instead of stepping through history.
        this.offlineBack = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                MainActivity.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, this.offlineBack);
        // Shows UNOFFICIAL_MSG as a long toast and opens the download page in place of the game.
        if (!official) {
            Toast.makeText(this, UNOFFICIAL_MSG, Toast.LENGTH_LONG).show();
            getBridge().getWebView().loadUrl(UNOFFICIAL_URL);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignores all links for an unofficial copy and anything that is not a VIEW intent.
        if (sigState == 2 || intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        try {
            Uri u = intent.getData();
            if (u == null || !"https".equalsIgnoreCase(u.getScheme())) {
                return;
            }
            String h = u.getHost();
            if (h == null || !(h.equalsIgnoreCase("game.example") || h.equalsIgnoreCase("www.game.example"))) {
                return;
            }
            String path = u.getPath();
            if (path == null || path.isEmpty() || path.equals("/")) {
                final String code = u.getQueryParameter("r");
                if (code != null) {
                    if (code.matches("[A-Za-z0-9]{6,8}")) {
                        final String target = "https://game.example/?r=" + code;
                        if (getBridge() != null && getBridge().getWebView() != null) {
                            // Posted to the WebView so the load runs on its thread, and skipped if
                            // the activity is going away meanwhile.
                            getBridge().getWebView().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
                                        MainActivity.this.getBridge().getWebView().loadUrl(target);
                                    }
                                }
                            });
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "App Link not handled: " + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        immersive();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            immersive();
        }
    }

    /**
     * Called on resume and whenever the window regains focus, hiding both status and navigation
     * bars each time.
     */
    private void immersive() {
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A swipe shows the bars briefly without leaving immersive mode.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }

    @CapacitorPlugin(name = "PelvolinSig")
    public static class SigMarker extends Plugin {
        @Override
        public void load() {
            // No marker is injected for an unofficial copy.
            if (MainActivity.sigState == 2) {
                return;
            }
            try {
                // The allow set limits the document-start script to the two https game origins; if
                // the feature is missing or adding it throws, only the page-start hook sets the
                // marker.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    Set<String> allow = new HashSet<>();
                    allow.add("https://game.example");
                    allow.add("https://www.game.example");
                    WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), MainActivity.markerJs(), allow);
                }
            } catch (Throwable t) {
                Log.w(MainActivity.TAG, "PELVOLIN_APP document-start script not added (onPageStarted fallback only): " + t);
            }
        }
    }

    /** Back steps back through the WebView's history; at its start it closes the app. */
    @CapacitorPlugin(name = "NavGuard")
    public static class NavGuard extends Plugin {
        @Override
        public void load() {
            // Enabled from the start and added while plugins load, before onCreate adds
            // offlineBack.
            getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    WebView webView = getBridge().getWebView();
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    /**
     * Answers the game's music requests (/music/NAME on the game's host) from the APK's assets
     * (music/NAME). Every other request, and a NAME the APK lacks, goes to Capacitor's own client.
     */
    public static class MusicAssetClient extends BridgeWebViewClient {
        /**
         * The app's assets, from which music files are opened as music/NAME.
         */
        private final AssetManager assets;

        public MusicAssetClient(Bridge bridge, AssetManager assets) {
            super(bridge);
            this.assets = assets;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            String path = u.getPath();
            if (MainActivity.isOurHost(u) && path != null && path.startsWith("/music/")) {
                String name = path.substring("/music/".length());
                try {
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
                    // Status 200 with no charset; the opened asset stream is handed to the WebView
                    // to read.
                    return new WebResourceResponse(mime, null, 200, "OK", null, this.assets.open("music/" + name));
                } catch (IOException e) {
                    // A missing asset throws IOException here, and the request then falls through
                    // to Capacitor's client below.
                    Log.d(MainActivity.TAG, "no bundled music " + name + ": left to the web");
                }
            }
            return super.shouldInterceptRequest(view, request);
        }
    }
}
