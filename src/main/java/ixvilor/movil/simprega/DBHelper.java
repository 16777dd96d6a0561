/*
 * Creates and maintains the local SQLite database on top of SQLiteOpenHelper. onCreate builds
 * registros from Constants.CreateQry, three id/name catalog tables seeded with fixed rows by
 * fillTable, and, when the flag is set, the trap location table. onUpgrade drops these tables and
 * rebuilds them the same way, so rows stored on the device are lost. Every query method opens the
 * writable database itself and builds its SQL by concatenation. On an SQLite error these methods
 * print the stack trace and return null, false, "-1" or -1. Cursors are returned still open, so
 * the caller must close them.
 */
package ixvilor.movil.simprega;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

import ixvilor.mobile.simprega.Constants;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * The array is static, so every DBHelper instance shares it, and each constructor writes the
     * same three catalog table names into it. onCreate and onUpgrade loop over it to build those
     * tables.
     */
    static String[] DB_CATALOGOS = new String[Constants.numeroDeCatalogos];
    Context context;
    /**
     * x and qry are instance fields used as the loop counter and the SQL buffer in the
     * constructor, onCreate and onUpgrade. Each use sets x back to 0 before it loops.
     */
    int x = 0;
    String qry = "";
    String fldId = "campo_id";
    public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, nombre, factory, version);
        this.context = context;
        x = 0;
        DB_CATALOGOS[x] = "catFenologias"; x++;
        DB_CATALOGOS[x] = "catRecomendaciones"; x++;
        DB_CATALOGOS[x] = "catActividades"; x++;
    }

    /**
     * Replaces each accented character with the ASCII letter at the same position in the second
     * string, so both strings must stay the same length and aligned. For example, "Floración"
     * becomes "Floracion" and "ñ" becomes "n".
     */
    public static String removeracentos(String s) {
        final String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        final String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
        String output = s;
        for (int i = 0; i < original.length(); i++) {
            // Reemplazar caracteres
            output = output.replace(original.charAt(i), ascii.charAt(i));
        } // for i
        return output;
    }

    /**
     * SQLiteOpenHelper runs this only when the database file is first created. fillTable must come
     * after the CREATE statements because its INSERTs need the tables to exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        qry = Constants.CreateQry;
        db.execSQL(qry);
        x = 0;
        while (x < DB_CATALOGOS.length) {
            qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[x] + "  (";
            qry += "id integer primary key,";
            qry += "name text)";
            db.execSQL(qry);
            x++;
        }

        // In this table y holds latitude and x holds longitude, and getNearlyPoints compares the
        // columns in that way.
        if (Constants.cat_ubicaciones) {
            qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name
                    + " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, campo TEXT, campo_id INTEGER, plaga TEXT);";
            db.execSQL(qry);
        }

        fillTable(db, "catFenologias");
        fillTable(db, "catRecomendaciones");
        fillTable(db, "catActividades");
    }

    /**
     * Everything is dropped before it is recreated, so the new schema replaces the old one and
     * every registros row is lost. The location table is dropped and rebuilt only while
     * Constants.cat_ubicaciones is true.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) {
        db.execSQL("drop table if exists " + Constants.table1 + ";");
        x = 0;
        while (x < DB_CATALOGOS.length) {
            qry = "DROP TABLE IF EXISTS " + DB_CATALOGOS[x] + ";";
            db.execSQL(qry);
            x++;
        }
        qry = Constants.CreateQry;
        db.execSQL(qry);
        x = 0;
        while (x < DB_CATALOGOS.length) {
            qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[x] + "  (";
            qry += "id integer primary key,";
            qry += "name text)";
            db.execSQL(qry);
            x++;
        }
        if (Constants.cat_ubicaciones) {
            qry = "DROP TABLE IF EXISTS " + Constants.cat_ubicaciones_name + ";";
            db.execSQL(qry);
            qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name
                    + " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, campo TEXT, campo_id INTEGER, plaga TEXT);";
            db.execSQL(qry);
        }
        // The tables were just recreated empty, so the fixed ids inserted here cannot collide with
        // existing keys.
        fillTable(db, "catFenologias");
        fillTable(db, "catRecomendaciones");
        fillTable(db, "catActividades");
    }

    /**
     * Copies each name/value pair into ContentValues as strings. A duplicated name keeps its last
     * value. insert returns the new row id, or -1 when the insert fails. An exception is caught
     * and also leaves -1. The database is closed afterwards.
     */
    public long insertar(List<NameValuePair> params) {
        long id = -1; // response id
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            ContentValues rec = new ContentValues();
            for (int y = 0; y < params.size(); y++) {
                rec.put(params.get(y).getName().toString(), params.get(y)
                        .getValue().toString());
            }
            id = bd.insert(Constants.table1, null, rec);
            bd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public boolean modificar(int id, List<NameValuePair> params) {
        boolean modificado;
        int n;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            ContentValues rec = new ContentValues();
            for (int y = 0; y < params.size(); y++) {
                rec.put(params.get(y).getName().toString(), params.get(y)
                        .getValue().toString());
            }
            // Returns true only when exactly one row changed. An unknown id changes 0 rows and
            // returns false.
            n = bd.update(Constants.table1, rec, " id=" + id, null);
            bd.close();
            if (n == 1) {
                modificado = true;
            }
            else {
                modificado = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            modificado = false;
        }
        return modificado;
    }


    /**
     * Sets status to 2 on every row of registros, because there is no WHERE clause. Returns true
     * when execSQL does not throw. The database is left open.
     */
    public boolean regresarTodos() {
        boolean regresados = false;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            bd.execSQL("UPDATE " + Constants.table1 + " SET status = 2 ");
            regresados = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return regresados;
    }


    /**
     * Matches the name regardless of case, and only the three catalog names have seed rows. The
     * catFenologias ids are quoted, but SQLite stores '1' as the integer 1 in an integer primary
     * key. Running this on a table that already holds these ids raises a constraint error, which
     * extends SQLiteException and is caught here, so the method returns false.
     */
    public boolean fillTable(SQLiteDatabase bd, String t) {
        boolean insertado;
        try {
            String insQry = "";

            if (t.toUpperCase().compareTo("CATFENOLOGIAS") == 0) {
                insQry = "INSERT INTO catFenologias (id, name) VALUES ('1', 'Desarrollo vegetativo'),('2', 'Floración'),('3', 'Cuadreo'),('4', 'Apertura de bellota'),('5', 'Madurez Fisiologica'),('6', 'N.A.');";
            }
            if (t.toUpperCase().compareTo("CATRECOMENDACIONES") == 0) {
                insQry = "INSERT INTO catRecomendaciones (id, name) VALUES (1, 'Ninguna'),(2, 'Se requiere Aplicar Plaguicidas'),(3, 'Se requiere Poda'),(4, 'Se requiere Destrucción de frutos'),(5, 'Representa riesgo de dispersión de la Plaga'),(6, 'No Representa riesgo de dispersión de la Plaga'),(7, 'Se requiere muestreo al movilizar la producción');";
            }
            if (t.toUpperCase().compareTo("CATACTIVIDADES") == 0) {
                insQry = "INSERT INTO catActividades (id, name) VALUES (1, 'A0 - Remover'),(2, 'A1 - Inspección'),(3, 'A2 - No funcional'),(4, 'A3 - Reemplazar'),(5, 'A4 - Extraviada'),(6, 'A5 - Instalación');";
            }
            bd.execSQL(insQry);
            insertado = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            insertado = false;
        }
        return insertado;
    }

    /**
     * Returns true only when exactly one row was deleted. If the id is missing, nothing is deleted
     * and the result is false.
     */
    public boolean eliminar(int id) {
        boolean eliminado;
        int n;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            n = bd.delete(Constants.table1, " id=" + id, null);
            bd.close();
            if (n == 1){
                eliminado = true;
            }
            else {
                eliminado = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            eliminado = false;
        }
        return eliminado;
    }


    /**
     * "order by 2" sorts by the second selected column, name. On an error it returns null.
     */
    public Cursor selectFromTabla(String t) {
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT id, name from "
                    + t + " order by 2", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    public Cursor selectRecordFromClave(String key) {
        String t = Constants.table1;
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM " + t
                    + " WHERE clave = ?", new String[]{key});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    public Cursor selectRecordFromID(String key) {
        String t = Constants.table1;
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM " + t + " WHERE id = ?",
                    new String[]{key});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * The table name is joined into the SQL, while the id is bound as a parameter.
     */
    public Cursor selectRecordFromID(String table, String id) {
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM " + table + " WHERE id = ?",
                    new String[]{id});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }


    public Cursor selectClavesPorStatus(int status) {
        String t = Constants.table1;
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM " + t
                    + " WHERE status = " + status, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    public Cursor getIDFechaCampo(String Fecha, String IDCampo){
        String t = Constants.table1;
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT id from "
                    + t + " WHERE fecha = ? AND "+fldId+" = ?", new String[]{Fecha, IDCampo});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * "ORDER BY 1 DESC LIMIT 1" keeps only the highest id among the matching rows, which is the
     * newest row inserted through autoincrement.
     */
    public Cursor getIDFechaCampo(String Fecha, String IDCampo, String Status){
        String t = Constants.table1;
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT id from "
                    + t + " WHERE fecha = ? AND "+fldId+" = ? AND status = ? ORDER BY 1 DESC LIMIT 1 ", new String[]{Fecha, IDCampo, Status});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Returns "" when no row matches, "-1" on an SQLite error, and otherwise the id as text.
     * Because of LIMIT 1 the loop runs at most once. For example, ("catActividades", "A1 -
     * Inspección") returns "2".
     */
    public String getIDPorValor(String Tabla, String Valor){
        String ret = "";
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            Cursor crs = bd.rawQuery("SELECT id from "
                    + Tabla + " WHERE name = ? LIMIT 1 ", new String[]{Valor});
            if (crs.moveToFirst()) {
                do {
                    ret = crs.getString(0);
                } while (crs.moveToNext());
            }
            crs.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            ret = "-1";
        }
        return ret;
    }

    /**
     * This is the reverse lookup of getIDPorValor. For example, ("catFenologias", "2") returns
     * "Floración". It returns "" when there is no match and "-1" on an error.
     */
    public String getValorPorID(String Tabla, String Valor){
        String ret = "";
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            Cursor crs = bd.rawQuery("SELECT name from "
                    + Tabla + " WHERE id = ? LIMIT 1 ", new String[]{Valor});
            if (crs.moveToFirst()) {
                do {
                    ret = crs.getString(0);
                } while (crs.moveToNext());
            }
            crs.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            ret = "-1";
        }
        return ret;
    }

    /**
     * Returns true unless execSQL throws SQLiteException.
     */
    public boolean execute(String qry) {
        boolean result = true;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            bd.execSQL(qry);
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Runs the same query as selectFromTabla.
     */
    public Cursor selectFromTable(String t) {
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT id, name from "
                    + t + " order by 2", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * "WHERE 1 = 1" lets the optional filter start with AND. When status is true, only rows with
     * status 1 are counted. The cursor holds a single row with the count.
     */
    public Cursor getCountFromTable(String t, boolean status) {
        Cursor crs = null;
        String filter = "";
        if (status){
            filter = " AND status = 1 ";
        }
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT COUNT(1) FROM "
                    + t + " WHERE 1 = 1 "+filter, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Selects points inside a rectangle, not a circle, so a corner lies about 283 m from the
     * centre. For example, with Lat 19.0, y must fall between about 18.9982 and 19.0018. The
     * longitude half-width is the same 0.0018 degrees, which at latitude 19 covers only about 189
     * m on the ground.
     */
    public Cursor getNearlyPoints(Double Lat, Double Lon) {
            // metros aproximados por grado
            Double grado = 111000d;
            Double distLat = Constants.distLat / grado;
            Double distLon = Constants.distLon / grado;
            String table_ubic = Constants.cat_ubicaciones_name;
            Cursor crs = null;
            try {
                SQLiteDatabase bd = this.getWritableDatabase();
                String qry = "SELECT id, name, x, y FROM " + table_ubic
                        + " WHERE x BETWEEN (" + Lon + " - " + distLon + " ) AND (" + Lon + " + " + distLon + " ) "
                        + " AND y BETWEEN (" + Lat + " - " + distLat + " ) AND (" + Lat + " + " + distLat + " ) ";
                crs = bd.rawQuery(qry, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            return crs;
    }

    /**
     * A null or empty campos selects every column. filtro is appended unchanged after "WHERE 1 = 1
     * ", so it must begin with AND, and an empty filtro returns all rows.
     */
    public Cursor SelectFromTabla(String tabla, String campos, String filtro) {
        Cursor c = null;
        String qry = new StringBuilder("SELECT ")
                .append((campos == null || campos.compareTo("") == 0 ? "*" : campos ))
                .append(" FROM ")
                .append(tabla)
                .append(" WHERE 1 = 1 ")
                .append(filtro)
                .toString();
        try {
            c = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getColumns(){
        Cursor c = null;
        String qry = " PRAGMA table_info('registros')";
        try {
            c = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        return c;
    }


    public Cursor getCursorFromQuery(String qry) {
        Cursor c = null;
        try {
            c = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Strips accents from tbl before using it as the table name, so "catFenologías" reads
     * catFenologias. The name column is returned under the alias Nombre.
     */
    public Cursor getCursorCatalogo(String tbl) {
        Cursor c = null;
        String qry = "SELECT id, name as Nombre FROM " + removeracentos(tbl);
        try {
            c = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * maxmin is placed directly before "(fecha)", so it must be an aggregate such as MAX or MIN.
     * With no date, as on an empty table, it returns today's date; null on an SQLite error.
     */
    public String getDateLimit(String maxmin) {
        String s = null;
        String qry = "SELECT "+maxmin+"(fecha) as Fecha FROM " + Constants.table1;
        try {
            Cursor c = this.getWritableDatabase().rawQuery(qry, null);
            // MAX or MIN over an empty table still returns one row whose value is NULL, so the
            // NULL check is what sends that case to today's date. fecha is compared as text, and
            // "yyyy-MM-dd" text sorts in date order.
            if (c.moveToFirst() && !c.isNull(0)) {
                s = c.getString(0);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date mydate = Calendar.getInstance().getTime();
                s = sdf.format(mydate);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return s;
    }
}
