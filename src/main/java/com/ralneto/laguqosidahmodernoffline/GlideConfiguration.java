package com.ralneto.laguqosidahmodernoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 options) {
        // Prefer ARGB_8888 decoding, four bytes per pixel, keeping full colour and alpha.
        options.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
