/*
 * Collects the app's shared configuration and its global mutable state in one non-instantiable
 * class. The final members fix the server endpoint URLs, the SQLite database name, version and
 * table schema, the QR field positions and the number formats. The non-final statics carry state
 * between screens: the last GPS fix, the selected trap, the active tab, the login dialog and the
 * progress views. Any class can change these fields directly, so each value is whatever the last
 * writer set.
 */
package ixvilor.mobile.simprega;

import android.app.Dialog;
import android.location.LocationManager;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import java.util.Vector;

public final class Constants {

    private Constants() {
    }

    public static final String GPSProv = LocationManager.GPS_PROVIDER;


    // Permitir la precisión de puntos
    public static final Float MIN_ACCURACY = 16F;

    public static final String SYS_APP_NAME = "SIMPREGA";
    public static final String SYS_CONTROLLER_NAME = "simprega";
    // The JVM property simprega.host points the older version at another server (host[:port])
    public static final String HOST = System.getProperty("simprega.host", "api.example");
    /**
     * Each endpoint URL joins the scheme, HOST, a fixed path holding SYS_CONTROLLER_NAME, and one
     * action segment. HOST is read only once, when the class initialises, so setting the property
     * afterwards changes none of these four URLs.
     */
    public static final String SYS_URL = "http://" + HOST + "/android.php/"+SYS_CONTROLLER_NAME+"/guardaRegistro";
    public static final String SYS_URL_UPDTABLE = "http://" + HOST + "/android.php/"+SYS_CONTROLLER_NAME+"/updateTable";
    public static final String SYS_URL_UPDTABLEUBIC = "http://" + HOST + "/android.php/"+SYS_CONTROLLER_NAME+"/updateTableUbic";
    public static final String SYS_URL_UF = "http://" + HOST + "/android.php/"+SYS_CONTROLLER_NAME+"/uploadFile";
    // NOMBRE DE LA BASE DE DATOS
    public static final String SQLITE_DB_NAME = "db_SIMPREGA";
    // VERSON DE LA BASE DE DATOS
    public static final int SQLITE_DB_VERSION = 7;

    public static final double maxSuperficie = 800;
    public static final double minSuperficie = 0.0001;
    public final static String table1 = "registros";

    // numero de parametros del sistema obligatorios
    public static final int SYS_PARAM_NUMBER = 19;
    public static final int SYS_PARAM_DEFAULT_NUMBER = 10;

    /**
     * These are index positions into the parts of a decoded QR text. qrIDPosition and
     * qrUbicIDPosition are both 0, so both read the same field.
     */
    public final static int qrIDPosition = 0;
    public final static int qrZonaNamePosition = 3;
    public final static int qrCampoPosition = 4;
    public final static int qrLatPosition = 5;
    public final static int qrLonPosition = 6;
    public final static int qrSuperfPosition = 7;
    public final static int qrUbicIDPosition = 0;
    public final static int qrVal1Position = 2;

    /**
     * Sets the size of DB_CATALOGOS here and in DBHelper. The DBHelper constructor writes three
     * names into its array, so a value below 3 would make that constructor throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int numeroDeCatalogos = 3;

    // arreglos de parametros del sistema
    // the columns of registros (CreateQry), in table order
    public static final String[] SYS_FIELDS = {"id", "imei", "fecha", "fechaHora", "longitud", "latitud",
            "accuracy", "distancia_qr", "updated", "status", "trampa_id", "actividad_id", "capturas",
            "fenologia_id", "trampas_instaladas", "cambio_atrayente", "kill_stripe", "codigo", "recomendacion_id"};
    /**
     * Both arrays have the same length as SYS_FIELDS, which lists 19 names. Their elements stay
     * null until some code fills them.
     */
    public static final String[] SYS_VALUES = new String[SYS_PARAM_NUMBER];
    public static final String[] SYS_TYPES = new String[SYS_PARAM_NUMBER];

    // parametros del sistema por default
    public static int numeroDeRegistros = 60;
    public static boolean registrosObligados = true;


    // Coordenadas para quadrante
    public static final Vector<String> vLat = new Vector<String>();
    public static final Vector<String> vLon = new Vector<String>();
    public static final Vector<String> vAcc = new Vector<String>();
    public static final Vector<String> vInd = new Vector<String>();

    public static final Vector<String> vDist = new Vector<String>();
    public static final Vector<String> vOrgInf = new Vector<String>();
    public static final Vector<String> vNoIns = new Vector<String>();

