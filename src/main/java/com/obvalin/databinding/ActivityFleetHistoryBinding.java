/*
 * Binds the views of the activity_fleet_history layout to typed fields so callers can reach them
 * without lookups; the layout has no variables or expressions. The static inflate and bind methods
 * all end in the constructor, which asks mapBindings to fill a six-slot array and casts each slot
 * to its field. mDirtyFlags is the state shared by invalidateAll, hasPendingBindings and
 * executeBindings: invalidateAll sets it when it requests a rebind, and executeBindings clears it
 * when bindings run.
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
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;

public class ActivityFleetHistoryBinding extends ViewDataBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Each id maps to its slot in the bindings array. Slot 0 holds the root view, so these ids
    // take slots 1 to 5.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.rlTitleBar, 1);
    sViewsWithIds.put(R.id.rlCloseMenu, 2);
    sViewsWithIds.put(R.id.tvLabel, 3);
    sViewsWithIds.put(R.id.content_task_details, 4);
    sViewsWithIds.put(R.id.main_layout, 5);
  }
  // views
  @NonNull
  public final RelativeLayout contentTaskDetails;
  @NonNull
  public final FrameLayout mainLayout;
  @NonNull
  private final RelativeLayout mboundView0;
  @NonNull
  public final RelativeLayout rlCloseMenu;
  @NonNull
  public final RelativeLayout rlTitleBar;
  @NonNull
  public final TextView tvLabel;

  public ActivityFleetHistoryBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0);
    // The size 6 is the root plus the five ids above, so a new id needs both a new entry and a
    // larger size.
    final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
    this.contentTaskDetails = (RelativeLayout) bindings[4];
    this.mainLayout = (FrameLayout) bindings[5];
    this.mboundView0 = (RelativeLayout) bindings[0];
    // The root's layout tag has already been checked in bind, so it is cleared here before
    // setRootTag marks the root.
    this.mboundView0.setTag(null);
    this.rlCloseMenu = (RelativeLayout) bindings[2];
    this.rlTitleBar = (RelativeLayout) bindings[1];
    this.tvLabel = (TextView) bindings[3];
    setRootTag(root);
    invalidateAll();
  }
  /**
   * Starts with every bit set; the constructor's call to invalidateAll then narrows it to the
   * single bit 1.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;
  
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }
  
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  public boolean setVariable(int variableId, @Nullable Object variable)  {
      // This layout has no variables, so any id and value are ignored and true is returned.
      return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Reading and zeroing the flags under the lock is the only work here, since there are no
    // expressions to apply. Afterwards hasPendingBindings returns false until the next
    // invalidateAll.
    long dirtyFlags = 0;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
  }

  @NonNull
  public static ActivityFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
      return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static ActivityFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return (ActivityFleetHistoryBinding)DataBindingUtil.inflate(inflater, R.layout.activity_fleet_history, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static ActivityFleetHistoryBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static ActivityFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // Without a parent, the view is inflated detached and passed through bind, so it gets the same
    // tag check.
    return bind(inflater.inflate(R.layout.activity_fleet_history, null, false), bindingComponent);
  }
  @NonNull
  public static ActivityFleetHistoryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static ActivityFleetHistoryBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // A view from any other layout carries a different tag and is rejected with a
    // RuntimeException; so is a view with no tag, since equals returns false for null.
    if (!"layout/activity_fleet_history_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new ActivityFleetHistoryBinding(bindingComponent, view);
  }
}
