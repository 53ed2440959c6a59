/*
 * Stand-in for the display's surface: Robolectric's SurfaceView holder gives no canvas, so this
 * SurfaceView's holder hands out a Canvas over a Bitmap of the view's size, whose pixels
 * (real under graphicsMode=NATIVE) can then be read.
 */
package com.zenviza.robotvisionservice.stub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BitmapSurfaceView extends SurfaceView {
    private Bitmap bitmap;
    private SurfaceHolder holder;

    public BitmapSurfaceView(Context context, int width, int height) {
        super(context);
        layout(0, 0, width, height);
    }

    public synchronized Bitmap getBitmap() {
        if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    @Override
    public synchronized SurfaceHolder getHolder() {
        if (holder == null) holder = new BitmapHolder();
        return holder;
    }

    private class BitmapHolder implements SurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(getBitmap());
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The pixels are already in the bitmap.
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, getWidth(), getHeight());
        }

        /**
         * Callbacks are dropped, so surfaceCreated and surfaceChanged never fire, unlike a real
         * SurfaceView holder.
         */
        @Override
        public void addCallback(Callback callback) {}

        @Override
        public void removeCallback(Callback callback) {}

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {}

        @Override
        public void setFixedSize(int width, int height) {}

        @Override
        public void setSizeFromLayout() {}

        @Override
        public void setFormat(int format) {}

        @Override
        public void setKeepScreenOn(boolean screenOn) {}

        @Override
        public Surface getSurface() {
            // Gives null, where a real SurfaceView's holder returns its Surface.
            return null;
        }
    }
}
