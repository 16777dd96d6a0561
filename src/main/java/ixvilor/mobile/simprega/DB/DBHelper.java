/*
 * Wraps one SQLite database as a process-wide singleton and gives the rest of the app string-built
 * queries over it. On first creation it runs each table declaration from DBCreation and then fills
 * that table from a pipe-separated file under assets/db. On a version change it drops those tables
 * and builds them again the same way. Read helpers return open Cursors, which the caller must
 * close, or null when SQLite raises. Write helpers go through ContentValues and report a new row
 * id, or whether exactly one row changed. Many helpers close the database when they finish, and
 * SQLiteOpenHelper opens it again on the next getReadableDatabase or getWritableDatabase call.
 */
package ixvilor.mobile.simprega.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ixvilor.mobile.simprega.Constants;

/**
 * AutoCloseable is satisfied by the close() inherited from SQLiteOpenHelper. Closing the helper
 * leaves the static instance set, so later getInstance calls return the same helper, and it
 * reopens its database on demand.
 */
public class DBHelper extends SQLiteOpenHelper implements AutoCloseable{

    /**
     * Kept only so fillTable can open the bundled assets.
     */
    Context cntxt;

    /**
     * Set on the first getInstance call and never cleared in this class.
     */
    public static DBHelper instance;

    /**
     * Only the first call's arguments count. Later calls return the existing helper even if they
     * pass a different name, factory or version.
     */
    public static DBHelper getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        if(instance == null){
            instance = new DBHelper(context, name, factory, version);
        }
        return instance;
    }

    /**
     * Private, so callers must go through getInstance and share one helper.
     */
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        cntxt = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    /**
     * Maps a table name to its CREATE statement. onCreate and dropAll both load it fresh from
     * DBCreation, and the key is used as the table name for filling and dropping.
     */
    Map<String, String> Declarations;

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            Declarations = new DBCreation().getDeclarations();

            for (Map.Entry<String, String> entry : Declarations.entrySet()){
                db.execSQL(entry.getValue());
                // Runs right after the CREATE, so the target table already exists. The boolean
                // result is not checked, so a missing asset file just leaves that table empty.
                fillTable(db, entry.getKey());
            }
            db.disableWriteAheadLogging();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

        try {
            // true makes dropAll call onCreate after the drops.
            boolean creaTablas = true;
            dropAll(db, creaTablas);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Uses IF EXISTS, so a declared table that is missing does not raise. Tables not in the
     * declarations are left alone. With incluyeCreate false, the declared tables are simply gone
     * afterwards.
     */
    void dropAll(SQLiteDatabase db, boolean incluyeCreate){
        Declarations = new DBCreation().getDeclarations();

        for (Map.Entry<String, String> entry : Declarations.entrySet()){
            db.execSQL("drop table if exists "+entry.getKey()+";");
        }
        if(incluyeCreate)
            onCreate(db);
    }

    // Loads assets/db/<table>.txt (pipe-separated, first line = column names) in batches of 200 rows
    public boolean fillTable(SQLiteDatabase db, String tablaName) {
        // Builds every INSERT batch in memory before running any of them. An IOException therefore
        // returns false before any row is written. A SQLiteException from a later batch returns
        // false after earlier batches have already run. If the file is absent or reports no bytes,
        // no statement is built and the method returns true.
        try {
            // Each batch is stored under its number, starting at 1.
            Map<Integer, String> inserts = new HashMap<Integer, String>();

            int aggR = 0;
            StringBuilder consulta = new StringBuilder();
            String[] path;
            String line;
            String insertInto;
            int count = 0;

            try {
                // Checks the file name against the directory listing, so a table with no asset
                // file is skipped without opening anything.
                path = cntxt.getAssets().list("db");
                String pathSql = "db/"+tablaName+".txt";
                String arch = tablaName+".txt";
                if (Arrays.asList(path).contains(arch)) {
                    InputStream istr = cntxt.getAssets().open(pathSql);
                    // A file reporting zero available bytes is skipped, though its stream is still
                    // closed below.
                    if (istr.available() > 0) {
                        BufferedReader bf = new BufferedReader(new InputStreamReader(istr, "UTF-8"));
                        boolean cols = true;
                        insertInto = "";
                        while ((line = bf.readLine()) != null) {
                            // The pipe is escaped because split takes a regex. split also drops
                            // trailing empty strings, so "a|b||" gives two values. Every data row
                            // must therefore keep as many non-empty trailing fields as the header
                            // has columns.
                            String[] params = line.split("\\|");
                            if (cols) {
                                // The header line becomes the column list. For example, "id|name"
                                // turns into "INSERT INTO t ( id,name)  VALUES " once the last
                                // comma is cut.
                                insertInto = "INSERT INTO " + tablaName + " ( ";
                                for (int i = 0; i < params.length; i++) {
                                    insertInto += params[i] + ",";
                                }
                                insertInto = insertInto.substring(0, insertInto.length() - 1) + ")  VALUES ";
                                consulta.append(insertInto);
                                cols = false;
                            } else {
                                String values = "(";
                                for (int j = 0; j < params.length; j++) {
                                    // Every field becomes a quoted text literal, and column
                                    // affinity decides how it is stored. String.replace is
                                    // literal, so the three characters backslash, star, n become a
                                    // newline. Double quotes are removed, and single quotes are
                                    // doubled, so O'Brien is written as 'O''Brien'.
                                    values += "'" + params[j].replace("\\*n", "\n").replace("\"", "").replace("'", "''") + "',";
                                }
                                // The trailing comma after each tuple lets the next row follow. It
                                // is swapped for a semicolon when the batch closes.
                                values = values.substring(0, values.length() - 1) + "),";
                                consulta.append(values);
                                count++;
                                // Caps each statement at 200 tuples. For 450 data rows this stores
                                // batches of 200 and 200, then the 50 that are left go in after
                                // the loop.
                                if (count == 200) {
                                    consulta = new StringBuilder(consulta.substring(0, consulta.length() - 1) + ";");
                                    aggR++;
                                    inserts.put(aggR, consulta.toString());
                                    count = 0;
                                    // Starts the next batch from the same INSERT header.
                                    consulta = new StringBuilder(insertInto);
                                }
                            }
                        }
                        // When the row count is an exact multiple of 200, count is 0 here, so no
                        // empty statement is stored.
                        if (count > 0) {
                            String lastLine = consulta.substring(0, consulta.length() - 1) + ";";
                            aggR++;
                            inserts.put(aggR, lastLine);
                        }
                    }
                    istr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Runs the stored batches on the caller's db handle, which in onCreate is the one
            // SQLiteOpenHelper is creating.
            for (Integer key : inserts.keySet()) {
                db.execSQL(inserts.get(key));
            }
            return true;
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * campos is inserted as written. ORDER BY 2 sorts by the second listed column, so campos must
     * name at least two. Returns null if the query fails.
     */
    public Cursor selectFromTable(String table_name, String campos) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            result = db.rawQuery("SELECT "+campos+" FROM "+table_name+" ORDER BY 2", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * getFieldsForCombo always gives "id, name", so rows come back sorted by name.
     */
    public Cursor selectFromTableForCbo(String table_name) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            result = db.rawQuery("SELECT "+getFieldsForCombo(table_name)+" FROM "+table_name+" ORDER BY 2", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Cursor  getCountFromTable(String table_name, boolean onlyAct){
        // WHERE 1 = 1 lets the optional status filter begin with AND. The result is one row with a
        // single Cuenta column.
        String adic = "";
        if(onlyAct) {
            adic = " AND status = 1 ";
        }
        Cursor result = null;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            result = db.rawQuery("SELECT COUNT(1) AS Cuenta FROM "+table_name+" WHERE 1 = 1 "+adic, null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns id, name, longitud and latitud from trampas for points inside a rectangle around the
     * user. Each half-width in degrees is a distance from Constants divided by 111000 meters. For
     * example, 50 m becomes 50/111000, about 0.00045 degrees on each side. BETWEEN includes its
     * bounds, and rows come back unordered.
     */
    public Cursor getNearlyPoints(Double latUsu, Double lonUsu){
        Double metersInacuracyLat, metersInacuracyLon;

        metersInacuracyLat = Constants.distLat;
        metersInacuracyLon = Constants.distLon;
        // approximate meters per degree
        Double valorGradoLat = 111000.0;

        // The same meters-per-degree value converts both the latitude and the longitude distance.
        Double LatInicio = metersInacuracyLat / valorGradoLat;
        Double LonInicio = metersInacuracyLon / valorGradoLat;

        String q = "";
        Cursor res = null;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            // The Doubles are joined in through Double.toString, which writes values below 0.001
            // in exponent form. For example, 0.00045 becomes 4.5E-4, and SQLite reads that as a
            // number.
            q = "SELECT "+Constants.fld_ubicacion_id+", "+Constants.fld_ubicacion_name+", longitud, latitud FROM trampas WHERE " +
                    " longitud BETWEEN (" + lonUsu + " - " + LonInicio + " ) AND (" + lonUsu + " + " + LonInicio + " )" +
                    "  AND " +
                    " latitud BETWEEN (" + latUsu + " - " + LatInicio + " ) AND (" + latUsu + " + " + LatInicio + " ) ";

            res = db.rawQuery(q, null);

        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Differs from the two-argument form: it selects the literal id column plus table_id, and it
     * can exclude traps already captured today.
     */
    public Cursor getNearlyPoints(Double latUsu, Double lonUsu, boolean omitirCapturadas){
        Double metersInacuracyLat, metersInacuracyLon;

        metersInacuracyLat = Constants.distLat;
        metersInacuracyLon = Constants.distLon;
        // approximate meters per degree
        Double valorGradoLat = 111000.0;

        Double LatInicio = metersInacuracyLat / valorGradoLat;
        Double LonInicio = metersInacuracyLon / valorGradoLat;

        // Both the select list and the subquery take column names from Constants, so those names
        // must match the trampas and capturas schemas.
        String nomNombre = Constants.fld_ubicacion_name;

        // Formats today's date in the device's default time zone.
        String fechaHoy = DateFormat.format("yyyy-MM-dd", new Date()).toString();


        String q = "";

        Cursor res = null;
        try{
            SQLiteDatabase db = this.getWritableDatabase();

            q = "SELECT id, "+nomNombre+", longitud, latitud, table_id FROM trampas " +
                    " WHERE  " +
                    " longitud BETWEEN (" + lonUsu + " - " + LonInicio + " ) AND (" + lonUsu + " + " + LonInicio + " )" +
                    "  AND " +
                    " latitud BETWEEN (" + latUsu + " - " + LatInicio + " ) AND (" + latUsu + " + " + LatInicio + " )";

            // With omitirCapturadas, excludes traps that already have a capture today with status 1
            // or 2. The key joins id and table_id, so equal ids in different tables stay distinct.
            // The date test is plain string equality against yyyy-MM-dd in local time, so the date
            // column must hold exactly that text to match.
            if (omitirCapturadas)
                q += " AND id || '-' || table_id NOT IN ( " +
                        "SELECT DISTINCT location_id || '-' || table_id " +
                        "FROM  capturas " +
                        "WHERE  "+Constants.nomFecha+" = '"+fechaHoy+"'  " +
                        "AND status BETWEEN 1 AND 2) ";

            // Returns null if the query fails. Otherwise the caller owns the Cursor.
            res = db.rawQuery(q, null);

        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Lists user tables in name order for syncing. The capturas table and SQLite's internal
     * android_metadata and sqlite_sequence are left out. Column 0 is the constant 1 and column 1
     * is the table name.
     */
    public Cursor getTablesFromDatabaseForSync(){
        Cursor res = null;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            res = db.rawQuery("SELECT 1, name FROM sqlite_master " +
                    "WHERE type='table' " +
                    "AND name " +
                    "NOT IN ('android_metadata', 'sqlite_sequence', 'capturas') " +
                    "ORDER BY name", null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Unlike the sync list, this one includes capturas. The names pass through a HashSet, so the
     * array's order is not the query's name order. Returns null on SQLiteException.
     */
    public String[] getTablesFromDatabase(boolean esSync){
        HashSet<String> arregloTablas = new HashSet<>();

        try{
            Cursor res;
            SQLiteDatabase db = this.getWritableDatabase();
            res = db.rawQuery("SELECT 1, name FROM sqlite_master " +
                    "WHERE type='table' " +
                    "AND name " +
                    "NOT IN ('android_metadata', 'sqlite_sequence') " +
                    "ORDER BY name", null);

            // Copies column 1, the table name, before the Cursor is closed.
            if(res.moveToFirst()){
                do{
                    arregloTablas.add(res.getString(1));
                }while (res.moveToNext());
            }
            res.close();

            return arregloTablas.toArray(new String[arregloTablas.size()]);

        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Narrows the table list to names containing any given string, matched with LIKE. For the set
     * {crops, actions}, the filter is "(name LIKE ? OR name LIKE ? )" with arguments "%crops%" and
     * "%actions%". LIKE ignores ASCII case, and an underscore inside a given name matches any
     * single character.
     */
    public Cursor getTablesFromDatabase(HashSet<String> arregloTablas){
        Cursor res = null;
        String qFiltroSync;
        // One bound argument per set element, in the same iteration order the loop uses to add
        // placeholders.
        String[] args = new String[arregloTablas.size()];
        int nArg = 0;

        try{
            qFiltroSync = "(";
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT 1, name FROM sqlite_master " +
                    "WHERE type='table' " +
                    "AND name " +
                    "NOT IN ('android_metadata', 'sqlite_sequence') ";

            for(String tabla : arregloTablas){
                qFiltroSync += "name LIKE ? OR ";
                args[nArg++] = "%" + tabla + "%";
            }
            if(!arregloTablas.isEmpty()){
                // Cuts the final three characters "OR " and closes the parenthesis. With an empty
                // set the base query is kept and args is an empty array.
                qFiltroSync = qFiltroSync.substring(0, qFiltroSync.length()-3)+")";

                query = "SELECT 1, name FROM sqlite_master " +
                        "WHERE type='table' " +
                        "AND name " +
                        "NOT IN ('android_metadata', 'sqlite_sequence') " +
                        " AND "+qFiltroSync;
            }

            // COLLATE UNICODE is a collation Android registers for its SQLite connections. Its
            // sort follows Unicode rules rather than raw byte order.
            query += "ORDER BY name COLLATE UNICODE";
            res = db.rawQuery(query, args);


        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Empties the table, then runs VACUUM so SQLite rebuilds the file and gives back the freed
     * pages. SQLite refuses VACUUM inside an open transaction. Returns false on any exception.
     */
    public boolean vacuumTable(String nombreTabla){
        try{
            String deleteQuery = "DELETE FROM "+nombreTabla+";";
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(deleteQuery);
            db.execSQL("VACUUM;");
            db.close();
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * execSQL runs one statement and returns no rows, so this is for DDL or writes. The database
     * is closed afterwards.
     */
    public boolean execute(String query){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
            db.close();
            return true;
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * filter is the raw WHERE clause with no bound arguments, and a null filter updates every row.
     * Returns true only when exactly one row changed. An update that touches several rows is kept
     * but reported as false.
     */
    public boolean updateWithMapWithFilter(String table_name, String filter, Map<String, String> data){
        int rowsAffected;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(String key:data.keySet()){
                values.put(key, data.get(key));
            }
            rowsAffected = db.update(table_name, values, filter, null);
            db.close();
            return rowsAffected == 1;

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the text as given, with no arguments. The caller must close the Cursor, which is null
     * on failure.
     */
    public Cursor getCursorFromQuery(String query){
        Cursor res = null;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            res = db.rawQuery(query, null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The limite argument is placed as a function name in front of (fecha). With no date, as with
     * MAX on an empty table, the result is today's date.
     */
    public String getDateLimit(String limite){
        // For example, limite MAX gives "SELECT MAX(fecha) as Fecha FROM capturas". An aggregate
        // always returns one row, so the empty case shows up as a NULL value.
        String query = "SELECT "+limite+"(fecha) as Fecha FROM capturas";
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            // try-with-resources closes the Cursor after the string is read. The fallback date
            // uses the device's default time zone.
            try (Cursor res = db.rawQuery(query, null)) {
                if(res.moveToFirst() && !res.isNull(0)){
                    return res.getString(0);
                }else{
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    return formatter.format(Calendar.getInstance().getTime());
                }
            }

        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the query by table name, ignoring case. LOCATIONS gives display labels for one
     * location. RECORDS gives one capture joined to its trap, action and phenology. Any other
     * table gets SELECT * by id. The capture status is shown as 1 Enviado, 2 Por Enviar, 3
     * Pendiente, or Otro. The joins to actions and phenology are inner joins, so a capture with no
     * matching row in either is not returned.
     */
    public Cursor selectDetalles(String table_name, String id) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "";
            switch (table_name.toUpperCase()){
                case "LOCATIONS":
                    query = "SELECT  "+
                            "id, "+
                            " name as 'Código', "+
                            " program_id as 'Programa ID', "+
                            " program_name as 'Programa', "+
                            " fld_city_name as 'Campo/Comunidad', "+
                            " trap_type_id as 'Tipo Trampa ID', "+
                            " trap_type_name as 'Tipo Trampa', "+
                            " lure_id as 'Atrayente ID', "+
                            " lure_name as 'Atrayente', "+
                            " problem_id as 'Problema ID', "+
                            " problem_name as 'Problema', "+
                            " latitude as 'Latitud', "+
                            " longitude as 'Longitud', "+
                            " table_id as 'Tabla ID', "+
                            " status "+
                            " FROM locations "+
                            " WHERE id = ?";
                    break;
                case "RECORDS":
                    // The trap join is a LEFT JOIN matched on both location id and table_id. A
                    // capture whose trap is missing shows its raw id, for example "(id) 15".
                    query = "SELECT t.datetime_cel as Fecha_Hora, t.datetime_satellite as Hora_Sat, " +
                            "CASE WHEN " +
                            "   u. "+Constants.fld_ubicacion_name+" IS NOT NULL " +
                            "   THEN u. "+Constants.fld_ubicacion_name+ ""+
                            "   ELSE '(id) ' || t."+Constants.fld_ubicacion_id+" " +
                            "   END as Ubicacion, "+
                            " t.longitude as Longitud, t.latitude as Latitud, t.accuracy as Precisión, t.distance_location as Distancia_a_Trampa, " +
                            "CASE   WHEN t.status = 1 THEN 'Enviado' " +
                            "WHEN t.status = 2 THEN 'Por Enviar' " +
                            "WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status, " +
                            " act.description as Actividad, "+
                            " fen.description as Fenologia, "+
                            " t.table_id, "+
                            " t.capture as Captura "+
                            "FROM capturas as t " +
                            "LEFT JOIN trampas as u " +
                            "ON t."+Constants.fld_ubicacion_id+" = u.id " +
                            "AND t.table_id = u.table_id " +
                            "INNER JOIN actions as act " +
                            "on act.action_id = t.action_id " +
                            "INNER JOIN phenology as fen " +
                            "on fen.phenology_id = t.phenology_id " +
                            "WHERE t.id = ?";
                    break;
                default:
                    query = " SELECT * FROM "+table_name+" as t WHERE id = ? ";
                    break;

            }
            result = db.rawQuery(query, new String[]{id});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only LOCATIONS also filters on table_id, so rows sharing an id across source tables stay
     * apart. RECORDS and the default use id alone, and this RECORDS query leaves out the
     * t.table_id column.
     */
    public Cursor selectDetalles(String table_name, String id, String table_id) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "";
            String[] args = new String[]{id};
            switch (table_name.toUpperCase()){
                case "LOCATIONS":
                    query = "SELECT  "+
                            "id, "+
                            " name as 'Código', "+
                            " program_id as 'Programa ID', "+
                            " program_name as 'Programa', "+
                            " fld_city_name as 'Campo/Comunidad', "+
                            " trap_type_id as 'Tipo Trampa ID', "+
                            " trap_type_name as 'Tipo Trampa', "+
                            " lure_id as 'Atrayente ID', "+
                            " lure_name as 'Atrayente', "+
                            " problem_id as 'Problema ID', "+
                            " problem_name as 'Problema', "+
                            " latitude as 'Latitud', "+
                            " longitude as 'Longitud', "+
                            " table_id as 'Tabla ID', "+
                            " status "+
                            " FROM locations "+
                            " WHERE id = ? AND table_id = ?";
                    // Replaces the one-argument array so both placeholders are bound.
                    args = new String[]{id, table_id};
                    break;
                case "RECORDS":
                    query = "SELECT t.datetime_cel as Fecha_Hora, t.datetime_satellite as Hora_Sat, " +
                            "CASE WHEN " +
                            "   u. "+Constants.fld_ubicacion_name+" IS NOT NULL " +
                            "   THEN u. "+Constants.fld_ubicacion_name+ ""+
                            "   ELSE '(id) ' || t."+Constants.fld_ubicacion_id+" " +
                            "   END as Ubicacion, "+
                            " t.longitude as Longitud, t.latitude as Latitud, t.accuracy as Precisión, t.distance_location as Distancia_a_Trampa, " +
                            "CASE   WHEN t.status = 1 THEN 'Enviado' " +
                            "WHEN t.status = 2 THEN 'Por Enviar' " +
                            "WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status, " +
                            " act.description as Actividad, "+
                            " fen.description as Fenologia, "+
                            " t.capture as Captura "+
                            "FROM capturas as t " +
                            "LEFT JOIN trampas as u " +
                            "ON t."+Constants.fld_ubicacion_id+" = u.id " +
                            "AND t.table_id = u.table_id " +
                            "INNER JOIN actions as act " +
                            "on act.action_id = t.action_id " +
                            "INNER JOIN phenology as fen " +
                            "on fen.phenology_id = t.phenology_id " +
                            "WHERE t.id = ?";
                    break;
                default:
                    query = " SELECT * FROM "+table_name+" as t WHERE id = ? ";
                    break;

            }

            result = db.rawQuery(query, args);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Matches only the id column. The caller closes the Cursor, which is null on failure.
     */
    public Cursor getWithId(String table_name, String id) {
        String query = " SELECT * FROM " + table_name + " WHERE id = ?";
        Cursor result = null;
        try {
            result = this.getWritableDatabase().rawQuery(query, new String[]{id});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the highest id in the table whose date part of fecha is on or after the given date,
     * for the given trampa_id and status. DATE() turns text it cannot parse into NULL, and such
     * rows never match.
     */
    public Cursor getIDFechaCampo(String table_name,String fecha, String trampa_id, String status) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT id from "+table_name+" " +
                    "WHERE DATE(fecha) >= DATE(?) " +
                    "AND trampa_id = ? " +
                    "AND status = ? " +
                    "ORDER BY 1 DESC LIMIT 1 ";
            // The anonymous class gives back its enclosing method, so the log tag is this method's
            // own name.
            Log.d(new Object() {}.getClass().getEnclosingMethod().getName(), query);
            result = db.rawQuery(query, new String[]{fecha, trampa_id, status});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same lookup fixed to capturas, without logging.
     */
    public Cursor getIDFechaCampo(String fecha, String trampa_id, String status) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT id from capturas " +
                    "WHERE DATE(fecha) >= DATE(?) " +
                    "AND trampa_id = ? " +
                    "AND status = ? " +
                    "ORDER BY 1 DESC LIMIT 1 ";
            result = db.rawQuery(query, new String[]{fecha, trampa_id, status});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Finds detail rows of one capture, narrowed by extra column equality filters. An empty map
     * leaves only the registro_id condition.
     */
    public Cursor getIDDetalleVerif(String id_campo, Map<String, String> filtros) {
        Cursor result = null;
        String query = " SELECT id from capturas_detalles " +
                "WHERE registro_id = ? ";

        try {
            query += getFiltrosFromMap(filtros);
            result = this.getWritableDatabase().rawQuery(query, new String[]{id_campo});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds " AND key = 'value' " for each entry. sqlEscapeString quotes the value and doubles
     * inner single quotes; keys are used as written. String.valueOf turns a null value into the
     * text 'null', which is compared as a string, not as SQL NULL.
     */
    public String getFiltrosFromMap(Map<String, String> filtros){
        String filtro = "";
        if(filtros.size() > 0) {
            for (String key : filtros.keySet()) {
                filtro += " AND "+key+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(filtros.get(key)))+" ";
            }
        }
        return filtro;
    }

    public Cursor getColumns(String table_name){
        Cursor result = null;
        String query = " PRAGMA table_info('"+table_name+"')";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            result = db.rawQuery(query, null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the column names as one comma-separated string. For columns a and b,
     * HashSet.toString gives "[a, b]", and stripping the brackets leaves "a, b". The HashSet does
     * not keep column order. An unknown table, or any exception, yields an empty string.
     */
    public String getColumns(String table_name, String toString){
        String rt = "";
        try{
            Cursor res = getColumns(table_name);
            if(res.moveToFirst()){
                HashSet<String> cols = new HashSet<>();

                do{
                    cols.add(res.getString(res.getColumnIndex("name")));
                }while (res.moveToNext());

                rt = cols.toString().replace("[","").replace("]","");
            }
            res.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * Looks up one display value by key. The defaults are id and name; crops uses crop_id and
     * description instead. Returns the value, "" when no row matches, or "-1" when SQLite raises.
     * LIMIT 1 means the loop runs at most once.
     */
    public String getValorPorID(String table_name, String idReg){
        String field = "id";
        String field_name = "name";

        String rt = "-1";

        switch (table_name.toLowerCase()){
            case "crops":
                field = "crop_id";
                field_name = "description";
                break;
            default:
                break;
        }

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor res = db.rawQuery("SELECT " + field_name + " " +
                                        "from " + table_name + " " +
                                        "WHERE " + field + " = ? " +
                                        "LIMIT 1 ",
                                    new String[]{idReg});
            if (res.moveToFirst()) {
                do {
                    rt = res.getString(0);
                } while (res.moveToNext());
            } else{
                rt = "";
            }
            res.close();
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            rt = "-1";
        }
        return rt;
    }

    /**
     * Matches the value while ignoring case and surrounding spaces, and returns its id or "-1".
     * SQLite's lower() only folds ASCII letters, while Java's toLowerCase folds all letters, so
     * non-ASCII capitals stored in the column do not match. A null value throws a
     * NullPointerException, which the SQLiteException catch does not handle.
     */
    public String getIDPorValor(String table_name, String value, String field){
        String rt = "-1";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor res = db.rawQuery("SELECT id " +
                                        "from " + table_name + " " +
                                        "WHERE lower(trim(" + field + ")) = lower(trim(?)) " +
                                        "LIMIT 1 ",
                                    new String[]{value.toLowerCase().trim()});
            if (res.moveToFirst()) {
                do {
                    rt = res.getString(0);
                } while (res.moveToNext());
            } else{
                rt = "-1";
            }
            res.close();
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * Returns the same pair for every table, so combo tables need both id and name columns.
     */
    String getFieldsForCombo(String table_name){
        return "id, name";
    }

    /**
     * Sets status 2 on every row of each listed table; selectDetalles labels 2 as Por Enviar.
     * TABLA is a placeholder replaced with each table name. Returns false on any exception.
     */
    public boolean regresarTodos(){

        try{
            HashSet<String> tablas = new HashSet<>();

            tablas.add("capturas");

            String query = "update TABLA SET status = 2";
            SQLiteDatabase db = this.getWritableDatabase();

            for(String tabla:tablas){
                db.execSQL(query.replace("TABLA", tabla));
            }

            db.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns ids of capturas with the given status, or null on failure.
     */
    public Cursor selectIdsPorStatusAllTables(int status){
        try {
            String query = "SELECT id FROM capturas WHERE status = "+String.valueOf(status);
            return this.getWritableDatabase().rawQuery(query, null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exceptions are not caught here and go to the caller. COUNT always returns one row, so
     * numRegs gets the real count, including 0.
     */
    public int getNumRegistrosPorStatus(String tableName, int status){
        int numRegs = 0;
        String query = "SELECT COUNT(1) FROM "+tableName+" " +
                "AS t  " +
                "Where t.status = " +String.valueOf(status);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery(query, null);

        if (res.moveToFirst())
            numRegs = res.getInt(0);
        res.close();

        db.close();
        return numRegs;
    }

    /**
     * Same count, fixed to capturas.
     */
    public int getNumRegistrosPorStatusAllTables(int status){
        int numRegs = 0;
        String query = "SELECT count(1) FROM capturas WHERE status = " +String.valueOf(status);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery(query, null);

        if (res.moveToFirst())
            numRegs = res.getInt(0);
        res.close();

        db.close();
        return numRegs;
    }

    /*----------------------------  CRUD  ------------------------------*/
    public long insertar(String nombreTabla, Map<String, String> dataMap){
        // Drops any key equal to "id", matched exactly and case-sensitively, so SQLite assigns the
        // row id. Returns the new row id, or -1 after any exception, including a constraint
        // failure raised by insertOrThrow.
        long rowId;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(String key:dataMap.keySet()){
                if(key.compareTo("id")!=0)
                    values.put(key, dataMap.get(key));
            }
            rowId = db.insertOrThrow(nombreTabla, null, values);
            db.close();
            return rowId;
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * replaceOrThrow runs INSERT OR REPLACE. With id removed, a conflict can only come from
     * another UNIQUE or primary-key constraint. In that case SQLite deletes the old row and
     * inserts the new one. Returns the row id, or -1 on any exception.
     */
    public long insertReplace(String nombreTabla, Map<String, String> dataMap){
        long rowId;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(String key:dataMap.keySet()){
                if(key.compareTo("id")!=0)
                    values.put(key, dataMap.get(key));
            }
            rowId = db.replaceOrThrow(nombreTabla, null, values);
            db.close();
            return rowId;
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Updates one capturas row by its integer id. Returns true only when exactly one row changed.
     */
    public boolean modificar(int id, Map<String, String> data){
        int rowsAffected;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(String key:data.keySet()){
                values.put(key, data.get(key));
            }
            rowsAffected = db.update("capturas", values, " id="+id, null);
            db.close();
            return rowsAffected==1;

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Filters on the column named by Constants.nomId. Returns true only when exactly one row
     * changed.
     */
    public boolean updateWithMap(String table_name, int id, Map<String, String> data){
        int rowsAffected;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(String key:data.keySet()){
                values.put(key, data.get(key));
            }
            rowsAffected = db.update(table_name, values, Constants.nomId+"="+id, null);
            db.close();
            return rowsAffected==1;

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same contract as updateWithMapWithFilter: a raw filter, and true only for a single changed
     * row.
     */
    public boolean updateWithMap(String table_name, String filter, Map<String, String> data){
        int rowsAffected;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(String key:data.keySet()){
                values.put(key, data.get(key));
            }
            rowsAffected = db.update(table_name, values, filter, null);
            db.close();
            return rowsAffected==1;

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only rows with status above 1 are returned, so a row with status 1 (Enviado) gives null. On
     * a match, the Cursor is left on its first row and the caller must close it. With no match or
     * on error, the Cursor is closed here and null is returned.
     */
    public Cursor getInfoWithId(String idReg, String tabla) {
        String query = "SELECT * FROM " + tabla + " WHERE id = ? AND status > 1 ";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor res = db.rawQuery(query, new String[]{idReg});

            if (res.moveToFirst()) {
                return res;
            }
            res.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the detail table to its parent, where refTable names the detail column holding the
     * parent id. Detail rows must have status of at least 1. Returns a Cursor already on its first
     * row, or null when nothing matches or SQLite raises.
     */
    public Cursor getInfoDetallesWithId(String idReg, String tabla, String tablaDetalles, String refTable) {
        String query = "SELECT "+tablaDetalles+".* " +
                "FROM "+tablaDetalles+" " +
                "INNER JOIN "+tabla+" " +
                "on "+tablaDetalles+"."+refTable+" = "+tabla+".id  " +
                "WHERE "+tabla+".id = ? AND "+tablaDetalles+".status >= 1 ";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor res = db.rawQuery(query, new String[]{idReg});

            if (res.moveToFirst()) {
                return res;
            }
            res.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

}
