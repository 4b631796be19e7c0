/*
 * Draws three dots in a row and animates them by requesting the next frame, about 16 ms later,
 * from inside onDraw for as long as the view is visible and attached. Each frame works out which
 * dot is up, and how high, from the uptime clock alone, so no animation state is kept between
 * frames.
 */
package com.dralevan.utility.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The loading indicator LoadingDialog shows: a row of dots that jump one after the other while
 * the view is on screen.
 */
public class LoadingDots extends View {

    private static final int DOT_COUNT = 3;
    private static final long JUMP_MILLIS = 400;
    private static final long FRAME_MILLIS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotGap;
    private final float jumpHeight;

    public LoadingDots(Context context) {
        this(context, null);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in dp and scaled by density: density 2 gives an 8 px radius, a 12 px gap and a
        // 16 px jump.
        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = 4 * density;
        dotGap = 6 * density;
        jumpHeight = 8 * density;
        paint.setColor(Color.GRAY);
    }

    public void setDotsColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width fits the row, 3·16 + 2·12 = 72 px at density 2, and the height adds the jump
        // room, 16 + 16 = 32 px, each plus padding.
        int width = (int) Math.ceil(DOT_COUNT * 2 * dotRadius + (DOT_COUNT - 1) * dotGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * dotRadius + jumpHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // One dot jumps at a time, then the next; each jump is half a sine wave.
        long cycle = JUMP_MILLIS * DOT_COUNT;
        // At uptime 1000 ms the cycle is 1200 ms, so 1000/400 = 2 picks the third dot, and the
        // phase of 200/400 = 0.5 gives sin(π/2) = 1, a full jump.
        int jumping = (int) ((now % cycle) / JUMP_MILLIS);
        float phase = (now % JUMP_MILLIS) / (float) JUMP_MILLIS;
        float rowWidth = DOT_COUNT * 2 * dotRadius + (DOT_COUNT - 1) * dotGap;
        float left = (getWidth() - rowWidth) / 2f + dotRadius;
        // The dots rest on the bottom padding edge, so each lift rises into the room onMeasure
        // reserved above them.
        float baseline = getHeight() - getPaddingBottom() - dotRadius;
        for (int i = 0; i < DOT_COUNT; i++) {
            float lift = i == jumping ? (float) Math.sin(Math.PI * phase) * jumpHeight : 0f;
            canvas.drawCircle(left + i * (2 * dotRadius + dotGap), baseline - lift, dotRadius, paint);
        }
        // The frame loop ends once the view is hidden or detached, and a later onDraw call starts
        // it again.
        if (getVisibility() == VISIBLE && getWindowToken() != null) {
            postInvalidateDelayed(FRAME_MILLIS);
        }
    }
}
