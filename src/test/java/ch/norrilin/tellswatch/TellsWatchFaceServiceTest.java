/*
 * Drives TellsWatchFaceService through WatchFaceHost on Robolectric and checks what its engine
 * registers, holds and draws. Each test starts from a UTC clock at 10:08:30 and a fresh engine on
 * one shared Screen. It then calls the engine's callbacks in the order a watch would, and lets the
 * main looper run for set times with screen.run, which answers how many frames were posted. Drawn
 * frames are compared through the description Robolectric builds for the surface bitmap, and
 * private engine state is read by reflection through field.
 */
package ch.norrilin.tellswatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.WindowInsets;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TellsWatchFaceServiceTest {
    /**
     * These are the expected descriptions of the hand bitmaps at the start time. The hour hand
     * turns 304.25° ((10 + 8.5/60) h × 30), the minute hand 51° (8.5 min × 6) and the second hand
     * 180° (30 s × 6). Hour and minute pivot on 140,140 and shift by 20,20, while the second hand
     * pivots on 40,40 and shifts by 120,190.
     */
    private static final String HOUR = "drawable/hour transformed by Matrix[pre=[], set={rotate=304.25 140.0 140.0}, post=[translate 20.0 20.0]]";
    private static final String MINUTE = "drawable/minute transformed by Matrix[pre=[], set={rotate=51.0 140.0 140.0}, post=[translate 20.0 20.0]]";
    private static final String SECOND = "drawable/second transformed by Matrix[pre=[], set={rotate=180.0 40.0 40.0}, post=[translate 120.0 190.0]]";

    private final WatchFaceHost.Screen screen = new WatchFaceHost.Screen();
    private CanvasWatchFaceService.Engine engine;

    @Before
    public void startAtEightPastTen() {
        // UTC makes the hand angles and the ambient date independent of the machine's zone, and it
        // is the zone followsTimeZoneOnlyWhileVisible expects the face to return to.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(Instant.parse("2024-03-05T10:08:30Z").toEpochMilli());
        engine = WatchFaceHost.start(screen);
    }

    /**
     * Reads a private engine field by reflection; T is inferred at the call site, so a wrong type
     * fails there with ClassCastException.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(engine, name);
    }

    @Test
    public void registersAsWatchFace() {
        // Looks the service up the way a watch does, by the wallpaper action plus the watch-face
        // category, with metadata so the XML reference can be checked.
        Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE)
                .addCategory("com.google.android.wearable.watchface.category.WATCH_FACE");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(TellsWatchFaceService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        assertEquals(R.xml.watch_face, found.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
        assertNotNull(WatchFaceHost.service.onCreateEngine());
    }

    @Test
    public void startTakesWakeLockStyleAndHands() {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("TellsWatchWakeUp", shadowOf(wakeLock).getTag());
        assertTrue(wakeLock.isHeld());
        // Just over 10 s of looper time must release the wake lock taken at start.
        screen.run(10_001);
        assertFalse(wakeLock.isHeld());

        WatchFaceStyle style = engine.getWatchFaceStyle();
        assertEquals(1, style.getCardPeekMode());
        assertEquals(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE, style.getBackgroundVisibility());
        assertFalse(style.getShowSystemUiTime());

        assertEquals(R.drawable.hour, shadowOf(this.<Bitmap>field("mHourBitmap")).getCreatedFromResId());
        assertEquals(R.drawable.minute, shadowOf(this.<Bitmap>field("mMinuteBitmap")).getCreatedFromResId());
        assertEquals(R.drawable.second, shadowOf(this.<Bitmap>field("mSecondBitmap")).getCreatedFromResId());
    }

    @Test
    public void hasTicksOnlyOnSquareDisplay() {
        assertFalse(field("mHasTicks"));
        // The engine is started again so that it is built under the new square 320x320 dp
        // configuration.
        RuntimeEnvironment.setQualifiers("w320dp-h320dp");
        engine = WatchFaceHost.start(screen);
        assertTrue(field("mHasTicks"));
    }

    @Test
    public void interactiveFrameLoopsGifAndTurnsHandsAt25Fps() {
        engine.onVisibilityChanged(true);
        assertEquals(1, screen.run(0));
        assertTrue(screen.drawn(), screen.drawn().startsWith("GIF frame 0 at (20,20)"));
        assertTrue(screen.drawn(), screen.drawn().contains(SECOND));
        assertTrue(screen.drawn(), screen.drawn().contains(HOUR));
        assertTrue(screen.drawn(), screen.drawn().contains(MINUTE));

        // At 25 fps a frame is due every 40 ms, so 600 ms gives 15 frames with the GIF on frame 1;
        // another 400 ms gives 10 more, and at 1 s the GIF has looped back to frame 0.
        assertEquals(15, screen.run(600));
        assertTrue(screen.drawn(), screen.drawn().startsWith("GIF frame 1 at (20,20)"));
        assertEquals(10, screen.run(400));
        assertTrue(screen.drawn(), screen.drawn().startsWith("GIF frame 0 at (20,20)"));
    }

    @Test
    public void ambientFrameDimsWritesDateAndWaitsForTicks() {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        engine.onVisibilityChanged(true);
        screen.run(0);
        engine.onAmbientModeChanged(true);
        // Running past 10 s lets the wake lock expire yet yields only one frame, since the ambient
        // face draws once and then waits.
        assertEquals(1, screen.run(10_001));
        assertFalse(screen.drawn(), screen.drawn().contains("drawable/second"));
        assertTrue(screen.drawn(), screen.drawn().contains(HOUR));
        assertTrue(screen.drawn(), screen.drawn().contains(MINUTE));
        // The first rect drawn dims the whole surface: black with alpha 180.
        ShadowCanvas.RectPaintHistoryEvent dim = screen.record.getDrawnRect(0);
        assertEquals(new RectF(0, 0, 320, 320), dim.rect);
        assertEquals(0, dim.paint.getColor() & 0xffffff);
        assertEquals(180, dim.paint.getAlpha());
        ShadowCanvas.TextHistoryEvent date = screen.record.getDrawnTextEvent(0);
        assertEquals("Tue 5 Mar", date.text);
        // The date's left edge is 250 minus half its measured width, so the text is centred on x =
        // 250 (320 − 70).
        assertEquals(320 - date.paint.measureText(date.text) / 2 - 70, date.x, 0);
        assertEquals(170, date.y, 0);
        assertEquals(Color.parseColor("#ffcf1616"), date.paint.getColor());
        assertFalse(wakeLock.isHeld());

        // In ambient mode only a time tick asks for a new frame: one frame in 600 ms instead of
        // 15.
        engine.onTimeTick();
        assertEquals(1, screen.run(600));

        engine.onAmbientModeChanged(false);
        // Leaving ambient mode takes the wake lock again and restarts the GIF from frame 0 at 25
        // fps.
        screen.run(0);
        assertTrue(wakeLock.isHeld());
        assertTrue(screen.drawn(), screen.drawn().startsWith("GIF frame 0 at (20,20)"));
        assertEquals(25, screen.run(1000));
    }

    @Test
    public void followsTimeZoneOnlyWhileVisible() {
        // Two visible calls in a row must still register the time-zone receiver only once.
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(true);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size());
        WatchFaceHost.changeTimeZone("Asia/Tokyo");
        // The broadcast reaches the engine only when the main looper runs.
        screen.run(0);
        assertEquals("Asia/Tokyo", WatchFaceHost.shownZone(engine));

        engine.onVisibilityChanged(false);
        // Two hidden calls in a row must not fail; while hidden, no frames are drawn and
        // broadcasts no longer change the zone.
        engine.onVisibilityChanged(false);
        WatchFaceHost.changeTimeZone("Europe/Paris");
        assertEquals(0, screen.run(1000));
        assertEquals("Asia/Tokyo", WatchFaceHost.shownZone(engine));

        engine.onVisibilityChanged(true);
        // Becoming visible again takes the default zone, still UTC, not the last broadcast's zone.
        assertEquals("UTC", WatchFaceHost.shownZone(engine));
    }

    @Test
    public void keepsPropertiesAndShape() {
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_BURN_IN_PROTECTION, true);
        engine.onPropertiesChanged(properties);
        // A round screen with a 30 px bottom system inset must be read as a chin of 30.
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true)
                .setSystemWindowInsets(Insets.of(0, 0, 0, 30)).build());
        assertTrue(field("mLowBitAmbient"));
        assertTrue(field("mBurnInProtection"));
        assertTrue(field("mIsRound"));
        assertEquals(30, (int) field("mChinSize"));
    }

    @Test
    public void propertiesDefaultToFalseWhenAbsent() {
        engine.onPropertiesChanged(new Bundle());
        assertFalse(field("mLowBitAmbient"));
        assertFalse(field("mBurnInProtection"));
    }
}
