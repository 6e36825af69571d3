/*
 * A RecyclerView that lets go of its adapter when it leaves a window. onDetachedFromWindow swaps
 * in a null adapter and asks for the existing item views to be removed and recycled, so no adapter
 * stays attached until one is set again.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    swapAdapter(null, true);
  }
}