    /**
     * -9999 lies outside every valid latitude, longitude and accuracy, so it marks that no reading
     * has been stored yet.
     */
    public static double lastLatitud = -9999;
    public static double lastLongitud = -9999;
    public static double lastAccuracy = -9999;

    // Time interval in milliseconds
    public static long mTimeInterval = 10000;
    // Search distance in meters for nearby points
    public static double distLat = 200;
    /**
     * DBHelper.getNearlyPoints divides both values by 111000 metres per degree, so 200 becomes a
     * half-width of about 0.0018 degrees. Longitude uses the same factor at any latitude.
     */
    public static double distLon = 200;

    /**
     * IF NOT EXISTS lets this statement run against a database that already has the table. The
     * columns are declared in the same order and number as SYS_FIELDS, and id is filled
     * automatically when an insert omits it.
     */
    public static final String CreateQry =
            "CREATE TABLE IF NOT EXISTS " + table1 + "("
                    + "id integer primary key autoincrement,"
                    + "imei text,"
                    + "fecha text,"
                    + "fechaHora text,"
                    + "longitud real,"
                    + "latitud real,"
                    + "accuracy real,"
                    + "distancia_qr real,"
                    + "updated text,"
                    + "status int,"
                    + "trampa_id int,"
                    + "actividad_id int,"
                    + "capturas int,"
                    + "fenologia_id int,"
                    + "trampas_instaladas int,"
                    + "cambio_atrayente int,"
                    + "kill_stripe int,"
                    + "codigo text,"
                    + "recomendacion_id int"
                    + ")";

    public static int numeroDeLineas = 20;

    /**
     * Nothing in this class fills this array. DBHelper keeps its own static array of the same
     * size.
     */
    public static final String[] DB_CATALOGOS = new String[Constants.numeroDeCatalogos];

    public static boolean isDebuggable = false;

    public static boolean cat_ubicaciones = true;
    /**
     * DBHelper creates a table under this name only while cat_ubicaciones is true.
     */
    public static String cat_ubicaciones_name = "catTrampas";

    // The fragments register here under their tab index: 0 Seleccion, 1 Registro, 2 Subir_datos, 4 Revisar
    public static final Map<Integer, Fragment> MAP_FR = new HashMap<>();
    /**
     * -1 means that no tab has become active yet.
     */
    public static int tab_active = -1;
    public static MenuItem selectedItem;

    // Login dialog and the user's settings ("SIMPREGA" preferences, same keys as the server's answer)
    public static Dialog current_dialog;
    public static boolean isAskingUser = false;
    public static final String setting_field_user_id = "user_id";
    public static final String setting_field_user_name = "name";
    public static final String setting_field_user_username = "username";
    public static final String setting_field_user_full_name = "full_name";

    // Last GPS fix, keyed by the capturas columns latitud, longitud, accuracy and distancia_qr
    public static final Map<String, String> MAP_GPS = new HashMap<>();
    public static boolean hasGPS = false;
    public static boolean hasAccuracy = false;

    // Selected trap; method: 0 none, 1 nearby list, 2 QR, 3 by name, 4 not applicable
    public static int method = 0;
    public static int ubicacion_id = -1;
    public static int ubicacion_tipo_sitio_id = -1;
    public static String ubicacion_name = "";
    public static String ubicacion_campo_name = "";
    public static double ubicacion_lat = 0;
    public static double ubicacion_lon = 0;
    public static String qr_raw_text = "";
    /**
     * Held as a long, the same type as the row id from DBHelper.insertar, where -1 means that no
     * row exists.
     */
    public static long main_id = -1;
    public static int num_dias_registro_valido = 7;

    // trampas and capturas columns
    public static final String fld_ubicacion_id = "id";
    public static final String fld_ubicacion_name = "name";
    public static final String fld_ubicacion_campo_name = "nombre_campo";
    public static final String nomId = "id";
    public static final String nomFecha = "fecha";
    public static final boolean hasRemoteId = true;
    public static final String nomRemoteId = "remote_id";

    /**
     * "0.00000" always prints five decimals, so 19.4326078 prints as 19.43261. "#,##0" rounds to a
     * whole number and groups thousands, so 12345.6 prints as 12,346. Both use the separators of
     * the default locale.
     */
    public static final DecimalFormat frmt_decimal_5 = new DecimalFormat("0.00000");
    public static final DecimalFormat frmt_int_miles = new DecimalFormat("#,##0");

    // Progress views of the fragment at work, either may be null
    public static ProgressBar progressBar;
    public static TextView progressText;
}
