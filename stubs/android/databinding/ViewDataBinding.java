package android.databinding;

import android.view.View;

/**
 * Stand-in for the data binding runtime's ViewDataBinding, which no package registry serves: the
 * base of the app's hand-written binding classes, holding the root view of the bound layout.
 */
public abstract class ViewDataBinding {
  private final View root;

  /**
   * Takes only the root view; the library's constructor also takes a binding component and a local
   * field count.
   */
  protected ViewDataBinding(View root) {
    this.root = root;
  }

  public View getRoot() {
    return root;
  }
}
