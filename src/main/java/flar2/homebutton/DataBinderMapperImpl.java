/*
 * Supplies data-binding mappers: createDataBinders returns a new one-element list holding the
 * base-adapters library mapper, and EMPTY_KEYS is a shared empty SparseIntArray.
 */
package flar2.homebutton;

import app.DataBinderMapperBase;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapperBase {
    public List createDataBinders() {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }

    public static final SparseIntArray EMPTY_KEYS = new SparseIntArray(0);
}
