// Stand-in for the AndroidX data binding runtime (androidx.databinding:*, not served here):
// the per-binding component handed to generated bindings. The app's layouts use no binding
// adapters, so it declares no members.
package androidx.databinding;

public interface DataBindingComponent {
}
