// Stand-in for the AndroidX data binding runtime (androidx.databinding:*, not served here):
// base class of the generated bindings (com.lorsator.emapp.databinding.*BindingImpl).
//
// Tag convention for a binding layout (what mapBindings and the app's DataBinderMapperImpl read):
//  - the layout's root view carries android:tag="layout/<layout_name>_0", e.g.
//    "layout/activity_ble_list_0"; the mapper checks that exact string and mapBindings puts the
//    root in slot 0 (the number after the last '_');
//  - a view with an android:id listed in the Impl's sViewsWithIds goes into that slot; it needs
//    no tag (activity_ble_list: @id/action_bar -> slot 1, @id/webView -> slot 2);
//  - a view without such an id that a binding needs carries android:tag="binding_<slot>".
// A slot is filled once, by the first view met in a depth-first walk from the root. Included
// layouts (IncludedLayouts) and observable fields are not handled: the app's bindings use neither.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding {

    /** Root view -> its binding, kept by setRootTag for DataBindingUtil.getBinding. */
    private static final Map<View, WeakReference<ViewDataBinding>> ROOT_BINDINGS = new WeakHashMap<>();

    private final View mRoot;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mPendingRebind;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        }
    };

    /**
     * bindingComponent serves binding adapters and localFieldCount counts observable fields; the
     * app's bindings use neither, so only the root is kept.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    /** Marks every expression dirty and schedules a rebind. */
    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Writes the dirty expressions into the views. */
    protected abstract void executeBindings();

    /** Runs the pending bindings now, on the calling thread. */
    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /** Schedules executePendingBindings on the main thread, once until it has run. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mUiHandler.post(mRebindRunnable);
    }

    public View getRoot() {
        return mRoot;
    }

    /** Records this binding as the one of its root view (see DataBindingUtil.getBinding). */
    protected void setRootTag(View view) {
        synchronized (ROOT_BINDINGS) {
            ROOT_BINDINGS.put(view, new WeakReference<>(this));
        }
    }

    static ViewDataBinding getBinding(View root) {
        synchronized (ROOT_BINDINGS) {
            WeakReference<ViewDataBinding> ref = ROOT_BINDINGS.get(root);
            return ref == null ? null : ref.get();
        }
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    /**
     * Walks the tree under root and returns numBindings slots filled per the tag convention in
     * this file's header; slots with no matching view stay null.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String tagText = (String) tag;
            if (isRoot && tagText.startsWith("layout")) {
                index = parseTagIndex(tagText, tagText.lastIndexOf('_') + 1);
            } else if (tagText.startsWith("binding_")) {
                index = parseTagIndex(tagText, "binding_".length());
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    private static int parseTagIndex(String tag, int start) {
        try {
            return Integer.parseInt(tag.substring(start));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Included-layout table of a generated binding; the app's bindings have none (always null). */
    public static class IncludedLayouts {
    }
}
