/*
 * Robolectric shadow that replaces ServiceWorkerController.getInstance(), so each call returns a
 * new controller whose settings lookup yields null and whose client setter ignores its argument.
 */
package com.pelvolin.game;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the device's service-worker controller, which Robolectric's WebView lacks. */
@Implements(ServiceWorkerController.class)
public class DeviceServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers get null here, not a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
