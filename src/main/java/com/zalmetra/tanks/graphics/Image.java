/*
 * Wraps an Android Bitmap and uploads it to the bound GL_TEXTURE_2D target, either as a single
 * level or as a mipmap chain built by repeated rescaling; createFromBytes decodes encoded image
 * bytes into an Image.
 */
package com.zalmetra.tanks.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.zalmetra.tanks.utils.MathUtils;

import javax.microedition.khronos.opengles.GL10;

public class Image {
    private Bitmap m_Bitmap;

    public Image(Bitmap bm) {
        m_Bitmap = bm;
    }

    public boolean hasAlpha() {
        return m_Bitmap.hasAlpha();
    }

    public void uploadMaps(GL10 gl, int format, boolean bMipmaps) {
        if (bMipmaps) {
            int w = m_Bitmap.getWidth();
            int h = m_Bitmap.getHeight();

            // Both sides halve on each pass but stop at 1, so a 256x64 bitmap goes 256x64, 128x32,
            // ..., 4x1, 2x1, 1x1.
            int levels = Math.max(MathUtils.Log2(w), MathUtils.Log2(h));
            Bitmap bmPrev = m_Bitmap;
            for (int i = 0; i <= levels; i++) {
                // Each level is scaled from the previous level, not from the original. Level 0 has
                // the bitmap's own size, so it is uploaded without a copy.
                Bitmap bmLevel = ScaleBitmap(bmPrev, w, h);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, i, bmLevel, 0);
                if (w > 1) w >>= 1;
                if (h > 1) h >>= 1;
                bmPrev = bmLevel;
            }
        } else {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, m_Bitmap, 0);
        }
    }

    public static Image createFromBytes(byte[] data, int offset, int length) {
        Bitmap bm = BitmapFactory.decodeByteArray(data, offset, length);
        // Returns null when the bytes cannot be decoded.
        return bm != null ? new Image(bm) : null;
    }

    public static final Bitmap ScaleBitmap(Bitmap srcImage, int dstWidth, int dstHeight) {

        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();

        if (srcWidth == dstWidth && srcHeight == dstHeight) {
            return srcImage;
        }

        // Create the scaled/destination image.
        return Bitmap.createScaledBitmap(srcImage, dstWidth, dstHeight, true);
    }
}
