/*
 * Builds a list row entirely in code: a horizontal LinearLayout holding a square icon, then a
 * vertical column with a one-line title over a summary of at most two lines. Callers fill the row
 * through the setters after construction. The File variant of setIcon does its own decoding and
 * passes only a successfully decoded bitmap on to the Bitmap variant. Sizes are given in dp and
 * turned into pixels with the display density.
 */
package com.bramevik.livewallpaper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One row of the recommend list: an icon, then a title above a short summary.
 */
public class AppItemView extends LinearLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView summary;

    public AppItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(icon, new LayoutParams(dp(48), dp(48)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the text column all the width left after the icon and the
        // padding, so a long title is ellipsized instead of widening the row.
        LayoutParams textsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textsParams.leftMargin = padding;
        addView(texts, textsParams);

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);

        summary = new TextView(context);
        // Translucent white, so the summary reads a little dimmer than the title.
        summary.setTextColor(0xccffffff);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(summary);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSummary(String text) {
        summary.setText(text);
    }

    public void setIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }

    /**
     * Shows the image in file; a file that does not decode leaves the icon as it was. Read through
     * a stream of its own: decodeFile's close of the descriptor fails on the JVM test host.
     */
    public void setIcon(File file) {
        // bitmap stays null when the file cannot be opened or the decoder returns null, and in
        // either case the icon keeps its current image.
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
        } finally {
            // The stream is closed in finally whether or not decoding worked. A failing close is
            // ignored because the bitmap is already in hand by then.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (bitmap != null) {
            setIcon(bitmap);
        }
    }

    private int dp(int value) {
        // Adding 0.5 before the cast rounds to the nearest pixel, for example dp(48) at density
        // 1.33 gives 63.84 + 0.5, which is 64.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
