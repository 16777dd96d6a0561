/*
 * Starts the app. It sets the layout holding fragment_container, asks for the fine location
 * permission, and then either shows a non-cancelable login dialog when no user id is stored or
 * opens Seleccion. The login button disables the dialog's controls and shows progress before
 * calling APICalls.login; if that call throws, the controls are enabled again and the error is
 * shown. The options menu swaps fragments through FuncionesGenerales and sends the names of the
 * tables to sync to APICalls.actualizarCatalogo.
 */
package ixvilor.mobile.simprega;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashSet;

import ixvilor.mobile.simprega.API.APICalls;
import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.mobile.simprega.Fragments.Revisar;
import ixvilor.mobile.simprega.Fragments.Seleccion;
import ixvilor.mobile.simprega.Fragments.Subir_datos;

/**
 * The start: holds the fragment container, asks who the user is until someone logs in, and its
 * menu opens the screens and updates the catalogs.
 */
public class MainActivity extends AppCompatActivity {
    FuncionesGenerales func;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Passing this rebinds the shared helper to the current activity, which changeFragment
        // needs after the activity is recreated.
        func = FuncionesGenerales.getInstance(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // A stored user id of 0 means nobody has logged in. When a saved state exists, the
        // fragment manager restores the current fragment, so Seleccion is added only on a fresh
        // start.
        if (func.getUserID() <= 0) {
            askUser();
        } else if (savedInstanceState == null) {
            func.changeFragment(new Seleccion());
        }
    }

    private void askUser() {
        final View form = getLayoutInflater().inflate(R.layout.dialog_login, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.lbl_login_title)
                .setView(form).setCancelable(false).create();
        // The dialog is kept in Constants so that continuarEjecucion can dismiss it. isAskingUser
        // keeps the permission result from opening Seleccion behind the login.
        Constants.current_dialog = dialog;
        Constants.isAskingUser = true;
        form.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed; the password is sent exactly as typed.
                String user = ((EditText) form.findViewById(R.id.txtUsername)).getText().toString().trim();
                String pass = ((EditText) form.findViewById(R.id.txtPassword)).getText().toString();
                func.enable_dialog_controls("login", dialog, false);
                func.showProgress(true);
                try {
                    new APICalls(MainActivity.this).login(user, pass);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only an exception thrown during the call lands here. Enabling the controls
                    // again lets the user retry.
                    func.alert(e.getMessage(), "error");
                    func.showProgress(false);
                    func.enable_dialog_controls("login", dialog, true);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Seleccion registers its GPS listener when it opens, so it opens again with the permission
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !Constants.isAskingUser) {
            func.changeFragment(new Seleccion());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.optSeleccion:
                open(item, new Seleccion());
                return true;
            case R.id.optSubirDatos:
                open(item, new Subir_datos());
                return true;
            case R.id.optRevisar:
                open(item, new Revisar());
                return true;
            case R.id.optActualizarCatalogos:
                actualizarCatalogos();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void open(MenuItem item, Fragment fragment) {
        item.setChecked(true);
        Constants.selectedItem = item;
        func.changeFragment(fragment);
    }

    private void actualizarCatalogos() {
        DBHelper dbH = DBHelper.getInstance(this, Constants.SQLITE_DB_NAME, null, 19);
        HashSet<String> tablas = new HashSet<>();
        Cursor c = dbH.getTablesFromDatabaseForSync();
        // Column 1 of each row is collected, and the HashSet drops repeated names so each table is
        // asked for once.
        while (c.moveToNext()) {
            tablas.add(c.getString(1));
        }
        c.close();
        new APICalls(this).actualizarCatalogo(tablas);
    }
}
