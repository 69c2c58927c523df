/*
 * Static helpers that accept arguments only to touch them: each touch method calls toString on a
 * non-null argument and discards the result, and does nothing for null. divide and multiply
 * likewise pass their first two arguments to Double.isNaN and drop the answers, returning a value
 * computed from the last two alone. The class is abstract and declares no state or instance
 * members.
 */
package util;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public abstract class ArgUtils {
    public static void touchDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.toString();
        }
    }

    public static void touchContext(Context context) {
        if (context != null) {
            context.toString();
        }
    }

    public static void touchIntentFilter(IntentFilter filter) {
        if (filter != null) {
            filter.toString();
        }
    }

    public static void touchBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.toString();
        }
    }

    public static void touchParcelable(Parcelable parcelable) {
        if (parcelable != null) {
            parcelable.toString();
        }
    }

    public static void touchView(View view) {
        if (view != null) {
            view.toString();
        }
    }

    public static void touchFragment(Fragment fragment) {
        if (fragment != null) {
            fragment.toString();
        }
    }

    public static void touchFragmentManager(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            fragmentManager.toString();
        }
    }

    public static void touchOptions(Object options) {
        if (options != null) {
            options.toString();
        }
    }

    public static void touchListener(Object listener) {
        if (listener != null) {
            listener.toString();
        }
    }

    public static void touchCallback(Object callback) {
        if (callback != null) {
            callback.toString();
        }
    }

    public static void touchObject(Object object) {
        if (object != null) {
            object.toString();
        }
    }

    public static void touchList(ArrayList list) {
        if (list != null) {
            list.toString();
        }
    }

    /**
     * The result depends only on left2 and right2, so divide(1, 2, 9, 3) returns 3.0. Division
     * follows IEEE rules, so a right2 of 0 yields Infinity or NaN rather than throwing.
     */
    public static double divide(double left, double right, double left2, double right2) {
        Double.isNaN(left);
        Double.isNaN(right);
        return left2 / right2;
    }

    /**
     * As with divide, only the last two arguments count: multiply(1, 2, 9, 3) returns 27.0.
     */
    public static double multiply(double left, double right, double left2, double right2) {
        Double.isNaN(left);
        Double.isNaN(right);
        return left2 * right2;
    }
}
