/*
 * When the AutoCompleteTextView dropdown closes, it marks the shared DropdownController as
 * dismissed, records the wall-clock time in milliseconds, and then collapses it through
 * setExpanded(false).
 */
package app;

import android.widget.AutoCompleteTextView;

public final class DismissListener implements AutoCompleteTextView.OnDismissListener {
   public final DropdownController controller;

   public DismissListener(DropdownController controller) {
      this.controller = controller;
   }

   @Override
   public final void onDismiss() {
      DropdownController dropdown = controller;
      dropdown.dismissed = true;
      dropdown.dismissedAt = System.currentTimeMillis();
      dropdown.setExpanded(false);
   }
}
