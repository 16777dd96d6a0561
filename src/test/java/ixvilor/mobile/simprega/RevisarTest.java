/*
 * Tests the Revisar screen opened from the options menu. It has a spinner of tables, an HTML
 * listing loaded into a WebView, and a date range shown only for capturas. A JavaScript bridge
 * named Android has ver, eliminar and marcar_envio calls that open dialogs. Helpers pick a table
 * by name, read back the last HTML, set a range and press generate, and run a bridge call and
 * confirm its dialog.
 */
package ixvilor.mobile.simprega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RevisarTest extends SimpregaTestBase {
    /**
     * The Revisar fragment's view, set by openRevisar and read by every helper.
     */
    private View root;

    private void openRevisar() {
        shadowOf(startLoggedIn()).clickMenuItem(R.id.optRevisar);
        root = shown().getView();
    }

    private void choose(String table) {
        Spinner cbo = root.findViewById(R.id.cbo_tablas);
        Adapter a = cbo.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Matching by label keeps the tests independent of the spinner's order.
            if (a.getItem(i).equals(table)) {
                cbo.setSelection(i);
            }
        }
        idle();
    }

    private String html() {
        // The listing is read back as the data last passed to loadDataWithBaseURL.
        return shadowOf((WebView) root.findViewById(R.id.wbv)).getLastLoadDataWithBaseURL().data;
    }

    private void generar(String inicio, String fin) {
        ((TextView) root.findViewById(R.id.txtInicio)).setText(inicio);
        ((TextView) root.findViewById(R.id.txtFin)).setText(fin);
        root.findViewById(R.id.btnGenerar).performClick();
        idle();
    }

    @Test
    public void showsTheChosenTableAndFiltersCapturasByDate() {
        seedTraps();
        insertCaptura(1, "2024-05-02", 2);
        insertCaptura(2, "2024-05-10", 1);
        insertCaptura(3, "2024-05-20", 2);
        // Statuses 2 and 1 should show as Por Enviar and Enviado; this status 0 row should not be
        // listed.
        insertCaptura(4, "2024-05-15", 0);
        openRevisar();

        Adapter tables = ((Spinner) root.findViewById(R.id.cbo_tablas)).getAdapter();
        Set<Object> listed = new HashSet<>();
        for (int i = 0; i < tables.getCount(); i++) {
            listed.add(tables.getItem(i));
        }
        assertEquals(new HashSet<Object>(Arrays.asList("capturas", "catActividades", "catFenologias",
                "catRecomendaciones", "trampas")), listed);

        choose("capturas");
        String html = html();
        for (String s : new String[]{"T-001", "El Sauce", "2024-05-02", "A1 - Inspección", "Por Enviar", "Enviado", "2024-05-20"}) {
            assertTrue(s, html.contains(s));
        }
        // T-004, the only La Noria trap, holds the status 0 capture, so its absence shows such
        // rows are left out.
        assertFalse(html.contains("La Noria"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.divFechas).getVisibility());

        choose("catActividades");
        assertTrue(html().contains("A1 - Inspección"));
        assertFalse(html().contains("T-001"));
        assertEquals(View.GONE, root.findViewById(R.id.divFechas).getVisibility());
        root.findViewById(R.id.btnGenerar).performClick();
        idle();
        // For a catalogue table, pressing generate brings back no trap rows.
        assertFalse(html().contains("T-00"));

        choose("capturas");
        generar("2024-05-02", "2024-05-10");
        html = html();
        assertTrue(html.contains("2024-05-02") && html.contains("2024-05-10"));
        assertFalse(html.contains("2024-05-20"));

        // A start after the end is refused with a toast, and the listing stays as it was.
        generar("2024-05-20", "2024-05-01");
        assertEquals(app.getString(R.string.msg_verifique_fechas), ShadowToast.getTextOfLatestToast());
        assertEquals(html, html());
    }

    /**
     * Bridge methods are called directly on the interface object; idling lets them show their
     * dialog, which is then the latest one.
     */
    private AlertDialog call(Runnable js) {
        js.run();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm(Runnable js) {
        call(js).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void rowLinksViewDeleteAndMarkACaptureForSending() {
        seedTraps();
        int borrar = (int) insertCaptura(1, "2024-05-02", 3);
        int marcar = (int) insertCaptura(2, "2024-05-02", 3);
        openRevisar();
        choose("capturas");
        WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) root.findViewById(R.id.wbv))
                .getJavascriptInterface("Android");

        AlertDialog detail = call(() -> bridge.ver(marcar, "capturas"));
        String text = ((TextView) detail.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("trampa_id: 2") && text.contains("fecha: 2024-05-02"));

        confirm(() -> bridge.eliminar(borrar, "capturas"));
        // count reads the first row's first column, so the deleted capture still exists with
        // status 0 rather than being removed.
        assertEquals(0, count("SELECT status FROM capturas WHERE id = " + borrar));
        assertFalse(html().contains("ver(" + borrar + ",'capturas')"));
        assertTrue(html().contains("ver(" + marcar + ",'capturas')"));

        confirm(() -> bridge.marcar_envio(marcar, "capturas"));
        // Marking for sending sets status 2, shown in the listing as Por Enviar.
        assertEquals(2, count("SELECT status FROM capturas WHERE id = " + marcar));
        assertTrue(html().contains("Por Enviar"));
    }
}
