/*
 * Draws five dots in a row, fills the first rating of them and, when clickable, turns a touch into
 * a new rating. onDraw and onTouchEvent share getStarWidth, so each touch maps to the dot drawn
 * under it, and setRating invalidates so any change is repainted.
 */
package com.zalmevia.iemand.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a rating of 0 to 5 as five dots, the first ones filled. Only a clickable view
 * (android:clickable="true" in the layout) takes touches: the touched dot becomes the rating.
 * Otherwise touches go on to the parent, so list rows keep their own clicks.
 */
public class RatingBar extends View {

    private static final int STARS = 5;
    private static final int STAR_SIZE_DP = 24;
    private static final int COLOR_ON = 0xFFFFA000;
    private static final int COLOR_OFF = 0xFFD6D6D6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rating;

    public RatingBar(Context context) {
        super(context);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRating(int rating) {
        // Clamps to 0..STARS: 7 gives 5 and -2 gives 0.
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    public int getRating() {
        return rating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2.0, 24 dp is 48 px, so the wanted size is 240 x 48 plus padding, unless the
        // parent's spec fixes or caps it.
        int size = Math.round(STAR_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = getStarWidth();
        // 40% of the smaller of slot width and padded height leaves a gap: 48 px slots give a 19.2
        // px radius.
        float radius = Math.min(size, getHeight() - getPaddingTop() - getPaddingBottom()) * 0.4f;
        for (int i = 0; i < STARS; i++) {
            paint.setColor(i < rating ? COLOR_ON : COLOR_OFF);
            canvas.drawCircle(getPaddingLeft() + size * i + size / 2, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        // The cast truncates toward zero, so a touch up to one slot left of the first dot still
        // gives 1; a touch past the right edge is clamped to 5.
        setRating((int) ((event.getX() - getPaddingLeft()) / getStarWidth()) + 1);
        return true;
    }

    private float getStarWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STARS;
    }
}
