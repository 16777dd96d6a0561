/*
 * Screen for sending pending records to the server and uploading the database file. onCreateView
 * registers the fragment under key 2, then setDefaults shows how many records have status 2 across
 * all tables and wires the two buttons. The pending-records button collects the ids of status-2
 * rows and hands them to APICalls.enviaRegistro in one call. The upload button points the shared
 * Constants progress views at this screen, disables its controls and starts func.subir_bd. Both
 * actions first check func.isOnline and show a warning when offline.
 */
package ixvilor.mobile.simprega.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashSet;

import ixvilor.mobile.simprega.API.APICalls;
import ixvilor.mobile.simprega.Constants;
import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.mobile.simprega.FuncionesGenerales;
import ixvilor.mobile.simprega.R;

public class Subir_datos extends Fragment {
    FuncionesGenerales func;
    DBHelper dbH;
    View rootView;
    private int NUM_REG;
    Context cntxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fr_subir_datos, container, false);
        cntxt = getActivity();
        func = FuncionesGenerales.getInstance(cntxt);
        dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
        // Stores this instance under key 2 in Constants.MAP_FR and marks tab 2 active.
        Constants.MAP_FR.put(2, this);
        Constants.tab_active = 2;
        setDefaults();
        return rootView;
    }

    public void setDefaults() {
        try {
            updateLegend();
            setButtonListeners();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * If the id query throws, the method returns without any alert. Ids go into a HashSet, so the
     * same id found in two tables is sent once. Rows lacking an "id" column are skipped, and a
     * zero count or a cursor that cannot move to its first row both show the zero-records warning.
     */
    public void fnCargarDatos(View vbtnCargarPendientes) {
        dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
        if (func.isOnline()) {
            Cursor c_log = null;
            try {
                c_log = dbH.selectIdsPorStatusAllTables(2);
            } catch (Exception x) {
                x.printStackTrace();
                return;
            }
            // The try-with-resources closes the cursor after enviaRegistro has been called.
            try (Cursor c = c_log) {
                HashSet<String> ids = new HashSet<>();
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            int posId = c.getColumnIndex("id");
                            if (posId >= 0) {
                                ids.add(func.getStringValueFromCursor(c, posId));
                            }
                        } while (c.moveToNext());
                        APICalls api = new APICalls(cntxt);
                        api.enviaRegistro(ids);
                    } else {
                        func.alert(getString(R.string.msg_error_cero_registros), "warning");
                    }
                } else {
                    func.alert(getString(R.string.msg_error_cero_registros), "warning");
                }
            } catch (Exception x) {
                x.printStackTrace();
                return;
            }
        } else {
            func.alert(getString(R.string.msg_error_no_connection), "warning");
            return;
        }
    }

    public void updateLegend() {
        // Status 2 is the value the Revisar query shows as 'Por Enviar'.
        NUM_REG = dbH.getNumRegistrosPorStatusAllTables(2);
        TextView lbl = rootView.findViewById(R.id.lblConteo);
        lbl.setText(getString(R.string.msg_registros_pendientes, String.valueOf(NUM_REG)));
    }

    /**
     * Replaces the shared Constants.progressText and Constants.progressBar with this screen's
     * views before the upload starts. The "subir_bd" controls are disabled first; this method
     * re-enables them only when starting the upload throws.
     */
    public void fnSubirArchivo(View vbtn) {
        if (func.isOnline()) {
            try {
                Constants.progressText = rootView.findViewById(R.id.lbl_info_subir_archivo);
                Constants.progressBar = rootView.findViewById(R.id.pb_subir_archivo);
                func.enable_view_controls("subir_bd", rootView, false);
                func.showProgress(true);
                func.subir_bd(rootView);
            } catch (Exception x) {
                x.printStackTrace();
                func.alert(getString(R.string.msg_error_file_upload), "error");
                func.enable_view_controls("subir_bd", rootView, true);
            }
        } else {
            func.alert(getString(R.string.msg_error_no_connection), "warning");
            return;
        }
    }

    public void setButtonListeners() {
        Button btn = rootView.findViewById(R.id.btn_cargar_pendientes);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vbtn) {
                fnCargarDatos(vbtn);
            }
        });

        btn = rootView.findViewById(R.id.btn_subir_archivo);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vbtn) {
                fnSubirArchivo(vbtn);
            }
        });
    }

}
