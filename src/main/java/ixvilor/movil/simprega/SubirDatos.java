/*
 * Lists how many local records still have status 2 and uploads them to a server over HTTP, one row
 * at a time. onCreate counts the pending rows and shows the count. The load button checks
 * connectivity, selects the pending rows and hands the cursor to the CargarDatos task. For each
 * row the task posts the columns named in SYS_FIELDS; on a success reply it marks the row status
 * 1, advances a progress dialog and bumps the shared RegInsertados counter. The options menu
 * uploads the whole database file tagged with the device ID, or opens the review screen.
 */
package ixvilor.movil.simprega;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ixvilor.mobile.simprega.Constants;

public class SubirDatos extends Activity {
	private FuncionesGenerales func;
	private DBHelper dbH;

	private JSONObject res;
	/**
	 * Count of status-2 rows, recomputed in onCreate and after every upload run, and shown by
	 * updateLegend.
	 */
	private int NUM_REG;
	/**
	 * Field names sent to the server; position i names cursor column i and the value in
	 * SYS_VALUES[i], which is overwritten for each row.
	 */
	private String[] SYS_FIELDS;
	private String[] SYS_VALUES;
	/**
	 * Reset in onPreExecute, increased once per row marked status 1, and reported in
	 * onPostExecute.
	 */
	private int RegInsertados = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_sd);
			// Must run before any upload, because doInBackground reads SYS_FIELDS and writes
			// SYS_VALUES.
			setDefaults();
			func = new FuncionesGenerales(getApplicationContext());
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			// Status 2 is the pending state this screen uploads; rows set to 1 stop being counted.
			NUM_REG = getNumRegistrosPorStatus(2);
			updateLegend();

		} catch (Exception e) {
			e.printStackTrace();
			if (Constants.isDebuggable) {
				func.alert(e.getMessage());
			}
		}

	}

	/**************************************************************************************/
	/** Eventos de los controles **/
	public void fnCargarDatos(View view) {
		if (func.isOnline()) {
			try {

				dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
				dbH.getReadableDatabase();
				Cursor c = dbH.selectClavesPorStatus(2);
				// A non-empty cursor is moved to its first row before the hand-off, because
				// doInBackground reads the current row before calling moveToNext. The task then
				// owns and closes the cursor; on every other path it is closed here.
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						new CargarDatos().execute(c);
					} else {
						c.close();
						func.alert(getString(R.string.msg_error_cero_registros));
					}

				} else {
					c.close();
					func.alert(getString(R.string.msg_error_cero_registros));

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			func.alert(getString(R.string.msg_error_no_connection));
		}
	}

	// Obtiene el numero de registros que tienen un determinado estado de la base de datos
	public int getNumRegistrosPorStatus(int status) {
		int num = 0;
		// Returns 0 when the query yields no row.
		String qry = "SELECT COUNT(id) from registros Where Status = " + status;
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		SQLiteDatabase bd = dbH.getReadableDatabase();
		Cursor c = bd.rawQuery(qry, null);
		if (c.moveToFirst()) {
			num = c.getInt(0);
		}
		c.close();
		return num;
	}

	// Configuracion por default de la actividad
	public void setDefaults() {
		try {
			SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];
			SYS_FIELDS=Constants.SYS_FIELDS;
			// The loop assumes SYS_FIELDS has no more entries than SYS_PARAM_NUMBER; otherwise the
			// array write throws and is only logged.
			for (int i = 0; i < Constants.SYS_FIELDS.length; i++) {
				SYS_VALUES[i] = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/***
	 *  Actualiza controles en la pantalla
	 */
	TextView lblConteo;
	public void updateLegend() {
		lblConteo = findViewById(R.id.lblConteo);
		lblConteo.setText("Hay un total de " + NUM_REG + " registros sin subir");
	}

	// Clase para subir por http los registros pendientes de la base de datos
	private class CargarDatos extends AsyncTask<Cursor, Integer, String> {
		Cursor c;
		ProgressDialog dialog;
		/**
		 * Computed when the task is constructed, before execute, and used as the bar maximum. Each
		 * uploaded row adds 1, so 5 pending rows with 3 successes leave the bar at 3 of 5.
		 */
		int MAX_VAL = getNumRegistrosPorStatus(2);

		@Override
		protected void onPreExecute() {
			RegInsertados = 0;
			dialog = new ProgressDialog(SubirDatos.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(MAX_VAL);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.incrementProgressBy(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			func.alert(RegInsertados +" Registros insertados correctamente");
			// Rows marked 1 drop out of the count, so the legend shows only what is still pending.
			NUM_REG=getNumRegistrosPorStatus(2);
			updateLegend();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Cursor... params) {
			c = params[0];
			List<NameValuePair> nameValuePairs;
			do {
				nameValuePairs = new ArrayList<NameValuePair>();
				for (int i = 0; i < SYS_FIELDS.length; i++) {
					 
					// Each column is turned into text according to its SQLite type: an integer 42
					// becomes "42" through getLong, and a blob is decoded with the default
					// charset.
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_BLOB:
						SYS_VALUES[i] = new String(c.getBlob(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						SYS_VALUES[i] = "" + c.getFloat(i);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						SYS_VALUES[i] = "" + c.getLong(i);
						break;
					case Cursor.FIELD_TYPE_STRING:
						SYS_VALUES[i] = "" + c.getString(i);
						break;
					default:
						SYS_VALUES[i] = "" + c.getString(i);
						break;
					}
				}

				for (int i = 0; i < Constants.SYS_PARAM_NUMBER; i++) {
					nameValuePairs.add(new BasicNameValuePair(SYS_FIELDS[i], SYS_VALUES[i]));
				}

				try {
					// The row id is sent again as id_bd_cel, found at the position of "id" in
					// SYS_FIELDS. If "id" is absent, indexOf gives -1, the access throws, and the
					// outer catch marks the row status 2.
					nameValuePairs.add(new BasicNameValuePair("id_bd_cel", "" + SYS_VALUES[Arrays.asList(SYS_FIELDS).indexOf("id")]));

					// Cleared so that the previous row's reply is never reused. When offline, the
					// row is skipped and its status is left as it was.
					res = null;
					if (func.isOnline()) {
						try {

							res = func.getJSONFromUrl(Constants.SYS_URL, nameValuePairs);

							if (res != null) {
								// A row counts as uploaded only when the reply has success equal
								// to 1 and msg exactly "Insertado".
								if (res.has("success") && !res.isNull("success") && res.getInt("success") == 1) {
									if (res.has("msg") && !res.isNull("success") && res.getString("msg").compareTo("Insertado") == 0) {
										nameValuePairs.clear();
										nameValuePairs.add(new BasicNameValuePair("status", "1"));
										// Column 0 is taken as the row id that dbH.modificar
										// updates.
										int id =  (int) c.getLong(0);
										if(dbH.modificar(id, nameValuePairs)){
											publishProgress(1);
											RegInsertados+=1; // Incrementa Registros Insertados correctamente
											nameValuePairs.clear(); // Se limpia el arreglo de NameValuePairs para realizar una nueva operacion
										}
										
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed reply writes status 2 back, so the row stays pending for
							// the next run.
							nameValuePairs.clear();
							nameValuePairs.add(new BasicNameValuePair("status", "2"));
							int id = (int) c.getLong(0);
							if(dbH.modificar(id, nameValuePairs)){
								func.alert(getString(R.string.msg_error_insertar));
								nameValuePairs.clear();
								dialog.dismiss();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					nameValuePairs.clear();
					nameValuePairs.add(new BasicNameValuePair("status", "2"));
					int id = (int) c.getLong(0);
					if(dbH.modificar(id, nameValuePairs)){
						func.alert(getString(R.string.msg_error_insertar));
						dialog.dismiss();
					}
				}
			} while (c.moveToNext());

			dialog.dismiss();
			if(!c.isClosed()){
				c.close();
			}
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sd_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent viewIntent = null;
		// The device ID identifies the uploaded database file on the server.
		TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		switch (item.getItemId()) {
		case R.id.optSubirArchivo:
			try {
				String full_path;
				dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
				SQLiteDatabase bd = dbH.getReadableDatabase();
				// The path of the SQLite file itself, so the whole database is sent rather than
				// selected rows.
				full_path = bd.getPath();
				boolean f = func.subirArchivo(full_path, mngr.getDeviceId().toString());
				if (f) {
					func.alert(getString(R.string.msg_ok_file_upload));
				} else {
					func.alert(getString(R.string.msg_error_file_upload));
				}
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				if (Constants.isDebuggable) {
					func.alert(e.getMessage());
				} else {
					func.alert(getString(R.string.msg_error_file_upload));
				}
			}
			// si falla la subida continua con optRevisar

		case R.id.optRevisar:
			viewIntent = new Intent(getApplicationContext(), mostrar.class);
			// Request code 3 tags the result coming back from the review screen.
			startActivityForResult(viewIntent, 3);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
