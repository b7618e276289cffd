// The device's side of the stand-in setup (never the app's): starts the stand-in server once per
// JVM, points the JVM's proxy settings at it and trusts its certificate, as one trusts a test
// server's certificate on a test phone; and runs the main looper until the app settles, drawing its
// windows as a screen does.
package standin;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class Device {

    private static final Map<View, Bitmap> FRAMES = new WeakHashMap<>();

    private Device() {
    }

    /** Starts the stand-in server (once per JVM), sets the proxy and trusts its certificate. */
    public static synchronized void connect() throws Exception {
        if (System.getProperty("standin.started") == null) {
            StandInServer.start(0, 0).useAsProxy();
            System.setProperty("standin.started", "true");
        }
        // A spinner tells its listener of a new choice once, when it lays out, as on a device
        // (Robolectric's own spinner would also call the listener at once, so twice).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // View animations advance as the windows are drawn (see draw), as on a device, and end
        // with the view's own onAnimationEnd.
        ShadowView.setUseRealViewAnimations(true);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    /**
     * Grants location access and gives the device a last known fix there, and the locality its
     * geocoder names (DeviceGeocoder, which the runner must list in @Config shadows; null: none).
     */
    public static void locate(double latitude, double longitude, String locality) {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        DeviceGeocoder.sLocality = locality;
    }

    /** Draws every shown window at the looper's time, as a screen draws a frame. */
    private static void draw() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.isShown() && root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap frame = FRAMES.get(root);
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    FRAMES.put(root, frame);
                }
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                root.draw(new Canvas(frame));
            }
        }
    }

    /**
     * Runs the main looper, its clock kept in step with real time, drawing the windows, and lets
     * network and database threads work, until done or 15 s.
     */
    public static boolean settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper until the stand-in server has had no request for quietMillis (at most 15 s). */
    public static void settleQuiet(long quietMillis) {
        long start = System.currentTimeMillis();
        settle(() -> System.currentTimeMillis() - Math.max(start, StandInServer.lastServed) >= quietMillis);
    }

    /** Runs the main looper for a while, for when there is nothing in particular to wait for. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        settle(() -> System.currentTimeMillis() >= end);
    }
}
