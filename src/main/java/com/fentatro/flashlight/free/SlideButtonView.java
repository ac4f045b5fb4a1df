/*
 * Vertical three-position switch drawn from a background bitmap and a slider bitmap scaled into
 * the view. A drag moves the slider vertically between the top and the bottom rest, vibrating once
 * on entering each zone near the top, middle or bottom. On release it snaps to top (on), centre
 * (middle) or bottom (off) and notifies the listener. The state field records the rest position,
 * so a size change keeps it.
 */
package com.fentatro.flashlight.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * 一个随手指滑动的让按钮切换状态的View
 */
public class SlideButtonView extends View {
    /**
     * 状态更改的事件监听器
     */
    public interface OnLightListener {
        void onStateOn();
        void onStateMiddle();
        void onStateOff();
    }

    /**
     * View的宽高
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * 保存各个点的坐标
     */
    private PointF downPoint = new PointF();
    private PointF upPoint = new PointF();

    /**
     * 背景和拉条的图片
     */
    private Bitmap backBitmap;
    private Bitmap sliderBitmap;

    /**
     * 背景的矩阵，拉条的矩阵，按下时保存的拉条矩阵
     */
    private Matrix backMatrix = new Matrix();
    private Matrix sliderMatrix = new Matrix();
    /**
     * The slider matrix captured at touch-down, which each move starts from.
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * 默认为状态链条的中间
     */
    private static final int STATE_MIDDLE = 1;
    /**
     * STATE_ON is the top rest, STATE_MIDDLE the centre and STATE_OFF the bottom; onSizeChanged
     * maps each to a slider offset.
     */
    private static final int STATE_ON = 2;
    private static final int STATE_OFF = 0;

    /**
     * 外观状态的切换的事件监听器
     */
    private OnLightListener lightListener;
    /**
     * 从底部刚进入振动
     */
    boolean vibrateAtBottom = false;
    /**
     * 滑动到中部刚进入振动
     */
    boolean vibrateAtMiddle = false;
    /**
     * 滑倒和顶部刚进入振动
     */
    boolean vibrateAtTop = false;

    int state;

    /**
     * Scratch array shared by setTranslate, limitX, limitY and snapToState; each getValues call
     * overwrites it, so values must be re-read after a matrix changes.
     */
    float[] matrixValues = new float[9];

    public SlideButtonView(Context context) {
        super(context);
        // Both bitmaps load here because onSizeChanged and onDraw read their sizes without checks.
        loadBitmaps();
        state = STATE_MIDDLE;
    }

