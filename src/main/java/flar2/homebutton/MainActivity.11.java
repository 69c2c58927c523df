package flar2.homebutton;
import app.RootUtils;
import app.ActivityCallback;
import app.BroadcastHelper;
import app.BaseActivity;
import app.DeviceUtils;
import app.PrefUtils;
import app.SetupType;
import app.SetupActivity;
import app.AdminReceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import flar2.homebutton.adapters.AppPickerPref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    public static WeakReference activityRef3;
    public static TextView textView;

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        public ActivityCallback callback;

        public final void showDeviceAdminDialog() {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), R.plurals.dialog);
            } else
                builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.enable_device_admin));
            builder.setCancelable(false);
            builder.setMessage(getActivity().getString(R.string.enable_device_admin_msg));
            builder.setNegativeButton(getString(R.string.no), (dialog, which) -> onDeviceAdminDeclined(dialog, which));
            builder.setPositiveButton(getActivity().getString(R.string.yes), (dialog, which) -> onDeviceAdminAccepted(dialog, which));
            builder.create().show();
        }

        public final void showPermissionDeniedDialog() {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), R.plurals.dialog);
            } else
                builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.permission_denied));
            builder.setCancelable(false);
            builder.setMessage(getActivity().getString(R.string.no_lock_permission));
            builder.setNegativeButton(getString(R.string.cancel), (repeatListener, which) -> clearScreenOffTogglesOnCancel(repeatListener, which));
            builder.setPositiveButton(getActivity().getString(R.string.try_again), (repeatListener, which) -> retryLockAdmin(repeatListener, which));
            builder.create().show();
        }
    }

    public static class ButtonSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final int RESULT_PICK_REQUEST = 1028;
        private static final int ENABLE_ADMIN_SCR = 122;
        public String buttonKey;
        public SharedPreferences prefs;
        public DevicePolicyManager devicePolicyManager;
        public ComponentName adminComponent;
        public ActivityCallback callback;
        public WeakReference fragmentRef;
        public IntentCallback intentCallback;

        public static void disableBixby() {
            DeviceUtils.E("pm disable com.samsung.android.bixby.agent");

        }

        public static void enableBixby() {
            DeviceUtils.E("pm enable com.samsung.android.bixby.agent");

        }

        public static void onSettingsButtonClick(View iconView) {
            getToolbar().S$1();
        }

        public static void bindHomeButtonView() {
            getIconView().setOnClickListener(repeatListener -> onSettingsButtonClick(repeatListener));
            getIconView().setFocusable(true);
        }

        /**
         * A null button falls back to the "advanced" screen. The argument is stored in a Bundle so
         * the key survives when the fragment is recreated.
         */
        public static ButtonSettingsFragment newInstance(String button) {
            ButtonSettingsFragment fragment = new ButtonSettingsFragment();
            try {
                if (button == null) {
                    button = "advanced";
                }

                Bundle args = new Bundle();
                args.putString("button", button);
                fragment.setArguments(args);
            } catch (NullPointerException ignored) {
            }
            return fragment;
        }

        /**
         * EXTRA_ADD_EXPLANATION adds the text shown on the system's admin-activation screen; the
         * request code sends the result to onActivityResult.
         */
        public final void requestDeviceAdmin(DialogInterface dialog, int which) {
            try {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_msg));
                startActivityForResult(intent, ENABLE_ADMIN_SCR);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        public final void onRetryAdminClick(DialogInterface dialog, int which) {
            try {
                showDeviceAdminDialog();
            } catch (Exception ignored) {
            }
        }

        public final void showDeviceAdminDialog() {
            AlertDialog.Builder b;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                b = new AlertDialog.Builder(getActivity(), R.plurals.dialog);
            } else
                b = new AlertDialog.Builder(getActivity());
            b.setTitle(getActivity().getString(R.string.enable_device_admin));
            b.setCancelable(false);
            b.setMessage(getActivity().getString(R.string.enable_device_admin_msg));
            b.setNegativeButton(getString(R.string.no), null);
            b.setPositiveButton(getActivity().getString(R.string.yes), (dialog, which) -> {
                 requestDeviceAdmin(dialog, which);
            });
            b.create().show();
        }
        
        public final void showPermissionDeniedDialog() {
            try {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // The dialog is built on the shared context reference; if that has been
                    // cleared, the failure is swallowed and no dialog appears.
                    builder = new AlertDialog.Builder((Context) getContextRef().get(), R.plurals.dialog);
                } else
                    builder = new AlertDialog.Builder((Context) getContextRef().get());
                builder.setTitle(getActivity().getString(R.string.permission_denied));
                builder.setCancelable(false);
                builder.setMessage(getActivity().getString(R.string.no_lock_permission));
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setPositiveButton(getActivity().getString(R.string.try_again), (repeatListener, which) -> onRetryAdminClick(repeatListener, which));
                builder.create().show();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the shortcut-picker result goes through intentCallback; any other request code,
            // or a null callback, falls through to the device-admin check below.
            if (requestCode == RESULT_PICK_REQUEST) {
                IntentCallback pickCallback = this.intentCallback;
                if (pickCallback != null) {
                    // Any result other than RESULT_OK, including a cancelled picker, reaches
                    // pickCallback.clear() so the callback never keeps a half-finished pick.
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // The picker may return its icon either as a ShortcutIconResource
                            // naming a drawable in another package or as a ready Bitmap extra; the
                            // resource form is tried first.
                            Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) data.getParcelableExtra("android.intent.extra.shortcut.ICON_RESOURCE");
                            Bitmap bitmap;
                            if (iconResource != null) {
                                try {
                                    // CONTEXT_IGNORE_SECURITY lets the package context of the app
                                    // that owns the icon be created so its drawable can be decoded
                                    // here.
                                    Resources resources = getActivity()
                                            .createPackageContext(iconResource.packageName, Context.CONTEXT_IGNORE_SECURITY).getResources();
                                    bitmap = BitmapFactory.decodeResource(resources,
                                            resources.getIdentifier(iconResource.resourceName, "drawable",
                                            iconResource.packageName));
                                } catch (PackageManager.NameNotFoundException e) {
                                    // A missing icon package is not fatal; a null bitmap makes the
                                    // code use the Bitmap extra instead.
                                    bitmap = null;
                                }
                            } else {
                                bitmap = null;
                            }
                            // Fall back to the bitmap icon when no icon resource could be loaded
                            Bitmap icon = bitmap == null
                                    ? (Bitmap) data.getParcelableExtra("android.intent.extra.shortcut.ICON") : bitmap;
                            // The shortcut is passed on even when both icon sources are null, so
                            // addShortcut must accept a null icon.
                            this.intentCallback.addShortcut((Intent) data.getParcelableExtra("android.intent.extra.shortcut.INTENT"),
                                    data.getStringExtra("android.intent.extra.shortcut.NAME"), icon);
                            return;
                        } catch (Exception e) {
                            // Any failure while reading the result, such as null data, clears the
                            // pending pick instead of leaving it open.
                            this.intentCallback.clear();
                            return;
                        }
                    }
                    pickCallback.clear();
                    return;
                }
            }
            // A device-admin request that comes back without RESULT_OK, whether declined or
            // cancelled, shows the permission-denied dialog, which offers a retry.
            if (requestCode == ENABLE_ADMIN_SCR && resultCode != Activity.RESULT_OK) {
                showPermissionDeniedDialog();
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The home-button view's click handler is cleared only on the path where it was set,
            // which keeps the view from holding this fragment after it is destroyed.
            if (DeviceUtils.z(getActivity()) && getIconView() != null) {
                getIconView().setOnClickListener(null);
                getIconView().setFocusable(false);
            }
            try {
                if (AppPickerPref.s != null) {
                    AppPickerPref.s = null;
                }
            } catch (Exception ignored) {
            }
            try {
                fragmentRef.clear();
            } catch (Exception ignored) {
            }
            // Static references to activities, dialogs and this fragment are released so they do
            // not outlive the screen; each step is guarded because any of them may already be
            // null.
            try {
                setSwitchPreference(null);
                setMainActivityRef(null);
                setSettingsRef(null);
                activityRef3 = null;
                getActivityRef2().clear();
                setPermissionActivityRef(null);
                getBixbyActivityRef().clear();
                if (getInstallDialog() != null && getInstallDialog().isShowing()) {
                    getInstallDialog().dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Below API 23 only the Activity form of onAttach is called, so the host is attached
            // here; from API 23 on, onAttach(Context) does it, and it is not attached twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                attachHost(activity);
            }


        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            attachHost(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            fragmentRef = new WeakReference<>(this);
            setRootAccess(false);

            // With no "button" argument the home screen's settings load; newInstance maps a null
            // button to "advanced" instead.
            buttonKey = getArguments().getString("button", "home");
            // A key outside this list loads no preference XML, so getPreferenceScreen() can be
            // null and the prefs lookup below can throw.
            switch (buttonKey) {
                case "bixby":
                case "headsethook":
                case "wake_gesture":
                case "assist":
                case "home":
                case "back":
                case "recents":
                case "volup":
                case "voldown":
                case "mute":
                case "fingerprint":
                case "motion":
                case "edge":
                case "volume":
                case "camera":
                case "advanced":
                case "troubleshooting":
                    // Using standard XML loading
                    switch (buttonKey) {
                        case "bixby": addPreferencesFromResource(R.xml.bixby); break;
                        case "headsethook": addPreferencesFromResource(R.xml.headsethook); break;
                        case "wake_gesture": addPreferencesFromResource(R.xml.wake_gesture); break;
                        case "assist": addPreferencesFromResource(R.xml.assist); break;
                        case "home": addPreferencesFromResource(R.xml.home); break;
                        case "back": addPreferencesFromResource(R.xml.back); break;
                        case "recents": addPreferencesFromResource(R.xml.recents); break;
                        case "volup": addPreferencesFromResource(R.xml.volup); break;
                        case "voldown": addPreferencesFromResource(R.xml.voldown); break;
                        case "mute": addPreferencesFromResource(R.xml.mute); break;
                        case "fingerprint": addPreferencesFromResource(R.xml.fingerprint); break;
                        case "motion": addPreferencesFromResource(R.xml.motion); break;
                        case "edge": addPreferencesFromResource(R.xml.edge); break;
                        case "volume": addPreferencesFromResource(R.xml.volume); break;
                        case "camera": addPreferencesFromResource(R.xml.camera); break;
                        case "advanced": addPreferencesFromResource(R.xml.advanced); break;
                        case "troubleshooting": addPreferencesFromResource(R.xml.troubleshooting); break;
                    }
                    break;
            }

            // The NullPointerException is caught because an unknown button key leaves no
            // preference screen; prefs then stays null.
            try {
                prefs = getPreferenceScreen().getSharedPreferences();
            } catch (NullPointerException e) {

            }

            try {
                // AppPickerPref reaches this fragment through its static field; onDestroy sets it
                // back to null so a destroyed fragment is not held.
                AppPickerPref.s = (ButtonSettingsFragment) fragmentRef.get();
            } catch (Exception ignored) {
            }

            // The application context is used for the policy service so it does not depend on the
            // activity's lifetime.
            devicePolicyManager = (DevicePolicyManager) getActivity().getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(getActivity(), AdminReceiver.class);

        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

            // Pro status is read once per click and only gates the keys in the switch below.
            boolean isPro = ProStatus.isActive();

            String key = preference.getKey();
            // Each case returns true when it handles the click itself; other keys go to the
            // default handling.
            switch (key) {
                case "pref_motion_settings":
                    Intent intent = new Intent("com.android.settings.action.AWARE_SETTING");
                    try {
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }

                    return super.onPreferenceTreeClick(preferenceScreen, preference);
                case "bixby_disable_screenoff":
                case "pref_bixby_zello_ptt":
                case "assist_disable_screenoff":
                case "pref_assist_zello_ptt":
                case "pref_volup_screenoff_only":
                case "pref_voldown_screenoff_only":
                case "pref_flashlight_brighter":
                case "pref_simulate_keycodes":
                    // Non-pro users see the upgrade dialog and the toggle is turned back off. The
                    // widget is a CheckBoxPreference below Lollipop and a SwitchPreference from
                    // then on, so the cast has to match that.
                    if (!isPro) {
                        callback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            ((CheckBoxPreference) preference).setChecked(false);
                        } else
                            ((SwitchPreference) preference).setChecked(false);
                    }
                    return true;
                case "battery":
                    DeviceUtils.a((Context) getContextRef().get());
                    DeviceUtils.a((Context) getContextRef().get());
                    return true;
                case "secure_settings":
                    Intent i = new Intent((Context) getContextRef().get(), SetupActivity.class);
                    SetupType setupType = SetupType.ACTIVE_EDGE;
                    // The setup screen reads the numeric extra, not the enum value held in
                    // setupType.
                    i.putExtra("EXTRA_SETUP_TYPE", 4);
                    try {
                        startActivity(i);
                    } catch (Exception ignored) {
                    }
                    return true;
                case "root_check":
                    // The root check runs only while "pref_root" is not yet set, so a device
                    // already found rooted is not checked again.
                    if (!PrefUtils.b("pref_root")) {
                        // THREAD_POOL_EXECUTOR lets the root check run alongside other AsyncTasks
                        // instead of waiting on the serial executor.
                        new WeakRootCheckTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    return true;
                default:
                    return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            callback = null;
        }


        @Override
        public void onResume() {
            super.onResume();
            try {
                // Preference changes are listened to only while the fragment is resumed; onPause
                // removes the listener. Both calls catch the case where prefs is null.
                prefs.registerOnSharedPreferenceChangeListener(this);
            } catch (Exception ignored) {

            }
            try {
                // A NullPointerException is ignored so that a screen with only some of its
                // preferences does not crash on resume.
                updatePreferenceState();
            } catch (NullPointerException e) {

            }
        }

        @Override
        public void onPause() {
            try {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            } catch (Exception ignored) {

            }
            super.onPause();
        }

        public interface IntentCallback {
            void clear();

            Intent createIntent();

            void addShortcut(Intent intent, String name, Bitmap icon);
        }

    }

    public class TextDownloadTask extends AsyncTask<String, Void, String> {
        public TextDownloadTask() {
        }

        @Override
        public String doInBackground(String... params) {
            String text = null;
            try {
                URL url = new URL(params[0]);
                URLConnection urlConnection = url.openConnection();
                // The reader uses the platform default charset. Every line is returned with a
                // trailing newline, and on any failure the result is null, never partial text.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
                reader.close();
                text = response.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return text;
        }

        @Override
        public void onPostExecute(String text) {
            Activity activity = (Activity) getContextRef().get();
            // The activity may be gone by the time the download finishes, so the result is dropped
            // instead of touching a finishing screen.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (text != null) {
                setPendingCommand(text);
                if (getLastText() != null) {
                     refreshPreferences(MainActivity.this);
                }
            }
        }
    }

    public class RootCheckTask extends AsyncTask<Void, Void, Boolean> {
        public RootCheckTask() {
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return RootUtils.e();
        }

        @Override
        public void onPostExecute(Boolean isRoot) {
            // The result is stored before the broadcast so that "screenoffChanged" receivers read
            // the new root state.
            PrefUtils.j("pref_root", isRoot);
            if (isRoot) {
                try {
                    BroadcastHelper.b(getApplicationContext()).d(new Intent("screenoffChanged"));
                } catch (Exception ignored) {
                }
            }
            MainActivity.refreshMainActivity(MainActivity.this);
        }
    }

    public static class WeakRootCheckTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<MainActivity> activityRef;

        public WeakRootCheckTask(Activity context) {
            // The task holds the activity weakly so a slow root check does not keep it in memory;
            // the cast requires the caller to be a MainActivity.
            activityRef = new WeakReference<>((MainActivity) context);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return RootUtils.e();
        }

        @Override
        public void onPostExecute(Boolean isRoot) {
            PrefUtils.j("pref_root", isRoot);
            if (isRoot) {
                try {
                    // If the activity has been collected, get() returns null and the broadcast is
                    // skipped through the caught exception.
                    BroadcastHelper.b(activityRef.get().getApplicationContext()).d(new Intent("screenoffChanged"));
                } catch (Exception ignored) {
                }
            }

            reloadSettings(activityRef.get());

        }
    }

}
