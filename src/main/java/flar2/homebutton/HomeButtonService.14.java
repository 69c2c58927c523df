/*
 * Declares an accessibility service that also listens for text lines, log lines and sensor events,
 * and nests two background tasks that make HTTP requests described by an Intent. Each task reads
 * the target address, an optional bearer token and an optional Basic credential from the Intent's
 * extras, opens an HttpURLConnection, and returns the response body as one string. The GET task
 * sends no body, while the POST task turns newline-separated lines into a form-encoded body. Back
 * on the main thread, both tasks may show the response in a Toast, guarded by the HIDE_TOAST_HTTP
 * preference and using the Context from getServiceReference().get().
 */
package flar2.homebutton;

import app.FeatureState;
import app.LineReader.LineListener;
import app.LogReader.LogLineListener;
import app.PrefUtils;
import app.SyntheticMarker;
import app.SyntheticMarkerTwo;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;

public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {
    public static FeatureState helper;

    /**
     * Marked volatile so a write on one thread is seen by reads on another without locking.
     */
    public volatile int pressCount2;
    public KeyEvent lastKeyEvent;
    public Intent lastIntent;
    public AudioManager mAudioManager;
    public FingerprintGestureController fingerprintController;
    public static HashSet allowedPackages;

    /**
     * Runs its request on an AsyncTask worker thread and reads only intents[0]; an empty argument
     * array makes the task return null without sending a request.
     */
    public static class HttpGetTask extends AsyncTask<Intent, Void, String> {

        public HttpGetTask() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the no-argument one.
         */
        public HttpGetTask(SyntheticMarker marker) {
            this();
        }

        @Override
        public String doInBackground(Intent... intents) {
            String result = null;
            try {
                String newUrl = null;
                try {
                    newUrl = intents[0].getStringExtra("prefUrl");
                    if (!newUrl.contains("http://") && !newUrl.contains("https://")) {
                        newUrl = "https://" + newUrl;
                    }

                } catch (Exception e) {
                    // If prefLabel is also absent, this throws out of the catch block to the outer
                    // handler and the task returns null.
                    newUrl = intents[0].getStringExtra("prefLabel");
                    if (!newUrl.contains("http://") && !newUrl.contains("https://")) {
                        newUrl = "https://" + newUrl;
                    }
                }

                String token = null;
                try {
                    token = intents[0].getStringExtra("prefAuth");
                } catch (Exception e) {
                    // Do nothing
                }

                String credentialHeader = null;
                // java.util.Base64 exists only from API level 26, so on older devices no Basic
                // header is built and only the bearer token can be sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        String credential = intents[0].getStringExtra("prefCredential");
                        if (credential != null && !credential.isEmpty()) {
                            // The credential's UTF-8 bytes are encoded exactly as stored, with no
                            // reformatting.
                            String encoded = Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
                            credentialHeader = "Basic " + encoded;
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                urlConnection.setRequestMethod("GET");
                // Both timeouts are in milliseconds, so connecting and each read may wait up to 15
                // seconds before throwing.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                if (token != null && !token.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                }
                // setRequestProperty replaces any earlier value, so when both extras are present
                // the Basic header is the one sent, not the bearer token.
                if (credentialHeader != null && !credentialHeader.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", credentialHeader);
                }
                urlConnection.connect();
                StringBuilder sb = new StringBuilder();

                // HttpURLConnection throws an IOException here for status codes of 400 and above,
                // so those responses end in the outer catch with a null result.
                InputStream in = urlConnection.getInputStream();

                InputStreamReader isw = new InputStreamReader(in);

                BufferedReader br = new BufferedReader(isw);
                String line;
                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                isw.close();

                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The Toast is shown only while PrefUtils.b reports false for HIDE_TOAST_HTTP, and
                // PrefUtils.i is called with that key and true just before it; any exception,
                // including from the Context lookup, is swallowed.
                if (!PrefUtils.b("HIDE_TOAST_HTTP")) {
                    PrefUtils.i("HIDE_TOAST_HTTP", true);
                    Toast.makeText((Context) HomeButtonService.getServiceReference().get(), result, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }


    /**
     * Same worker-thread contract as HttpGetTask, with an optional form body taken from the
     * prefData extra.
     */
    public static class HttpPostTask extends AsyncTask<Intent, Void, String> {

        public HttpPostTask() {
        }

        public HttpPostTask(SyntheticMarkerTwo marker) {
            this();
        }

        @Override
        public String doInBackground(Intent... intents) {
            String result = null;
            String prefUrl = null;
            String prefData = null;
            try {

                try {
                    prefUrl = intents[0].getStringExtra("prefUrl");
                    if (!prefUrl.contains("http://") && !prefUrl.contains("https://")) {
                        prefUrl = "https://" + prefUrl;
                    }
                    // Read only when prefUrl is present; on the prefLabel fallback prefData stays
                    // null and the request carries no body.
                    prefData = intents[0].getStringExtra("prefData");
                } catch (Exception e) {
                    prefUrl = intents[0].getStringExtra("prefLabel");
                    if (!prefUrl.contains("http://") && !prefUrl.contains("https://")) {
                        prefUrl = "https://" + prefUrl;
                    }
                }

                String token = null;
                try {
                    token = intents[0].getStringExtra("prefAuth");
                } catch (Exception e) {
                    // Do nothing
                }

                String credentialHeader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        String credential = intents[0].getStringExtra("prefCredential");
                        if (credential != null && !credential.isEmpty()) {
                            String encoded = Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
                            credentialHeader = "Basic " + encoded;
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                URL calledURL = new URL(prefUrl);

                // Non-empty lines of the data are joined with '&' as form fields
                StringBuilder postData = new StringBuilder();
                if (prefData != null) {
                    String[] items = prefData.split("\n");

                    // For example, "a=1\n\nb=2" splits into "a=1", "" and "b=2"; the empty item is
                    // skipped, giving "a=1&b=2". Items are appended as given, with no URL
                    // encoding.
                    for (int i = 0; i < items.length; i++) {
                        if (i > 0 && items[i].length() > 0) {
                            postData.append("&");
                        }
                        if (items[i].length() > 0) {
                            postData.append(items[i]);
                        }

                    }
                }
                // The charset-name overload declares UnsupportedEncodingException, which the outer
                // catch covers.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection urlConnection = (HttpURLConnection) calledURL.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                if (token != null && !token.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (credentialHeader != null && !credentialHeader.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", credentialHeader);
                }
                // With an empty body, no Content-Type or Content-Length is set and output is never
                // enabled, so the POST goes out with no body.
                if (postDataBytes.length > 0) {
                    urlConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("Content-Length",
                            String.valueOf(postDataBytes.length));
                    urlConnection.setDoOutput(true);
                    // getOutputStream opens the connection itself, so the later connect call has
                    // no effect on this path.
                    urlConnection.getOutputStream().write(postDataBytes);
                }
                urlConnection.connect();
                StringBuilder sb = new StringBuilder();

                // Error statuses throw here just as in HttpGetTask, giving a null result.
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                BufferedReader br = new BufferedReader(isw);
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                isw.close();

                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Same guard as in HttpGetTask: the result, null included, is shown only while the
                // HIDE_TOAST_HTTP check reports false.
                if (!PrefUtils.b("HIDE_TOAST_HTTP")) {
                    PrefUtils.i("HIDE_TOAST_HTTP", true);
                    Toast.makeText((Context) HomeButtonService.getServiceReference().get(), result, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

}
