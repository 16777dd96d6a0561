/*
 * Gathers the helpers that the activity, its fragments and the login flow reach through one shared
 * instance: toasts posted to the main thread, the app version and stored user id, date strings,
 * enabling form controls, fragment switches, a GPS listener, spinner filling, maps built from
 * SQLite rows, and HTML tables shown in a WebView. The GPS listener writes each fix into fields of
 * Constants and into MAP_GPS. GPSToMap copies those strings into form maps, and hasAllGPSValues
 * checks them, so a form has its GPS values only after a fix has arrived. Database access goes
 * through DBHelper.getInstance with version 19, the same arguments MainActivity and Validaciones
 * pass.
 */
package ixvilor.mobile.simprega;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ixvilor.mobile.simprega.API.APICalls;
import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.mobile.simprega.Fragments.Registro;
import ixvilor.mobile.simprega.Fragments.Seleccion;

/**
 * Helpers shared by the activity and its fragments: messages, dates, the GPS listener, spinners,
 * maps of capturas rows and the HTML tables of Revisar. One instance, bound to the latest context.
 */
public class FuncionesGenerales {
    /**
     * The shared instance. getInstance creates it on the first call and afterwards only rebinds
     * its context, so cntxt is whatever the last non-null caller passed.
     */
    private static FuncionesGenerales instance;
    protected Context cntxt;
    /**
     * The listener this class last registered with LocationManager. activate removes it before
     * registering a new one, so switching between Seleccion and Registro does not leave the
     * earlier screen's views still receiving fixes.
     */
    private LocationListener locationListener;

    public static FuncionesGenerales getInstance(Context context) {
        if (instance == null) {
            instance = new FuncionesGenerales(context);
        } else if (context != null) {
            instance.cntxt = context;
        }
        return instance;
    }

    /**
     * Protected so that the subclass in ixvilor.movil can build its own instance with its own
     * context; that instance is separate from the one getInstance returns.
     */
    protected FuncionesGenerales(Context context) {
        cntxt = context;
    }

    private DBHelper dbH() {
        // Looks the helper up on each use with the current cntxt instead of caching it.
        return DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
    }

    public void alert(String msg) {
        alert(msg, "info");
    }

