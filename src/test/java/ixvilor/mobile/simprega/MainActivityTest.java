/*
 * Drives MainActivity's login dialog under Robolectric against the server set up by
 * SimpregaTestBase. A fresh start shows the dialog. A good login stores the user in the SIMPREGA
 * preferences and opens Seleccion. A wrong password and an unreachable server both leave the
 * dialog open and usable. The login answer arrives asynchronously, so each test polls with waitFor
 * instead of checking right after the click.
 */
package ixvilor.mobile.simprega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.net.ServerSocket;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixvilor.mobile.simprega.API.API;
import ixvilor.mobile.simprega.Fragments.Seleccion;

public class MainActivityTest extends SimpregaTestBase {

    /**
     * Starts a new activity, which shows the login dialog, then fills both fields and clicks
     * login; the dialog is returned so callers can check whether it stays open.
     */
    private AlertDialog startAndLogin(String user, String password) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        return dialog;
    }

    @Test
    public void startsWithTheLoginDialogWhenNoUserIsSaved() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.lbl_login_title),
                ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The base class resets isAskingUser to false before each test, so true here comes from
        // this start.
        assertTrue(Constants.isAskingUser);
    }

    @Test
    public void loginSavesTheUserClosesTheDialogAndOpensSeleccion() throws Exception {
        AlertDialog dialog = startAndLogin("jperez", "campo2024");
        waitFor(() -> !dialog.isShowing());
        SharedPreferences prefs = app.getSharedPreferences("SIMPREGA", Context.MODE_PRIVATE);
        // The id 3 and the full name are not typed into the dialog, so they must come from the
        // server's login answer.
        assertEquals(3, prefs.getInt("user_id", 0));
        assertEquals("jperez", prefs.getString("username", ""));
        assertEquals("Juan Pérez López", prefs.getString("full_name", ""));
        assertEquals("Bienvenido, Juan Pérez López", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof Seleccion);

        // A second start finds the saved user, so it goes straight to Seleccion and the latest
        // dialog is no longer showing.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shown() instanceof Seleccion);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndLetsTheUserTryAgain() throws Exception {
        AlertDialog dialog = startAndLogin("jperez", "otra");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.btnLogin).isEnabled());
        assertTrue(dialog.findViewById(R.id.txtPassword).isEnabled());
        // 0 is the default for a missing key, so the failed login saved no user.
        assertEquals(0, app.getSharedPreferences("SIMPREGA", Context.MODE_PRIVATE).getInt("user_id", 0));
        assertNull(shown());
    }

    @Test
    public void aFailedConnectionLetsTheUserTryAgainAndAStalledOneTimesOut() throws Exception {
        // Binding port 0 takes a free port; closing it at once leaves a local port with nothing
        // listening, so connecting fails quickly.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        pointApiAt("http://127.0.0.1:" + closed.getLocalPort() + "/");
        // pointApiAt cleared the cached Retrofit, so getApi builds a new one; its client must
        // carry nonzero connect and read timeouts so a stalled server ends the call.
        OkHttpClient client = (OkHttpClient) API.getApi().callFactory();
        assertTrue(client.connectTimeoutMillis() > 0 && client.readTimeoutMillis() > 0);

        AlertDialog dialog = startAndLogin("jperez", "campo2024");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.btnLogin).isEnabled());
        assertTrue(dialog.findViewById(R.id.txtUsername).isEnabled());
    }
}
