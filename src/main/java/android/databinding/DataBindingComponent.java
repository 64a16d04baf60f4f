package android.databinding;

/**
 * The app's binding component that the data binding library's DataBindingUtil and
 * ViewDataBinding pass around. It offers one getter per class holding instance binding adapters;
 * the app's binding layouts use none, so it has no members.
 */
public interface DataBindingComponent {
}