    /**
     * type is "info", "success", "warning" or "error"; warnings and errors stay longer on screen.
     */
    public void alert(final String msg, String type) {
        final int length = "warning".equals(type) || "error".equals(type) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(cntxt, msg, length).show();
            }
        };
        // A Toast needs a thread with a Looper. On the main thread it is shown at once; from any
        // other thread it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        return info != null && info.isConnected();
    }

    private PackageInfo packageInfo() {
        try {
            return cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so the checked exception is wrapped as
            // an unchecked one instead of being declared by both version getters.
            throw new IllegalStateException(e);
        }
    }

    public int getNumericAppVersion() {
        return packageInfo().versionCode;
    }

    public String getAppVersion() {
        return packageInfo().versionName;
    }

    /**
     * The id that APICalls.login saved, or 0 when nobody has logged in.
     */
    public int getUserID() {
        return cntxt.getSharedPreferences("SIMPREGA", Context.MODE_PRIVATE).getInt(Constants.setting_field_user_id, 0);
    }

    private String format(String pattern, Calendar cal) {
        // A new SimpleDateFormat is built per call because the class keeps internal state between
        // uses. Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(cal.getTime());
    }

    public String now() {
        return format("yyyy-MM-dd HH:mm:ss", Calendar.getInstance());
    }

    public String ahora() {
        return now();
    }

    public String hoy() {
        return hoyMenos(0);
    }

    public String hoyMenos(int dias) {
        Calendar cal = Calendar.getInstance();
        // Subtracts through Calendar.add, so crossing the start of a month or year rolls the month
        // and year back too. A negative dias gives a future day, and 0 gives today, which is what
        // hoy uses.
        cal.add(Calendar.DAY_OF_MONTH, -dias);
        return format("yyyy-MM-dd", cal);
    }

    public void showProgress(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        // Each view is checked on its own because either may still be unset in Constants.
        if (Constants.progressBar != null) {
            Constants.progressBar.setVisibility(visibility);
        }
        if (Constants.progressText != null) {
            Constants.progressText.setVisibility(visibility);
        }
    }

    /**
     * Maps a form name to the ids of its inputs and buttons. An unknown name gives an empty array,
     * so enabling or disabling it does nothing.
     */
    private static int[] controls(String form) {
        switch (form) {
            case "login":
                return new int[]{R.id.txtUsername, R.id.txtPassword, R.id.btnLogin};
            case "subir_bd":
                return new int[]{R.id.btn_cargar_pendientes, R.id.btn_subir_archivo};
            default:
                return new int[0];
        }
    }

    public void enable_dialog_controls(String form, Dialog dialog, boolean enabled) {
        if (dialog != null) {
            // Searches the dialog's whole window, because the controls live in the layout the
            // dialog holds.
            enable_view_controls(form, dialog.getWindow().getDecorView(), enabled);
        }
    }

    public void enable_view_controls(String form, View view, boolean enabled) {
        for (int id : controls(form)) {
            View control = view.findViewById(id);
            // An id missing from this view is skipped, so a form's ids can be applied to a view
            // that holds only some of them.
            if (control != null) {
                control.setEnabled(enabled);
            }
        }
    }

    /**
     * After the login: closes the login dialog and opens Seleccion.
     */
    public void continuarEjecucion() {
        if (Constants.current_dialog != null) {
            Constants.current_dialog.dismiss();
            // Clearing the shared field after dismiss leaves no reference to a closed dialog for a
            // later call to dismiss again.
            Constants.current_dialog = null;
        }
        changeFragment(new Seleccion());
    }

    /**
     * Requires cntxt to be a FragmentActivity, so it works only while getInstance was last given
     * the activity. commitAllowingStateLoss lets the swap run even after the activity saved its
     * state, but that change is then lost if the state is restored.
     */
    public void changeFragment(Fragment fragment) {
        ((FragmentActivity) cntxt).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    public void resetMaps() {
        // Empties the last fix, so a map filled by GPSToMap afterwards lacks the GPS keys until a
        // new fix arrives.
        Constants.MAP_GPS.clear();
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) cntxt.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * For Seleccion: each fix also lists the traps near it; a tap on one opens Registro for it.
     */
    public void activateLocationListener(TextView lat, TextView lon, TextView acc, TextView label, ListView lv) {
        activate(lat, lon, acc, label, lv, null);
    }

    /**
     * For Registro: each fix also shows the distance to the selected trap and enables saving.
     */
    public void activateLocationListener(TextView lat, TextView lon, TextView acc, TextView label, TextView distance) {
        activate(lat, lon, acc, label, null, distance);
    }

    /**
     * Both public overloads end here with exactly one of lv and distance set. That choice decides
     * whether each fix refreshes the nearby-trap list or the distance to the chosen trap.
     */
    private void activate(final TextView lat, final TextView lon, final TextView acc, final TextView label,
                          final ListView lv, final TextView distance) {
        LocationManager lm = (LocationManager) cntxt.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            lm.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                // Each fix is stored twice: as numbers in Constants for other screens, and as
                // strings in MAP_GPS so that GPSToMap can copy them into a form map.
                Constants.lastLatitud = loc.getLatitude();
                Constants.lastLongitud = loc.getLongitude();
                Constants.lastAccuracy = loc.getAccuracy();
                Constants.hasGPS = true;
                // A fix whose accuracy radius is at most MIN_ACCURACY meters counts as precise.
                // Above that, the label shows msg_precision.
                Constants.hasAccuracy = loc.getAccuracy() <= Constants.MIN_ACCURACY;
                Constants.MAP_GPS.put("latitud", String.valueOf(loc.getLatitude()));
                Constants.MAP_GPS.put("longitud", String.valueOf(loc.getLongitude()));
                Constants.MAP_GPS.put("accuracy", String.valueOf(loc.getAccuracy()));
                lat.setText(Constants.frmt_decimal_5.format(loc.getLatitude()));
                lon.setText(Constants.frmt_decimal_5.format(loc.getLongitude()));
                // One decimal, so an accuracy of 4.237 is shown as "4.2 m".
                acc.setText(String.format(Locale.US, "%.1f m", loc.getAccuracy()));
                label.setText(Constants.hasAccuracy ? "" : cntxt.getString(R.string.msg_precision));
                if (lv != null) {
                    listNearlyPoints(lv, loc);
                }
                // distancia_qr is written only on this Registro path. hasAllGPSValues therefore
                // passes only after a fix has reached Registro's listener since the last
                // resetMaps.
                if (distance != null) {
                    float[] meters = new float[1];
                    // distanceBetween writes the result in meters into meters[0]. The target is
                    // the selected trap's coordinates held in Constants.ubicacion_lat and
                    // ubicacion_lon.
                    Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                            Constants.ubicacion_lat, Constants.ubicacion_lon, meters);
                    Constants.MAP_GPS.put("distancia_qr", String.valueOf(meters[0]));
                    distance.setText(String.format(Locale.US, "%.1f m", meters[0]));
                    // MAP_FR slot 1 holds the Registro fragment. When it is absent it is skipped;
                    // otherwise every fix enables its saving.
                    Fragment registro = Constants.MAP_FR.get(1);
                    if (registro != null) {
                        ((Registro) registro).habilitar(true);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // the next fix tells the state
            }

            @Override
            public void onProviderEnabled(String provider) {
                // the next fix sets hasGPS
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Only the flag changes; the last coordinates stay in Constants and MAP_GPS.
                Constants.hasGPS = false;
            }
        };
        try {
            // A minimum distance of 0 means updates come at the mTimeInterval spacing even when
            // the device does not move. Without the location permission this throws
            // SecurityException, the user is warned, and no fixes arrive until activate runs
            // again.
            lm.requestLocationUpdates(Constants.GPSProv, Constants.mTimeInterval, 0, locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
            alert(cntxt.getString(R.string.msg_habilitar_GPS), "warning");
        }
    }

    /**
     * Rebuilds the list on every fix from the rows getNearlyPoints returns, with column 0 read as
     * the id and column 1 as the shown name. ids keeps the same order as names, so a tapped
     * position maps back to its trap id.
     */
    private void listNearlyPoints(ListView lv, Location loc) {
        final List<Integer> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Cursor c = dbH().getNearlyPoints(loc.getLatitude(), loc.getLongitude());
        // A null cursor leaves the list empty.
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
                names.add(c.getString(1));
            }
            c.close();
        }
        lv.setAdapter(new ArrayAdapter<>(cntxt, android.R.layout.simple_list_item_1, names));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Constants.method = 1; //trampa cercana al GPS
                // Publishes the chosen trap id through Constants, then resets Registro through the
                // Seleccion fragment kept in MAP_FR slot 0.
                Constants.ubicacion_id = ids.get(position);
                ((Seleccion) Constants.MAP_FR.get(0)).resetRegistro(true);
            }
        });
    }

    public boolean hasAllGPSValues(Map<String, String> map) {
        for (String key : new String[]{"latitud", "longitud", "accuracy", "distancia_qr"}) {
            // A key that is missing, null or empty fails, so all four keys must be present,
            // including distancia_qr, which only Registro's listener writes.
            if (TextUtils.isEmpty(map.get(key))) {
                return false;
            }
        }
        return true;
    }

    public void GPSToMap(Map<String, String> map) {
        // Copies the latest fix's strings over any keys of the same name already in map.
        map.putAll(Constants.MAP_GPS);
    }

    /**
     * Every column of the table, with an empty value.
     */
    public void initializeMapFromTable(String table, Map<String, String> map) {
        // Reads each column's name from the "name" column of the rows getColumns returns. The
        // blank values give the map one key per table column before a form fills it.
        Cursor c = dbH().getColumns(table);
        while (c.moveToNext()) {
            map.put(c.getString(c.getColumnIndex("name")), "");
        }
        c.close();
    }

    /**
     * Adds the capturas row of that id as map["capturas"][id] = {column: value}.
     */
    public void populatingMap(Map<String, Map<String, Map<String, String>>> map, String id) {
        Cursor c = dbH().getWithId("capturas", id);
        // Nothing is added when no row has that id. The "capturas" level is created on first use,
        // and a later call for the same id replaces that row.
        if (c.moveToFirst()) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            if (!map.containsKey("capturas")) {
                map.put("capturas", new HashMap<String, Map<String, String>>());
            }
            map.get("capturas").put(id, row);
        }
        c.close();
    }

    /**
     * Inserts the non-empty values; returns the new row id, or -1.
     */
    public long insertFromMap(DBHelper dbH, String table, Map<String, String> map) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Empty and null values are dropped, so only filled fields reach dbH.insertar.
            if (!TextUtils.isEmpty(entry.getValue())) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        return dbH.insertar(table, values);
    }

    public int checkIfExistsOnTable(DBHelper dbH, String table, String fecha, String trampa_id, String status) {
        Cursor c = dbH.getIDFechaCampo(table, fecha, trampa_id, status);
        try {
            // Returns column 0 of the first row, or -1 when the cursor is null or empty. The
            // finally block closes the cursor on both paths.
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The names of column 1, after a leading placeholder when asked, as "id - name" when asked.
     */
    public void fillCombo(Spinner spin, Cursor c, boolean placeholder, boolean withIds, boolean closeCursor) {
        List<String> items = new ArrayList<>();
        // With a placeholder, real rows start at position 1; prepareSpinner and
        // Validaciones.validarSpin rely on this.
        if (placeholder) {
            items.add(cntxt.getString(R.string.lbl_seleccione));
        }
        if (c != null) {
            while (c.moveToNext()) {
                // With withIds, id 3 and name Norte become "3 - Norte".
                items.add(withIds ? c.getString(0) + " - " + c.getString(1) : c.getString(1));
            }
            // With closeCursor false, the caller keeps the cursor and must close it.
            if (closeCursor) {
                c.close();
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(cntxt, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
    }

    public void fillComboFromTable(DBHelper dbH, String table, Spinner spin, boolean placeholder, boolean withIds) {
        fillCombo(spin, dbH.selectFromTableForCbo(table), placeholder, withIds, true);
    }

    /**
     * Fills the spinner from the table after a placeholder; with loadDefaults it selects the row
     * whose id is map[key].
     */
    public void prepareSpinner(DBHelper dbH, Spinner spin, String key, String table, Map<String, String> map, boolean loadDefaults) {
        // withIds is false, so the entries are bare names. That is what getPosition matches
        // against the name looked up for map[key].
        fillComboFromTable(dbH, table, spin, true, false);
        if (loadDefaults && !TextUtils.isEmpty(map.get(key))) {
            String name = dbH.getValorPorID(table, map.get(key));
            int position = ((ArrayAdapter<String>) spin.getAdapter()).getPosition(name);
            // getPosition gives -1 for a name not in the list and 0 only for the placeholder, so
            // only a real row gets selected.
            if (position > 0) {
                spin.setSelection(position);
            }
        }
    }

    public String getStringValueFromCursor(Cursor c, int index) {
        String value = c.getString(index);
        // A SQL NULL becomes an empty string, so callers always get a string back.
        return value == null ? "" : value;
    }

    /**
     * Both dates as yyyy-MM-dd, and the first not after the second.
     */
    public boolean validaFecha(String fechaInicio, String fechaFin) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing makes an impossible date such as month 13 fail instead of rolling over.
        // Equal dates pass, because only a start after the end is rejected.
        sdf.setLenient(false);
        try {
            return !sdf.parse(fechaInicio).after(sdf.parse(fechaFin));
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * At most maxRows rows. Each row gets links to the WebAppInterface handlers: ver_ubic (needs
     * a table_id column), ver, and eliminar with marcar_envio, each when its flag is set.
     */
    public String getHTMLTableFromCursor(Cursor c, String table, String idColumn, int maxRows,
                                         boolean verUbic, boolean ver, boolean editar) {
        // The first, empty header sits over the cell that holds each row's links.
        StringBuilder html = new StringBuilder("<html><body><table border='1' cellspacing='0' cellpadding='3'><tr><th></th>");
        for (String column : c.getColumnNames()) {
            html.append("<th>").append(TextUtils.htmlEncode(column)).append("</th>");
        }
        html.append("</tr>");
        // getColumnIndex returns -1 for an absent column. Without idColumn no row gets links, and
        // without table_id there is no Trampa link.
        int idIndex = c.getColumnIndex(idColumn);
        int tableIdIndex = c.getColumnIndex("table_id");
        // Rows are read from the cursor's current position. The limit is tested before moveToNext,
        // so reading stops without stepping past the last row written.
        for (int rows = 0; rows < maxRows && c.moveToNext(); rows++) {
            html.append("<tr><td>");
            if (idIndex >= 0) {
                // The arguments are the numeric id and the quoted table name, for example
                // 7,'capturas'.
                String args = c.getInt(idIndex) + ",'" + table + "'";
                if (verUbic && tableIdIndex >= 0) {
                    html.append(link("ver_ubic(" + args + ",'" + c.getString(tableIdIndex) + "')", "Trampa"));
                }
                if (ver) {
                    html.append(link("ver(" + args + ")", "Ver"));
                }
                if (editar) {
                    html.append(link("eliminar(" + args + ")", "Eliminar"));
                    html.append(link("marcar_envio(" + args + ")", "Marcar envío"));
                }
            }
            html.append("</td>");
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Values are HTML-encoded, so text containing < or & shows as written.
                html.append("<td>").append(TextUtils.htmlEncode(getStringValueFromCursor(c, i))).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    private static String link(String call, String text) {
        // Each link calls a method on the object that setHTMLValue registers as "Android", then
        // returns false so the page does not jump to "#".
        return "<a href='#' onclick=\"Android." + call + ";return false;\">" + text + "</a> ";
    }

    public void setHTMLValue(WebView wv, String html) {
        // JavaScript has to be on for the onclick links to reach the interface.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new WebAppInterface(cntxt, wv), "Android");
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void updateWebView(WebView wv, int id, String table) {
        Cursor c = dbH().getWithId(table, String.valueOf(id));
        // Shows only that one row, with Ver and the edit links but no Trampa link. The cursor can
        // be closed afterwards because the HTML is already a string.
        setHTMLValue(wv, getHTMLTableFromCursor(c, table, "id", 1, false, true, true));
        c.close();
    }

    public void viewDetail(Context context, String table, String id) {
        showDetail(context, dbH().selectDetalles(table, id));
    }

    public void viewDetail_ubic(Context context, String table, String id, String tableId) {
        showDetail(context, dbH().selectDetalles(table, id, tableId));
    }

    /**
     * Each column becomes a "name: value" line. A null or empty result still opens the dialog,
     * with an empty message.
     */
    private void showDetail(Context context, Cursor c) {
        StringBuilder text = new StringBuilder();
        if (c != null && c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                text.append(c.getColumnName(i)).append(": ").append(getStringValueFromCursor(c, i)).append('\n');
            }
        }
        if (c != null) {
            c.close();
        }
        new AlertDialog.Builder(context).setTitle(R.string.lbl_detalle).setMessage(text.toString())
                .setPositiveButton(R.string.lbl_cerrar, null).show();
    }

    /**
     * Sends the SQLite file, with a description of who sends it, through APICalls.upload_file.
     */
    public void subir_bd(View v) {
        // getDatabasePath gives the file of the app database with that name. The description sends
        // the app name, version, user id (0 when nobody has logged in), the send time and the file
        // name.
        File db = cntxt.getDatabasePath(Constants.SQLITE_DB_NAME);
        Map<String, String> description = new HashMap<>();
        description.put("app", Constants.SYS_APP_NAME);
        description.put("version", getAppVersion());
        description.put("user_id", String.valueOf(getUserID()));
        description.put("fecha", now());
        description.put("archivo", db.getName());
        new APICalls(cntxt).upload_file(description, db, v);
    }
}
