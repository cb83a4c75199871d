package com.pelvolin.game;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: a current WebView package
 * (Capacitor checks its version), and every page that finishes has loaded in full.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "130.0.6723.58";
        return info;
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
