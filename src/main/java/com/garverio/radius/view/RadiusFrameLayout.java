/*
 * A FrameLayout that draws its children inside rounded corners or a circle, with an optional
 * border, can clip its own background to that shape, and works as a Checkable view. All shape,
 * stroke, check and listener state lives in one RadiusDrawHelper. Each setter writes into the
 * helper and then calls invalidate, which has the helper update from the view before the redraw is
 * requested. The size, draw, touch and drawable-state overrides all read the helper's fields, so
 * the helper must stay in step with the view's size.
 */
package com.garverio.radius.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class RadiusFrameLayout extends FrameLayout implements Checkable {

    /**
     * Created with the view and never reassigned; every method below reads or writes its fields
     * directly rather than keeping copies.
     */
    private RadiusDrawHelper drawHelper = new RadiusDrawHelper();

    public RadiusFrameLayout(Context context) {
        this(context, null);
    }

    public RadiusFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here with null attributes and a zero style, so the helper
     * always reads its attributes once the superclass constructor has finished.
     */
    public RadiusFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        drawHelper.init(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passes the new size to the helper, whose layerBounds, clipPath and bounds are then used
        // by drawing and touch handling.
        drawHelper.onSizeChanged(this, w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw into an offscreen layer, so whatever drawBorder paints combines with their
        // pixels before restore composites the layer back; the border is drawn after the children
        // so it sits on top of them.
        canvas.saveLayer(drawHelper.layerBounds, null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        drawHelper.drawBorder(canvas);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip is set before super.draw so the background, and everything draw paints, stays
        // inside clipPath; save and restore keep the clip from leaking into later drawing on this
        // canvas.
        if (drawHelper.clipBackground) {
            canvas.save();
            canvas.clipPath(drawHelper.clipPath);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // A down event outside the helper's bounds returns false, so neither this view nor its
        // children take the gesture; coordinates are truncated to ints, so 10.7 is tested as 10.
        if (action == MotionEvent.ACTION_DOWN
                && !drawHelper.bounds.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        // Cancel clears the pressed state first, because no up event will arrive to end the press.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            refreshDrawableState();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
            refreshDrawableState();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 设置剪裁背景为圆角形状，范围包括背景色、背景图
     */
    public void setClipBackground(boolean clip) {
        drawHelper.clipBackground = clip;
        invalidate();
    }

    /**
     * 设置为圆形或矩形圆角
     */
    public void setRoundAsCircle(boolean roundAsCircle) {
        drawHelper.roundAsCircle = roundAsCircle;
        invalidate();
    }

    /**
     * 设置矩形圆角
     */
    public void setRadius(int radius) {
        // Writes every slot, so every corner gets the same value on both axes.
        for (int i = 0; i < drawHelper.radii.length; i++) {
            drawHelper.radii[i] = radius;
        }
        invalidate();
    }

    /**
     * 设置矩形左上角圆角
     */
    public void setTopLeftRadius(int radius) {
        // radii holds two values per corner in the order top-left, top-right, bottom-right,
        // bottom-left, so indices 0-1, 2-3, 4-5 and 6-7; each corner setter writes both values of
        // its pair.
        drawHelper.radii[0] = drawHelper.radii[1] = radius;
        invalidate();
    }

    /**
     * 设置矩形右上角圆角
     */
    public void setTopRightRadius(int radius) {
        drawHelper.radii[2] = drawHelper.radii[3] = radius;
        invalidate();
    }

    /**
     * 设置矩形左下角圆角
     */
    public void setBottomLeftRadius(int radius) {
        drawHelper.radii[6] = drawHelper.radii[7] = radius;
        invalidate();
    }

    /**
     * 设置矩形右下角圆角
     */
    public void setBottomRightRadius(int radius) {
        drawHelper.radii[4] = drawHelper.radii[5] = radius;
        invalidate();
    }

    /**
     * 设置矩形边框线宽度
     */
    public void setStrokeWidth(int width) {
        drawHelper.strokeWidth = width;
        invalidate();
    }

    /**
     * 设置矩形边框线颜色
     */
    public void setStrokeColor(int color) {
        drawHelper.strokeColor = color;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Field initializers run only after the superclass constructor returns, so an invalidate
        // made from inside super(...) finds drawHelper still null.
        if (drawHelper != null) {
            drawHelper.updateView(this);
        }
        super.invalidate();
    }

    public float getTopLeftRadius() {
        // Returns the first value of the corner's pair; it equals the second only when set through
        // these setters.
        return drawHelper.radii[0];
    }

    public float getTopRightRadius() {
        return drawHelper.radii[2];
    }

    public float getBottomLeftRadius() {
        return drawHelper.radii[6];
    }

    public float getBottomRightRadius() {
        return drawHelper.radii[4];
    }

    public int getStrokeWidth() {
        return drawHelper.strokeWidth;
    }

    public int getStrokeColor() {
        return drawHelper.strokeColor;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        drawHelper.onDrawableStateChanged(this);
    }

    @Override
    public void setChecked(boolean checked) {
        // Nothing happens unless the value changes, so repeated calls with the same state neither
        // refresh drawable state nor notify the listener.
        if (drawHelper.checked != checked) {
            drawHelper.checked = checked;
            refreshDrawableState();
            if (drawHelper.listener != null) {
                drawHelper.listener.onCheckedChanged(this, drawHelper.checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return drawHelper.checked;
    }

    @Override
    public void toggle() {
        setChecked(!drawHelper.checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        // Passing null stops notifications.
        drawHelper.listener = onCheckedChangeListener;
    }
}
