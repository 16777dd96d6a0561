/*
 * Tests the catalog sync started from the main activity's menu. The first test checks the seeded
 * row counts of a new database. The second checks that the update option replaces table rows with
 * the server's rows and that the trap spinner then shows them. The third checks that empty answers
 * leave the seeded catalogs in place.
 */
package ixvilor.mobile.simprega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ixvilor.mobile.simprega.Fragments.Seleccion;

public class SyncTest extends SimpregaTestBase {

    @Test
    public void aNewDatabaseHoldsTheSeededCatalogs() {
        // These seeded counts (6, 6, 7) are the baseline for the update test, where catActividades
        // grows to 7 and catRecomendaciones to 8.
        assertEquals(6, count("SELECT COUNT(1) FROM catActividades"));
        assertEquals(6, count("SELECT COUNT(1) FROM catFenologias"));
        assertEquals(7, count("SELECT COUNT(1) FROM catRecomendaciones"));
        assertEquals("A1 - Inspección", db().getValorPorID("catActividades", "2"));
        assertEquals(0, count("SELECT COUNT(1) FROM trampas"));
    }

    @Test
    public void updatingTheCatalogsReplacesThemWithTheServersRows() throws Exception {
        MainActivity activity = startLoggedIn();
        // Row 99 is not among the server's trampas rows, so its absence after the sync shows the
        // table was emptied before the inserts rather than merged.
        db().execute("INSERT INTO trampas (id, name, status) VALUES (99, 'vieja', 1)");

        shadowOf(activity).clickMenuItem(R.id.optActualizarCatalogos);
        // The summary toast counts the updated tables, so the checks below run only after it
        // reports 4.
        waitFor(() -> "4 tablas actualizadas".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(6, count("SELECT COUNT(1) FROM trampas"));
        assertEquals(0, count("SELECT COUNT(1) FROM trampas WHERE id = 99"));
        // This trap's name contains an apostrophe, so the row only matches if the quote survived
        // SQL quoting on its way into the database.
        assertEquals(1, count("SELECT COUNT(1) FROM trampas WHERE id = 4 AND nombre_campo = 'La O''Brien'"));
        assertEquals(7, count("SELECT COUNT(1) FROM catActividades"));
        assertEquals(8, count("SELECT COUNT(1) FROM catRecomendaciones"));

        shadowOf(activity).clickMenuItem(R.id.optSeleccion);
        Seleccion seleccion = (Seleccion) shown();
        Spinner traps = seleccion.getView().findViewById(R.id.spin_list);
        // Seven entries is the prompt label at position 0 plus the 6 synced traps.
        assertEquals(7, traps.getCount());
        assertEquals(app.getString(R.string.lbl_seleccione), traps.getItemAtPosition(0));
        assertTrue(traps.getItemAtPosition(1).toString().startsWith("T-00"));
    }

    @Test
    public void emptyAnswersLeaveTheCatalogsAndAreReportedOnce() throws Exception {
        pointApiAt(emptyBodyServer());
        MainActivity activity = startLoggedIn();
        int before = ShadowToast.shownToastCount();

        shadowOf(activity).clickMenuItem(R.id.optActualizarCatalogos);
        // one "no answer" toast per table, then one summary
        waitFor(() -> ShadowToast.shownToastCount() - before >= 5);
        // Exact equality after waiting for at least 5 shows that no further toast follows: 4 table
        // toasts plus 1 summary.
        assertEquals(5, ShadowToast.shownToastCount() - before);
        assertEquals("0 tablas actualizadas", ShadowToast.getTextOfLatestToast());
        // catActividades keeps its 6 seeded rows, so an empty answer does not clear the table.
        assertEquals(6, count("SELECT COUNT(1) FROM catActividades"));
    }
}
