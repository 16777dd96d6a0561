/*
 * Tests the SubirDatos upload screen against rows in the registros table of db_SIMPREGA. The
 * registros helper seeds rows with chosen status values, and pending counts those still at status
 * 2. The tests cover sending pending rows and marking them sent, an unreadable reply sending a row
 * back to pending, getDateLimit on an empty table, the menu upload of the database file named with
 * the device id, and the Revisar option opening mostrar. Server-side effects are read from files
 * under UPLOADS, and only entries added during the test are compared.
 */
package ixvilor.movil.simprega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ixvilor.mobile.simprega.SimpregaTestBase;

public class SubirDatosTest extends SimpregaTestBase {

    /**
     * Inserts one row per status. Row i gets day i+1 appended to "2024-05-0" and trampa_id i+1, so
     * the day stays two digits only for up to nine rows. For example, registros(2, 1, 2) leaves
     * trampas 1 and 3 pending on 05-01 and 05-03.
     */
    private DBHelper registros(int... statuses) {
        DBHelper dbH = new DBHelper(app, "db_SIMPREGA", null, 7);
        for (int i = 0; i < statuses.length; i++) {
            List<NameValuePair> row = Arrays.<NameValuePair>asList(
                    new BasicNameValuePair("fecha", "2024-05-0" + (i + 1)),
                    new BasicNameValuePair("trampa_id", String.valueOf(i + 1)),
                    new BasicNameValuePair("actividad_id", "2"),
                    new BasicNameValuePair("capturas", "4"),
                    new BasicNameValuePair("status", String.valueOf(statuses[i])));
            dbH.insertar(row);
        }
        return dbH;
    }

    /**
     * Counts rows still at status 2, which the upload screen reports as not yet sent.
     */
    private int pending(DBHelper dbH) {
        Cursor c = dbH.getCursorFromQuery("SELECT COUNT(*) FROM registros WHERE status = 2");
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void uploadsThePendingRowsAndMarksThemSent() throws Exception {
        DBHelper dbH = registros(2, 1, 2);
        File log = new File(UPLOADS, "guardaRegistro.jsonl");
        // The log can already hold lines from earlier runs, so their number is noted and only
        // lines after it are inspected.
        int sentBefore = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        SubirDatos activity = Robolectric.buildActivity(SubirDatos.class).setup().get();
        TextView legend = activity.findViewById(R.id.lblConteo);
        // Only the two status-2 rows of the three are counted.
        assertEquals("Hay un total de 2 registros sin subir", legend.getText().toString());

        activity.findViewById(R.id.btnCargarDatos).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("2 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pending(dbH));
        assertEquals("Hay un total de 0 registros sin subir", legend.getText().toString());

        List<String> sent = Files.readAllLines(log.toPath());
        Set<String> trampas = new HashSet<>();
        for (String line : sent.subList(sentBefore, sent.size())) {
            // Each sent line is keyed as trampa@fecha in a set, so the order of the requests does
            // not matter.
            trampas.add(new JSONObject(line).getString("trampa_id") + "@" + new JSONObject(line).getString("fecha"));
        }
        // Only rows 1 and 3 were sent; row 2, at status 1, was skipped.
        assertEquals(new HashSet<>(Arrays.asList("1@2024-05-01", "3@2024-05-03")), trampas);
    }

    @Test
    public void anUnreadableAnswerSetsThatRowBackToPending() throws Exception {
        DBHelper dbH = registros(2, 1);
        SubirDatos activity = Robolectric.buildActivity(SubirDatos.class).setup().get();
        // func is replaced by reflection with a helper whose getJSONFromUrl throws JSONException,
        // since the text does not start with a brace; every row's request then fails to parse.
        Field func = SubirDatos.class.getDeclaredField("func");
        func.setAccessible(true);
        func.set(activity, new FuncionesGenerales(app) {
            @Override
            public JSONObject getJSONFromUrl(String url, List<NameValuePair> pairs) throws JSONException {
                return new JSONObject("<html>Error</html>");
            }
        });

        activity.findViewById(R.id.btnCargarDatos).performClick();
        // The summary toast still appears, reporting 0, alongside the insert-error toast.
        waitFor(() -> "0 Registros insertados correctamente".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_insertar)));
        // Of the two rows, the status-2 one stays pending and the status-1 one is untouched,
        // giving 1.
        assertEquals(1, pending(dbH));
    }

    @Test
    public void theDateLimitOfAnEmptyTableIsToday() {
        // With no statuses, registros only opens the database, so the table is empty and "max"
        // falls back to today's date in yyyy-MM-dd.
        DBHelper dbH = registros();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), dbH.getDateLimit("max"));
        // A second helper on the same database name adds a row, and dbH then sees its date.
        registros(2);
        assertEquals("2024-05-01", dbH.getDateLimit("max"));
    }

    @Test
    public void menuUploadsTheDatabaseFileWithTheDeviceId() throws Exception {
        registros(2);
        // The permission lets the activity read the device id that the shadow sets below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubirDatos activity = Robolectric.buildActivity(SubirDatos.class).setup().get();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Existing file names are noted so that exactly one new upload can be identified.
        Set<String> before = new HashSet<>(Arrays.asList(UPLOADS.list()));

        shadowOf(activity).clickMenuItem(R.id.optSubirArchivo);
        assertEquals(app.getString(R.string.msg_ok_file_upload), ShadowToast.getTextOfLatestToast());
        File[] uploaded = UPLOADS.listFiles((dir, name) -> !before.contains(name));
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName(), uploaded[0].getName().matches("356938035643809_[0-9_]+_db_SIMPREGA"));
        // The stored upload must match the database file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(app.getDatabasePath("db_SIMPREGA").toPath()),
                Files.readAllBytes(uploaded[0].toPath())));
    }

    @Test
    public void revisarOpensTheRowsOfRegistros() {
        registros(2, 1);
        SubirDatos activity = Robolectric.buildActivity(SubirDatos.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.optRevisar);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(mostrar.class.getName(), next.getComponent().getClassName());

        mostrar screen = Robolectric.buildActivity(mostrar.class, next).setup().get();
        // The first child of the content frame is taken as the list of rows.
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, rows.getAdapter().getCount());
        // The first item is the second inserted row, so the list is not in insertion order.
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("2 | 2024-05-02 | trampa 2"));
    }
}
