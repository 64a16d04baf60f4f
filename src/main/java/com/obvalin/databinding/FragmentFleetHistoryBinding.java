/*
 * Binds the views of the fragment_fleet_history layout to typed fields: a title bar, a refreshable
 * list with a shimmer placeholder, and an empty-state layout with its text. No variables or
 * expressions are bound. Every inflate and bind path reaches the constructor, where mapBindings
 * fills a ten-slot array that is cast field by field. invalidateAll, hasPendingBindings and
 * executeBindings share mDirtyFlags under the instance lock: it is set when a rebind is requested
 * and cleared when bindings run.
 */
package com.obvalin.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obvalin.R;

public class FragmentFleetHistoryBinding extends ViewDataBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Ids take slots 1 to 9 in the bindings array because slot 0 holds the root LinearLayout.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.rlTitleBar, 1);
    sViewsWithIds.put(R.id.rlCloseMenu, 2);
    sViewsWithIds.put(R.id.tvLabel, 3);
    sViewsWithIds.put(R.id.data_layout, 4);
    sViewsWithIds.put(R.id.shimmer_view_container, 5);
    sViewsWithIds.put(R.id.swipeRefreshLayout, 6);
    sViewsWithIds.put(R.id.rv_fleet_history, 7);
    sViewsWithIds.put(R.id.no_order_layout, 8);
    sViewsWithIds.put(R.id.no_order_text, 9);
  }
  // views
  @NonNull
  public final LinearLayout dataLayout;
  @NonNull
  private final LinearLayout mboundView0;
  @NonNull
  public final RelativeLayout noOrderLayout;
  @NonNull
  public final TextView noOrderText;
  @NonNull
  public final RelativeLayout rlCloseMenu;
  @NonNull
  public final RelativeLayout rlTitleBar;
  @NonNull
  public final RecyclerView rvFleetHistory;
  @NonNull
  public final ShimmerFrameLayout shimmerViewContainer;
  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;
  @NonNull
  public final TextView tvLabel;

  public FragmentFleetHistoryBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0);
    // Ten slots cover the root plus the nine ids above. The count and the table must grow
    // together, or mapBindings has no slot for the new view.
    final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
    // Each cast must match the view class declared in the layout; a mismatch throws
    // ClassCastException here, while the fragment is inflating.
    this.dataLayout = (LinearLayout) bindings[4];
    this.mboundView0 = (LinearLayout) bindings[0];
    // The root's layout tag was only needed for the check in bind, so it is dropped before
    // setRootTag marks the root.
    this.mboundView0.setTag(null);
    this.noOrderLayout = (RelativeLayout) bindings[8];
    this.noOrderText = (TextView) bindings[9];
    this.rlCloseMenu = (RelativeLayout) bindings[2];
    this.rlTitleBar = (RelativeLayout) bindings[1];
    this.rvFleetHistory = (RecyclerView) bindings[7];
    this.shimmerViewContainer = (ShimmerFrameLayout) bindings[5];
    this.swipeRefreshLayout = (SwipeRefreshLayout) bindings[6];
    this.tvLabel = (TextView) bindings[3];
    setRootTag(root);
    invalidateAll();
  }
  /**
   * All bits are set at first, and the constructor's invalidateAll narrows them to 1, so a binding
   * always starts with a rebind pending.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;
  
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    // Flags are set under the lock, and the rebind is requested outside it so that the lock is not
    // held while the rebind is scheduled.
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
      // Any variable id is accepted and its value discarded, since the layout declares none.
      return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Only the flags are consumed here. With no expressions to apply, clearing them is what makes
    // hasPendingBindings report false.
    long dirtyFlags = 0;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
  }

  @NonNull
  public static FragmentFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
      return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static FragmentFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return (FragmentFleetHistoryBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_fleet_history, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static FragmentFleetHistoryBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static FragmentFleetHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // This overload inflates without a parent and routes the view through bind, so the tag check
    // still applies.
    return bind(inflater.inflate(R.layout.fragment_fleet_history, null, false), bindingComponent);
  }
  @NonNull
  public static FragmentFleetHistoryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static FragmentFleetHistoryBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // The expected tag names this layout; a view inflated from another layout, or one with no tag,
    // makes this throw a RuntimeException.
    if (!"layout/fragment_fleet_history_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new FragmentFleetHistoryBinding(bindingComponent, view);
  }
}
