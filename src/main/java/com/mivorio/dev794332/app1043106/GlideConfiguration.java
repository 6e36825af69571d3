/*
 * Glide module that sets decoding to prefer ARGB_8888, meaning full 32-bit color with alpha at
 * four bytes per pixel, and registers no extra components.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Apply options to the builder here.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
