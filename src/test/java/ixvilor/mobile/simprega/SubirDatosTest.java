/*
 * Tests the SubirDatos screen opened from the menu. Its legend counts pending captures. The
 * load-pending button sends each status 2 capture and shows a total toast. The upload button sends
 * the database file, which the stub keeps under UPLOADS. An empty-answer server and a missing
 * network both leave captures pending.
 */
package ixvilor.mobile.simprega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SubirDatosTest extends SimpregaTestBase {

    private View subirDatos() {
        MainActivity activity = startLoggedIn();
        shadowOf(activity).clickMenuItem(R.id.optSubirDatos);
        return shown().getView();
    }

    private String legend(View view) {
        return ((TextView) view.findViewById(R.id.lblConteo)).getText().toString();
    }

    @Test
    public void cargarPendientesSendsEachPendingCaptureOnce() throws Exception {
        seedTraps();
        for (int trampa = 1; trampa <= 3; trampa++) {
            // Status 2 is pending, so the legend should count these three.
            insertCaptura(trampa, "2026-12-01", 2);
        }
        View view = subirDatos();
        assertEquals(app.getString(R.string.msg_registros_pendientes, "3"), legend(view));

        view.findViewById(R.id.btn_cargar_pendientes).performClick();
        // Sent rows get status 1 and a server id of at least 1000.
        waitFor(() -> count("SELECT COUNT(1) FROM capturas WHERE status = 1 AND remote_id >= 1000") == 3);

        assertEquals("3 registros enviados", ShadowToast.getTextOfLatestToast());
        // One summary for all three; no single-capture summary may appear.
        assertFalse(ShadowToast.showedToast("1 registros enviados"));
        // Three distinct remote ids show that no capture was sent twice.
        assertEquals(3, count("SELECT COUNT(DISTINCT remote_id) FROM capturas"));
        assertEquals(app.getString(R.string.msg_registros_pendientes, "0"), legend(view));
    }

    @Test
    public void emptyAnswersKeepTheCapturesPendingAndAreReportedOnce() throws Exception {
        seedTraps();
        insertCaptura(1, "2026-12-01", 2);
        insertCaptura(2, "2026-12-01", 2);
        // The 204 server answers each capture with no body, so none can be marked sent.
        pointApiAt(emptyBodyServer());
        View view = subirDatos();
        int before = ShadowToast.shownToastCount();

        view.findViewById(R.id.btn_cargar_pendientes).performClick();
        // one "no answer" toast per capture, then one summary
        waitFor(() -> ShadowToast.shownToastCount() - before >= 3);
        // Waiting for at least three and then requiring exactly three shows that no extra toast
        // followed.
        assertEquals(3, ShadowToast.shownToastCount() - before);
        assertEquals("0 registros enviados", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count("SELECT COUNT(1) FROM capturas WHERE status = 2"));
    }

    @Test
    public void subirArchivoSendsTheDatabaseFile() throws Exception {
        View view = subirDatos();
        View upload = view.findViewById(R.id.btn_subir_archivo);
        upload.performClick();
        // The button is disabled and the bar shown while the upload runs, so re-enabling marks its
        // end.
        assertFalse(upload.isEnabled());
        assertEquals(View.VISIBLE, view.findViewById(R.id.pb_subir_archivo).getVisibility());

        waitFor(() -> upload.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Archivo recibido: db_SIMPREGA"));
        assertEquals(View.GONE, view.findViewById(R.id.pb_subir_archivo).getVisibility());
        // More than one match may exist, because UPLOADS is shared across tests and is never
        // cleared here.
        File[] kept = UPLOADS.listFiles((dir, name) -> name.endsWith("_db_SIMPREGA"));
        assertTrue(kept.length > 0);
    }

    @Test
    public void withoutConnectionOrPendingRecordsNothingIsSent() {
        View view = subirDatos();
        view.findViewById(R.id.btn_cargar_pendientes).performClick();
        assertEquals(app.getString(R.string.msg_error_cero_registros), ShadowToast.getTextOfLatestToast());

        insertCaptura(1, "2026-12-01", 2);
        // A null active network means no connection: both buttons refuse, the file button stays
        // enabled and the capture stays pending.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view.findViewById(R.id.btn_cargar_pendientes).performClick();
        assertEquals(app.getString(R.string.msg_error_no_connection), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.btn_subir_archivo).performClick();
        assertEquals(app.getString(R.string.msg_error_no_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(view.findViewById(R.id.btn_subir_archivo).isEnabled());
        assertEquals(1, count("SELECT COUNT(1) FROM capturas WHERE status = 2"));
    }
}
