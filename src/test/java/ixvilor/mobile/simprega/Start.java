/*
 * Prints each visible view as an indented tree. TextViews show their text, their hint when the
 * text is empty, and a disabled mark. Other views are named by their resource entry name.
 */
package ixvilor.mobile.simprega;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixvilor.stubs.StubServer;

/**
 * The start command's host (README): Robolectric stands in for the phone. Starts the stub server,
 * points the app at it, starts MainActivity and prints its screen; given -Dlogin.user and
 * -Dlogin.password, it types them into the login dialog, presses the button and prints the answer
 * and the screen that follows. Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // stub.port overrides 8080, and uploads go to target/stub-uploads rather than the tests'
        // folder.
        StubServer stub = StubServer.start(Integer.getInteger("stub.port", 8080), new File("stubs/data"),
                new File("target/stub-uploads"));
        System.setProperty("simprega.api.url", "http://127.0.0.1:" + stub.port() + "/mobile.php/simprega/");
        System.setProperty("simprega.host", "127.0.0.1:" + stub.port());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("MainActivity", activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String user = System.getProperty("login.user");
        // If the activity starts without a showing dialog, only its screen is printed.
        if (dialog != null && dialog.isShowing()) {
            print("login dialog", dialog.getWindow().getDecorView());
            if (user != null) {
                ((EditText) dialog.findViewById(R.id.txtUsername)).setText(user);
                ((EditText) dialog.findViewById(R.id.txtPassword)).setText(System.getProperty("login.password", ""));
                dialog.findViewById(R.id.btnLogin).performClick();
                // A toast appears after both a good and a bad login; one more idle lets the
                // following screen settle.
                SimpregaTestBase.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
                SimpregaTestBase.idle();
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
                // A dialog still showing means the login failed and is printed again; otherwise
                // the activity's new screen is printed.
                print(dialog.isShowing() ? "login dialog" : "MainActivity", dialog.isShowing()
                        ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
            }
        }
        stub.stop();
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        print(root, "");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "\" hint \"" + text.getHint() : "")
                    + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000 && view.getId() < 0x7fffffff) {
            // Views without text are named only when their id lies in the range tested above;
            // other views print no line but are still descended into.
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        // Children are printed two spaces deeper, whether or not their parent printed a line.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
