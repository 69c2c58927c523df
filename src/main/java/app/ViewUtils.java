/*
 * Creates version-dependent view helpers once when the class loads, and sets a single visibility
 * on every view in a list.
 */
package app;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;

public final class ViewUtils {
   public static final LollipopImpl lollipopImpl;
   public static final ViewCompatImpl fallbackImpl;

   static {
      new ViewUtils();
      int sdk = Build.VERSION.SDK_INT;
      ViewCompatImpl fallback = null;
      // LollipopImpl is created only on API 21 and above; below that, lollipopImpl is null.
      lollipopImpl = sdk >= 21 ? new LollipopImpl() : null;

      // FallbackImpl is built reflectively through its no-argument constructor, and any exception
      // leaves fallbackImpl null.
      try {
         Constructor constructor = FallbackImpl.class.getDeclaredConstructor(new Class[0]);
         Object[] arguments = new Object[0];
         fallback = (ViewCompatImpl)constructor.newInstance(arguments);
      } catch (Exception e) {
         // the fallback stays null when it cannot be created
      }

      fallbackImpl = fallback;
   }

   public static final void setVisibilityAll(int visibility, List views) {
      // Every element must be a View; an element of any other type throws ClassCastException at
      // the cast.
      Iterator it = views.iterator();
      while (it.hasNext()) {
         ((View) it.next()).setVisibility(visibility);
      }
   }
}
