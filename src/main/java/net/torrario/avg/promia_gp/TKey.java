/*
 * Turns touch input into one polled gesture status, three canvas-space points and a D-pad key
 * code. It receives GestureDetector callbacks and, through onTouchEvent, the raw events. Each
 * handler overwrites the shared fields, and the caller reads them with the getters and resets them
 * with clear and clearKeyCode. Flings become direction keys or, when short, center-key taps.
 * Flings that start in the edge strips reserved for hidden system bars are accepted only as short
 * taps.
 */
package net.torrario.avg.promia_gp;

import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class TKey extends GestureDetector.SimpleOnGestureListener {
    /**
     * Values reported by getStatus. The most recent handler that writes status decides which one
     * is seen.
     */
    public final static int S_None = 0;
    public final static int S_Down = 1;
    public final static int S_ShowPress = 2;
    public final static int S_LongPress = 3;
    public final static int S_SingleTap = 4;
    public final static int S_DoubleTap = 5;
    public final static int S_LongTap = 6;
    public final static int S_Fling = 7;
    public final static int S_Move = 8;
    public final static int S_LongMove = 9;

    private int status;
    private TPoint downPoint;
    private TPoint currentPoint;
    private TPoint upPoint;
    /**
     * Largest pointer count seen since construction or the last clear.
     */
    private int maxcount;
    private boolean longPress;
    private int keycode;
    private TScreenStatus tScreenStatus;

    private int safeAreaSize;
    private int statusBarSize, naviBarSize;

    public TKey(TScreenStatus a_t) {
        tScreenStatus = a_t;
        maxcount = 0;
        initialize();
    }

    /**
     * After a long press, a lift reports S_LongTap and a move reports S_LongMove. A move reports
     * S_Move instead if something else has already replaced the long-press status.
     */
    public void onTouchEvent(MotionEvent e) {
        int pointerCount;
        pointerCount = e.getPointerCount();
        if (maxcount < pointerCount) {
            maxcount = pointerCount;
        }
        if (longPress) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                upPoint = screenToCanvasPoint(e.getX(), e.getY());
                status = S_LongTap;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                currentPoint = screenToCanvasPoint(e.getX(), e.getY());
                if ((status == S_LongPress) || (status == S_LongMove)) {
                    status = S_LongMove;
                } else {
                    status = S_Move;
                }
            }
        } else {
            // The S_Fling and S_DoubleTap checks only apply if onFling or onDoubleTapEvent has
            // already handled this UP, so the order in which the caller feeds events matters.
            if ((e.getAction() == MotionEvent.ACTION_UP) && (status != S_Fling) && (status != S_DoubleTap)) {
                upPoint = screenToCanvasPoint(e.getX(), e.getY());
                status = S_SingleTap;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
            }
        }
    }

    /**
     * Starts a gesture: both points take the touch location, and the up point and long-press flag
     * are cleared. keycode and maxcount are left unchanged.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        downPoint = screenToCanvasPoint(e.getX(), e.getY());
        currentPoint = screenToCanvasPoint(e.getX(), e.getY());
        upPoint = null;
        longPress = false;
        status = S_Down;
        return super.onDown(e);
    }

    public void onShowPress(MotionEvent e) {
        status = S_ShowPress;
        super.onShowPress(e);
    }

    /**
     * Only S_ShowPress is promoted to S_SingleTap. A tap too quick for show-press keeps S_Down,
     * although the up point and center key are still set.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        upPoint = screenToCanvasPoint(e.getX(), e.getY());
        if (status == S_ShowPress) {
            status = S_SingleTap;
        }
        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return super.onSingleTapConfirmed(e);
    }

    /**
     * The flag sends the gesture's remaining raw events through the long-press branch of
     * onTouchEvent. upPoint holds the press location until the lift replaces it.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        upPoint = screenToCanvasPoint(e.getX(), e.getY());
        longPress = true;
        status = S_LongPress;
        super.onLongPress(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }

    /**
     * Acts only on the second tap's lift, so the matching raw UP is not turned into a single tap.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if(e.getAction() == MotionEvent.ACTION_UP) {
            upPoint = screenToCanvasPoint(e.getX(), e.getY());
            status = S_DoubleTap;
            keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        }
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        currentPoint = screenToCanvasPoint(e2.getX(), e2.getY());
        status = S_Move;

        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * dX and dY are absolute distances, and longLen is the larger of the two. With density 2, a
     * direction key needs at least 96 px on the main axis and under 96 px across, while under 40
     * px counts as a tap. For example, dX 120, dY 30 and a negative velocityX give LEFT. A swipe
     * over both thresholds keeps S_Fling and leaves keycode unchanged.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        status = S_Fling;

        float startX = e1.getX();
        float startY = e1.getY();
        float endX = e2.getX();
        float endY = e2.getY();
        float dX = endX >= startX ? endX - startX : startX - endX;
        float dY = endY >= startY ? endY - startY : startY - endY;
        float longLen = dX > dY ? dX : dY;

        if (isSafeArea((int) startX, (int) startY)) {
            if (longLen < (20 * tScreenStatus.density)) {
                status = S_Down;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
            }
        } else {
            if ((dX > dY) && (dX >= (48 * tScreenStatus.density)) && (dY < (48 * tScreenStatus.density))) {
                if(velocityX < 0) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                }
            } else if ((dY > dX) && (dY >= (48 * tScreenStatus.density)) && (dX < (48 * tScreenStatus.density))) {
                if(velocityY < 0) {
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                } else {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                }
            } else if (longLen < (20 * tScreenStatus.density)) {
                status = S_Down;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
            }
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Gesture state and pointer count are reset, but keycode and the long-press flag are not.
     */
    public void clear() {
        status = S_None;
        downPoint = null;
        currentPoint = null;
        upPoint = null;
        maxcount = 0;
    }

    public int getStatus() {
        return status;
    }

    public TPoint getDownPoint() {
        return downPoint;
    }

    public TPoint getCurrentPoint() {
        return currentPoint;
    }

    public TPoint getUpPoint() {
        return upPoint;
    }

    public int getMaxCount() {
        return maxcount;
    }

    public void setKeyCode(int a_code) {
        keycode = a_code;
    }

    public void clearKeyCode() {
        keycode = -1;
    }

    public int getKeyCode() {
        return keycode;
    }

    /**
     * Takes raw screen pixels. It applies only on API 19+ with the navigation bar hidden: the left
     * and right strips, the top status-bar strip and, on tablets, the bottom strip. In
     * multi-window mode the sizes are 0, so only points on the very edges match.
     */
    public boolean isSafeArea(int ax, int ay) {
        int x, y;
        x = ax;
        y = ay;

        if (Build.VERSION.SDK_INT >= 19) {
            if (tScreenStatus.navigationBarHide) {
                if (x <= safeAreaSize) return true;
                if (x >= tScreenStatus.screenWidth - safeAreaSize) return true;
                if (y <= statusBarSize) return true;
                if (TCanvas.isTablet(tScreenStatus.smallestScreenWidthDp)) {
                    if (y >= tScreenStatus.screenHeight - safeAreaSize) return true;
                }
            }
        }

        return false;
    }

    /**
     * Subtracts the canvas offset, divides by the magnification and truncates. For example, left
     * 40, magnification 2 and x 240 give 100. When the TCanvas device check at the branch holds,
     * barSize is also subtracted from y.
     */
    private TPoint screenToCanvasPoint(float ax, float ay) {
        float x, y;
        x = ax;
        y = ay;

        if (TCanvas.isKindle()) {
            return (new TPoint(
                    (int) ((x - tScreenStatus.left) / tScreenStatus.magnification),
                    (int) ((y - tScreenStatus.top - tScreenStatus.barSize) / tScreenStatus.magnification)));
        } else {
            return (new TPoint(
                    (int) ((x - tScreenStatus.left) / tScreenStatus.magnification),
                    (int) ((y - tScreenStatus.top) / tScreenStatus.magnification)));
        }
    }

    /**
     * Bar sizes are converted from dp to pixels, rounding by adding 0.5 and truncating, and chosen
     * by API level and tablet flag. The edge strip uses the larger size. For example, density 3 on
     * API 23+ gives 72 px and 144 px, so safeAreaSize is 144.
     */
    private void initialize() {
        safeAreaSize = 0;
        naviBarSize = 0;
        statusBarSize = 0;
        if (!tScreenStatus.multiWindow) {
            if (Build.VERSION.SDK_INT >= 23) {
                statusBarSize = ((int) (24.0f * tScreenStatus.density + 0.5f));
                naviBarSize = ((int) (48.0f * tScreenStatus.density + 0.5f));
            } else if (Build.VERSION.SDK_INT >= 13) {
                if (TCanvas.isTablet(tScreenStatus.smallestScreenWidthDp)) {
                    statusBarSize = ((int) (25.0f * tScreenStatus.density + 0.5f));
                    naviBarSize = ((int) (48.0f * tScreenStatus.density + 0.5f));
                } else {
                    statusBarSize = ((int) (25.0f * tScreenStatus.density + 0.5f));
                    naviBarSize = ((int) (42.0f * tScreenStatus.density + 0.5f));
                }
            } else {
                statusBarSize = ((int) (25.0f * tScreenStatus.density + 0.5f));
                naviBarSize = ((int) (42.0f * tScreenStatus.density + 0.5f));
            }

            if (statusBarSize < naviBarSize) {
                safeAreaSize = naviBarSize;
            } else {
                safeAreaSize = statusBarSize;
            }
        }
    }
}
