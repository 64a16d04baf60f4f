/*
 * Binds the views of the fragment_page_details layout to typed fields: a title bar, a
 * SlidingTabLayout and a ViewPager. Unlike the other bindings, the root is public as mainLayout.
 * No variables or expressions are bound. The static inflate and bind methods funnel into the
 * constructor, which fills a six-slot array through mapBindings and casts each slot. mDirtyFlags
 * links invalidateAll, hasPendingBindings and executeBindings: a set value means a rebind is
 * pending, and zero means bindings have run.
 */
package com.obvalin.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.plugin.SlidingTabLayout;

public class FragmentPageDetailsBinding extends ViewDataBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slot 0 holds the root, so the five ids here occupy slots 1 to 5.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.rlTitleBar, 1);
    sViewsWithIds.put(R.id.rlCloseMenu, 2);
    sViewsWithIds.put(R.id.tvLabel, 3);
    sViewsWithIds.put(R.id.slidingTabs, 4);
    sViewsWithIds.put(R.id.viewPager, 5);
  }
  // views
  @NonNull
  public final LinearLayout mainLayout;
  @NonNull
  public final RelativeLayout rlCloseMenu;
  @NonNull
  public final RelativeLayout rlTitleBar;
  @NonNull
  public final SlidingTabLayout slidingTabs;
  @NonNull
  public final TextView tvLabel;
  @NonNull
  public final ViewPager viewPager;

  public FragmentPageDetailsBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0);
    // Six slots are the root plus five ids; adding an id means raising this count as well.
    final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
    // The root is exposed through mainLayout because the layout gives it no id entry in the table;
    // it comes from slot 0.
    this.mainLayout = (LinearLayout) bindings[0];
    // The layout tag on the root has served its check in bind and is cleared before setRootTag
    // marks the root.
    this.mainLayout.setTag(null);
    this.rlCloseMenu = (RelativeLayout) bindings[2];
    this.rlTitleBar = (RelativeLayout) bindings[1];
    this.slidingTabs = (SlidingTabLayout) bindings[4];
    this.tvLabel = (TextView) bindings[3];
    this.viewPager = (ViewPager) bindings[5];
    setRootTag(root);
    invalidateAll();
  }
  /**
   * All bits are set at first; the constructor's invalidateAll reduces them to 1, leaving one
   * rebind pending.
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
      // This layout has no variables, so the id and value are ignored and true is returned.
      return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Swapping the flags to zero under the lock is all this does, because there are no expressions
    // to evaluate. hasPendingBindings then returns false until invalidateAll runs again.
    long dirtyFlags = 0;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
  }

  @NonNull
  public static FragmentPageDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
      return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static FragmentPageDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return (FragmentPageDetailsBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_page_details, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static FragmentPageDetailsBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static FragmentPageDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // The view is inflated with no parent and then checked in bind, like the other entry points.
    return bind(inflater.inflate(R.layout.fragment_page_details, null, false), bindingComponent);
  }
  @NonNull
  public static FragmentPageDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static FragmentPageDetailsBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // A view inflated from another layout, or a view with no tag, fails this check and causes a
    // RuntimeException.
    if (!"layout/fragment_page_details_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new FragmentPageDetailsBinding(bindingComponent, view);
  }
}
