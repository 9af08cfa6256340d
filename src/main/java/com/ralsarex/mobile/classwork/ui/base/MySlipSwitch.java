/*
 * Switch view drawn from three bitmaps: an on background, an off background and a slider. Its size
 * comes from the on background. A tap flips the state through performClick, and onDraw picks the
 * background and puts the slider at the left or right edge.
 */
package com.ralsarex.mobile.classwork.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滑动开关：点一下切换开关状态。开时画开的背景、滑块在右端；关时画关的背景、滑块在左端。
 */
public class MySlipSwitch extends View {

    private Bitmap mSwitchOnBkg;
    private Bitmap mSwitchOffBkg;
    private Bitmap mSlipBtn;
    private boolean mSwitchOn = false;
    private Paint mPaint = new Paint();

    public MySlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, taps would not reach performClick and the switch would never toggle.
        setClickable(true);
    }

    /**
     * 设置开、关两种背景和滑块的图片
     */
    public void setImageResource(int switchOnBkg, int switchOffBkg, int slipBtn) {
        mSwitchOnBkg = BitmapFactory.decodeResource(getResources(), switchOnBkg);
        mSwitchOffBkg = BitmapFactory.decodeResource(getResources(), switchOffBkg);
        mSlipBtn = BitmapFactory.decodeResource(getResources(), slipBtn);
        // The measured size depends on the new bitmap, so layout is redone before the redraw.
        requestLayout();
        invalidate();
    }

    public void setSwitchState(boolean switchOn) {
        mSwitchOn = switchOn;
        invalidate();
    }

    public boolean getSwitchState() {
        return mSwitchOn;
    }

    @Override
    public boolean performClick() {
        // 点击切换开关
        mSwitchOn = !mSwitchOn;
        invalidate();
        // The state is flipped before super runs, so an OnClickListener already sees the new
        // value.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSwitchOnBkg != null) {
            // 大小取背景图的大小
            setMeasuredDimension(mSwitchOnBkg.getWidth(), mSwitchOnBkg.getHeight());
        } else {
            // Before setImageResource is called there is no bitmap, so default measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSwitchOnBkg == null) {
            return;
        }
        Bitmap bkg = mSwitchOn ? mSwitchOnBkg : mSwitchOffBkg;
        canvas.drawBitmap(bkg, 0, 0, mPaint);
        // When on, the slider sits flush right: a 100-pixel background with a 40-pixel slider
        // gives left = 60.
        float left = mSwitchOn ? bkg.getWidth() - mSlipBtn.getWidth() : 0;
        canvas.drawBitmap(mSlipBtn, left, 0, mPaint);
    }
}
