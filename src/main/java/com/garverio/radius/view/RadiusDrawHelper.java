package com.garverio.radius.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.lorvalio.scan.access.R;

/**
 * Shape and check state of a radius view: the rounded-corner or circle path, the region that
 * takes touches, the border, and the checked flag with its listener.
 */
public class RadiusDrawHelper {

    /** An x,y radius pair per corner: top-left, top-right, bottom-right, bottom-left. */
    public float[] radii = new float[8];
    public Path clipPath = new Path();
    public Region bounds = new Region();
    public RectF layerBounds = new RectF();
    public int strokeWidth;
    public int strokeColor = Color.WHITE;
    public boolean roundAsCircle;
    public boolean clipBackground;
    public boolean checked;
    public OnCheckedChangeListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void init(Context context, AttributeSet attrs) {
        // Every radius view reads the RadiusFrameLayout attributes.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RadiusFrameLayout);
        float radius = ta.getDimension(R.styleable.RadiusFrameLayout_rv_radius, 0);
        // One rv_radius fills all eight values, giving four equal circular corners.
        for (int i = 0; i < radii.length; i++) {
            radii[i] = radius;
        }
        strokeWidth = ta.getDimensionPixelSize(R.styleable.RadiusFrameLayout_rv_strokeWidth, 0);
        strokeColor = ta.getColor(R.styleable.RadiusFrameLayout_rv_strokeColor, Color.WHITE);
        roundAsCircle = ta.getBoolean(R.styleable.RadiusFrameLayout_rv_roundAsCircle, false);
        clipBackground = ta.getBoolean(R.styleable.RadiusFrameLayout_rv_clipBackground, false);
        checked = ta.getBoolean(R.styleable.RadiusFrameLayout_rv_checked, false);
        // The TypedArray must be recycled once it has been read.
        ta.recycle();
    }

    public void onSizeChanged(View view, int w, int h) {
        // In view coordinates, covering the whole view including padding.
        layerBounds.set(0, 0, w, h);
        updateView(view);
    }

    /** Rebuilds the shape inside the view's padding, and the touch region from it. */
    public void updateView(View view) {
        // The shape stays inside the padding. For example, a 100x60 view with 10px padding gives
        // an 80x40 area.
        RectF area = new RectF(view.getPaddingLeft(), view.getPaddingTop(),
                layerBounds.width() - view.getPaddingRight(), layerBounds.height() - view.getPaddingBottom());
        clipPath.reset();
        if (roundAsCircle) {
            // For example, an 80x40 area gives a circle of radius 20 at its centre.
            float r = Math.min(area.width(), area.height()) / 2;
            clipPath.addCircle(area.centerX(), area.centerY(), r, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(area, radii, Path.Direction.CW);
        }
        // The touch region is clipped to the area; the int casts drop fractions.
        Region clip = new Region((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
        bounds.setPath(clipPath, clip);
    }

    /** Draws the border, then clears everything of the layer outside the shape. */
    public void drawBorder(Canvas canvas) {
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            // Half of a stroke lies outside the shape and is cleared below.
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setColor(strokeColor);
            canvas.drawPath(clipPath, paint);
        }
        // Rebuilt on each draw as the layer rectangle minus the shape.
        Path outside = new Path();
        outside.addRect(layerBounds, Path.Direction.CW);
        outside.op(clipPath, Path.Op.DIFFERENCE);
        paint.setStyle(Paint.Style.FILL);
        // CLEAR wipes those pixels of the current layer. On a canvas without its own layer, it
        // would also wipe what lies beneath.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(outside, paint);
        // Reset, so later draws with the shared paint are not clears.
        paint.setXfermode(null);
    }

    /** FrameLayout leaves the checked state out of its drawable state: the background gets it here. */
    public void onDrawableStateChanged(View view) {
        // Without a background there is no drawable to pass the state to.
        if (view.getBackground() == null) {
            return;
        }
        int[] state = view.getDrawableState();
        if (checked) {
            // For example, [enabled, pressed] becomes [enabled, pressed, state_checked]. It is a
            // copy, so the array from getDrawableState is left as is.
            int[] withChecked = new int[state.length + 1];
            System.arraycopy(state, 0, withChecked, 0, state.length);
            withChecked[state.length] = android.R.attr.state_checked;
            state = withChecked;
        }
        view.getBackground().setState(state);
    }
}
