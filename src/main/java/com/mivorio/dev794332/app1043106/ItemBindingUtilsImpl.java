/*
 * Implements row inflation and binding with the generated ItemDashboardBinding, setting the row's
 * title text and image drawable.
 */
package com.mivorio.dev794332.app1043106;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivorio.dev794332.app1043106.binding.ItemDashboardBinding;

/**
 * Rows of the item_dashboard layout.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils {
  @Override public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    // attachToParent is false because RecyclerView adds the row to the parent itself.
    return ItemDashboardBinding.inflate(inflater, parent, false);
  }

  @Override public void bind(ViewDataBinding binding, CharSequence title, Drawable image) {
    // The cast requires a binding created by this class's inflate.
    ItemDashboardBinding row = (ItemDashboardBinding) binding;
    row.itemTitle.setText(title);
    row.itemImage.setImageDrawable(image);
  }
}
