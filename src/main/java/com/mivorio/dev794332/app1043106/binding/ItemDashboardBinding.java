/*
 * View binding for the item_dashboard layout. It exposes the tile's root, image and title views as
 * final fields. inflate is the only way to create one, and the fields are looked up once in the
 * private constructor.
 */
package com.mivorio.dev794332.app1043106.binding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev794332.app1043106.R;

/**
 * Binding of the item_dashboard layout: one dashboard tile.
 */
public class ItemDashboardBinding extends ViewDataBinding {
  public final View itemRoot;
  public final ImageView itemImage;
  public final TextView itemTitle;

  private ItemDashboardBinding(View root) {
    super(root);
    // itemRoot keeps the plain View type; the other two lookups are cast, and the casts fail if
    // the layout gives those ids other view types.
    itemRoot = root.findViewById(R.id.item_root);
    itemImage = (ImageView) root.findViewById(R.id.item_image);
    itemTitle = (TextView) root.findViewById(R.id.item_title);
  }

  public static ItemDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent true and a non-null parent, LayoutInflater.inflate returns the parent,
    // so the binding's root and its id lookups then cover the whole parent.
    return new ItemDashboardBinding(
        inflater.inflate(R.layout.item_dashboard, parent, attachToParent));
  }
}
