package com.prirerio.android.sdk.model;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.service.CLPrintAlignEnum;
import com.prirerio.android.sdk.service.CLPrintEnum;

/**
 * One line of a free-text print: its text or image, how it is formatted and where it is aligned.
 */
public class CLPrintObject {
    private final CLPrintAlignEnum align;
    private final CLPrintEnum format;
    private final String freeText;
    private final Bitmap bitmap;

    public CLPrintObject(CLPrintAlignEnum align, CLPrintEnum format, String freeText, Bitmap bitmap) {
        this.align = align;
        this.format = format;
        this.freeText = freeText;
        this.bitmap = bitmap;
    }

    public CLPrintAlignEnum getAlign() {
        return align;
    }

    public CLPrintEnum getFormat() {
        return format;
    }

    public String getFreeText() {
        return freeText;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