    public SlideButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps();
        state = STATE_MIDDLE;
    }

    public void setLightListener(OnLightListener lightListener) {
        this.lightListener = lightListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.e("Test", "onSizeChanged");
        viewWidth = w;
        viewHeight = h;
        float scaleX = (float) viewWidth / backBitmap.getWidth();
        float scaleY = (float) viewHeight / backBitmap.getHeight();

        float sliderScaleX = (float) viewWidth / sliderBitmap.getWidth();
        // Dividing by 3 makes the slider one third of the view's height. For h = 900 it is 300
        // tall, and sliderOffsetY is (900 - 300) / 2 = 300, so the top sits at 0 for on, 300 for
        // middle and 600 for off.
        float sliderScaleY = (float) viewHeight / sliderBitmap.getHeight() / 3;

        float sliderOffsetY = (viewHeight - sliderBitmap.getHeight() * sliderScaleY) / 2;

        backMatrix.setScale(scaleX, scaleY);
        sliderMatrix.setScale(sliderScaleX, sliderScaleY);
        // A later size keeps the slider at its state's rest: top, centre or bottom.
        sliderMatrix.postTranslate(0, state == STATE_ON ? 0 : state == STATE_OFF ? 2 * sliderOffsetY : sliderOffsetY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true below keeps the rest of the gesture coming here; down only
                // records the start, move drags, and up snaps.
                savedMatrix.set(sliderMatrix);
                downPoint.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
                upPoint.set(event.getX(), event.getY());
                snapToState();
                break;

            case MotionEvent.ACTION_MOVE:
                setTranslate(event);
                break;
        }
        invalidate();

        return true;
    }

    /**
     * 设置拉条的平移
     */
    private void setTranslate(MotionEvent event) {
        // Starting from the saved matrix makes each move absolute from touch-down, so the limits
        // below see the slider where the drag began.
        sliderMatrix.set(savedMatrix);

        float dx = event.getX() - downPoint.x;
        float dy = event.getY() - downPoint.y;
        // The horizontal offset stays 0, so any nonzero dx becomes 0 and the slider moves only
        // vertically.
        dx = limitX(dx);
        dy = limitY(dy);

        sliderMatrix.postTranslate(dx, dy);
        sliderMatrix.getValues(matrixValues);

        // bottomTop is the slider's top at the bottom rest, and midTop is its top when centred.
        float bottomTop = viewHeight - matrixValues[Matrix.MSCALE_Y] * sliderBitmap.getHeight();
        float midTop = (viewHeight - matrixValues[Matrix.MSCALE_Y] * sliderBitmap.getHeight()) / 2;

        // The top zone is a top between 0 and 50 px, exclusive; moving past 50 re-arms it.
        if ((int) matrixValues[Matrix.MTRANS_Y] > 0 && (int) matrixValues[Matrix.MTRANS_Y] < 50 && vibrateAtTop) {
            vibrateAtTop = false;
            vibrate();
        }
        if ((int) matrixValues[Matrix.MTRANS_Y] > 50) {
            vibrateAtTop = true;
        }

        // The middle zone is within 50 px of midTop; leaving that band re-arms it. With h = 900
        // this is 250 to 350.
        if ((int) matrixValues[Matrix.MTRANS_Y] > (int) midTop - 50 && (int) matrixValues[Matrix.MTRANS_Y] < (int) midTop + 50 && vibrateAtMiddle) {
            vibrateAtMiddle = false;
            vibrate();
        }
        if ((int) matrixValues[Matrix.MTRANS_Y] > (int) midTop + 50 || (int) matrixValues[Matrix.MTRANS_Y] < (int) midTop - 50) {
            vibrateAtMiddle = true;
        }

        // The bottom zone is the 50 px just above bottomTop; moving above bottomTop - 50 re-arms
        // it.
        if ((int) matrixValues[Matrix.MTRANS_Y] > (int) bottomTop - 50 && (int) matrixValues[Matrix.MTRANS_Y] < (int) bottomTop && vibrateAtBottom) {
            vibrateAtBottom = false;
            vibrate();
        }
        if ((int) matrixValues[Matrix.MTRANS_Y] < (int) bottomTop - 50) {
            vibrateAtBottom = true;
        }
    }

    private float limitX(float dx) {
        sliderMatrix.getValues(matrixValues);

        // With the horizontal offset at 0, dx survives only when it is 0 too, so every other value
        // returns 0.
        dx = dx + matrixValues[Matrix.MTRANS_X] > 0 || dx + matrixValues[Matrix.MTRANS_X] < 0 ? 0 : dx;

        return dx;
    }

    private float limitY(float dy) {
        sliderMatrix.getValues(matrixValues);

        float bottomTop = viewHeight - matrixValues[Matrix.MSCALE_Y] * sliderBitmap.getHeight();

        // Clamps the top to the range 0 to bottomTop. With h = 900 and a saved top of 300, dy 400
        // becomes 300 (top 600), and dy -350 becomes -300 (top 0).
        dy = matrixValues[Matrix.MTRANS_Y] + dy >= bottomTop ? bottomTop - matrixValues[Matrix.MTRANS_Y] : dy;
        dy = matrixValues[Matrix.MTRANS_Y] + dy < 0 ? -matrixValues[Matrix.MTRANS_Y] : dy;

        return dy;
    }

    /**
     * 吸附到合适的位置
     */
    private void snapToState() {
        sliderMatrix.getValues(matrixValues);

        float ofsX = 0;
        float ofsY = 0;

        float bottomTop = viewHeight - matrixValues[Matrix.MSCALE_Y] * sliderBitmap.getHeight();
        float midTop = (viewHeight - matrixValues[Matrix.MSCALE_Y] * sliderBitmap.getHeight()) / 2;

        // viewHeight / 5 and viewHeight / 2 are integer divisions. For h = 900, a top below 180
        // snaps on to 0, one between 180 and 450 snaps to the middle at 300, and one above 450
        // snaps off at 600.
        if (matrixValues[Matrix.MTRANS_Y] < viewHeight / 5) {
            ofsX = 0;
            ofsY = -matrixValues[Matrix.MTRANS_Y];
            sliderMatrix.postTranslate(ofsX, ofsY);

            if (lightListener != null) {
                lightListener.onStateOn();
            }

            state = STATE_ON;
        }

        // matrixValues still holds the values read before any snap, and the ranges do not overlap,
        // so at most one branch runs per release.
        if (matrixValues[Matrix.MTRANS_Y] > viewHeight / 5 && matrixValues[Matrix.MTRANS_Y] < viewHeight / 2) {
            ofsX = 0;
            ofsY = midTop - matrixValues[Matrix.MTRANS_Y];
            sliderMatrix.postTranslate(ofsX, ofsY);

            if (lightListener != null) {
                lightListener.onStateMiddle();
            }

            state = STATE_MIDDLE;
        }

        if (matrixValues[Matrix.MTRANS_Y] > viewHeight / 2 && matrixValues[Matrix.MTRANS_Y] <= bottomTop) {
            ofsX = 0;
            ofsY = bottomTop - matrixValues[Matrix.MTRANS_Y];
            sliderMatrix.postTranslate(ofsX, ofsY);

            if (lightListener != null) {
                lightListener.onStateOff();
            }

            state = STATE_OFF;
        }

    }

    /**
     * 震动
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern means no delay, then a single 100 ms buzz; -1 means it does not repeat.
        vibrator.vibrate(new long[]{0, 100}, -1);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        //在canvas上贴上变换过的背景和拉条
        canvas.drawBitmap(backBitmap, backMatrix, paint);
        // The background is drawn first so the slider appears on top of it.
        canvas.drawBitmap(sliderBitmap, sliderMatrix, paint);
    }


    private void loadBitmaps() {
        backBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.kaiguan_backg);
        sliderBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.kaiguan);
    }
}
