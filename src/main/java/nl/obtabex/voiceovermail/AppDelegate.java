package nl.obtabex.voiceovermail;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Application class. It sends the requests of RegisterActivity and SendActivity to the server and
 * shows the dialog for a missing connection. When the system property "apiServer" is set (for
 * example http://127.0.0.1:8080), every request goes to that server, keeping the URL's path.
 */
public class AppDelegate extends Application {

    static final String UPLOAD_URL = "https://recordapp.example/upload.php";

    /**
     * Posts all parameters but "url" as form fields to the address in "url". Returns the reply's
     * body, or "error" when the server can't be reached.
     */
    public String executeRequest(JSONObject parameters) {
        try {
            String body = "";
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("url")) {
                    body += (body.length() > 0 ? "&" : "") + URLEncoder.encode(key, "UTF-8") + "="
                            + URLEncoder.encode(parameters.getString(key), "UTF-8");
                }
            }
            return post(parameters.getString("url"), "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
        } catch (Exception e) {
            System.out.println(e);
            return "error";
        }
    }

    /**
     * Uploads the file as multipart form data under the given filename. Returns the reply's body,
     * or "error" when the server can't be reached.
     */
    public String uploadFile(File file, String filename) {
        try {
            String boundary = "----VoiceOverMail" + System.currentTimeMillis();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
                    + "\"\r\nContent-Type: audio/mp4\r\n\r\n").getBytes("UTF-8"));
            copy(new FileInputStream(file), body);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            return post(UPLOAD_URL, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        } catch (Exception e) {
            System.out.println(e);
            return "error";
        }
    }

    public void showNoInternetDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.dialog_theme);
        alertDialogBuilder.setTitle(context.getString(R.string.title_no_internet));
        alertDialogBuilder.setMessage(context.getString(R.string.label_no_internet));
        alertDialogBuilder.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }

    private String post(String address, String contentType, byte[] body) throws IOException {
        String server = System.getProperty("apiServer");
        URL url = new URL(server != null ? server + new URL(address).getPath() : address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            copy(connection.getInputStream(), reply);
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
