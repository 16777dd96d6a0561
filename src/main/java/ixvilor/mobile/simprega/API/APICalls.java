/*
 * Sends local records, refreshes catalog tables, logs a user in and uploads a file, each as an
 * asynchronous Retrofit call made through the shared client from API. The two batch methods issue
 * one request per table name and count every reply in a shared progress counter. Whichever
 * callback arrives last, whether a success, an empty reply or a failure, shows the summary alert
 * and dismisses the dialog. Successful sends write status 1 to the acknowledged local rows.
 * Catalog refreshes run vacuumTable and then the statements the server returns. Login stores the
 * user's details in shared preferences before resuming the app.
 */
package ixvilor.mobile.simprega.API;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Callback;

import ixvilor.mobile.simprega.Constants;
import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.mobile.simprega.Fragments.Registro;
import ixvilor.mobile.simprega.Fragments.Subir_datos;
import ixvilor.mobile.simprega.FuncionesGenerales;
import ixvilor.mobile.simprega.MCrypt.MCrypt;
import ixvilor.mobile.simprega.R;

public class APICalls {
    private Context cntxt;
    /**
     * Retrofit proxy for the endpoint interface; every request in this class goes through it.
     */
    private IxvilorAPIService service;

    public APICalls(Context _cntxt) {
        cntxt = _cntxt;
        service = API.getApi().create(IxvilorAPIService.class);
    }

