/*
 * Drives a simulated 0–100 progress value that advances on its own and speeds up to catch a real
 * value fed in from outside. start() spawns a worker thread that calls stepAndAdjustSpeed, clamps
 * near the end, reports to the listener, then sleeps on waiter for stepInterval ms.
 * setRealProgress, resume and stop notify waiter to cut that sleep short. At 100 the thread exits
 * and notifies finishBarrier, which waitingForFinish waits on.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.util.Log;

public class SmoothProgress {
    /**
     * 进度回调
     *
     */
    public interface ProxyListener {
        public void onProgress(int progress, int max);
    }

    private int realProgress = 0; // 真实进度
    private int virtualProgress = 0; // 虚拟进度
    private ProxyListener progressListener;

    private static final int MAX_PROGRESS = 100; // 最大进度
    private static final int DEF_INTERVAL = 1000; // 模拟进度的默认基准间隔ms
    private static final int CATCHUP_INTERVAL = 1000; // 赶进度的时间：跟随实际进度前进的时间ms
    private static final int SPEED_ADJUST_GAP = 5; // 判断距离调整速度等级的Gap
    private static final float INTERVAL_RATE = 1.3f; // 相邻两个速度调整等级的间隔计算系数
    private int gapDistance = 0; // 虚拟进度与真实进度之间的距离等级: 每相隔SPEED_ADJUST_GAP距离增加1级
    private int intervalBase = DEF_INTERVAL; // 间隔基准值
    private int stepInterval = intervalBase; // 步进间隔
    private int catchUpTimeLeft = 0; // 赶进度剩余的时间ms
    /**
     * Gap captured when a catch-up window opens; each step in that window advances by a share of
     * it.
     */
    private int lastRealGap = 0; // 上一次与真实进度的差值

    private ProgressUpdateThread progressUpdate; // 进度虚拟更新线程
    /**
     * Sleep monitor for the worker; notifying it ends the current step delay early.
     */
    private Object waiter = new Object();
    private Object finishBarrier = new Object();

    public SmoothProgress(ProxyListener listener) {
        progressListener = listener;
    }

    public synchronized void start() {
        progressUpdate = new ProgressUpdateThread();
        progressUpdate.start();
    }

    /**
     * Forces real progress to 100, then waits at most three 500 ms rounds for the virtual value to
     * reach 100, returning as soon as it does.
     */
    public void waitingForFinish() {
        setRealProgress(MAX_PROGRESS);
        int retryCount = 3;
        synchronized (finishBarrier) {
            while (retryCount-- > 0) {
                try {
                    if (virtualProgress < MAX_PROGRESS) {
                        finishBarrier.wait(500);
                        continue;
                    }
                } catch (InterruptedException e) {
                }
                return;
            }
        }
    }

    /**
     * Must follow start(), since stop, pause and resume act on the thread it creates.
     */
    public synchronized void stop() {
        progressUpdate.stopRunning();
        progressUpdate = null;
    }

    public synchronized void pause() {
        progressUpdate.pause();
    }

    public synchronized void resume() {
        progressUpdate.resumeRunning();
    }

    /**
     * 迈一步，并适当调整步进速度
     */
    private synchronized void stepAndAdjustSpeed() {
        if (realProgress > virtualProgress) {
            // 步进调整：真实进度领先时，在规定CATCHUP_INTERVAL时间内尽量赶上
            if (catchUpTimeLeft <= stepInterval - 1) {
                // A new 1000 ms window opens once the remaining time can no longer cover a step;
                // gaps under 10 get 1000/gap ms steps, e.g. gap 4 gives 250 ms.
                catchUpTimeLeft = CATCHUP_INTERVAL;
            	lastRealGap = realProgress - virtualProgress;
                if (lastRealGap < CATCHUP_INTERVAL / 100) {
                    stepInterval = CATCHUP_INTERVAL / lastRealGap;
                } else {
                    stepInterval = 100;
                }
            }
            
            if (catchUpTimeLeft > stepInterval - 1) {
                // Per-step share of the gap: gap 4 with 250 ms steps adds 4/(1+1000/251) = 4/4 =
                // 1; gap 20 with 100 ms steps adds 20/(1+9) = 2.
                virtualProgress += lastRealGap / (1 + (CATCHUP_INTERVAL / (stepInterval + 1)));
            } else {
                virtualProgress++;
            }
            
            catchUpTimeLeft -= stepInterval;
        } else if (virtualProgress >= realProgress){ // 虚拟进度不小于实际进度时
            virtualProgress++;
            int gap = virtualProgress - realProgress;
            // Beyond 30 the base interval grows by a factor of 1.1 every 5 points: at 45 it is
            // 1000*1.1^3 = 1331 ms.
            if (virtualProgress > 30) {
                // 步进调整：虚拟进度超过30后，每SPEED_ADJUST_GAP个进度增大一次间隔基准值
                intervalBase = (int) (DEF_INTERVAL * Math.pow(1.1f, (virtualProgress - 30) / SPEED_ADJUST_GAP));
            }
            
            // The level rises by one per 5 points of lead, and stepInterval is recomputed only
            // when the level changes, e.g. lead 0 at base 1000 gives 1000*1.3 = 1300 ms.
            int distance = 1 + gap / SPEED_ADJUST_GAP; // 计算距离等级
            if (distance != gapDistance) {
                gapDistance = distance;
                // 这里确定此状态时的固定最大间隔，减少后面频繁计算
                stepInterval = (int) (intervalBase * Math.pow(INTERVAL_RATE, gapDistance));
            }
        }
    }

    /**
     * 设置服务器的真实进度
     */
    public synchronized void setRealProgress(int progress) {
        // Lower or equal values are ignored, so real progress never goes back; the worker is woken
        // only when real now leads.
        if (progress > realProgress) {
            realProgress = progress;
            if (realProgress > virtualProgress) {
                synchronized (waiter) {
                    waiter.notify();
                }
            }
        }
    }

    /**
     * 通知虚拟进度
     */
    private void notifyProgress() {
        Log.d("---", "virtual:" + virtualProgress + " real：" + realProgress + " catchupTimeLeft:"
                + catchUpTimeLeft);
        if (progressListener != null) {
            progressListener.onProgress(virtualProgress, MAX_PROGRESS);
        }
    }

    class ProgressUpdateThread extends Thread {
        boolean isPaused = false;
        boolean isRunning = true;

        @Override
        public void run() {
            while (isRunning) {
                if (!isPaused) {
                    stepAndAdjustSpeed(); // 迈一步
                    // Near the end the virtual value snaps to real when real leads, or holds at 98
                    // while it is ahead of real.
                    if (realProgress >= virtualProgress && virtualProgress >= 98) {
                        // 真实进度不小于虚拟进度时：若虚拟进度到了98时，直接赶进度到真实进度，到100时会被跳出
                        virtualProgress = realProgress;
                    } else if (virtualProgress > realProgress && virtualProgress > 98) {
                        // 虚拟进度大于真实进度时，若虚拟进度超过98，维持在98
                        virtualProgress = virtualProgress > 98 ? 98 : virtualProgress;
                    }
                    
                    notifyProgress(); // 更新进度
                    
                    // Reaching 100 ends the loop and falls through to the finishBarrier notify.
                    if(virtualProgress >= MAX_PROGRESS) break;
                }

                synchronized (waiter) {
                    try {
                        // The timed wait serves as the step delay; an interrupt is ignored and the
                        // loop just continues.
                        waiter.wait(stepInterval);
                    } catch (InterruptedException e) {
                    }
                }
            }
            synchronized (finishBarrier) {
                finishBarrier.notify();
            }
        }

        public synchronized void stopRunning() {
            isRunning = false;
            synchronized (waiter) {
                waiter.notify();
            }
        }

        public synchronized void pause() {
            isPaused = true;
        }

        public synchronized void resumeRunning() {
            isPaused = false;
            synchronized (waiter) {
                waiter.notify();
            }
        }
    }

}
