/*
 * Lets the user pick a table from the local SQLite database in a spinner and shows its rows as an
 * HTML table in a WebView. onCreateView registers the fragment under key 4, then setDefaults binds
 * the views and fills the spinner, and setButtonListeners wires the Generate button. Choosing a
 * table runs getTableInfo, which hides or shows the date filter and renders up to 30 rows.
 * Pressing Generate runs fnGenerar, which rebuilds the query with a date range on the fecha column
 * and renders up to 200 rows. The progress bar is shared with other code through
 * Constants.progressBar.
 */
package ixvilor.mobile.simprega.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashSet;

import ixvilor.mobile.simprega.Constants;
import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.mobile.simprega.DateDisplayPicker;
import ixvilor.mobile.simprega.FuncionesGenerales;
import ixvilor.mobile.simprega.R;

public class Revisar extends Fragment {
    DBHelper dbH;
    FuncionesGenerales func;
    Spinner cbo;
    View rootView;
    WebView wv;
    ProgressBar pb;
    Context cntxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.fr_revisar, container, false);
            // Stores this instance under key 4 in the shared Constants.MAP_FR and records 4 as the
            // active tab before any view setup runs.
            Constants.MAP_FR.put(4, this);
            Constants.tab_active = 4;
            setDefaults();
            setButtonListeners();
            return rootView;
        } catch (Exception x) {
            x.printStackTrace();
            return null;
        }
    }

    public void setDefaults() {
        try {
            cntxt = getActivity();
            func = FuncionesGenerales.getInstance(cntxt);
            // Uses the same database name and version 19 as the other fragments.
            dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
            cbo = rootView.findViewById(R.id.cbo_tablas);
            wv = rootView.findViewById(R.id.wbv);
            pb = rootView.findViewById(R.id.pb_revisar_loading);
            // Overwrites the shared Constants.progressBar, so it now points at this screen's bar
            // rather than one set by another fragment.
            Constants.progressBar = pb;
            HashSet<String> tablesSet = new HashSet<>();
            // The set is passed in empty; the returned cursor supplies the spinner entries.
            Cursor c = dbH.getTablesFromDatabase(tablesSet);
            func.fillCombo(cbo, c, false, false, true);

            cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    func.showProgress(true);
                    // The loading text is replaced by the table HTML within this same callback,
                    // and getTableInfo returns an empty string on error, which blanks the view.
                    func.setHTMLValue(wv, getString(R.string.msg_cargando));
                    func.setHTMLValue(wv, getTableInfo(cbo.getSelectedItem().toString()));
                    func.showProgress(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }

            });

            // Starts the WebView empty until a table is rendered.
            wv.loadUrl("about:blank");
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * When shown, both date fields get dbH.getDateLimit("max"), so the initial range starts and
     * ends on the same date.
     */
    private void mostrarFiltroFecha(boolean mostrar) {
        int VISIBILITY = mostrar ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.divFechas).setVisibility(VISIBILITY);
        if (mostrar) {
            ((DateDisplayPicker) rootView.findViewById(R.id.txtInicio)).setText(dbH.getDateLimit("max"));
            ((DateDisplayPicker) rootView.findViewById(R.id.txtFin)).setText(dbH.getDateLimit("max"));
        }
    }

    /**
     * The table name comes from the spinner and the dates from txtInicio and txtFin; with start A
     * and end B the filter appended is " AND fecha BETWEEN 'A' AND 'B'". The try-with-resources
     * closes the cursor even if rendering fails.
     */
    public void fnGenerar(String TABLA) {
        String fecha_inicio = ((TextView) rootView.findViewById(R.id.txtInicio)).getText().toString();
        String fecha_fin = ((TextView) rootView.findViewById(R.id.txtFin)).getText().toString();
        if (func.validaFecha(fecha_inicio, fecha_fin)) {
            String QUERY = getRegistrosQuery(TABLA, " AND fecha BETWEEN '" + fecha_inicio + "' AND '" + fecha_fin + "'");
            try (Cursor c = dbH.getCursorFromQuery(QUERY)) {
                String html = func.getHTMLTableFromCursor(c, TABLA, "id", 200, false, true, true);
                func.setHTMLValue(wv, html);
            } catch (Exception x) {
                x.printStackTrace();
            }
        } else {
            func.alert(getString(R.string.msg_verifique_fechas));
        }
    }

    /**
     * sub_query is appended right after a WHERE condition, so it must begin with " AND" or be
     * empty. "capturas" (any case) joins trampas and catActividades, keeps only rows with status
     * above 0, and shows status 1 as 'Enviado', 2 as 'Por Enviar', 3 as 'Pendiente' and anything
     * else as 'Otro'. Other tables get "WHERE 1 = 1" so the appended AND clause still parses.
     */
    private String getRegistrosQuery(String TABLA, String sub_query) {
        String QUERY = "";
        String tbl = TABLA.toLowerCase();
        switch (tbl) {
            case "capturas":
                QUERY = "SELECT t.id, tr.name as trampa, tr.nombre_campo as campo, t.fecha, act.name actividad, " +
                        "CASE  WHEN t.status = 1 THEN 'Enviado' " +
                        "WHEN t.status = 2 THEN 'Por Enviar'  " +
                        "WHEN t.status = 3 THEN 'Pendiente'  " +
                        "ELSE 'Otro'" +
                        "END as status " +
                        "FROM " + TABLA + " t INNER JOIN trampas tr on t.trampa_id = tr.id " +
                        "INNER JOIN catActividades act on t.actividad_id = act.id " +
                        "WHERE t.status > 0 " + sub_query;
                break;
            default:
                QUERY = "SELECT * FROM " + TABLA + " WHERE 1 = 1 " + sub_query;
                break;
        }
        return QUERY;
    }

    private String getTableInfo(String TABLA) {
        try {
            // The helper is fetched again here because the default branch below closes it after
            // each use.
            dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
            String querySQL = "";
            Cursor c;
            switch (TABLA.toLowerCase()) {
                case "capturas":
                    mostrarFiltroFecha(true);
                    querySQL = getRegistrosQuery("capturas", "");
                    c = dbH.getCursorFromQuery(querySQL);
                    String html = func.getHTMLTableFromCursor(c, "capturas", "id", 30, false, true, true);
                    c.close();
                    return html;
                default:
                    mostrarFiltroFecha(false);
                    // Spaces in the displayed name become underscores, so "Mis Datos" queries the
                    // table mis_datos.
                    querySQL = "SELECT * FROM " + TABLA.toLowerCase().replace(" ", "_");
                    c = dbH.getCursorFromQuery(querySQL);
                    html = func.getHTMLTableFromCursor(c, TABLA.toLowerCase(), "id", 30, false, true, false);
                    c.close();
                    dbH.close();
                    return html;
            }
        } catch (Exception x) {
            x.printStackTrace();
            return "";
        }
    }

    public void setButtonListeners() {
        Button btn = rootView.findViewById(R.id.btnGenerar);
        cbo = rootView.findViewById(R.id.cbo_tablas);
        // The table is read on each click, so the button follows the spinner's current choice.
        try {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fnGenerar(cbo.getSelectedItem().toString());
                }
            });
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
}
