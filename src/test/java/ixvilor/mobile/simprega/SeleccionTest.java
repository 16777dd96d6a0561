/*
 * Tests the Seleccion screen shown after login. A GPS fix fills the position labels and lists the
 * nearby active traps. A tap on the list, or a pick from the by-name spinner, opens Registro for
 * that trap. An empty trap table shows a warning line in the error colour.
 */
package ixvilor.mobile.simprega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import ixvilor.mobile.simprega.Fragments.Registro;
import ixvilor.mobile.simprega.Fragments.Seleccion;

public class SeleccionTest extends SimpregaTestBase {

    private View seleccion() {
        seedTraps();
        startLoggedIn();
        return ((Seleccion) shown()).getView();
    }

    @Test
    public void aFixListsTheNearbyTrapsAndATapOpensRegistro() {
        View view = seleccion();
        // The fix lies among the four nearby seeded traps; coordinates show five decimals and
        // accuracy one.
        fix(29.0730, -110.9560, 5f);

        assertEquals("29.07300", ((TextView) view.findViewById(R.id.txtLat)).getText().toString());
        assertEquals("-110.95600", ((TextView) view.findViewById(R.id.txtLon)).getText().toString());
        assertEquals("5.0 m", ((TextView) view.findViewById(R.id.txtAcc)).getText().toString());
        assertEquals(app.getString(R.string.lbl_ubic_info, "5"),
                ((TextView) view.findViewById(R.id.lblUbicInfo)).getText().toString());
        ListView list = view.findViewById(R.id.listPoints);
        assertEquals(4, list.getAdapter().getCount()); // T-005 is active but far away

        // The tap sets method 1 and ubicacion_id 3 in Constants, which Registro then uses to show
        // T-003.
        shadowOf(list).performItemClick(2);
        assertEquals(Registro.class, shown().getClass());
        assertEquals(1, Constants.method);
        assertEquals(3, Constants.ubicacion_id);
        assertEquals("T-003", ((TextView) shown().getView().findViewById(R.id.txtVal1)).getText().toString());
    }

    @Test
    public void withoutTrapsTheInfoLineSaysSoInTheErrorColour() {
        startLoggedIn();
        View view = shown().getView();
        TextView info = view.findViewById(R.id.lblUbicInfo);
        assertEquals(app.getString(R.string.msg_no_ubicaciones), info.getText().toString());
        assertEquals(app.getColor(R.color.error_color), info.getCurrentTextColor());
        assertEquals(View.GONE, view.findViewById(R.id.listPoints).getVisibility());
    }

    @Test
    public void choosingATrapByNameOpensRegistro() {
        View view = seleccion();
        Spinner spinner = view.findViewById(R.id.spin_list);
        // btnListAll opens the spinner's popup; choosing position 5 picks T-005, which the
        // distance list leaves out, and sets method 3.
        view.findViewById(R.id.btnListAll).performClick();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        spinner.setSelection(5);
        assertEquals(Registro.class, shown().getClass());
        assertEquals(3, Constants.method);
        assertEquals(5, Constants.ubicacion_id);
    }
}
