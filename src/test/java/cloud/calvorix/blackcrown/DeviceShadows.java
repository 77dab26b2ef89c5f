/*
 * Robolectric shadows that give the tests a WebView provider to run against. ServiceWorkers makes
 * ServiceWorkerController.getInstance return one shared controller, whose settings getter yields
 * null and whose client setter discards what it is given. LoadedWebView extends ShadowWebView so
 * that every WebView reports a fixed progress value instead of a computed one.
 */
package cloud.calvorix.blackcrown;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stand-ins for the device's WebView provider where Robolectric has none (robolectric.properties). */
public class DeviceShadows {
    /** Capacitor's bridge hands its service worker client to this controller. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        /**
         * Created once per JVM, so every getInstance call in every test returns this same object.
         */
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() { return INSTANCE; }
    }

    /** Pages load at once here, so a finished page reports full progress, as Capacitor's client expects. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Constant no matter what was loaded or whether any load began, so code waiting for
         * progress to reach 100 never waits.
         */
        @Implementation
        protected int getProgress() { return 100; }
    }
}
