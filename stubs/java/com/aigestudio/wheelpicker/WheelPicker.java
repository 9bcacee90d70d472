// Stand-in for the WheelPicker library's view: a vertical wheel of items with a selected position.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    /** Rows shown above and below the selected one. */
    private static final int HALF_VISIBLE_ROWS = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint();
    private final float rowHeight;
    private List<?> data = new ArrayList<>();
    private int selectedPosition;
    private OnItemSelectedListener onItemSelectedListener;

    private float lastY;
    private float downY;
    private float scrollOffset;
    private int positionAtDown;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        selectionPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        rowHeight = paint.getTextSize() * 2;

        // The app's attribute id is looked up by name: this view is outside the app's package.
        int dataAttr = getResources().getIdentifier("wheel_data", "attr", context.getPackageName());
        if (attrs != null && dataAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{dataAttr});
            int arrayId = a.getResourceId(0, 0);
            a.recycle();
            if (arrayId != 0) {
                data = Arrays.asList(getResources().getStringArray(arrayId));
            }
        }
    }

    public void setData(List<?> data) {
        this.data = data;
        setSelectedItemPosition(selectedPosition);
        requestLayout();
    }

    public List<?> getData() {
        return data;
    }

    /**
     * Selects the position, kept within the data.
     */
    public void setSelectedItemPosition(int position) {
        selectedPosition = Math.max(0, Math.min(position, data.size() - 1));
        scrollOffset = 0;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return selectedPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (Object item : data) {
            textWidth = Math.max(textWidth, paint.measureText(String.valueOf(item)));
        }
        int width = (int) (textWidth + rowHeight) + getPaddingLeft() + getPaddingRight();
        int height = (int) (rowHeight * (2 * HALF_VISIBLE_ROWS + 1)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawRect(0, centerY - rowHeight / 2, getWidth(), centerY + rowHeight / 2, selectionPaint);
        float textCenter = (paint.ascent() + paint.descent()) / 2;
        for (int i = -HALF_VISIBLE_ROWS - 1; i <= HALF_VISIBLE_ROWS + 1; i++) {
            int position = selectedPosition + i;
            if (position < 0 || position >= data.size()) {
                continue;
            }
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(data.get(position)), centerX, centerY + i * rowHeight + scrollOffset - textCenter, paint);
        }
    }

    /**
     * Dragging scrolls the wheel row by row; a tap above or below the middle row moves one row.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                downY = lastY = event.getY();
                positionAtDown = selectedPosition;
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy(event.getY() - lastY);
                lastY = event.getY();
                invalidate();
                return true;
            // A release settles at once on the row then in the middle, with no fling; the
            // library's WheelPicker keeps the wheel scrolling on with the release speed.
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getY() - downY) < rowHeight / 4) {
                    float fromCenter = event.getY() - getHeight() / 2f;
                    if (Math.abs(fromCenter) > rowHeight / 2) {
                        scrollBy(fromCenter < 0 ? rowHeight : -rowHeight);
                    }
                }
                scrollOffset = 0;
                invalidate();
                if (selectedPosition != positionAtDown && onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(this, data.get(selectedPosition), selectedPosition);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                scrollOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Moving the items down brings earlier ones to the middle. */
    private void scrollBy(float dy) {
        scrollOffset += dy;
        while (scrollOffset > rowHeight / 2 && selectedPosition > 0) {
            selectedPosition--;
            scrollOffset -= rowHeight;
        }
        while (scrollOffset < -rowHeight / 2 && selectedPosition < data.size() - 1) {
            selectedPosition++;
            scrollOffset += rowHeight;
        }
        if ((selectedPosition == 0 && scrollOffset > 0) || (selectedPosition == data.size() - 1 && scrollOffset < 0)) {
            scrollOffset = 0;
        }
    }
}
