// Stand-in for the AndroidX data binding runtime (androidx.databinding:*, not served here):
// maps a layout id to its generated binding class. Subclassed by the app's generated
// com.lorsator.emapp.DataBinderMapperImpl; DataBindingUtil asks it and its dependencies.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    /** The binding for a layout whose single root view is {@code view}, or null if not mapped here. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    /** The binding for a layout (a merge layout) whose top-level views are {@code views}, or null. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

    /** The layout id for a root tag like "layout/activity_ble_list_0", or 0 if not mapped here. */
    public abstract int getLayoutId(String tag);

    /** The name of a BR variable id, or null. */
    public abstract String convertBrIdToString(int id);

    /** Mappers of the libraries this module depends on; DataBindingUtil also asks them. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
