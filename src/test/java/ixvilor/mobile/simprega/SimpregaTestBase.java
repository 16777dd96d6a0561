/*
 * Common Robolectric setup for the app's tests. Before each test it starts the StubServer once per
 * JVM, records its address in the simprega.api.url and simprega.host properties, and clears the
 * DBHelper singleton and the static fields of Constants. After each test it closes the database
 * and points the API back at the stub. Helpers log in by saving user id 3, seed traps and
 * captures, inject GPS fixes and run the main looper.
 */
package ixvilor.mobile.simprega;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ixvilor.mobile.simprega.API.API;
import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.stubs.StubServer;

/**
 * Runs the app against the stand-in server of stubs/ (one per JVM, pointed at by the app's two
 * settings) and clears the app's static state around each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SimpregaTestBase {
    /**
     * Folder where the stub keeps uploaded files; SubirDatosTest looks there for the database
     * file.
     */
    protected static final File UPLOADS = new File("target/stub-uploads-test");

    protected Application app;
    ActivityController<MainActivity> controller;
    /**
     * The stub's URL, saved by a test's first pointApiAt so restoreApi can restore it; null when
     * the test never redirected the API.
     */
    private String stubUrl;
    private HttpServer emptyServer;

    @Before
    public void startStubAndReset() throws Exception {
        // Once the first test sets the property, later tests reuse the same running stub instead
        // of starting another one.
        if (System.getProperty("simprega.api.url") == null) {
            StubServer stub = StubServer.start(0, new File("stubs/data"), UPLOADS);
            System.setProperty("simprega.api.url", "http://127.0.0.1:" + stub.port() + "/mobile.php/simprega/");
            System.setProperty("simprega.host", "127.0.0.1:" + stub.port());
        }
        app = RuntimeEnvironment.getApplication();
        // Dropping the singleton makes the next use open a fresh helper.
        DBHelper.instance = null;
        Constants.MAP_FR.clear();
        Constants.MAP_GPS.clear();
        Constants.hasGPS = false;
        Constants.hasAccuracy = false;
        Constants.method = 0;
        Constants.ubicacion_id = -1;
        Constants.main_id = -1;
        Constants.selectedItem = null;
        Constants.current_dialog = null;
        Constants.isAskingUser = false;
        Constants.progressBar = null;
        Constants.progressText = null;
    }

    @After
    public void closeDatabase() {
        if (DBHelper.instance != null) {
            DBHelper.instance.close();
        }
    }

    @After
    public void restoreApi() throws Exception {
        if (stubUrl != null) {
            pointApiAt(stubUrl);
        }
        if (emptyServer != null) {
            emptyServer.stop(0);
        }
    }

    /** Points the app's API setting at another server for this test; the stub's comes back after it. */
    protected void pointApiAt(String url) throws Exception {
        // Only the first redirect saves the URL, so a second call cannot overwrite it with a
        // redirected one.
        if (stubUrl == null) {
            stubUrl = System.getProperty("simprega.api.url");
        }
        System.setProperty("simprega.api.url", url);
        // Clearing the static retrofit field makes API.getApi build a client for the new URL on
        // its next call.
        Field retrofit = API.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
    }

    /** A server that answers every call with 204 and an empty body. */
    protected String emptyBodyServer() throws Exception {
        emptyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        emptyServer.createContext("/", ex -> {
            // A length of -1 sends no body at all.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        emptyServer.start();
        return "http://127.0.0.1:" + emptyServer.getAddress().getPort() + "/";
    }

    MainActivity startLoggedIn() {
        // commit writes at once, so MainActivity finds the saved user when it starts; the location
        // permission lets it ask for fixes.
        app.getSharedPreferences("SIMPREGA", Context.MODE_PRIVATE).edit()
                .putInt(Constants.setting_field_user_id, 3).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    DBHelper db() {
        return DBHelper.getInstance(app, Constants.SQLITE_DB_NAME, null, 19);
    }

    /** Four active traps around 29.0730, -110.9560, one active far away, one inactive. */
    void seedTraps() {
        db().execute("INSERT INTO trampas (id, name, latitud, longitud, status, nombre_campo) VALUES "
                + "(1, 'T-001', 29.0733, -110.9555, 1, 'El Sauce'), (2, 'T-002', 29.0724, -110.9566, 1, 'El Sauce'),"
                + "(3, 'T-003', 29.0737, -110.9563, 1, 'El Sauce'), (4, 'T-004', 29.0726, -110.9552, 1, 'La Noria'),"
                + "(5, 'T-005', 29.1050, -110.9210, 1, 'Los Alamos'), (6, 'T-006', 29.0410, -111.0020, 0, 'San Pedro')");
    }

    long insertCaptura(int trampa, String fecha, int status) {
        return db().insertar("capturas", new java.util.HashMap<String, String>() {{
            put("trampa_id", String.valueOf(trampa));
            put("fecha", fecha);
            put("actividad_id", "2");
            put("capturas", "5");
            put("status", String.valueOf(status));
        }});
    }

    int count(String sql) {
        Cursor c = db().getCursorFromQuery(sql);
        // Meant for single-value queries: only the first row's first column is read.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    void fix(double lat, double lon, float accuracy) {
        // the app asks for a fix every Constants.mTimeInterval ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.mTimeInterval));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(accuracy);
        // Current wall-clock and elapsed times make the simulated location read as fresh.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        idle();
    }

    Fragment shown() {
        idle();
        // Idling first lets pending fragment transactions finish, so this returns the fragment now
        // in the container, or null if none was added.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: network answers arrive on it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds, sleeping 10 ms between checks so background threads can make
        // progress.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