    /**
     * Posts one guarda request per table in tablas, each carrying that table's rows as JSON,
     * behind a non-cancellable horizontal dialog whose maximum is the number of tables.
     */
    public void enviaRegistro(HashSet<String> tablas) {

        final FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        final DBHelper dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
        // One-element arrays let the anonymous callbacks, which can capture only effectively final
        // locals, update these counters: progress counts replies of any kind, exitos counts local
        // rows updated.
        final int[] progress = {0};
        final int[] exitos = {0};
        final ProgressDialog pr = new ProgressDialog(cntxt);
        // With an empty set the maximum is 0 and no request goes out, so no callback runs to
        // dismiss the dialog.
        pr.setMax(tablas.size());
        pr.setMessage(cntxt.getString(R.string.msg_title_dialog_enviando));
        pr.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pr.setCancelable(false);
        pr.setCanceledOnTouchOutside(false);
        pr.show();

        for (final String tbl: tablas) {
            // A fresh map per table, with three levels of string keys, which populatingMap fills
            // with the data for tbl.
            final HashMap<String,Map<String,Map<String,String> >> map=new HashMap<>();
            func.populatingMap(map,tbl);

            Gson gson = new Gson();
            // The raw HashMap type token makes Gson write the nested maps as plain JSON objects.
            String json = gson.toJson(map, new TypeToken<HashMap>() {}.getType());
            // Sends the app name, both version forms, the user id and the current time along with
            // the JSON. The wire names are set in IxvilorAPIService.
            retrofit2.Call<Response> call = service.guarda(Constants.SYS_APP_NAME
                    ,func.getNumericAppVersion()
                    ,func.getAppVersion()
                    ,func.getUserID()
                    ,func.now()
                    ,json
            );

            call.enqueue(new Callback<Response>() {
                @Override
                public void onResponse(retrofit2.Call<Response> call, retrofit2.Response<Response> response) {
                    Response res = response.body();
                    // Retrofit gives a null body for a non-2xx status or an empty payload. The
                    // reply still counts toward progress, so the dialog can close.
                    if (res == null) {
                        func.alert(cntxt.getString(R.string.msg_error_no_server_response));

                        progress[0]++;
                        pr.setProgress(progress[0]);
                        // Using >= rather than == closes the dialog on the last reply. Here the
                        // summary takes the error style because that last reply was empty.
                        if (progress[0] >= pr.getMax()) {
                            func.alert(String.valueOf(exitos[0]) + " registros enviados",
                                    "error");
                            pr.dismiss();
                        }
                        return;
                    }
                    if (res.success()) {
                        // The casts assume json_returned maps table names to arrays of objects.
                        // For example {"t":[{"local_id":"5","remote_id":"90"}]} writes status 1 to
                        // row 5 of t. When Constants.hasRemoteId is set, it also writes 90 into
                        // the column named by Constants.nomRemoteId.
                        LinkedTreeMap<String, ArrayList<LinkedTreeMap>> m = (LinkedTreeMap<String, ArrayList<LinkedTreeMap>>) res.get_json_as_map();
                        if (m != null) {
                            Iterator it = m.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry pair = (Map.Entry) it.next();
                                String _tbl = (String) pair.getKey();
                                ArrayList<LinkedTreeMap> arr = (ArrayList<LinkedTreeMap>) pair.getValue();
                                for (LinkedTreeMap o : arr) {
                                    // local_id must be present and hold integer text, because the
                                    // empty default cannot be parsed by Integer.valueOf.
                                    String _local_id = "", _remote_id = "";
                                    Map<String, String> filt = new HashMap<>();
                                    // Status 1 is written for each row the server acknowledges.
                                    // WebAppInterface writes 0 on delete and 2 when marking a row
                                    // for sending.
                                    filt.put("status", "1");
                                    if (o.containsKey("remote_id")) {
                                        _remote_id = o.get("remote_id").toString();
                                        if (Constants.hasRemoteId)
                                            filt.put(Constants.nomRemoteId, _remote_id);
                                    }

                                    if (o.containsKey("local_id")) {
                                        _local_id = o.get("local_id").toString();
                                    }

                                    // exitos counts rows whose local update returned true, so the
                                    // final alert reports rows, not tables.
                                    if (dbH.updateWithMap(_tbl, Integer.valueOf(_local_id), filt)) {
                                        exitos[0]++;
                                    }
                                }
                            }

                        }
                    }
                    // Reached after a success or a false result flag alike. A refused batch
                    // advances progress but adds no successes.
                    progress[0]++;
                    pr.setProgress(progress[0]);
                    if (progress[0] >= pr.getMax()) {
                        func.alert(String.valueOf(exitos[0]) + " registros enviados",
                                "info");
                        pr.dismiss();

                        // Only on this path, not after an empty last reply or a failure, is the
                        // fragment for the active tab refreshed. Tab 1 calls finished on Registro
                        // and tab 2 calls updateLegend on Subir_datos.
                        if (Constants.tab_active == 1) {
                            ((Registro) Constants.MAP_FR.get(1)).finished();
                        } else if (Constants.tab_active == 2) {
                            ((Subir_datos) Constants.MAP_FR.get(2)).updateLegend();
                        }
                    }

                }

                @Override
                public void onFailure(retrofit2.Call<Response> call, Throwable t) {
                    // A transport or conversion failure is only logged and counted. The summary
                    // still uses the info style.
                    t.printStackTrace();
                    progress[0]++;
                    pr.setProgress(progress[0]);
                    if (progress[0] >= pr.getMax()) {
                        func.alert(String.valueOf(exitos[0]) + " registros enviados",
                                "info");
                        pr.dismiss();
                    }
                }
            });
        }

    }

    /**
     * For each table in tablas, posts the table name with its local column list from getColumns.
     * On success it runs vacuumTable on that table and executes the statements the server returns,
     * tracking progress the same way as enviaRegistro.
     */
    public void actualizarCatalogo(HashSet<String> tablas) {

        final FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        final DBHelper dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
        final int[] progress = {0};
        final int[] exitos = {0};
        final ProgressDialog pr = new ProgressDialog(cntxt);
        pr.setMax(tablas.size());
        pr.setMessage(cntxt.getString(R.string.msg_title_dialog_sincronizando));
        pr.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pr.setCancelable(false);
        pr.setCanceledOnTouchOutside(false);
        pr.show();
        // A new callback is built on each pass, so each one captures its own tbl.
        Callback<Response> callback;

        for (final String tbl: tablas) {
            callback = new Callback<Response>() {
                @Override
                public void onResponse(retrofit2.Call<Response> call, retrofit2.Response<Response> response) {
                    Response res = response.body();
                    if (res == null) {
                        func.alert(cntxt.getString(R.string.msg_error_no_server_response));

                        progress[0]++;
                        pr.setProgress(progress[0]);
                        if (progress[0] >= pr.getMax()) {
                            func.alert(String.valueOf(exitos[0]) + " tablas actualizadas",
                                    "warning");
                            pr.dismiss();
                        }
                        return;
                    }
                    if (res.success()) {
                        boolean result = true;
                        // vacuumTable runs before the statements and whatever their outcome.
                        dbH.vacuumTable(tbl);

                        // The query field holds URL-encoded statements joined by ||. For example
                        // "A||B" splits into "A" and "B", each decoded as UTF-8 and executed in
                        // order. query must be non-null whenever result is true.
                        String[] consultas = res.getQuery().split("\\|\\|");
                        // Every statement is attempted even after one fails; result records only
                        // whether all of them succeeded, so exitos counts fully applied tables.
                        for (int ii=0; ii<consultas.length; ii++) {
                            try {
                                 if (!dbH.execute(URLDecoder.decode(consultas[ii], "UTF-8"))) {
                                     result = false;
                                 }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (result) {
                            exitos[0]++;
                        }
                    }
                    progress[0]++;
                    pr.setProgress(progress[0]);
                    if (progress[0] >= pr.getMax()) {
                        func.alert(String.valueOf(exitos[0]) + " tablas actualizadas",
                                "success");
                        pr.dismiss();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<Response> call, Throwable t) {
                    t.printStackTrace();
                    progress[0]++;
                    pr.setProgress(progress[0]);
                    if (progress[0] >= pr.getMax()) {
                        func.alert(String.valueOf(exitos[0]) + " tablas actualizadas",
                                "error");
                        pr.dismiss();
                    }
                }
            };
            service.update_table(
                    Constants.SYS_APP_NAME
                    ,func.getNumericAppVersion()
                    ,func.getAppVersion()
                    ,func.getUserID()
                    ,func.now()
                    ,tbl
                    ,dbH.getColumns(tbl,"")
            ).enqueue(callback);
        }
    }

    /**
     * Encrypts the password with MCrypt, hex-encodes the cipher bytes and posts them with the
     * username. The error, refusal and exception paths turn off the progress indicator and
     * re-enable the login dialog controls so the user can try again.
     */
    public void login(String user, String pass) throws Exception {

        MCrypt mCrypt = new MCrypt();
        /* Encrypt */
        final FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        // The password field carries this hex string, never the plain text.
        String password = MCrypt.bytesToHex( mCrypt.encrypt(pass) );

        retrofit2.Call<Response> call = service.login(Constants.SYS_APP_NAME
                    ,func.getNumericAppVersion()
                    ,func.getAppVersion()
                    ,func.now()
                    ,user
                    ,password);

            call.enqueue(new Callback<Response>() {
                @Override
                public void onResponse(retrofit2.Call<Response> call, retrofit2.Response<Response> response) {
                    try {

                        Response res = response.body();
                        if (res == null) {
                            func.alert(cntxt.getString(R.string.msg_error_no_server_response), "error");
                            func.showProgress(false);
                            func.enable_dialog_controls("login", Constants.current_dialog, true);
                            return;
                        }
                        if (res.success()) {
                            Map m2 = res.get_json_as_map();
                            if (m2 != null) {
                                // Only the user id and user name keys are checked here. The
                                // username and full-name keys are read without a check, and a
                                // missing one throws into the catch below, which restores the
                                // controls.
                                if (!m2.containsKey(Constants.setting_field_user_id) || !m2.containsKey(Constants.setting_field_user_name)) {
                                    func.alert(cntxt.getString(R.string.msg_error_no_user), "error");
                                    func.showProgress(false);
                                    func.enable_dialog_controls("login", Constants.current_dialog, true);
                                    return;
                                }
                                func.alert(res.getMsg(), "success");
                                SharedPreferences.Editor editor = (cntxt.getSharedPreferences("SIMPREGA", Context.MODE_PRIVATE)).edit();

                                // The user id must arrive as integer text such as "12". A JSON
                                // number is parsed by Gson as a Double whose text "12.0"
                                // Integer.valueOf rejects.
                                editor.putInt(Constants.setting_field_user_id, Integer.valueOf(m2.get(Constants.setting_field_user_id).toString()));
                                editor.putString(Constants.setting_field_user_name, m2.get(Constants.setting_field_user_name).toString());
                                editor.putString(Constants.setting_field_user_username, m2.get(Constants.setting_field_user_username).toString());
                                editor.putString(Constants.setting_field_user_full_name, m2.get(Constants.setting_field_user_full_name).toString());
                                // commit writes synchronously, so the stored user is in place
                                // before continuarEjecucion runs.
                                editor.commit();
                                // isAskingUser is cleared only on this successful path.
                                Constants.isAskingUser = false;

                                func.showProgress(false);
                                func.enable_dialog_controls("login", Constants.current_dialog, true);
                                func.continuarEjecucion();
                            }
                        } else {
                            func.alert(res.getMsg(), "warning");
                            func.showProgress(false);
                            func.enable_dialog_controls("login", Constants.current_dialog, true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        func.showProgress(false);
                        func.enable_dialog_controls("login", Constants.current_dialog, true);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<Response> call, Throwable t) {
                    t.printStackTrace();
                    func.alert(t.getMessage(), "error");
                    func.showProgress(false);
                    func.enable_dialog_controls("login", Constants.current_dialog, true);
                }
            });
    }
    /**
     * Uploads one file as the multipart part files[0], with _mp serialized to JSON in the
     * description part. It then shows the server message as success or warning and re-enables the
     * subir_bd controls on v.
     */
    public void upload_file(Map<String,String> _mp, File file, final View v) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("files[0]", file.getName(), requestFile);

        // add another part within the multipart request
        Gson gson = new Gson();
        RequestBody description = RequestBody.create(MediaType.parse("application/json"), gson.toJson(_mp));

        // finally, execute the request
        retrofit2.Call<Response> call = service.upload_file(description, body);
        final FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        call.enqueue(new Callback<Response>() {

            @Override
            public void onResponse(retrofit2.Call<Response> call, retrofit2.Response<Response> response) {
                try {
                    Response res = response.body();
                    if (res == null) {
                        func.alert(cntxt.getString(R.string.msg_error_no_server_response), "error");
                        func.showProgress(false);
                        func.enable_view_controls("subir_bd", v, true);
                        return;
                    }
                    if (res.success()) {
                        func.alert(res.getMsg(), "success");
                    } else {
                        func.alert(res.getMsg(), "warning");
                    }
                    func.showProgress(false);
                    func.enable_view_controls("subir_bd", v, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    func.enable_view_controls("subir_bd", v, true);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Response> call, Throwable t) {
                // Unlike the other failure handlers in this class, this one does not print the
                // stack trace and shows the message as a warning.
                func.alert(t.getMessage(), "warning");
                func.showProgress(false);
                func.enable_view_controls("subir_bd", v, true);
            }
        });
    }
}
