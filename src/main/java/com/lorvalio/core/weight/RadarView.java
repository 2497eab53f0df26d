/*
 * Draws a radar widget: five stroked rings and a filled disc painted with a sweep gradient that
 * turns around the center. A runnable posted from the constructor reposts itself every 60 ms. Each
 * step adds 5 degrees to a shared rotation matrix and invalidates, so onDraw repaints the disc at
 * the new angle. onSizeChanged sets the square side and builds the gradient. The loop ends on
 * detach or stop(), and start() restarts it.
 */
package com.lorvalio.core.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.lorvalio.core.R;

public class RadarView extends View {
    //圆半径与宽度的比例
    private static final float[] circleRatios = new float[]{.5f / 6.5f, 1f / 6.5f, 1.5f / 6.5f, 2f / 6.5f, 2.5f / 6.5f, 3f / 6.5f};

    //圆画笔
    private Paint circlePaint;
    //扫描色块画笔
    private Paint scanPaint;
    //圆画笔颜色
    @ColorInt
    private int circleColor;
    //    渐变扫描的颜色
    @ColorInt
    private int scanColor;

    private int width;
    private int height;

    private Shader sweepShader;
    private Matrix rotateMatrix = new Matrix();
    private int angle;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();

        // scanRunnable is set by a field initializer, which runs before this constructor body, so
        // it is non-null here and the sweep starts without a start() call.
        post(scanRunnable);
    }

    public void setCircleColor(@ColorInt int circleColor) {
        this.circleColor = circleColor;
        circlePaint.setColor(circleColor);
        invalidate();
    }

    public void setScanColor(@ColorInt int scanColor) {
        this.scanColor = scanColor;
        // Before the first layout width is 0, so the gradient is not built here; onSizeChanged
        // builds it later from the stored scanColor.
        if (width > 0) {
            sweepShader = new SweepGradient(width / 2, height / 2, new int[]{0, scanColor}, null);
        }
        invalidate();
    }

    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            advanceRotation();
            // Reposting itself forms the loop: 5 degrees every 60 ms, so one full turn takes 72
            // steps, about 4.3 s.
            postDelayed(scanRunnable, 60);
        }
    };

    private void advanceRotation() {
        angle = (angle + 5) % 360;
        // postRotate composes onto the existing matrix, so the rotation accumulates across steps,
        // pivoting on the square's center.
        rotateMatrix.postRotate(5, width / 2, height / 2);
        invalidate();
    }

    private void initPaints() {
        circleColor = ContextCompat.getColor(getContext(), R.color.scan_circle_color);
        scanColor = ContextCompat.getColor(getContext(), R.color.scan_color);

        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(2);
        circlePaint.setStyle(Paint.Style.STROKE);

        scanPaint = new Paint();
        scanPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
//        取小值，防止将整个界面覆盖
        width = height = Math.min(w, h);
        // Color 0 is transparent, and null positions spread the two colors evenly, so the disc
        // fades from clear to scanColor over one turn.
        sweepShader = new SweepGradient(width / 2, height / 2, new int[]{0, scanColor}, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 宽高都按宽度规格测量，保持正方形
        int w = measureSize(widthMeasureSpec);
        int h = measureSize(widthMeasureSpec);

        setMeasuredDimension(w, h);
    }


    //测量具体宽高
    private int measureSize(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Fallback side in pixels, capped by the parent's limit under AT_MOST; for example, a 200
        // px limit yields 200.
        int defaultSize = 300;
        int result;
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        } else {
            result = defaultSize;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCircles(canvas);
        drawScan(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
//        停止扫描
        removeCallbacks(scanRunnable);
    }

    private void drawCircles(Canvas canvas) {
//        画圆
        for (int i = 0; i < circleRatios.length; i++) {
            // Index 0 is skipped, so only five rings, from ratio 1/6.5 outward, are stroked.
            if (i > 0) {
                canvas.drawCircle(width / 2, height / 2, width * circleRatios[i], circlePaint);
            }
        }
    }

    private void drawScan(Canvas canvas) {
        canvas.save();
//        设置渐变扫描的区域--设置渐变效果，SweepGradient需要自己提前计算好
        scanPaint.setShader(sweepShader);
//        根据矩阵进行旋转
        canvas.concat(rotateMatrix);
//        把扫描的区域画到画布上
        canvas.drawCircle(width / 2, height / 2, width * circleRatios[4], scanPaint);
        canvas.restore();
    }

    public void start() {
        // The constructor already posted the sweep; removing it first keeps a single chain.
        removeCallbacks(scanRunnable);
        post(scanRunnable);
    }

    public void stop() {
        // Only the pending step is removed; the matrix keeps its rotation, so a later start()
        // resumes from the same angle.
        removeCallbacks(scanRunnable);
    }
}
