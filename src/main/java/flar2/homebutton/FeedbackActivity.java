/*
 * Shows device details (model, Android release, root setting, app version) above a text box and
 * sends them together with the typed text as an email share intent. onCreate fills the release,
 * root and version labels directly and starts DeviceNameTask, which looks up the model name on a
 * background thread and writes it into phoneModel when done. sendFeedback reads the label texts at
 * tap time, so it includes whatever the model label shows then. onPause cancels the lookup if it
 * is still running.
 */
package flar2.homebutton;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.BaseActivity;
import flar2.homebutton.utils.SettingsStore;
import app.RootUtils;

public class FeedbackActivity extends BaseActivity {

    private TextView phoneModel;
    private TextView androidVersion;
    private TextView rootAccess;
    private TextView buttonMapperVersion;
    private String feedbackText;
    private StringBuilder feedbackBody;
    private FeedbackActivity.DeviceNameTask deviceNameTask;

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * The body is the four label lines, a blank line, then the typed text. The message/rfc822 type
     * marks the intent as an email message; if no app can take it, startActivity throws and the
     * catch shows the error toast.
     */
    public void sendFeedback() {

        try {
            EditText feedbackTextView = findViewById(R.id.feedback_text);
            feedbackText = feedbackTextView.getText().toString();

            if (feedbackText != null) {
                feedbackBody = new StringBuilder();
                feedbackBody.append(phoneModel.getText().toString()).append("\n");
                feedbackBody.append(androidVersion.getText().toString()).append("\n");
                feedbackBody.append(rootAccess.getText().toString()).append("\n");
                feedbackBody.append(buttonMapperVersion.getText().toString()).append("\n");
                feedbackBody.append("\n");
                feedbackBody.append(feedbackText);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Button Mapper feedback");
                emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackBody.toString());

                emailIntent.setType("message/rfc822");
                startActivity(emailIntent);

            }

        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.error));
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_in_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        if (RootUtils.fadeOnCreate) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            RootUtils.fadeOnCreate = false;
        }
        RootUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT < 21) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }

        phoneModel = findViewById(R.id.phone_model);
        androidVersion = findViewById(R.id.android_version);
        rootAccess = findViewById(R.id.root_access);
        buttonMapperVersion = findViewById(R.id.bm_version);

        // If the task cannot be started, the model label shows not_available instead.
        try {
            deviceNameTask = new DeviceNameTask();
            deviceNameTask.execute();
        } catch (Exception e) {
            phoneModel.setText(R.string.not_available);
        }
        // Appends a codename by the first match in the order "6.", "5.", "7.", "8.", "4.", e.g.
        // "7.1.2" becomes "7.1.2 (Nougat)". A 4.x release gets nothing added, and a release such
        // as "10" matches none and stays as it is.
        String r = Build.VERSION.RELEASE;
        try {
            if (r.contains("6.")) {
                r = r + " (Marshmallow)";
            } else if (r.contains("5.")) {
                r = r + " (Lollipop)";
            } else if (r.contains("7.")) {
                r = r + " (Nougat)";
            } else if (r.contains("8.")) {
                r = r + " (Oreo)";
            } else if (r.contains("4.")) {
                r = r + "";
            }
        } catch (Exception e) {
        }
        androidVersion.setText("Android " + r);
        buttonMapperVersion.setText("Button Mapper 95");
        SettingsStore prefsHelper = new SettingsStore(getApplicationContext());
        // The root line shows the stored pref_root setting, not a live check.
        if (prefsHelper.getBoolean("pref_root")) {
            rootAccess.setText(getString(R.string.root_access) + ": " + getString(R.string.yes));
        } else {
            rootAccess.setText(getString(R.string.root_access) + ": " + getString(R.string.no));
        }

        Button feedbackButton = findViewById(R.id.feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                sendFeedback();
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) stops a lookup still running; a cancelled task does not run onPostExecute,
        // so phoneModel is not updated afterwards.
        if (deviceNameTask != null) deviceNameTask.cancel(true);
    }

    /**
     * Inner rather than static so it can write straight into phoneModel; it runs the device-name
     * lookup off the main thread.
     */
    private class DeviceNameTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... inputs) {
            return fetchDeviceName(inputs);
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onPostExecute(String deviceName) {
            showDeviceName(deviceName);
        }

        /**
         * Any exception while setting the label is ignored, leaving the previous text.
         */
        protected void showDeviceName(String deviceName) {
            try {
                phoneModel.setText(deviceName);
            } catch (Exception e) {
            }
        }

        /**
         * Joins manufacturer and model name unless the name already contains the manufacturer,
         * compared case-insensitively: "Maker" with "Phone 2" gives "Maker Phone 2", while "Maker"
         * with "maker phone" gives "maker phone". Certain Build.DEVICE values then replace the
         * result with fixed names, each match overwriting the one before.
         */
        protected String fetchDeviceName(Void... inputs) {

            String deviceName1;
            com.jaredrummler.android.device.DeviceName.DeviceInfo hwInfo = com.jaredrummler.android.device.DeviceName.getDeviceInfo(FeedbackActivity.this);
            deviceName1 = hwInfo.manufacturer + " " + hwInfo.getName();

            String deviceName2;

            if (hwInfo.getName().toLowerCase().contains(hwInfo.manufacturer.toLowerCase())) {
                deviceName2 = hwInfo.getName();
            } else {
                deviceName2 = deviceName1;
            }

            if (Build.DEVICE.equals("")) {
                deviceName2 = "OnePlus 3T";
            }

            if (Build.DEVICE.equals("OnePlus5")) {
                deviceName2 = "OnePlus 5";
            }

            if (Build.DEVICE.contains("potter")) {
                deviceName2 = "Moto G5 Plus";
            }

            return deviceName2;
        }

    }
}
