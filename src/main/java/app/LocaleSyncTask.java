/*
 * Applies stored language tags as the app locales once, on API 33 and later. The enabled state of
 * the AppLocalesMetadataHolderService component marks whether this has happened. While that
 * component is not enabled, the task finds the current app locales, sets the tags from
 * RootUtils.readLanguageTags only when that list is empty, then enables the component.
 */
package app;

import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class LocaleSyncTask implements Runnable {

    public final Context appContext;

    public LocaleSyncTask(Context context) {
        this.appContext = context;
    }

    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context context;
            ComponentName componentName;
            LocaleDelegate delegate;
            AppLocales locales;
            context = appContext;
            componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
            // 1 is COMPONENT_ENABLED_STATE_ENABLED. Once the component is enabled at the end,
            // later runs skip straight to localeSyncDone.
            if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                if (ColorUtils.supportsAppLocales()) {
                    // Uses the LocaleManager of the first registered delegate whose reference and
                    // context are still live. If no such delegate is found, the locales count as
                    // empty.
                    Iterator<WeakReference<LocaleDelegate>> iterator = LocaleDelegate.activeDelegates.iterator();
                    Object delegateRef = null;

                    while(iterator.hasNext()) {
                        WeakReference ref = (WeakReference)iterator.next();
                        delegate = (LocaleDelegate)ref.get();
                        if (delegate != null) {
                            Context delegateContext = delegate.getContext();
                            if (delegateContext != null) {
                                delegateRef = delegateContext.getSystemService("locale");
                                break;
                            }
                        }
                    }

                    if (delegateRef != null) {
                        LocaleList applicationLocales = ((LocaleManager)delegateRef).getApplicationLocales();
                        locales = new AppLocales(new LocaleListWrapper(applicationLocales));
                    } else {
                        locales = AppLocales.EMPTY;
                    }
                } else {
                    // Without supportsAppLocales, the cached LocaleDelegate.appLocales is used,
                    // and null is treated as empty.
                    locales = LocaleDelegate.appLocales;
                    if (locales == null) {
                        locales = AppLocales.EMPTY;
                    }
                }

                // Stored tags are applied only when no app locales are set, so locales already
                // chosen in the system are kept.
                if (locales.localeList.isEmpty()){
                    // No app locales set: apply the language tags from RootUtils
                    String languageTags = RootUtils.readLanguageTags(appContext);
                    Object localeManagerSystem = appContext.getSystemService("locale");
                    if (localeManagerSystem != null) {
                        LocaleList localeList = null;
                        localeList = LocaleList.forLanguageTags(languageTags);
                        ((LocaleManager)localeManagerSystem).setApplicationLocales(localeList);
                    }
                }

                context = appContext;
                componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                // New state 1 enables the component, and flag 1 is DONT_KILL_APP, so the app keeps
                // running. This runs even when nothing was applied.
                context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
            }
        }

        // Set on every path, including below API 33 and when the sync was already done.
        LocaleDelegate.localeSyncDone = true;
    }
}
