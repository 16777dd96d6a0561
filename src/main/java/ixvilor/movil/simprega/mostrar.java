/*
 * Lists the rows of the table named by Constants.table1 in a plain ListView, highest id first, as
 * one pipe-separated line per row built from five columns.
 */
package ixvilor.movil.simprega;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ixvilor.mobile.simprega.Constants;

/**
 * Review screen of the older version: the rows of registros, newest first.
 */
public class mostrar extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        DBHelper dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        List<String> rows = new ArrayList<>();
        // The column order of this select fixes the getString indexes below: index 0 is id and
        // index 4 is status.
        Cursor c = dbH.SelectFromTabla(Constants.table1, "id, fecha, trampa_id, capturas, status", " ORDER BY id DESC");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " | " + c.getString(1) + " | trampa " + c.getString(2)
                    + " | capturas " + c.getString(3) + " | status " + c.getString(4));
        }
        // The cursor is closed once its rows are copied into the list, so the adapter holds only
        // strings.
        c.close();
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
