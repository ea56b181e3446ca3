/*
 * Two static, writable pixel limits shared across the process; a write is seen by every later
 * read.
 */
package com.ralneto.laguqosidahmodernoffline;

/**
 * The largest bitmap the GPU takes, as read by MaxTextureSizeLinearLayout from a hardware canvas.
 * Until then, 2048 pixels: the size every OpenGL ES 2.0 device supports.
 */
public class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
