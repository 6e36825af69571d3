package com.mivorio.dev794332.app1043106;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  /**
   * ARGB_8888 decoding keeps full color and alpha at four bytes per pixel.
   */
  @Override
  public final void a(f_2 builder) {
    // Apply options to the builder here.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
