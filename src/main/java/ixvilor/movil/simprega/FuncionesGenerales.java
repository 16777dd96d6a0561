/*
 * Adds blocking HTTP calls to the shared helper class. getJSONFromUrl posts form fields and parses
 * the JSON reply, and subirArchivo sends a file as multipart/form-data on a worker thread while
 * the caller waits. Both read the whole response body as UTF-8 through read and copy.
 */
package ixvilor.movil.simprega;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ixvilor.mobile.simprega.Constants;

/**
 * The older version's helpers: alert and isOnline as the program has them, plus the HTTP calls of
 * SubirDatos.
 */
public class FuncionesGenerales extends ixvilor.mobile.simprega.FuncionesGenerales {

    /**
     * Builds an instance separate from the one getInstance shares; its context is the one given
     * here.
     */
    public FuncionesGenerales(Context context) {
        super(context);
    }

    /**
     * Posts the pairs as a form and parses the JSON answer; null when the server can't be reached.
     */
    public JSONObject getJSONFromUrl(String url, List<NameValuePair> pairs) throws JSONException {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : pairs) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Each name and value is URL-encoded and the pairs are joined with "&", so name a
                // with value "x y" becomes a=x+y.
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // A reply that is not JSON throws JSONException to the caller; only IO failures give
            // null.
            return new JSONObject(read(con));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the file with the device id to Constants.SYS_URL_UF; true when the server took it.
     * The caller is the UI thread, where Android forbids network work, so a worker does it.
     */
    public boolean subirArchivo(final String path, final String deviceId) {
        // A new single-thread executor is made per upload. get() blocks the calling thread until
        // the post finishes, and shutdown in finally ends the worker on success or failure.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return postFile(path, deviceId);
                }
            }).get();
        } catch (Exception e) {
            // Any failure, including a JSON parse error or an interruption, returns false.
            e.printStackTrace();
            return false;
        } finally {
            worker.shutdown();
        }
    }

    private boolean postFile(String path, String deviceId) throws IOException, JSONException {
        File file = new File(path);
        // The current time in milliseconds is added so the boundary is unlikely to appear inside
        // the file's bytes.
        String boundary = "SIMPREGA" + System.currentTimeMillis();
        HttpURLConnection con = (HttpURLConnection) new URL(Constants.SYS_URL_UF).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        DataOutputStream out = new DataOutputStream(con.getOutputStream());
        // Two parts are sent: device_id as a plain field, then the file under uploaded_file. Each
        // part begins with "--" and the boundary, and the closing line adds "--" after it.
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"device_id\"\r\n\r\n"
                + deviceId + "\r\n");
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        InputStream in = new FileInputStream(file);
        copy(in, out);
        in.close();
        out.writeBytes("\r\n--" + boundary + "--\r\n");
        out.close();
        // A reply with no success field, or with any value other than 1, gives false.
        return new JSONObject(read(con)).optInt("success") == 1;
    }

    private static String read(HttpURLConnection con) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = con.getInputStream();
        copy(in, body);
        in.close();
        return body.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream. The buffer is never empty, so testing > 0 also
        // ends the loop at that point.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
