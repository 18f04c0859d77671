/*
 * Extends the image button so that, after the image is drawn, a centred word is painted over it.
 * The constructor reads both words from the layout once, getWord picks the one that matches the
 * selected state, and onDraw scales the text down when it is wider than the button.
 */
package com.cyrobex.tdlink.o2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button that writes a word across its picture: android:text, or android:textOn while it is
 * selected (a start button that has become a stop button). The word shrinks to fit the button.
 */
public class LabelledImageButton extends AppCompatImageButton {

    /** Sorted by attribute id, as obtainStyledAttributes needs. */
    private static final int[] WORD_ATTRS = {android.R.attr.textOn, android.R.attr.text};

    private final CharSequence mWord;
    private final CharSequence mSelectedWord;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelledImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Indexes 0 and 1 follow the order of WORD_ATTRS: textOn comes first, then text.
        TypedArray a = context.obtainStyledAttributes(attrs, WORD_ATTRS);
        mSelectedWord = a.getText(0);
        mWord = a.getText(1);
        a.recycle();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // A black shadow of radius 2 around the white bold text gives the letters an outline on
        // any picture.
        mTextPaint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    /** The word shown now. */
    public CharSequence getWord() {
        // If the button is selected but has no textOn, the normal word is shown.
        return isSelected() && mSelectedWord != null ? mSelectedWord : mWord;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getWord();
        if (word == null) {
            return;
        }
        String text = word.toString();
        // The size is reset to 12sp on every draw. Without this, a shrink from an earlier draw
        // would stay and keep growing as the word changed.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        float room = getWidth() - 4;
        float width = mTextPaint.measureText(text);
        // Text width scales with size, so scaling by room/width makes the word fit. Example: room
        // 96 px and width 120 px gives 0.8 x 12sp. The room > 0 check skips scaling when the
        // button is 4 px wide or less, for example before layout.
        if (width > room && room > 0) {
            mTextPaint.setTextSize(mTextPaint.getTextSize() * room / width);
        }
        // Subtracting ascent and descent from the height and halving the result puts the baseline
        // where the text sits vertically centred.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
    }
}
