package com.obvalin.structure;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for the app's content fragments: inflates getContentView(), then runs init and render on
 * the new view and tells a BaseActivity host that the fragment is ready.
 */
public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getContentView();
        return layoutId > 0 ? inflater.inflate(layoutId, container, false) : null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
        render(savedInstanceState);
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onFragmentInitialized(this);
        }
    }

    /**
     * @return the layout to inflate, or 0 when the subclass inflates its own view
     */
    protected abstract int getContentView();

    protected abstract void init(View view);

    protected abstract void render(Bundle savedInstanceState);
}
