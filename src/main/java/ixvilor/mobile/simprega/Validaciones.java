package ixvilor.mobile.simprega;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import ixvilor.mobile.simprega.DB.DBHelper;

/**
 * Checks of the form's inputs. A valid input is written to the map under its key; an invalid one
 * alerts its message and returns false.
 */
public class Validaciones {
    private static Validaciones instance;
    private Context cntxt;

    public static Validaciones getInstance(Context context) {
        if (instance == null) {
            instance = new Validaciones();
        }
        instance.cntxt = context;
        return instance;
    }

    /**
     * Position 0 is the placeholder, so only a later entry counts; its id is looked up by name.
     */
    public boolean validarSpin(Spinner spin, String msg, String table, Map<String, String> map, String key) {
        DBHelper dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
        if (spin.getSelectedItemPosition() > 0) {
            String id = dbH.getIDPorValor(table, spin.getSelectedItem().toString(), "name");
            if (Integer.valueOf(id) > 0) {
                map.put(key, id);
                return true;
            }
        }
        FuncionesGenerales.getInstance(cntxt).alert(msg, "warning");
        return false;
    }

    public boolean validaTextRango(EditText txt, String msg, float min, float max, Map<String, String> map, String key) {
        String value = txt.getText().toString().trim();
        try {
            float number = Float.parseFloat(value);
            if (number >= min && number <= max) {
                map.put(key, value);
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        FuncionesGenerales.getInstance(cntxt).alert(msg, "warning");
        return false;
    }
}
