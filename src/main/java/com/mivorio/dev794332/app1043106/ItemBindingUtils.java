/*
 * Separates row creation from row filling so the adapter works with any binding layout.
 */
package com.mivorio.dev794332.app1043106;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Creates the binding of a list row and fills it with a title and an image.
 */
public interface ItemBindingUtils {
  /**
   * Returns an unattached binding; the caller wraps its root in a view holder.
   */
  ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

  void bind(ViewDataBinding binding, CharSequence title, Drawable image);
}
