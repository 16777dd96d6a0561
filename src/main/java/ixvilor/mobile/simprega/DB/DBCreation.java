/*
 * Builds the SQLite CREATE TABLE statements for the capture records, the trap list and three
 * lookup catalogs, keyed by table name. getDeclarations assembles each statement from an array of
 * column definitions joined with " ,". It stores the statements in the public declarations map,
 * which it replaces with a new map on every call, and returns that map.
 */
package ixvilor.mobile.simprega.DB;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ixvilor.mobile.simprega.Constants;

public class DBCreation {
    /**
     * Replaced with a fresh map each time getDeclarations runs, so entries added from outside do
     * not survive the next call.
     */
    public Map<String, String> declarations;
    public String[] tables = {};

    /**
     * Every statement uses IF NOT EXISTS, so running it against a database that already has the
     * table leaves that table unchanged; a column added to one of these arrays does not reach an
     * existing table through this method alone.
     */
    public Map<String, String> getDeclarations() {
        declarations = new HashMap<>();
        String[] fields;

        // Registro stores a capture row under these column names (trampa_id, capturas, status,
        // user_id and so on), so renaming one here also means changing the keys it writes.
        fields = new String[]{
                "id  INTEGER  PRIMARY KEY"
                ,"trampa_id  INTEGER"
                ,"ano  INTEGER"
                ,"ejercicio  INTEGER"
                ,"semana  INTEGER"
                ,"fecha  TEXT"
                ,"latitud  REAL"
                ,"longitud  REAL"
                ,"accuracy  REAL"
                ,"distancia_qr  REAL"

                ,"actividad_id  INTEGER"
                ,"capturas  INTEGER"
                ,"fenologia  INTEGER"

                ,"sup_feromona  REAL"

                ,"incidencia  REAL"
                ,"recomendacion_id  INTEGER"
                ,"trampas_instaladas  TINYINT"
                ,"trampas_revisadas  TINYINT"
                ,"cambio_atrayente  TINYINT"
                ,"kill_stripe  TINYINT"


                ,"method  TINYINT"

                ,"observaciones  INTEGER"
                ,"user_id  INTEGER"
                ,"id_bd_cel  INTEGER"
                ,"fechaHora_cel  DATETIME"
                // The remote id column is only added when the app is configured to keep one
                ,"status  TINYINT" + (Constants.hasRemoteId ? (" ," + Constants.nomRemoteId + " INTEGER") : "")
                ,"created  DATETIME"
                ,"modified  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP"
        };
        // The joined text reads like "(id  INTEGER  PRIMARY KEY ,trampa_id  INTEGER ,...)". When a
        // remote id is configured, the status element holds a second definition after its own "
        // ,", so the table gets one more column than the array has elements.
        declarations.put("capturas", " CREATE TABLE IF NOT EXISTS " + "capturas" + "(" + TextUtils.join(" ,", fields) + ")");

        fields = new String[]{
                "id  INTEGER  PRIMARY KEY"
                ,"clave  TEXT"
                ,"name  TEXT"
                ,"status  TINYINT"
                ,"created  TIMESTAMP"
                ,"modified  DATETIME  DEFAULT CURRENT_TIMESTAMP"
                ,"order_by  INTEGER"
        };
        declarations.put("catActividades", " CREATE TABLE IF NOT EXISTS " + "catActividades" + "(" + TextUtils.join(" ,", fields) + ")");
        fields = new String[]{
                "id  INTEGER  PRIMARY KEY"
                ,"name  TEXT"
                ,"sicafi_id  INTEGER"
                ,"sicafison_id  INTEGER"
                ,"id_weevil  TEXT"
                ,"orden  INTEGER"
                ,"status  INTEGER"
                ,"created  TIMESTAMP"
        };
        declarations.put("catFenologias", " CREATE TABLE IF NOT EXISTS " + "catFenologias" + "(" + TextUtils.join(" ,", fields) + ")");
        fields = new String[]{
                "id  INTEGER  PRIMARY KEY"
                ,"name  TEXT"
                ,"sicafi  INTEGER"
                ,"sicafison  INTEGER"
                ,"orden  INTEGER"
                ,"status  INTEGER"
        };

        declarations.put("catRecomendaciones", " CREATE TABLE IF NOT EXISTS " + "catRecomendaciones" + "(" + TextUtils.join(" ,", fields) + ")");

        fields = new String[]{
                "id  INTEGER  PRIMARY KEY"
                ,"id_sicafi  INTEGER"
                ,"name  TEXT"
                ,"latitud  REAL"
                ,"longitud  REAL"
                ,"superficie  REAL"
                ,"status  TINYINT"
                ,"junta_id  INTEGER"
                ,"campana_id  INTEGER"
                ,"plaga_id  INTEGER"
                ,"edad  INTEGER"
                ,"num_trampa  INTEGER"
                ,"ruta  TEXT"
                ,"grupo  INTEGER"
                ,"campo_completo  TEXT"
                ,"codigo  TEXT"
                ,"created  DATETIME"
                ,"modified  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP"
                ,"name_thue  TEXT"
                ,"municipio_id  INTEGER"
                ,"campo_id  INTEGER"
                ,"nombre_campo  TEXT"
                ,"externo  INTEGER"
        };
        // Registro looks up a trap in this table by id and reads latitud, longitud and the two
        // name columns whose names come from Constants.
        declarations.put("trampas", " CREATE TABLE IF NOT EXISTS " + "trampas" + "(" + TextUtils.join(" ,", fields) + ")");

        return declarations;
    }
}
