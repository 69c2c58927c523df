/*
 * Presents a fixed enum array as a read-only List and finds elements by ordinal rather than by
 * scanning, so contains and indexOf take constant time.
 */
package app;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Objects;

public final class EnumValueList extends AbstractList implements Serializable {
   public final Enum[] values;

   public EnumValueList(Enum[] values) {
      this.values = values;
   }

   @Override
   public final boolean contains(Object element) {
      // Null and non-enum objects give false, because instanceof fails for both.
      return !(element instanceof Enum) ? false : this.indexOf((Enum)element) != -1;
   }

   @Override
   public final Object get(int index) {
      // An index outside 0..length-1 throws IndexOutOfBoundsException from Objects.checkIndex.
      Objects.checkIndex(index, this.values.length);
      return this.values[index];
   }

   @Override
   public final int indexOf(Object element) {
      if (!(element instanceof Enum)) {
         return -1;
      } else {
         // The ordinal serves as the index, and that slot must hold the very same constant; a
         // constant placed away from its ordinal position returns -1.
         int ordinal = ((Enum)element).ordinal();
         Enum candidate = null;
         if (ordinal >= 0) {
            if (ordinal <= this.values.length - 1) {
               candidate = this.values[ordinal];
            }
         }

         if (candidate != element) {
            ordinal = -1;
         }

         return ordinal;
      }
   }

   @Override
   public final int lastIndexOf(Object element) {
      return !(element instanceof Enum) ? -1 : this.indexOf((Enum)element);
   }

   @Override
   public final int size() {
      return this.values.length;
   }
}
