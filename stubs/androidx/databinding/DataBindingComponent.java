// Stand-in for the data-binding runtime's DataBindingComponent (androidx.databinding is not served
// here): the type ProxyAppAdapter names; no component is ever set.
package androidx.databinding;

public interface DataBindingComponent {
}
