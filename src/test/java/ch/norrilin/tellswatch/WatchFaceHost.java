/*
 * Gives the tests one place to start the face and to act for the watch. start binds the service
 * through Robolectric and keeps it in service for later broadcasts. It also hands the new engine a
 * Screen before any other callback, because drawing goes through that holder. Screen clears its
 * record on every lockCanvas, so drawn and the canvas history describe only the latest frame,
 * while frames keeps counting across them. The run test uses the same helpers against the present
 * time, so its printed output differs from run to run.
 */
package ch.norrilin.tellswatch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import android.view.WindowInsets;
import java.time.Duration;
import java.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the watch face on the Robolectric host and does the watch's part: binds the service,
 * hands its engine a 320x320 surface, then reports properties, insets, visibility, ambient mode,
 * a time tick and a time-zone broadcast, printing what each step drew. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceHost {

    /** The watch's 320x320 surface: counts the frames posted and keeps what the last one drew. */
    static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Robolectric records each bitmap drawn onto this canvas as text in this bitmap's
         * description, which drawn returns.
         */
        final Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final ShadowCanvas record = shadowOf(canvas);
        int frames;

        @Override
        public Canvas lockCanvas() {
            // Clearing both records here is what drops the draws of earlier frames.
            shadowOf(bitmap).setDescription("");
            record.resetCanvasHistory();
            return canvas;
        }

        @Override
        public Rect getSurfaceFrame() {
            // Matches the bitmap's size, so the engine's bounds cover the whole 320x320 surface.
            return new Rect(0, 0, 320, 320);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only counts: the frame stays in bitmap and record until the next lockCanvas.
            frames++;
        }

        /** What the last frame drew: the bitmaps with their position or matrix. */
        String drawn() {
            return shadowOf(bitmap).getDescription();
        }

        /** Lets the main looper run for the given time and answers the frames drawn in it. */
        int run(long millis) {
            int before = frames;
            // idleFor advances the looper clock and runs every task falling due in that span,
            // including draws posted by invalidate and delayed tasks; 0 runs only what is already
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            return frames - before;
        }
    }

    /**
     * Set by start and read by changeTimeZone, so start must be called first.
     */
    static TellsWatchFaceService service;

    static CanvasWatchFaceService.Engine start(Screen screen) {
        service = Robolectric.setupService(TellsWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        // The holder must be in place before visibility or ambient changes, since those may ask
        // for a draw.
        engine.onCreate(screen);
        return engine;
    }

    /** Sends the broadcast a watch sends when its time zone changes. */
    static void changeTimeZone(String zone) {
        service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, zone));
    }

    /** The time zone the engine's hands show. */
    static String shownZone(CanvasWatchFaceService.Engine engine) {
        return ReflectionHelpers.<Time>getField(engine, "mTime").timezone;
    }

    private static void print(String step, int frames, Screen screen) {
        StringBuilder out = new StringBuilder(step + ": " + frames + " frame(s); the last drew:"
                + screen.drawn());
        for (int i = 0; i < screen.record.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = screen.record.getDrawnRect(i);
            // The colour is masked to its RGB part and the alpha is printed apart, so the dimming
            // rect reads as #000000 alpha 180.
            out.append("\nrect ").append(rect.rect).append(String.format(" colour #%06x alpha %d",
                    rect.paint.getColor() & 0xffffff, rect.paint.getAlpha()));
        }
        for (int i = 0; i < screen.record.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = screen.record.getDrawnTextEvent(i);
            out.append("\ntext \"").append(text.text).append("\" at ").append(text.x).append(',').append(text.y);
        }
        System.out.println(out.append('\n'));
    }

    @Test
    public void run() {
        // Uses the present instant so the printed frames show the real time and date.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Screen screen = new Screen();
        CanvasWatchFaceService.Engine engine = start(screen);

        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        engine.onPropertiesChanged(properties);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true)
                .setSystemWindowInsets(Insets.of(0, 0, 0, 30)).build());

        engine.onVisibilityChanged(true);
        print("Visible for 1 s", screen.run(1000), screen);

        engine.onAmbientModeChanged(true);
        print("Ambient", screen.run(1000), screen);
        engine.onTimeTick();
        print("Time tick", screen.run(100), screen);

        changeTimeZone("Asia/Tokyo");
        // The broadcast is delivered only when the main looper runs.
        screen.run(10);
        System.out.println("Time-zone broadcast: the face now shows " + shownZone(engine) + "\n");

        engine.onAmbientModeChanged(false);
        print("Interactive again for 600 ms", screen.run(600), screen);

        engine.onVisibilityChanged(false);
        print("Hidden for 1 s", screen.run(1000), screen);
    }
}
