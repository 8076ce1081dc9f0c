/*
 * Manages one numbered image layer. It holds the bitmap and its drawable, while the layer's
 * persistent attributes (file name, fill color, position, alpha, scale, visibility, centering,
 * priority) live in avg.localdata.image[index], so reloadImage can rebuild the bitmap from them. A
 * layer is filled from storage with loadImage or with a solid color with loadImageColor, and
 * render draws it on each call. setMove starts a timed slide, with an optional fade: the stored
 * attributes take the end values at once, and render interpolates from the start values kept here
 * until the end time.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

public class TImage {
    private Avg avg;
    private int index;

    private BitmapDrawable drawable;
    private Bitmap image;
    private int x, y;
    private int color;

    /**
     * Animation state set by setMove: the s fields hold start values, the t fields hold targets,
     * and stime and ttime bound the uptime window in milliseconds. They are read only while move
     * is true.
     */
    private boolean move;
    private int alpha, salpha, talpha;
    private int tx, ty;
    private int sx, sy;
    private int szoom, tzoom;
    private long ttime, stime;

    public TImage(Context context, int a_index) {
        avg = (Avg)context;
        index = a_index;
        initialize(index);
    }

    /**
     * Resets this slot's stored attributes to no file, color 0, hidden, at 0,0, alpha 255 and
     * scale 100, and cancels any animation.
     */
    private void initialize(int index) {
        // The previous bitmap is recycled, as on every other replacement.
        if (image != null) {
            image.recycle();
        }
        image = null;
        drawable = null;
        x = y = 0;
        avg.localdata.image[index].setFileName(null);
        avg.localdata.image[index].setColor(0);
        avg.localdata.image[index].setVisible(false);
        avg.localdata.image[index].setXY(x, y);
        avg.localdata.image[index].setAlpha(255);
        avg.localdata.image[index].setScale(100);
        move = false;
    }

    public void setVisible(boolean a_visible) {
        avg.localdata.image[index].setVisible(a_visible);
    }

    /**
     * loadImage resets alpha to 255 and scale to 100, so both are read first and written back.
     * With no file name, color 0 means nothing was set. A failed loadImage records color -1, which
     * is nonzero, so here the layer is refilled with that color and the file is not retried.
     */
    public void reloadImage() {
        String fileName;
        fileName = avg.localdata.image[index].getFileName();
        if (fileName != null) {
            int alpha = avg.localdata.image[index].getAlpha();
            int scale = avg.localdata.image[index].getScale();

            loadImage(fileName);

            avg.localdata.image[index].setAlpha(alpha);
            avg.localdata.image[index].setScale(scale);

        } else {
            int color = avg.localdata.image[index].getColor();
            if (color != 0) {
                loadImageColor(color);
            }
        }
    }

    /**
     * Always returns true and always makes the layer visible, even when the file could not be
     * read; in that case loadImageSub has already put a white placeholder in place.
     */
    public boolean loadImage(String a_imageName) {
        if (loadImageSub(a_imageName) == true) {
            avg.localdata.image[index].setFileName(a_imageName);
            avg.localdata.image[index].setColor(0);
            avg.localdata.image[index].setAlpha(255);
            avg.localdata.image[index].setScale(100);
        } else {
            avg.localdata.image[index].setFileName(null);
            avg.localdata.image[index].setColor(-1);
        }
        avg.localdata.image[index].setVisible(true);

        return true;
    }

    public boolean loadImageColor(int color) {
        avg.localdata.image[index].setFileName(null);
        avg.localdata.image[index].setColor(color);
        avg.localdata.image[index].setVisible(true);

        // The bitmap is reused only when it already has the canvas size and ARGB_4444, so repeated
        // color fills need no new allocation. Any other bitmap is recycled and replaced.
        if (image != null) {
            if ((image.getWidth() == avg.tScreenStatus.canvasWidth)
                    && (image.getHeight() == avg.tScreenStatus.canvasHeight)
                    && (image.getConfig() == Bitmap.Config.ARGB_4444)) {
                image.eraseColor(color);
                return true;
            } else {
                image.recycle();
                image = null;
                drawable = null;
            }
        }

        image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth,
                avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
        image.eraseColor(color);
        drawable = new BitmapDrawable(image);
        return true;
    }

    /**
     * Returns false when storage yields no bitmap. A canvas-sized white bitmap is then used, so
     * render and getWidth still have something to work on.
     */
    public boolean loadImageSub(String a_imageName) {
        boolean ret = true;
        if (image != null) {
            image.recycle();
            image = null;
            drawable = null;
        }
        image = avg.tstorage.loadImage(a_imageName);
        if (image == null) {
            image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth,
                    avg.tScreenStatus.canvasHeight,
                    Bitmap.Config.ARGB_4444);
            image.eraseColor(Color.WHITE);
            ret = false;
        }

        drawable = new BitmapDrawable(image);

        return ret;
    }

    public void destroyImage() {
        initialize(index);
    }

    public void render(Canvas a_canvas) {
        if (avg.localdata.image[index].getVisible() == false) {return;}
        if (image == null) {return;}

        int x1 = 0, y1 = 0;
        int x2, y2;
        long currentTime;
        int width, height;
        width = image.getWidth();
        height = image.getHeight();

        int alpha = 0;
        if (move) {
            currentTime = SystemClock.uptimeMillis();
            // Linear interpolation by elapsed time. For example, sx 0, tx 100, stime 1000, ttime
            // 1500 and now 1250 give 0 + 100*250/500 = 50. Once the end time is reached, move
            // clears and the stored target values are used. A zero duration takes this path on the
            // first render, so there is no division by zero.
            if (currentTime < ttime)  {
                // interpolation uses integer (long) division
                x1 = (int)(sx + (long)(tx - sx) * (currentTime - stime) / (ttime - stime) + 0.5);
                y1 = (int)(sy + (long)(ty - sy) * (currentTime - stime) / (ttime - stime) + 0.5);
                alpha = (int)(salpha + (long)(talpha - salpha) * (currentTime - stime) / (ttime - stime) + 0.5);
            } else {
                move = false;
            }
        }
        if (!move) {
            x1 = avg.localdata.image[index].getX();
            y1 = avg.localdata.image[index].getY();
            alpha = avg.localdata.image[index].getAlpha();
        }

        x2 = x1 + width;
        y2 = y1 + height;

        // The scaled box stays centered on the unscaled one. For example, width 200 at scale 50
        // gives scaledWidth 100, so x1 moves right by 50 and x2 = x1 + 100.
        if (avg.localdata.image[index].getScale() != 100.0) {
            double scale = avg.localdata.image[index].getScale();
            double scaledWidth = width * scale / 100.0;
            double scaledHeight = height * scale / 100.0;
            x1 += (int) (width - scaledWidth) / 2;
            y1 += (int) (height - scaledHeight) / 2;
            y2 = (int) scaledHeight + y1;
            x2 = (int) scaledWidth + x1;
        }

        // Centering shifts only horizontally, by half the unscaled width, so the stored x acts as
        // the layer's center.
        if (avg.localdata.image[index].getCenter() == true) {
            x1 -= width / 2;
            x2 -= width / 2;
        }

        drawable.setBounds(x1, y1, x2, y2);
        drawable.setAlpha(alpha);

        drawable.draw(a_canvas);

        //---log
        LogUtil.log(index + ":alpha:" + avg.localdata.image[index].getAlpha());
    }

    public void setXY(int a_x, int a_y) {
        avg.localdata.image[index].setXY(a_x, a_y);
    }

    public void setX(int a_x) {
        avg.localdata.image[index].setX(a_x);
    }

    public void setY(int a_y) {
        avg.localdata.image[index].setY(a_y);
    }

    public void addXY(int a_x, int a_y) {
        avg.localdata.image[index].addXY(a_x, a_y);
    }

    public void addX(int a_x) {
        avg.localdata.image[index].addX(a_x);
    }

    public void addY(int a_y) {
        avg.localdata.image[index].addY(a_y);
    }

    public int getX() {
        return avg.localdata.image[index].getX();
    }

    public int getY() {
        return avg.localdata.image[index].getY();
    }

    public void setCenter(boolean a_cent) {
        avg.localdata.image[index].setCenter(a_cent);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void setPriority(int a_pri) {
        avg.localdata.image[index].setPriority(a_pri);
    }

    public int getPriority() {
        return avg.localdata.image[index].getPriority();
    }

    public int getAlpha() {
        return avg.localdata.image[index].getAlpha();
    }

    public void setAlpha(int a_alpha) {
        avg.localdata.image[index].setAlpha(a_alpha);
    }

    /**
     * The target goes into the stored position immediately. getX, getY and the saved attributes
     * therefore already report the end point during the slide, and stopMove leaves the layer
     * there. Start and target alpha are equal, so there is no fade.
     */
    public void setMove(int a_tx, int a_ty, int a_time) {
        sx = getX();
        sy = getY();
        tx = a_tx;
        ty = a_ty;

        setXY(a_tx, a_ty);

        stime = SystemClock.uptimeMillis();
        ttime = stime + a_time;

        talpha = salpha = getAlpha();

        move = true;
    }

    /**
     * Also fades from the current stored alpha to a_talpha, and a_talpha is stored at once as
     * well.
     */
    public void setMove(int a_tx, int a_ty, int a_time, int a_talpha) {
        sx = getX();
        sy = getY();
        tx = a_tx;
        ty = a_ty;

        setXY(a_tx, a_ty);

        stime = SystemClock.uptimeMillis();
        ttime = stime + a_time;

        move = true;

        salpha = getAlpha();
        talpha = a_talpha;

        setAlpha(a_talpha);
    }

    public void stopMove() {
        move = false;
    }

    public boolean isMove() {
        return move;
    }

    static final public int BGIndex = 0;
    static final public int CGIndex = 1;
}
