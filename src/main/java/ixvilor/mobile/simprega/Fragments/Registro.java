/*
 * Shows the capture form for one trap, checks what the user entered and saves it as a row in the
 * capturas table. On creation, setDefaults resolves the trap location from the shared Constants
 * state set by the selection screen and hides the form when no trap is known. It also prepares the
 * catalog spinners and may load a recent stored record. Choosing an activity decides which form
 * sections are visible. Saving copies only the visible widgets into MAP_LOCAL, adds GPS and
 * timestamp values, inserts the row, and sends it to the API when the device is online. Much of
 * the state (trap id, method, main_id) lives in static Constants fields shared with other screens.
 */
package ixvilor.mobile.simprega.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ixvilor.mobile.simprega.API.APICalls;
import ixvilor.mobile.simprega.Constants;
import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.mobile.simprega.FuncionesGenerales;
import ixvilor.mobile.simprega.R;
import ixvilor.mobile.simprega.Validaciones;

public class Registro  extends Fragment {
    Context cntxt;
    DBHelper dbH;
    FuncionesGenerales func;
    View rootView;
    /**
     * Column name to string value for the capturas row being edited; it is rebuilt by setDefaults
     * and written straight to the table on save.
     */
    Map<String, String> MAP_LOCAL;
    /**
     * The six optional section ids; actualiza_divs changes the visibility of these and no others,
     * so it needs resetForm to have filled this set first.
     */
    HashSet<Integer> Divs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fr_registro, container, false);

            cntxt = this.getActivity();
            func = FuncionesGenerales.getInstance(cntxt);
            dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);

            // Registers this instance under key 1 and marks tab 1 active. setDefaults runs only
            // after rootView, func and dbH are set, because every step it calls reads them.
            Constants.MAP_FR.put(1, this);
            Constants.tab_active = 1;
            setDefaults();

            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during inflation or setup yields a null view.
            return null;
        }
    }

    /**
     * The calls below run in a fixed order: the location first, then visibility, spinners,
     * listeners and header. An existing record is loaded last, so it overrides the reset values.
     */
    public void setDefaults() {
        try {
           MAP_LOCAL  = new HashMap<>();
           // The map is rebuilt before anything reads it, so values left from an earlier record
           // are dropped.
           func.initializeMapFromTable("capturas", MAP_LOCAL);

            TextView txtLat, txtLon, txtAccuracy, txtLimite, lblTop;
            txtLat = rootView.findViewById(R.id.txtLat);
            txtLon = rootView.findViewById(R.id.txtLon);
            txtAccuracy = rootView.findViewById(R.id.txtAcc);
            txtLimite = rootView.findViewById(R.id.txtVal4);
            lblTop = rootView.findViewById(R.id.lblInfoGPS);

            func.activateLocationListener(txtLat, txtLon, txtAccuracy, lblTop, txtLimite);
            getValues();
            // checkUbicacion reads the ubicacion_id that getValues has just set, so the two calls
            // cannot be swapped.
            checkUbicacion();
            // resetForm(false) sets main_id to -1. That way the check below sees an id only when
            // getOldInfo finds a stored record.
            resetForm(false);
            setButtonListeners();

            setTopInfo();
            getOldInfo();
            if (Constants.main_id > 0) {
                fillFormFromDB();
            }




        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With loadDefaults false, the form is prepared for a new record: main_id is cleared and the
     * activity spinner moves past position 0. With true, a loaded record keeps its id and its
     * activity.
     */
    private void resetForm(boolean loadDefaults) {
        try {
            Divs = new HashSet<> ();
            Divs.add(R.id.div_insectos_encontrados);
            Divs.add(R.id.div_fenologia);
            Divs.add(R.id.div_recomendacion);
            Divs.add(R.id.div_instalada);
            Divs.add(R.id.div_cambio_atrayente);
            Divs.add(R.id.div_kill_stripe);

            Spinner spin;
            spin = rootView.findViewById(R.id.cbo_actividad);
            func.prepareSpinner(dbH,spin ,"actividad_id" , "catActividades" , MAP_LOCAL, loadDefaults);
            // A new record starts on the first activity; position 0 is kept only when the list
            // has no other entry. A loaded record keeps its own activity.
            if (!loadDefaults && spin.getAdapter().getCount() > 1) {
                spin.setSelection(1);
            }
            spin = rootView.findViewById(R.id.cbo_fenologia);
            func.prepareSpinner(dbH,spin ,"fenologia" , "catFenologias" , MAP_LOCAL, loadDefaults);

            spin = rootView.findViewById(R.id.cbo_recomendacion);
            func.prepareSpinner(dbH,spin ,"recomendacion_id" , "catRecomendaciones" , MAP_LOCAL, loadDefaults);

            // Only a new record drops main_id; getOldInfo calls this with true right after
            // loading, so the loaded id survives.
            if (!loadDefaults) {
                Constants.main_id = -1;
            }

            // Save starts disabled; the location listener enables it when a fix arrives.
            habilitar(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks in capturas for a record for the current trap within the last num_dias_registro_valido
     * days. If one exists, its id becomes main_id.
     */
    private void getOldInfo() {
        try {
            int lastvalide = func.checkIfExistsOnTable(dbH, "capturas", func.hoyMenos(Constants.num_dias_registro_valido), String.valueOf(Constants.ubicacion_id), "3");

            if (lastvalide > 0) {
                Constants.main_id = lastvalide;
                // The map is filled before the spinners are rebuilt, so resetForm(true) runs when
                // MAP_LOCAL already holds the stored record's values.
                fillFormFromDB();
                resetForm(true);
            } else {
                Constants.main_id = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the shared ubicacion_* fields according to Constants.method. Each case leaves fields it
     * does not touch at their previous values.
     */
    public  void getValues() {
        try {
            // Loads the location data according to how the trap was selected
            switch (Constants.method) {
                case 0:
                    Constants.ubicacion_id = -1;
                    break;
                case 1:
                case 3:
                    // Methods 1 and 3 already carry a trap id, so the name, coordinates and field
                    // name are read from that trap's row.
                    try (Cursor c = dbH.getWithId("trampas", String.valueOf(Constants.ubicacion_id))) {
                        if (c.moveToFirst()) {
                            Constants.ubicacion_name = c.getString(c.getColumnIndex(Constants.fld_ubicacion_name));
                            Constants.ubicacion_lat = c.getFloat(c.getColumnIndex("latitud"));
                            Constants.ubicacion_lon = c.getFloat(c.getColumnIndex("longitud"));
                            Constants.ubicacion_campo_name = c.getString(c.getColumnIndex(Constants.fld_ubicacion_campo_name));
                        } else {
                            func.alert(getString(R.string.edo_no_ubicacion));
                            // An id with no row is treated as no trap; checkUbicacion then hides
                            // the form and shows the missing-location message.
                            Constants.ubicacion_id = -1;
                            checkUbicacion();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    if (Constants.qr_raw_text.compareTo("") != 0) {
                        // The QR text is split on "&", and each value is taken from the index that
                        // Constants gives for it. A non-numeric id or coordinate throws and is
                        // caught below. If latitude fails, the id and name are already updated but
                        // the coordinates are not.
                        String[] dataqr = Constants.qr_raw_text.split("&");
                        Constants.ubicacion_id = Integer.valueOf(dataqr[Constants.qrIDPosition]);
                        Constants.ubicacion_name = dataqr[Constants.qrZonaNamePosition];
                        Constants.ubicacion_lat = Float.valueOf(dataqr[Constants.qrLatPosition]);
                        Constants.ubicacion_lon = Float.valueOf(dataqr[Constants.qrLonPosition]);
                        Constants.ubicacion_campo_name = dataqr[Constants.qrCampoPosition];
                    }
                    break;
                case 4:
                    // ubicacion_id is left as it was here; the fixed coordinates are nonzero, so
                    // setTopInfo's zero check lets the record through.
                    Constants.ubicacion_name = getString(R.string.lbl_no_aplica);
                    Constants.ubicacion_campo_name = getString(R.string.lbl_no_aplica);
                    Constants.ubicacion_lat = 30;
                    Constants.ubicacion_lon = -110;
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Nothing changes when main_id has no row. When it has one, the map is reset, then each key
     * that is also a cursor column takes the stored value. Keys with no matching column keep their
     * initial value.
     */
    private void fillFormFromDB() {
        try (Cursor c = dbH.getWithId("capturas", String.valueOf(Constants.main_id))) {
            if (c.moveToFirst()) {
                func.initializeMapFromTable("capturas", MAP_LOCAL);

                for (String key : MAP_LOCAL.keySet()) {
                    if (c.getColumnIndex(key) >= 0) {
                        MAP_LOCAL.put(key, c.getString(c.getColumnIndex(key)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With no valid trap (id 0 or below), the four main sections are hidden and the bottom label
     * explains why. With a trap, they are shown and the label is cleared with the empty string.
     */
    private void checkUbicacion() {
        try {
            int visibility;
            String txt_lbl_top = "";
            if (Constants.ubicacion_id <= 0) {
                txt_lbl_top = getString(R.string.edo_no_ubicacion);
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            LinearLayout div;
            if ((div = rootView.findViewById(R.id.div_gps)) != null) { div.setVisibility(visibility); }
            if ((div = rootView.findViewById(R.id.div_main_info)) != null) { div.setVisibility(visibility); }
            if ((div = rootView.findViewById(R.id.div_registro)) != null) { div.setVisibility(visibility); }
            if ((div = rootView.findViewById(R.id.div_buttons)) != null) { div.setVisibility(visibility); }

            TextView lblBottom  = rootView.findViewById(R.id.lblInfoBottom);
            lblBottom.setText(txt_lbl_top);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets both clickable and enabled, so the save button neither reacts nor looks active while
     * disabled.
     */
    public void habilitar(boolean estado) {
        try {
            Button button;
            if ((button = rootView.findViewById(R.id.btnGuardar)) != null) {
                button.setClickable(estado);
                button.setEnabled(estado);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean setTopInfo() {
        try {
            // A zero latitude or longitude means no usable position. The throw only jumps to the
            // catch below, which returns false before trampa_id is written.
            if ( Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0) {
                func.alert(getString(R.string.msg_error_no_qr_posicion));
                throw new EmptyStackException();
            }
            if (Constants.ubicacion_id > 0) {
                TextView valor;
                MAP_LOCAL.put("trampa_id", String.valueOf(Constants.ubicacion_id));
                valor = rootView.findViewById(R.id.txtVal1);
                valor.setText(Constants.ubicacion_name);
                valor = rootView.findViewById(R.id.txtVal2);
                valor.setText(Constants.ubicacion_campo_name);
                valor = rootView.findViewById(R.id.txtVal3);
                // Shown as longitude first, then latitude, each with the five-decimal format.
                valor.setText("( " + Constants.frmt_decimal_5.format(Constants.ubicacion_lon) + ", " + Constants.frmt_decimal_5.format(Constants.ubicacion_lat) + " )");

                return true;
            } else {
                // Clears the shared selection and writes "-1" as trampa_id, which
                // validateAndSetValues rejects on save.
                Constants.ubicacion_id = -1;
                Constants.qr_raw_text = "";
                MAP_LOCAL.put("trampa_id", String.valueOf(Constants.ubicacion_id));
                Constants.method = 0;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setButtonListeners() {
        try {
            // The spinner item's text is passed on, and actualizaForm turns it back into an id.
            // When nothing is selected, "" is passed instead.
            AdapterView.OnItemSelectedListener oil = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    actualizaForm(parent.getItemAtPosition(position).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    actualizaForm("");
                }
            };

            Spinner spinner = rootView.findViewById(R.id.cbo_actividad);
            spinner.setOnItemSelectedListener(oil);


            Button b;
            if ((b = rootView.findViewById(R.id.btnGuardar)) != null) {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fnSaveSimple(v);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The text returned by getIDPorValor must parse as an integer. For example, id 2 shows the
     * insect count, phenology, lure change and kill-strip sections. Id -1 leaves the set empty and
     * hides all six sections. Any id not listed shows all of them.
     */
    void actualizaForm(String actividadSP) {
        String actividad;
        actividad = dbH.getIDPorValor("catActividades", actividadSP, "name");

        // Shows only the sections that apply to the selected activity
        HashSet<Integer> divs_2_show = new HashSet<>();
        switch (Integer.valueOf(actividad)) {
            case -1:
                break;
            case 1:
                divs_2_show.add(R.id.div_insectos_encontrados);
                divs_2_show.add(R.id.div_fenologia);
                break;
            case 2:
                divs_2_show.add(R.id.div_insectos_encontrados);
                divs_2_show.add(R.id.div_fenologia);
                divs_2_show.add(R.id.div_cambio_atrayente);
                divs_2_show.add(R.id.div_kill_stripe);
                break;
            case 4:
            case 6:
                divs_2_show.add(R.id.div_fenologia);
                break;
            default:
                // Shares the Divs set itself rather than a copy; actualiza_divs only reads it.
                divs_2_show = Divs;
                break;
        }
        actualiza_divs(divs_2_show);

    }

    void actualiza_divs(HashSet<Integer> hshDivsVisibles) {
        // Goes through Divs, not through the argument, so every optional section is either shown
        // or hidden and ids outside Divs are ignored.
        for (final int id : Divs) {
            LinearLayout divObj = rootView.findViewById(id);
            if (hshDivsVisibles.contains(id)) {
                divObj.setVisibility(View.VISIBLE);
            } else {
                divObj.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The result of insertFromMap is treated as the new row id, and zero or below counts as
     * failure. While offline, the record is only stored locally.
     */
    public void fnSaveSimple(View view) {
        try {
            if (!validateAndSetValues()) {return;}
            long exito = func.insertFromMap(dbH,"capturas",MAP_LOCAL);
            if (exito <= 0) {
                func.alert(getString(R.string.msg_error_insercion),"error");
            } else {
                func.alert(getString(R.string.msg_insertado),"success");
                if (!func.isOnline()) {return;}
                HashSet<String> ids = new HashSet<>();
                // The API call receives just this one new row id, as a string.
                ids.add(String.valueOf(exito));
                APICalls apicall = new APICalls(cntxt);
                apicall.enviaRegistro(ids);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean validateAndSetValues() {
        try {
            // The checks run in this order: GPS enabled, complete fix, accuracy reached, trap id
            // above zero. Only the first failure is reported.
            if (!Constants.hasGPS) {
                func.alert(getString(R.string.msg_habilitar_GPS)); return false;
            }
            else if (!func.hasAllGPSValues(Constants.MAP_GPS)) {
                func.alert(getString(R.string.msg_esperando_posicion)); return false;
            }
            else if (!Constants.hasAccuracy) {
                func.alert(getString(R.string.msg_precision)); return false;
            }
            else if (Integer.valueOf(MAP_LOCAL.get("trampa_id")) <= 0) {
                Constants.ubicacion_id = -1;
                Constants.qr_raw_text = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_qr_posicion)); return false;
            }

            Spinner spinner;
            EditText container;
            String msgError = "";
            Validaciones vals = Validaciones.getInstance(cntxt);

            spinner = rootView.findViewById(R.id.cbo_actividad);
            // Each field is blanked first and filled only when its parent section is visible, so
            // hidden sections save "" instead of a stale value. The spinner's direct parent must
            // be a LinearLayout for the cast to work.
            MAP_LOCAL.put("actividad_id", "");
            LinearLayout div_sel = (LinearLayout) spinner.getParent();
            // The field name is turned into a label, for example "actividad_id" becomes "ACTIVIDAD
            // ID".
            msgError = getString(R.string.msg_valida_generico,"actividad_id".replace("_", " ").toUpperCase());
            if (div_sel.getVisibility() != View.GONE) {
                if (!vals.validarSpin(spinner, msgError, "catActividades", MAP_LOCAL, "actividad_id") ) {
                    spinner.requestFocus();
                    return false;
                }
            }

            container = rootView.findViewById(R.id.txt_captura);
            MAP_LOCAL.put("capturas", "");
            LinearLayout div_numeric = (LinearLayout) container.getParent();
            msgError = getString(R.string.msg_valida_generico,"capturas".replace("_", " ").toUpperCase());
            if (div_numeric.getVisibility() != View.GONE) {
                if (!vals.validaTextRango(container, msgError, 0F, 99999.0F, MAP_LOCAL, "capturas")) {
                    container.requestFocus();
                    return false;
                } else {
                    // A valid count from 0 to 99999 also marks the trap as reviewed. This key is
                    // not blanked first, so when the section is hidden it keeps whatever MAP_LOCAL
                    // already held.
                    MAP_LOCAL.put( "trampas_revisadas", "1");
                }
            }

            spinner = rootView.findViewById(R.id.cbo_fenologia);
            MAP_LOCAL.put("fenologia", "");
            div_sel = (LinearLayout) spinner.getParent();
            msgError = getString(R.string.msg_valida_generico,"fenologia".replace("_", " ").toUpperCase());
            if (div_sel.getVisibility() != View.GONE) {
                if (!vals.validarSpin(spinner, msgError, "catFenologias", MAP_LOCAL, "fenologia")) {
                    spinner.requestFocus();
                    return false;
                }
            }

            ToggleButton tg = rootView.findViewById(R.id.tb_cambio_atrayente);
            MAP_LOCAL.put("cambio_atrayente", "");
            div_sel = (LinearLayout) tg.getParent();
            if (div_sel.getVisibility() != View.GONE) {
                MAP_LOCAL.put("cambio_atrayente", tg.isChecked() ? "1" : "0");
            }

            tg = rootView.findViewById(R.id.tb_kill_stripe);
            MAP_LOCAL.put("kill_stripe", "");
            div_sel = (LinearLayout) tg.getParent();
            if (div_sel.getVisibility() != View.GONE) {
                MAP_LOCAL.put("kill_stripe", tg.isChecked() ? "1" : "0");
            }

            // actualizaForm shows this section only in its default case, so for activities 1, 2, 4
            // and 6 this field is saved as "".
            tg = rootView.findViewById(R.id.tb_instalada);
            MAP_LOCAL.put("trampas_instaladas", "");
            div_sel = (LinearLayout) tg.getParent();
            if (div_sel.getVisibility() != View.GONE) {
                MAP_LOCAL.put("trampas_instaladas", tg.isChecked() ? "1" : "0");
            }

            setAdditionalValues();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            func.alert(this.getString(R.string.msg_error_validaciones));
        return false;
        }
    }

    /**
     * Runs only after every check has passed. created, modified and fechaHora_cel come from
     * separate ahora() calls.
     */
    private void setAdditionalValues() {
        func.GPSToMap(MAP_LOCAL);
        MAP_LOCAL.put(Constants.nomFecha, func.hoy());
        // The stored method is "1" no matter which way the trap was chosen.
        MAP_LOCAL.put("method", "1");
        MAP_LOCAL.put("created", func.ahora());
        MAP_LOCAL.put("modified", func.ahora());
        MAP_LOCAL.put("fechaHora_cel", func.ahora());
        MAP_LOCAL.put("status", "2");
        MAP_LOCAL.put("user_id", String.valueOf(func.getUserID()));
    }

    /**
     * Clears the trap, site type, method and record id before redrawing. With method 0,
     * setDefaults leaves the form hidden. Control then passes to the Seleccion fragment.
     */
    public void finished() {
        Constants.ubicacion_id = -1;
        Constants.ubicacion_tipo_sitio_id = -1;
        Constants.method = 0;
        Constants.main_id=-1;
        setDefaults();
        // setDefaults already runs resetForm(false) once; this call rebuilds Divs and the spinners
        // again and disables save.
        resetForm(false);
        func.changeFragment(new Seleccion());
    }

}
