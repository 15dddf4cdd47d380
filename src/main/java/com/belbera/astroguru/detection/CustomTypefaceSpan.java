/*
 * A text span that puts a fixed Typeface on the paint for both drawing and measuring; the family
 * name goes only to the superclass, and the stored typeface is what gets applied.
 */
package com.belbera.astroguru.detection;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * 允许TypeFaceSpan使用指定的tyypeface而不是系统默认的
 */

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    /**
     * 用给定的样式应用字体。旧字体中新字体缺少的粗体和斜体用模拟方式补上。
     *
     * @param paint 涂料
     * @param tf 所需的字体
     */
    private static void applyTypefaceStyle(Paint paint, Typeface tf) {
        Typeface oldStyle = paint.getTypeface();
        int oldStyleInt = oldStyle == null ? 0 : oldStyle.getStyle();
        // Style bits the old typeface had but the new one lacks are faked: an old BOLD_ITALIC (3)
        // with a BOLD (1) typeface leaves ITALIC (2), so only the skew is added.
        int fakeStyle = oldStyleInt & ~tf.getStyle();

        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypefaceStyle(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypefaceStyle(paint, typeface);
    }
}
