/*
 * Exercises the Registro capture form, reached by picking trap T-001 from Seleccion's spinner.
 * Saving needs a GPS fix with good accuracy and a capture count in range. A valid save is stored,
 * sent and tagged with the server's id. An offline save stays pending. The chosen activity decides
 * which form sections are visible.
 */
package ixvilor.mobile.simprega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ixvilor.mobile.simprega.Fragments.Registro;
import ixvilor.mobile.simprega.Fragments.Seleccion;

public class RegistroTest extends SimpregaTestBase {

    /** Trap T-001 (29.0733, -110.9555) chosen by name. */
    private View registro() {
        // Traps are seeded before the activity starts so the spinner lists them; position 1 holds
        // T-001, id 1.
        seedTraps();
        startLoggedIn();
        ((Spinner) shown().getView().findViewById(R.id.spin_list)).setSelection(1);
        assertTrue(shown() instanceof Registro);
        return shown().getView();
    }

    private void fill(View form, int actividad, String capturas) {
        ((Spinner) form.findViewById(R.id.cbo_actividad)).setSelection(actividad);
        ((Spinner) form.findViewById(R.id.cbo_fenologia)).setSelection(2); // 'Cuadreo', id 3
        ((EditText) form.findViewById(R.id.txt_captura)).setText(capturas);
        // Idling runs the work the selections queued on the main looper, such as showing or hiding
        // sections, before the caller checks or clicks.
        idle();
    }

    private String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void aValidCaptureIsSavedSentAndMarkedWithItsRemoteId() throws Exception {
        View form = registro();
        assertEquals("T-001", text(form, R.id.txtVal1));
        assertEquals("El Sauce", text(form, R.id.txtVal2));
        // Saving stays disabled until a location arrives.
        assertFalse(form.findViewById(R.id.btnGuardar).isEnabled());

        // The fix is 0.0003 degrees of longitude from T-001: about 111320 m times cos 29.07°, or
        // roughly 97300 m per degree, so about 29 m, which the label shows as 2x.x m.
        fix(29.0733, -110.9558, 5f);
        assertTrue(form.findViewById(R.id.btnGuardar).isEnabled());
        assertTrue(text(form, R.id.txtVal4).matches("2\\d\\.\\d m"));

        fill(form, 2, "12");
        form.findViewById(R.id.btnGuardar).performClick();
        // Status 1 marks a sent row; the upload answer is applied on the main looper, so waitFor
        // idles it until the row changes.
        waitFor(() -> count("SELECT COUNT(1) FROM capturas WHERE status = 1") == 1);

        Cursor c = db().getCursorFromQuery("SELECT trampa_id, actividad_id, capturas, fenologia, user_id, latitud, fecha, remote_id FROM capturas");
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(2, c.getInt(1));
        assertEquals(12, c.getInt(2));
        // Fenologia id 3 is the one behind spinner position 2, and user_id 3 is the id
        // startLoggedIn saves.
        assertEquals(3, c.getInt(3));
        assertEquals(3, c.getInt(4));
        assertEquals(29.0733, c.getDouble(5), 1e-9);
        assertEquals(FuncionesGenerales.getInstance(app).hoy(), c.getString(6));
        // A remote id of at least 1000 shows the server's id was written back to the row.
        assertTrue(c.getInt(7) >= 1000);
        c.close();
        assertEquals("1 registros enviados", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof Seleccion);
    }

    @Test
    public void theFormRefusesWithoutAFixWithAPoorFixAndWithACountOutOfRange() {
        View form = registro();
        fill(form, 2, "12");
        View save = form.findViewById(R.id.btnGuardar);
        save.performClick();
        // Each refused attempt shows its own toast: first for no fix, then for poor accuracy, then
        // for the count.
        assertEquals(app.getString(R.string.msg_habilitar_GPS), ShadowToast.getTextOfLatestToast());

        // 40 m accuracy is refused while 5 m passes, so the limit lies between them.
        fix(29.0733, -110.9558, 40f);
        save.performClick();
        assertEquals(app.getString(R.string.msg_precision), ShadowToast.getTextOfLatestToast());

        fix(29.0733, -110.9558, 5f);
        ((EditText) form.findViewById(R.id.txt_captura)).setText("100000");
        save.performClick();
        assertEquals(app.getString(R.string.msg_valida_generico, "CAPTURAS"), ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts wrote a row.
        assertEquals(0, count("SELECT COUNT(1) FROM capturas"));
    }

    @Test
    public void offlineTheCaptureStaysPending() {
        View form = registro();
        // With no active network the capture is stored with status 2 and is not sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fix(29.0733, -110.9558, 5f);
        fill(form, 2, "3");
        form.findViewById(R.id.btnGuardar).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_insertado), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT COUNT(1) FROM capturas WHERE status = 2 AND capturas = 3"));
    }

    @Test
    public void theChosenActivityShowsOnlyItsSections() {
        View form = registro();
        // Positions 4 and 2 select activities with different sections; an empty count is enough
        // because only visibility is checked.
        fill(form, 4, "");
        assertEquals(View.VISIBLE, form.findViewById(R.id.div_fenologia).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.div_insectos_encontrados).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.div_kill_stripe).getVisibility());

        fill(form, 2, "");
        assertEquals(View.VISIBLE, form.findViewById(R.id.div_insectos_encontrados).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.div_kill_stripe).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.div_recomendacion).getVisibility());
    }
}
