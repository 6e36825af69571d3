/*
 * Keeps the binding beside the row view so binding code can reach the row's views.
 */
package com.mivorio.dev794332.app1043106;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * A dashboard row, holding the binding of its layout.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
  public final ViewDataBinding binding;

  public ItemViewHolder(ViewDataBinding binding) {
    // The binding's root view becomes the holder's itemView.
    super(binding.getRoot());
    this.binding = binding;
  }
}
