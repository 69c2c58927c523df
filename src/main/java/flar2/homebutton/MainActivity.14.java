package flar2.homebutton;

import app.ActivityCallback;
import app.BaseActivity;
import app.BroadcastHelper;
import app.PrefUtils;
import app.RootUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {
    public static TextView textView;

    public static SwitchPreference switchPreference;

    /**
     * Updates preferences on changes through OnSharedPreferenceChangeListener; devicePolicy holds
     * the device policy manager for this screen.
     */
    public static class SettingsFragment
            extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        public DevicePolicyManager devicePolicy;

        public interface ActivityResultHandler {
            void addShortcut(Intent intent, String name, Bitmap icon);

            void clear2();

            Intent createIntent();
        }
    }

    public class RootCheckTask
            extends AsyncTask<Void, Void, Boolean> {
        public RootCheckTask() {
        }

        public Boolean doInBackground(Void... voids) {
            return RootUtils.hasRootAccess();
        }

        public void onPostExecute(Boolean result) {
            // The root result is stored before the broadcast, so listeners of "screenoffChanged"
            // read the new value.
            PrefUtils.putBoolean("pref_root", result.booleanValue());
            if (result.booleanValue()) {
                try {
                    // Broadcast failures are ignored on purpose, so the refresh below still runs.
                    BroadcastHelper.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception ignored) {
                }
            }
            MainActivity.refreshMainActivity(MainActivity.this);
        }
    }

    public static class BackupTask
            extends AsyncTask<Uri, Void, Uri> {
        public WeakReference<Context> contextRef;
        public ProgressDialog progressDialog;

        public BackupTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public Uri doInBackground(Uri... uris) {
            resetState();
            try {
                // The fixed 800 ms pause runs on the worker thread before any I/O, so the progress
                // dialog stays visible at least that long.
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The context can be collected while the task runs; a null here reaches
            // getDefaultSharedPreferences inside the try and is only logged.
            Context context = contextRef.get();
            Uri uri = uris[0];
            Uri backupUri = null;
            try {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                if (uri == null) {
                    // No target given: back up to the app's external files directory
                    final File backup = new File(context.getExternalFilesDir(null).getAbsolutePath(), "ButtonMapper.bm_backup");
                    // Java serialization of the whole default preference map; a restore has to
                    // read it back with a matching ObjectInputStream and expects a Map.
                    try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(backup))) {
                        output.writeObject(sp.getAll());
                    }
                    // The file Uri is handed to grantUriAccess in onPostExecute, so the caller
                    // receives a location it can share.
                    backupUri = Uri.fromFile(backup);
                } else {
                    // Opening in mode "w" lets the provider write over the target; a null
                    // descriptor ends the task with a null result, and no file is written.
                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w")) {
                        if (pfd == null) {
                            return null;
                        }
                        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(pfd.getFileDescriptor()))) {
                            output.writeObject(sp.getAll());
                        }
                    }
                    backupUri = uri;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return backupUri;
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up before the work
            // starts; it cannot be cancelled by the user.
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(contextRef.get().getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Uri uri) {
            // The dialog is set in onPreExecute, so it can still be null if that step failed.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            grantUriAccess(contextRef.get(), uri);
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }

        @Override
        public void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public static class RestoreTask extends AsyncTask<Uri, Void, String> {
        public WeakReference<Context> contextRef;
        public ProgressDialog progressDialog;

        public RestoreTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public String doInBackground(Uri... uris) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Uri uri = uris[0];
            // A null Uri means the fixed backup file in the external files directory that
            // BackupTask writes by default.
            if (uri == null) {
                final File backup = new File(contextRef.get().getExternalFilesDir(null).getAbsolutePath(), "ButtonMapper.bm_backup");
                if (isFileAccessible(contextRef.get(), backup)) {
                    return getFilePath(contextRef.get(), backup);
                }
            } else if (isUriAccessible(contextRef.get(), uri)) {
                return getUriPath(contextRef.get(), uri);
            }
            // Any source that cannot be read yields the marker "Incompatible" instead of a path,
            // and notifyContext receives it as the result.
            return "Incompatible";
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(contextRef.get().getString(R.string.restoring));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(String path) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            notifyContext(contextRef.get(), path);
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }

        @Override
        public void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public static class WeakRootCheckTask
            extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<MainActivity> activityRef;

        public WeakRootCheckTask(Activity ctx) {
            // The cast throws ClassCastException when the activity passed in is not a
            // MainActivity.
            activityRef = new WeakReference<MainActivity>((MainActivity) ctx);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return RootUtils.hasRootAccess();
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Auto-unboxing: a null result would throw here.
            PrefUtils.putBoolean("pref_root", result);
            if (result) {
                try {
                    BroadcastHelper.getInstance(activityRef.get().getApplicationContext())
                            .sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception ignored) {
                }
            }

            // The activity may already be gone, so reloadSettings can receive null.
            reloadSettings(activityRef.get());
        }
    }
}
