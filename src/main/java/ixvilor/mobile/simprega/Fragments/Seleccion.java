/*
 * Starting screen for choosing a trap location, either from GPS updates or by hand from a spinner
 * of the trampas table. onCreateView registers the fragment under key 0, calls func.resetMaps,
 * then setDefaults starts the location listener on the latitude, longitude, accuracy and info
 * views, fills the spinner, attaches its listener and the list-all button, and refreshes the count
 * label. A manual pick writes the trap id and method 3 into Constants and replaces this screen
 * with a new Registro fragment. All selection state is shared through static fields in Constants.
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ixvilor.mobile.simprega.Constants;
import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.mobile.simprega.FuncionesGenerales;
import ixvilor.mobile.simprega.R;

public class Seleccion extends Fragment {

    View rootView;
    FuncionesGenerales func;
    DBHelper dbH;
    ListView lv;
    Spinner cbo;
    Context cntxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.fr_seleccion, container, false);
            cntxt = getActivity();
            func = FuncionesGenerales.getInstance(cntxt);
            dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
            // Stores this instance under key 0 in Constants.MAP_FR and marks tab 0 active.
            Constants.MAP_FR.put(0, this);
            Constants.tab_active = 0;
            func.resetMaps();
            setDefaults();
            return rootView;
        } catch (Exception x) {
            x.printStackTrace();
            return null;
        }
    }

    public void setDefaults() {
        try {
            TextView lat = rootView.findViewById(R.id.txtLat);
            TextView lon = rootView.findViewById(R.id.txtLon);
            TextView acc = rootView.findViewById(R.id.txtAcc);
            TextView infoBottom = rootView.findViewById(R.id.lblInfoBottom);
            lv = rootView.findViewById(R.id.listPoints);
            func.hideSoftKeyboard(lat);
            //Para que se ejecute el servicio y se vayan poblando los campos
            func.activateLocationListener(lat, lon, acc, infoBottom, lv);

            cbo = rootView.findViewById(R.id.spin_list);
            func.fillComboFromTable(dbH, "trampas", cbo, true, false);
            // Selecting position 0 without animation keeps the spinner on an entry the listener
            // ignores, so setup does not open Registro.
            cbo.setSelection(0, false);
            listenerToSpinner(cbo);
            // With forced set to false resetRegistro takes no action, so the screen stays in
            // place.
            resetRegistro(false);
            setButtonListeners();
            updateList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Simulates a click on the spinner so its dropdown opens.
     */
    public void fnListAll(View btnListAll) {
        try {
            cbo = rootView.findViewById(R.id.spin_list);
            cbo.performClick();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Reads the first column of getCountFromTable("trampas", true) as a row count; above zero it
     * shows the list and title and a formatted count, at zero it hides them and shows an
     * error-coloured message. An empty cursor leaves the labels unchanged, and an exception puts
     * its message in the label in the error colour.
     */
    private void updateList() {
        TextView lblInfo = rootView.findViewById(R.id.lblUbicInfo);
        TextView lblTitle = rootView.findViewById(R.id.lblTitleUbic);
        int COUNT = 0;
        lblTitle.setText(getString(R.string.lbl_ubic_cercanas, Constants.distLat));
        try {
            Cursor cursor = dbH.getCountFromTable("trampas", true);
            if (cursor.moveToFirst()) {
                COUNT = cursor.getInt(0);
                if (COUNT > 0) {
                    lv.setVisibility(View.VISIBLE);
                    lblTitle.setVisibility(View.VISIBLE);
                    lblInfo.setText(getString(R.string.lbl_ubic_info, Constants.frmt_int_miles.format(COUNT)));
                    lblInfo.setTextColor(getResources().getColor(R.color.info_text));
                } else {
                    lv.setVisibility(View.GONE);
                    lblTitle.setVisibility(View.GONE);
                    lblInfo.setText(getString(R.string.msg_no_ubicaciones));
                    lblInfo.setTextColor(getResources().getColor(R.color.error_color));
                }
            }
            cursor.close();
        } catch (Exception x) {
            x.printStackTrace();
            lblInfo.setText(x.getMessage());
            lblInfo.setTextColor(getResources().getColor(R.color.error_color));
        }
    }

    public void setButtonListeners() {
        Button btn = rootView.findViewById(R.id.btnListAll);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnListAll(view);
            }
        });
    }

    /**
     * Ignores position 0. Otherwise the chosen text is lowercased and trimmed and matched against
     * trim(lower(name)) through a bound parameter, so " Trampa A " matches a stored "trampa a";
     * only the first matching row is used, and no match changes nothing.
     */
    public void listenerToSpinner(Spinner Cbo) {
        Cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    try {
                        String item = parent.getItemAtPosition(position).toString().toLowerCase().trim();
                        String QUERY = "SELECT " + Constants.fld_ubicacion_id + " FROM trampas WHERE trim(lower(" + Constants.fld_ubicacion_name + "))" +
                                " = ?";
                        Cursor cursor = dbH.getWritableDatabase().rawQuery(QUERY, new String[]{item});
                        try {
                            if (cursor.moveToFirst()) {
                                Constants.method = 3; //selección manual de la ubicación
                                Constants.ubicacion_id = cursor.getInt(cursor.getColumnIndex(Constants.fld_ubicacion_id));
                                // Forced so the new selection opens a fresh Registro screen.
                                resetRegistro(true);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            }

            // Clears the shared selection: method 0, no location or site type (-1) and an empty QR
            // text.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Constants.method = 0;
                Constants.ubicacion_id = -1;
                Constants.qr_raw_text = "";
                Constants.ubicacion_tipo_sitio_id = -1;
            }

        });
    }

    /**
     * When forced, unchecks Constants.selectedItem if one is set and swaps the current fragment
     * for a new Registro through func.changeFragment.
     */
    public void resetRegistro(boolean forced) {
        if (forced) {
            Registro rg = new Registro();
            if (Constants.selectedItem != null) {
                Constants.selectedItem.setChecked(false);
            }
            func.changeFragment(rg);
        }
    }
}
