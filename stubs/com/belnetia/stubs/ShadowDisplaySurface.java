/*
 * Stand-in for the device's display, not a part of the game. Under Robolectric a SurfaceView's
 * holder has no surface, so this shadow gives every SurfaceView a holder with a valid Surface whose
 * Canvas draws on a Bitmap the size of the display. It keeps the last posted frame and the texts
 * drawn on it. The canvas stays locked from lockCanvas to unlockCanvasAndPost, as on a device.
 */
package com.belnetia.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

    private final ReentrantLock lock = new ReentrantLock();
    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            // Always valid here, while a real Surface is valid only while its native surface
            // exists.
            return true;
        }
    };
    private Bitmap screen;
    private Canvas canvas;
    private List<String> drawing = new ArrayList<>();
    private volatile List<String> posted = new ArrayList<>();

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            lock.lock();
            if (canvas == null) {
                DisplayMetrics display = realView.getResources().getDisplayMetrics();
                screen = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(screen) {
                    @Override
                    public void drawText(String text, float x, float y, Paint paint) {
                        drawing.add(text);
                        super.drawText(text, x, y, paint);
                    }
                };
            }
            drawing = new ArrayList<>();
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The canvas argument is ignored here and only the texts drawn since lockCanvas are
            // kept, while a real holder posts the canvas's drawing to the screen.
            posted = drawing;
            lock.unlock();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last posted frame. */
    public Bitmap getScreen() {
        return screen;
    }

    /** The texts drawn on the last posted frame. */
    public List<String> getTexts() {
        return posted;
    }
}
