package android.databinding;

import android.view.View;

import com.obvalin.R;
import com.obvalin.databinding.ActivityFleetHistoryBinding;
import com.obvalin.databinding.FragmentFleetHistoryBinding;
import com.obvalin.databinding.FragmentPageDetailsBinding;
import com.obvalin.databinding.LayoutAddtionalInfoBinding;
import com.obvalin.databinding.LayoutFleetHistoryBinding;

/**
 * The app's binder map that the data binding library's DataBindingUtil creates: it maps each
 * binding layout (by its R.layout id, or by the root tag that layout carries) to its binding class
 * in com.obvalin.databinding.
 */
public class DataBinderMapper {

    /**
     * The app's minSdkVersion, which ViewDataBinding reads to decide how it tags bound views.
     */
    static final int TARGET_MIN_SDK = 21;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_fleet_history) {
            return ActivityFleetHistoryBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_fleet_history) {
            return FragmentFleetHistoryBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_page_details) {
            return FragmentPageDetailsBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.layout_addtional_info) {
            return LayoutAddtionalInfoBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.layout_fleet_history) {
            return LayoutFleetHistoryBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * Only layouts with a merge root bind several views; none of the app's binding layouts has
     * one.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Returns 0 for a tag that names no binding layout.
     */
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_fleet_history_0":
                return R.layout.activity_fleet_history;
            case "layout/fragment_fleet_history_0":
                return R.layout.fragment_fleet_history;
            case "layout/fragment_page_details_0":
                return R.layout.fragment_page_details;
            case "layout/layout_addtional_info_0":
                return R.layout.layout_addtional_info;
            case "layout/layout_fleet_history_0":
                return R.layout.layout_fleet_history;
            default:
                return 0;
        }
    }

    /**
     * The binding layouts declare no variables, so the only BR id is 0, "_all".
     */
    public String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
