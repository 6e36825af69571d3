/*
 * Builds one tile per entry of a title array. Each tile gets a solid-color placeholder image whose
 * intrinsic size carries the width:height ratio parsed in the constructor. The host's
 * ItemBindingUtils inflates and binds the rows, and taps go to the ItemClickListener.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's tiles, one per entry of activity_000_titles: the title under a placeholder image
 * of the given aspect ratio ("width:height").
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
  private final ItemBindingUtils bindingUtils;
  private final ItemClickListener listener;
  private final String[] titles;
  private final int imageColor;
  private final int imageWidth;
  private final int imageHeight;

  public <H extends Activity & ItemBindingHost> DashboardAdapter(H host,
      ItemClickListener listener, String aspect) {
    this.bindingUtils = host.getItemBindingUtils();
    this.listener = listener;
    this.titles = host.getResources().getStringArray(R.array.activity_000_titles);
    this.imageColor = ContextCompat.getColor(host, R.color.dashboard_item_image);
    // The aspect must be two integers around a colon: "16:9" gives width 16 and height 9. Any
    // other form throws from the constructor.
    String[] sides = aspect.split(":");
    this.imageWidth = Integer.parseInt(sides[0]);
    this.imageHeight = Integer.parseInt(sides[1]);
    // Positions serve as stable ids; this works because the title array never changes after
    // construction.
    setHasStableIds(true);
  }

  @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The click listener is attached once per holder, at creation, and passes the holder so the
    // receiver can read its current position.
    final ItemViewHolder holder = new ItemViewHolder(
        bindingUtils.inflate(LayoutInflater.from(parent.getContext()), parent));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        listener.onItemClick(view, holder);
      }
    });
    return holder;
  }

  @Override public void onBindViewHolder(ItemViewHolder holder, int position) {
    // A new drawable on each bind keeps recycled rows from sharing one drawable instance.
    GradientDrawable image = new GradientDrawable();
    image.setColor(imageColor);
    // The intrinsic size carries the aspect ratio that the tile's image keeps.
    image.setSize(imageWidth, imageHeight);
    bindingUtils.bind(holder.binding, titles[position], image);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public int getItemCount() {
    return titles.length;
  }
}
