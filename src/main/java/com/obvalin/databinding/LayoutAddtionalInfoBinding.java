/*
 * Binds the three views of the layout_addtional_info layout, a root RelativeLayout and two
 * TextViews, to typed fields with no variables or expressions. Every inflate and bind path ends in
 * the constructor, where mapBindings fills a three-slot array that is cast to the fields.
 * mDirtyFlags is shared by invalidateAll, hasPendingBindings and executeBindings: it marks a
 * pending rebind until bindings run.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;

public class LayoutAddtionalInfoBinding extends ViewDataBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // The two text views take slots 1 and 2; slot 0 holds the root.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.tv_text, 1);
    sViewsWithIds.put(R.id.tv_text_value, 2);
  }
  // views
  @NonNull
  public final RelativeLayout mainLayout;
  @NonNull
  public final TextView tvText;
  @NonNull
  public final TextView tvTextValue;

  public LayoutAddtionalInfoBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0);
    // Three slots are the root plus the two ids above; a new id needs both a table entry and a
    // larger count.
    final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
    // The root is public as mainLayout and is read from slot 0, since it has no entry in the id
    // table.
    this.mainLayout = (RelativeLayout) bindings[0];
    // The root's layout tag is cleared once bind has checked it, before setRootTag marks the root.
    this.mainLayout.setTag(null);
    this.tvText = (TextView) bindings[1];
    this.tvTextValue = (TextView) bindings[2];
    setRootTag(root);
    invalidateAll();
  }
  /**
   * Begins with every bit set; the constructor's invalidateAll lowers it to 1.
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
      // Since no variables exist, every id is accepted and its value discarded.
      return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // The flags are read and zeroed under the lock with nothing else to apply, which is what makes
    // hasPendingBindings return false afterwards.
    long dirtyFlags = 0;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
  }

  @NonNull
  public static LayoutAddtionalInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
      return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static LayoutAddtionalInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return (LayoutAddtionalInfoBinding)DataBindingUtil.inflate(inflater, R.layout.layout_addtional_info, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static LayoutAddtionalInfoBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static LayoutAddtionalInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // The view is inflated without a parent and then goes through the tag check in bind.
    return bind(inflater.inflate(R.layout.layout_addtional_info, null, false), bindingComponent);
  }
  @NonNull
  public static LayoutAddtionalInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static LayoutAddtionalInfoBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // Only a view whose tag names this layout passes; any other view, including one with no tag,
    // causes a RuntimeException.
    if (!"layout/layout_addtional_info_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new LayoutAddtionalInfoBinding(bindingComponent, view);
  }
}
