/*
 * A callback for dashboard tile taps, receiving the tapped view and its holder.
 */
package com.mivorio.dev794332.app1043106;

import android.view.View;

/**
 * Receives taps on dashboard rows.
 */
public interface ItemClickListener {
  void onItemClick(View view, ItemViewHolder itemViewHolder);
}
