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
        /**
         * Top position is on, centre is middle, bottom is off.
         */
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
    private Matrix savedMatrix = new Matrix();

    /**
     * 默认为状态链条的中间
     */
    private static final int STATE_MIDDLE = 1;
    private static final int STATE_ON = 2;
    private static final int STATE_OFF = 0;

    /**
     * 外观状态的切换的事件监听器
     */
    private OnLightListener lightListener;
    /**
     * 从底部刚进入振动
     */
    boolean bottomVibrated = false;
    /**
     * 滑动到中部刚进入振动
     */
    boolean middleVibrated = false;
    /**
     * 滑倒和顶部刚进入振动
     */
    boolean topVibrated = false;

    int state;

    float[] matrixValues = new float[9];

    public SlideButtonView(Context context) {
        super(context);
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
        // The background is stretched to fill the view. The slider is stretched to full width and
        // a third of the height, then centred. Example: a 300 px view with a 50 px slider bitmap
        // gives scaleY 300/50/3 = 2, a 100 px slider, and offset (300-100)/2 = 100.
        float scaleX = (float) viewWidth / backBitmap.getWidth();
        float scaleY = (float) viewHeight / backBitmap.getHeight();

        float sliderScaleX = (float) viewWidth / sliderBitmap.getWidth();
        float sliderScaleY = (float) viewHeight / (float) sliderBitmap.getHeight() / 3;

        float sliderOffsetY = (viewHeight - sliderBitmap.getHeight() * sliderScaleY) / 2;
        float sliderShiftY = sliderOffsetY - matrixValues[5];

        backMatrix.setScale(scaleX, scaleY);
        sliderMatrix.setScale(sliderScaleX, sliderScaleY);
        // A later size keeps the slider at its state's rest: top, centre or bottom.
        sliderMatrix.postTranslate(0, state == STATE_ON ? 0 : state == STATE_OFF ? 2 * sliderOffsetY : sliderOffsetY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Moves are applied relative to the matrix at press time, not added up per event.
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

        // Consumes every event so that move and up keep arriving.
        return true;
    }

    /**
     * 设置拉条的平移
     */
    private void setTranslate(MotionEvent event) {
        // Resetting to the press-time matrix first matters. limitX and limitY read sliderMatrix,
        // so their clamps apply to the press position.
        sliderMatrix.set(savedMatrix);

        float dx = event.getX() - downPoint.x;
        float dy = event.getY() - downPoint.y;
        dx = limitX(dx);
        dy = limitY(dy);

        sliderMatrix.postTranslate(dx, dy);
        sliderMatrix.getValues(matrixValues);

        // matrixValues[4] is scale Y and [5] is translate Y. bottomTop is the slider's top at the
        // bottom rest, and midTop is its top when centred.
        float bottomTop = viewHeight - matrixValues[4] * sliderBitmap.getHeight();
        float midTop = (viewHeight - matrixValues[4] * sliderBitmap.getHeight()) / 2;

        // Each 50 px zone vibrates once on entry. Its flag is re-armed only after the slider
        // leaves the zone. The flags start false, so the zone where a drag begins does not
        // vibrate.
        if ((int)matrixValues[5] > 0 && (int)matrixValues[5] < 50 && topVibrated) {
            topVibrated = false;
            vibrate();
        }
        if ((int)matrixValues[5] > 50) {
            topVibrated = true;
        }

        if ((int) matrixValues[5] > (int)midTop - 50 && (int) matrixValues[5] < (int)midTop + 50 && middleVibrated) {
            middleVibrated = false;
            vibrate();
        }
        if ((int)matrixValues[5] > (int)midTop + 50 || (int)matrixValues[5] < (int)midTop - 50) {
            middleVibrated = true;
        }

        if ((int) matrixValues[5] > (int)bottomTop - 50 && (int) matrixValues[5] < (int)bottomTop && bottomVibrated) {
            bottomVibrated = false;
            vibrate();
        }
        if ((int)matrixValues[5] < (int)bottomTop - 50) {
            bottomVibrated = true;
        }
    }

    private float limitX(float dx) {
        sliderMatrix.getValues(matrixValues);

        // Any move that leaves translate X non-zero is dropped, which keeps the slider in its
        // column.
        dx = dx + matrixValues[2] > 0 || dx + matrixValues[2] < 0 ? 0 : dx;

        return dx;
    }

    private float limitY(float dy) {
        sliderMatrix.getValues(matrixValues);

        float top = viewHeight - matrixValues[4] * sliderBitmap.getHeight();

        // Keeps the slider's top within 0 and the bottom rest position.
        dy = matrixValues[5] + dy >= top ? top - matrixValues[5] : dy;
        dy = matrixValues[5] + dy < 0 ? -matrixValues[5] : dy;

        return dy;
    }

    /**
     * 吸附到合适的位置
     */
    private void snapToState() {
        sliderMatrix.getValues(matrixValues);

        float ofsX = 0;
        float ofsY = 0;

        float bottomMargin = sliderBitmap.getHeight() * matrixValues[4] / 2;

        float bottomTop = viewHeight - matrixValues[4] * sliderBitmap.getHeight();
        float midTop = (viewHeight - matrixValues[4] * sliderBitmap.getHeight()) / 2;

        // The thresholds use integer division. For a 300 px view, Y below 60 snaps on, 60 to 150
        // snaps middle, and above 150 snaps off. Exactly 60 or 150 matches no branch and the
        // slider stays put. All tests read values captured before any translate, so at most one
        // branch fires.
        if (matrixValues[5] < viewHeight / 5) {
            ofsX = 0;
            ofsY = -matrixValues[5];
            sliderMatrix.postTranslate(ofsX, ofsY);

            if (lightListener != null) {
                lightListener.onStateOn();
            }

            state = STATE_ON;
        }

        if (matrixValues[5] > viewHeight / 5 && matrixValues[5] < viewHeight / 2) {
            ofsX = 0;
            ofsY = midTop - matrixValues[5];
            sliderMatrix.postTranslate(ofsX, ofsY);

            if (lightListener != null) {
                lightListener.onStateMiddle();
            }

            state = STATE_MIDDLE;
        }

        if (matrixValues[5] > viewHeight / 2 && matrixValues[5] <= bottomTop) {
            ofsX = 0;
            ofsY = bottomTop - matrixValues[5];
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
        // Pattern 0 ms delay then 100 ms on; -1 means no repeat. Needs the VIBRATE permission.
        vibrator.vibrate(new long[]{0, 100}, -1);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        //在canvas上贴上变换过的背景和拉条
        canvas.drawBitmap(backBitmap, backMatrix, paint);
        canvas.drawBitmap(sliderBitmap, sliderMatrix, paint);
    }


    private void loadBitmaps() {
        // Decoded in the constructor because onSizeChanged divides by these bitmaps' sizes.
        backBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.kaiguan_backg);
        sliderBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.kaiguan);
    }
}
