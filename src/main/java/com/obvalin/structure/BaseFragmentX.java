package com.obvalin.structure;

import android.support.v4.app.Fragment;

/**
 * Base for the launcher's fragments, which inflate and wire their own views.
 */
public abstract class BaseFragmentX extends Fragment {
}
