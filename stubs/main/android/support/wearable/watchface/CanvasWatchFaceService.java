// Stand-in for the wearable support library's CanvasWatchFaceService, which no registry here
// serves: own code, with only the members TellsWatch calls, each doing its work on this host.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private final Handler mDrawHandler = new Handler(Looper.getMainLooper());
        private SurfaceHolder mHolder;
        private WatchFaceStyle mStyle;
        private boolean mVisible;
        private boolean mInAmbientMode;
        private boolean mDrawPending;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            mStyle = style;
        }

        public WatchFaceStyle getWatchFaceStyle() {
            return mStyle;
        }

        /** Draws one frame on the main looper; calls made before it runs merge into it. */
        public void invalidate() {
            if (mDrawPending) {
                return;
            }
            mDrawPending = true;
            // Here the draw is queued on a main-looper Handler, whereas the wearable library's
            // engine waits for a Choreographer frame callback; in both, repeated calls before the
            // draw merge into one frame.
            mDrawHandler.post(() -> {
                mDrawPending = false;
                Canvas canvas = mHolder.lockCanvas();
                onDraw(canvas, mHolder.getSurfaceFrame());
                mHolder.unlockCanvasAndPost(canvas);
            });
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
