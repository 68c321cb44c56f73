/*
 * Custom view that draws a filled wedge whose angle is the phase given to setPhase; each call
 * stores the value and invalidates the view, so onDraw repaints at the new angle.
 */
package co.ixmelix.wallet.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie showing the share of the TOTP step that is left: full at phase 1, empty at 0.
 */
public class CountdownIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private double mPhase;

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(33, 150, 243));
    }

    public void setPhase(double phase) {
        mPhase = phase;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mOval.set(0, 0, getWidth(), getHeight());
        // The wedge always ends at 12 o'clock (270 degrees, since canvas angles run clockwise from
        // 3 o'clock) and starts sweep degrees before it; phase 0.5 gives sweep 180 starting at 90
        // degrees, which is the left half.
        float sweep = (float) (360 * mPhase);
        canvas.drawArc(mOval, 270 - sweep, sweep, true, mPaint);
    }
}
