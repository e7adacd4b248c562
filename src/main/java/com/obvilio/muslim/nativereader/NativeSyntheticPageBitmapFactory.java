/*
 * Draws a recognisable placeholder page for any number from 0 to 604, where 0 is a blank page
 * labelled BLANK. Each page has a paper background, four corner squares in different colours, a
 * double border, two rules, a coloured badge chosen by page, the zero-padded page number, and L
 * and R side labels. The same number always yields the same picture. The corner colours and side
 * labels show when texture mapping is flipped or mirrored. NativeSyntheticGpuTextureCache calls
 * create and recycles the bitmap after upload.
 */
package com.obvilio.muslim.nativereader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Locale;

/** Deterministic placeholder page bitmaps for the native reader. */
final class NativeSyntheticPageBitmapFactory {
    /**
     * Each bitmap is 384 by 544 pixels in ARGB_8888, which is 835,584 bytes of pixel data.
     */
    static final int WIDTH = 384;
    static final int HEIGHT = 544;
    /**
     * Each corner square is 30 by 30 pixels in one of these colours; the L and R labels reuse the
     * top-left and top-right colours.
     */
    static final int CORNER_TOP_LEFT = Color.rgb(165, 47, 58);
    static final int CORNER_TOP_RIGHT = Color.rgb(24, 112, 82);
    static final int CORNER_BOTTOM_LEFT = Color.rgb(47, 78, 153);
    static final int CORNER_BOTTOM_RIGHT = Color.rgb(188, 139, 42);

    private static final int PAPER = Color.rgb(244, 235, 207);
    private static final int INK = Color.rgb(38, 34, 27);
    private static final int MUTED_INK = Color.rgb(94, 78, 55);
    private static final int BORDER = Color.rgb(150, 113, 48);
    /**
     * Badge colours cycle by page modulo 7, so any two pages fewer than seven apart get different
     * colours.
     */
    private static final int[] IDENTITY_COLORS = new int[] {
        Color.rgb(201, 66, 88),
        Color.rgb(35, 158, 178),
        Color.rgb(214, 119, 39),
        Color.rgb(126, 79, 180),
        Color.rgb(24, 142, 111),
        Color.rgb(190, 52, 137),
        Color.rgb(55, 91, 196)
    };

    private NativeSyntheticPageBitmapFactory() {}

    static Bitmap create(int pageNumber) {
        if (pageNumber < 0 || pageNumber > 604) {
            throw new IllegalArgumentException("synthetic page out of range");
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(PAPER);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CORNER_TOP_LEFT);
        canvas.drawRect(0f, 0f, 30f, 30f, paint);
        paint.setColor(CORNER_TOP_RIGHT);
        canvas.drawRect(WIDTH - 30f, 0f, WIDTH, 30f, paint);
        paint.setColor(CORNER_BOTTOM_LEFT);
        canvas.drawRect(0f, HEIGHT - 30f, 30f, HEIGHT, paint);
        paint.setColor(CORNER_BOTTOM_RIGHT);
        canvas.drawRect(WIDTH - 30f, HEIGHT - 30f, WIDTH, HEIGHT, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(BORDER);
        canvas.drawRoundRect(new RectF(18f, 18f, WIDTH - 18f, HEIGHT - 18f), 8f, 8f, paint);
        paint.setStrokeWidth(1.25f);
        canvas.drawRoundRect(new RectF(27f, 27f, WIDTH - 27f, HEIGHT - 27f), 6f, 6f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(226, 211, 171));
        canvas.drawRect(40f, 92f, WIDTH - 40f, 100f, paint);
        canvas.drawRect(40f, HEIGHT - 101f, WIDTH - 40f, HEIGHT - 93f, paint);

        paint.setColor(identityColor(pageNumber));
        // The badge spans 145.92 to 238.08, which is 38% to 62% of the 384-pixel width, so it is
        // 92.16 wide and centred at 192.
        canvas.drawRoundRect(
            new RectF(145.92f, 112f, 238.08f, 142f),
            5f,
            5f,
            paint
        );

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(MUTED_INK);
        paint.setTextSize(18f);
        canvas.drawText("SYNTHETIC GPU", WIDTH * 0.5f, 68f, paint);
        canvas.drawText("TEXTURE MAPPING", WIDTH * 0.5f, HEIGHT - 54f, paint);

        paint.setColor(INK);
        paint.setTextSize(pageNumber == 0 ? 54f : 82f);
        // Page numbers are padded to three digits, so 7 is drawn as 007; page 0 uses smaller text
        // so the word BLANK fits.
        String number = pageNumber == 0 ? "BLANK" : String.format(Locale.ROOT, "%03d", pageNumber);
        canvas.drawText(number, WIDTH * 0.5f, HEIGHT * 0.53f, paint);

        paint.setTextSize(21f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(CORNER_TOP_LEFT);
        canvas.drawText("L", 46f, HEIGHT * 0.53f, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(CORNER_TOP_RIGHT);
        canvas.drawText("R", WIDTH - 46f, HEIGHT * 0.53f, paint);

        // The side stripe moves down 23 pixels and gains 12 red for each step of page modulo 7.
        // Page 10 gives index 3, red 113, and a stripe from 191 to 204.
        int stripeIndex = pageNumber % 7;
        paint.setColor(Color.rgb(77 + stripeIndex * 12, 63, 45));
        float stripeTop = 122f + stripeIndex * 23f;
        canvas.drawRect(WIDTH - 34f, stripeTop, WIDTH - 18f, stripeTop + 13f, paint);
        return bitmap;
    }

    static int identityColor(int pageNumber) {
        // Throws for pages outside 0..604; page 8 maps to index 1.
        if (pageNumber < 0 || pageNumber > 604) {
            throw new IllegalArgumentException("synthetic page out of range");
        }
        return IDENTITY_COLORS[pageNumber % IDENTITY_COLORS.length];
    }
}
