/*
 * Draws an animated water-wave effect from three bitmap layers. Each layer is shown by two
 * ImageViews that share one bitmap, each with its own animation. switchAnim(true) makes the views
 * visible and decodes the bitmaps on a background thread. The decoded bitmaps go back to mHandler,
 * which applies them and starts the animations. switchAnim(false) cancels the animations, hides
 * the views and recycles the bitmaps. A generation counter lets late decode results be discarded.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.lps.cloud.sync.row.R;

public class WaterWaveView extends RelativeLayout {
    private Context mContext;
    private ImageView mW1;
    private ImageView mW11;
    private ImageView mW2;
    private ImageView mW22;
    private ImageView mW3;
    private ImageView mW33;
    private Animation animation1;
    private Animation animation11;
    private Animation animation2;
    private Animation animation22;
    private Animation animation3;
    private Animation animation33;
    private Bitmap mBmWave1;
    private Bitmap mBmWave2;
    private Bitmap mBmWave3;
    /**
     * Incremented on each show request; decode results carry the value current when they started,
     * so only the newest request's bitmaps are applied.
     */
    private int mDecodeGeneration;

    public WaterWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        View.inflate(context, R.layout.water_wave_view, this);
        initView();
        initAnim();
    }

    /**
     * Runs on the thread that created the view, so bitmap swaps and animation starts stay off the
     * decoding thread. Results are recycled when they are stale or when the view was hidden
     * meanwhile. For example, show (generation 1) then show again (generation 2): the first result
     * arrives with arg1 1, fails the check and is recycled. New bitmaps are set on the views
     * before the old ones are recycled, so no view is left holding a recycled bitmap.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap[] decoded = (Bitmap[]) msg.obj;
            if (msg.arg1 != mDecodeGeneration || mW1.getVisibility() != View.VISIBLE) {
                recycleAll(decoded);
                return;
            }
            Bitmap[] old = { mBmWave1, mBmWave2, mBmWave3 };
            mBmWave1 = decoded[0];
            mBmWave2 = decoded[1];
            mBmWave3 = decoded[2];
            setBitmap();
            recycleAll(old);
            startAnim();
        }
    };

    /**
     * Skips null and already recycled entries, so arrays with missing slots are accepted.
     */
    private static void recycleAll(Bitmap[] bitmaps) {
        for (Bitmap bm : bitmaps) {
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }
    }

    /**
     * Calls that would not change the state return early. That is a show while already animating
     * and visible, or a hide while not started and gone. Showing makes the views visible at once,
     * but the animations start only after the bitmaps arrive in mHandler.
     */
    public void switchAnim(boolean show) {
        if (animation1 == null) {
            initAnim();
        }
        if (show
                && animation1.hasStarted()
                && mW1.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!show
                && !animation1.hasStarted()
                && mW1.getVisibility() == View.GONE) {
            return;
        }
        if (show) {
            switchVisible(true);
            prepareAnim();
        } else {
            cancleAnim();
            clearBitmap();
        }
    }

    /**
     * The generation is captured before the thread starts, so a later request can invalidate this
     * decode before it finishes.
     */
    private void prepareAnim() {
        final int generation = ++mDecodeGeneration;
        new Thread() {
            public void run() {
                Message.obtain(mHandler, 0, generation, 0, initBitmap()).sendToTarget();
            };
        }.start();

    }

    private void setBitmap() {
        mW1.setImageBitmap(mBmWave1);
        mW11.setImageBitmap(mBmWave1);
        mW2.setImageBitmap(mBmWave2);
        mW22.setImageBitmap(mBmWave2);
        mW3.setImageBitmap(mBmWave3);
        mW33.setImageBitmap(mBmWave3);
    }

    /**
     * Each animation is reset before starting so a repeated show restarts it from the beginning.
     */
    private void startAnim() {
        animation1.reset();
        animation1.start();
        animation11.reset();
        animation11.start();
        
        animation2.reset();
        animation2.start();
        animation22.reset();
        animation22.start();

        animation3.reset();
        animation3.start();
        animation33.reset();
        animation33.start();
    }
    
    private void switchVisible(boolean show) {
        mW1.setVisibility(show ? View.VISIBLE : View.GONE);
        mW11.setVisibility(show ? View.VISIBLE : View.GONE);
        
        mW2.setVisibility(show ? View.VISIBLE : View.GONE);
        mW22.setVisibility(show ? View.VISIBLE : View.GONE);

        mW3.setVisibility(show ? View.VISIBLE : View.GONE);
        mW33.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    private void cancleAnim() {
        animation1.cancel();
        animation11.cancel();

        animation2.cancel();
        animation22.cancel();

        animation3.cancel();
        animation33.cancel();
    }

    private Bitmap[] initBitmap() {
        return new Bitmap[] {
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.water_wave_1),
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.water_wave_2),
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.water_wave_3) };
    }

    /**
     * Views are hidden and cleared of their images before the bitmaps are recycled, so nothing
     * draws a recycled bitmap. Fields are nulled so the next handler swap does not recycle them
     * again.
     */
    private void clearBitmap() {
        switchVisible(false);
        
        mW1.setImageBitmap(null);
        mW11.setImageBitmap(null);
        mW2.setImageBitmap(null);
        mW22.setImageBitmap(null);
        mW3.setImageBitmap(null);
        mW33.setImageBitmap(null);
        if (mBmWave1 != null && !mBmWave1.isRecycled()) {
            mBmWave1.recycle();
            mBmWave1 = null;
        }
        if (mBmWave2 != null && !mBmWave2.isRecycled()) {
            mBmWave2.recycle();
            mBmWave2 = null;
        }
        if (mBmWave3 != null && !mBmWave3.isRecycled()) {
            mBmWave3.recycle();
            mBmWave3 = null;
        }
    }

    private void initView() {
        mW1 = (ImageView) findViewById(R.id.water_wave_1);
        mW11 = (ImageView) findViewById(R.id.water_wave_1_1);

        mW2 = (ImageView) findViewById(R.id.water_wave_2);
        mW22 = (ImageView) findViewById(R.id.water_wave_2_2);

        mW3 = (ImageView) findViewById(R.id.water_wave_3);
        mW33 = (ImageView) findViewById(R.id.water_wave_3_3);
    }

    /**
     * Each animation is attached to its view here; startAnim and cancleAnim then only act on these
     * stored instances.
     */
    private void initAnim() {
        animation1 = AnimationUtils.loadAnimation(mContext, R.anim.water_wave_1);
        mW1.setAnimation(animation1);
        animation11 = AnimationUtils.loadAnimation(mContext, R.anim.water_wave_1_1);
        mW11.setAnimation(animation11);
        
        animation2 = AnimationUtils.loadAnimation(mContext, R.anim.water_wave_2);
        mW2.setAnimation(animation2);
        animation22 = AnimationUtils.loadAnimation(mContext, R.anim.water_wave_2_2);
        mW22.setAnimation(animation22);

        animation3 = AnimationUtils.loadAnimation(mContext, R.anim.water_wave_3);
        mW3.setAnimation(animation3);
        animation33 = AnimationUtils.loadAnimation(mContext, R.anim.water_wave_3_3);
        mW33.setAnimation(animation33);
    }
}
