/*
 * Binds the views of the layout_fleet_history layout to typed public fields so callers can reach
 * them without calling findViewById. The static id table gives each child view a slot in the array
 * that mapBindings fills, and the constructor copies those slots into the fields. The layout reads
 * no variables, so a binding pass only clears the dirty flag and never writes to a view. Instances
 * come from the inflate overloads or from bind, which first checks the root view's tag.
 */
package com.obvalin.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;

public class LayoutFleetHistoryBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each child view's resource id to its slot in the bindings array; slot 0 is left for the
     * root, which is not listed here.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final ImageView imgDot;
    @NonNull
    public final ImageView imgRightArrow;
    @NonNull
    public final LinearLayout llBottom;
    @NonNull
    public final RelativeLayout rlTask;
    @NonNull
    public final TextView tvAddress;
    @NonNull
    public final TextView tvTimeAndType;
    @NonNull
    public final View vDivider;
    /**
     * Bit set of pending rebind work. It starts at -1 (all bits set), so hasPendingBindings
     * reports true until the first executeBindings; invalidateAll only ever sets bit 0x1.
     */
    private long mDirtyFlags = -1;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imgDot, 1);
        sViewsWithIds.put(R.id.llBottom, 2);
        sViewsWithIds.put(R.id.tvTimeAndType, 3);
        sViewsWithIds.put(R.id.imgRightArrow, 4);
        sViewsWithIds.put(R.id.tvAddress, 5);
        sViewsWithIds.put(R.id.vDivider, 6);
    }

    public LayoutFleetHistoryBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Walks the view tree and fills 7 slots, the root plus the 6 ids above; each cast below
        // must match the view type declared in the layout, or it throws ClassCastException.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.imgDot = (ImageView) bindings[1];
        this.imgRightArrow = (ImageView) bindings[4];
        this.llBottom = (LinearLayout) bindings[2];
        this.rlTask = (RelativeLayout) bindings[0];
        this.rlTask.setTag(null);
        this.tvAddress = (TextView) bindings[5];
        this.tvTimeAndType = (TextView) bindings[3];
        this.vDivider = (View) bindings[6];
        // Stores this binding on the root view, so the view can later be looked up to find its
        // binding.
        setRootTag(root);
        // Marks everything dirty and schedules a rebind right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The flags are guarded by this binding's monitor, which hasPendingBindings and
        // executeBindings also lock.
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns true for any variable id without storing the value, since no field here reads a
        // variable.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The switch has no cases because nothing is observed, so a field change never triggers a
        // rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes a snapshot and clears the flags under the lock; no expressions are written to
        // views, so the only effect is that hasPendingBindings becomes false.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static LayoutFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static LayoutFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // Inflates the layout into root, attaching it only when attachToRoot is true, and returns
        // the binding created for it.
        return (LayoutFleetHistoryBinding)DataBindingUtil.<LayoutFleetHistoryBinding>inflate(inflater, com.obvalin.R.layout.layout_fleet_history, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static LayoutFleetHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static LayoutFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with a null parent, so layout params that depend on a parent are not applied to
        // the root.
        return bind(inflater.inflate(com.obvalin.R.layout.layout_fleet_history, null, false), bindingComponent);
    }
    @NonNull
    public static LayoutFleetHistoryBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static LayoutFleetHistoryBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry exactly this tag; a view from another layout, or one with a null
        // tag, fails equals and throws.
        if (!"layout/layout_fleet_history_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new LayoutFleetHistoryBinding(bindingComponent, view);
    }
}
