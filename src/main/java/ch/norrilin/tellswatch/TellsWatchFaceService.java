/*
 * Renders an animated analog watch face: a GIF read from a raw resource loops behind hour and
 * minute hand bitmaps. A seconds hand is drawn only while interactive, and a dimming overlay plus
 * a date are drawn only in ambient mode. The Engine keeps a shared Time object that onDraw
 * refreshes and that a time-zone receiver resets while the face is visible. While the face is
 * visible and interactive, a Handler reposts itself every 40 ms and calls invalidate each time; in
 * ambient mode the system's onTimeTick drives the redraws. onCreate must run before onDraw because
 * it creates the bitmaps, paints and Time that onDraw reads.
 */
package ch.norrilin.tellswatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import android.icu.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TellsWatchFaceService extends CanvasWatchFaceService {


    private static final String TAG = "AnalogWatchFaceService";

    /**
     * 1000 / 25 gives a 40 ms frame interval, about 25 redraws per second for the GIF and the
     * sweeping seconds hand.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000 / 25;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        Time mTime;
        boolean mLowBitAmbient;
        boolean mBurnInProtection;

        private boolean mIsRound;
        private int mChinSize;

        Bitmap mHourBitmap;
        Bitmap mMinuteBitmap;
        Bitmap mSecondBitmap;

        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;

        SimpleDateFormat mDateFormatter;

        Paint backgroundPaint;
        Paint mDatePaint;

        Paint mHourPaint;

        Paint mMinutePaint;

        Paint mSecondPaint;

        Paint mTickPaint;

        MediaPlayer mediaPlayer;
        SurfaceHolder mHolder;
        boolean mVideoStarted = false;
        PowerManager.WakeLock mWakeLock;

        boolean mRegisteredTimeZoneReceiver = false;


        int mOffsetScreenX = 0;
        int mOffsetScreenY = 0;

        int mSecondPosX = 0;
        int mSecondPosY = 0;

        private boolean mHasTicks;
        private Movie mMovie;
        private long mMovieStart;

        static final int MSG_UPDATE_TIME = 0;
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns the next frame to the next 40 ms boundary of wall-clock time.
                            // For example, a timeMs ending in 1013 gives 1013 % 40 = 13, so the
                            // delay is 27 and the next tick lands on 1040. The loop stops
                            // rescheduling itself once shouldTimerBeRunning turns false.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // clear with the new zone id switches the Time to that zone and wipes its fields,
                // so setToNow must follow to refill them.
                mTime.clear(intent.getStringExtra(Intent.EXTRA_TIMEZONE));
                mTime.setToNow();
            }
        };

        // Matrix for hour
        Matrix hourMatrix = new Matrix();

        Matrix minuteMatrix = new Matrix();
        Matrix secondMatrix = new Matrix();

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
            mChinSize = insets.getSystemWindowInsetBottom();
        }

        /**
         * Compares the default display's pixel width and height; onCreate uses the result to set
         * mHasTicks.
         */
        public boolean heightSameAsWidth(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int width = outMetrics.widthPixels;
            int height = outMetrics.heightPixels;
            return height == width;
        }

        /*
            When the engine starts . Executes only once.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            if (heightSameAsWidth(getApplicationContext())) {
                mHasTicks = true;
            }else{
                mHasTicks = false;
            }
            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The wake lock is acquired with a 10 second timeout, so it releases itself without an
            // explicit release call. ACQUIRE_CAUSES_WAKEUP turns the screen on when it is taken.
            mWakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TellsWatchWakeUp");

            mWakeLock.acquire(10000);


            // configure watch look and feel
            setWatchFaceStyle(new WatchFaceStyle.Builder(TellsWatchFaceService.this)
                            // setCardPeekMode sets how the ongoing notifications show up when peeking.
                            .setCardPeekMode(1)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setShowSystemUiTime(false)
                            .build()
            );

            Resources resources = TellsWatchFaceService.this.getResources();
            // loads all the drawable files into these
            Drawable hour = resources.getDrawable(R.drawable.hour);
            Drawable minute = resources.getDrawable(R.drawable.minute);

            Drawable second = resources.getDrawable(R.drawable.second);

            // These casts assume each drawable resource is a BitmapDrawable; any other drawable
            // type throws ClassCastException here.
            mHourBitmap = ((BitmapDrawable) hour).getBitmap();
            mMinuteBitmap = ((BitmapDrawable) minute).getBitmap();
            mSecondBitmap = ((BitmapDrawable) second).getBitmap();
            mHourPaint = new Paint();
            mHourPaint.setAntiAlias(true);
            mHourPaint.setDither(true);
            mMinutePaint = new Paint();
            mMinutePaint.setAntiAlias(true);
            mMinutePaint.setDither(true);
            mSecondPaint = new Paint();
            mSecondPaint.setAntiAlias(true);
            mSecondPaint.setDither(true);

            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.BLACK);
            backgroundPaint.setStyle(Paint.Style.FILL);
            // An alpha of 180 out of 255 lets the black ambient overlay darken the movie frame
            // beneath it without hiding it entirely.
            backgroundPaint.setAlpha(180);

            mDatePaint = new Paint();
            mDatePaint.setAntiAlias(true);
            mDatePaint.setColor(Color.parseColor("#ffcf1616")); // date color
            mDatePaint.setTextSize(24);
            mDatePaint.setStyle(Paint.Style.FILL);
            mDatePaint.setShadowLayer(5, 10, 10, Color.BLACK);
            // ICU pattern giving the standalone abbreviated weekday, the day number and the
            // standalone abbreviated month, for example "Tue 5 Mar".
            mDateFormatter = new SimpleDateFormat("ccc d LLL");

            mHolder = holder;
            // With this flag false, the first onDraw loads the movie and computes the offsets,
            // which needs the canvas size that is not known here.
            mVideoStarted = false;


            mTime = new Time();

        }

        private void updateTimer() {
            // Clearing pending messages first keeps two self-rescheduling chains from running at
            // once, which would double the redraw rate.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // The 40 ms loop runs only while the face is visible and interactive; in ambient mode,
            // redraws come from onTimeTick instead.
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient mode the system calls this about once a minute, which is the only redraw
            // trigger while the timer loop is stopped.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (!inAmbientMode) {
                // Resetting the start time restarts the GIF from its first frame on leaving
                // ambient mode, and the wake lock keeps the screen on for 10 seconds.
                mMovieStart = SystemClock.uptimeMillis();
                mWakeLock.acquire(10000);
            }

            invalidate();
            // Called after the mode flag changes, so shouldTimerBeRunning sees the new mode and
            // starts or stops the loop.
            updateTimer();
        }


        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            mTime.setToNow();

            if (mVideoStarted == false) {

                mSecondPosX = getBaseContext().getResources().getInteger(R.integer.second_pos_x);
                mSecondPosY = getBaseContext().getResources().getInteger(R.integer.second_pos_y);

                String gifName = getBaseContext().getResources().getString(R.string.gif_name);
                // Resolves the raw resource id from the name stored in a string resource;
                // getIdentifier returns 0 when no raw resource has that name.
                int gifid = getBaseContext().getResources().getIdentifier(gifName, "raw", getPackageName());
                InputStream is = getBaseContext().getResources().openRawResource( gifid);
                mMovie = Movie.decodeStream(is);
                try {
                    is.close();
                } catch (IOException e) {
                    // The movie is already decoded; a failed close loses nothing.
                }

                // Centers the movie on the canvas; for example, a 320 px canvas with a 280 px
                // movie gives an offset of 20. The hands reuse these offsets, so their positions
                // follow the movie's top-left corner.
                mOffsetScreenX = (canvas.getWidth() - mMovie.width()) / 2;
                mOffsetScreenY = (canvas.getHeight() - mMovie.height()) / 2;

                mVideoStarted = true;

            }

            long now = SystemClock.uptimeMillis();
            // A zero value means no start time has been recorded yet, so the first draw becomes
            // time zero of the loop.
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            if (mMovie != null) {
                int dur = mMovie.duration();
                // A zero duration, as with a single-frame GIF, is replaced by 1000 so the modulo
                // below never divides by zero.
                if (dur == 0) {
                    dur = 1000;
                }
                // Gives the position within the current loop; for example, with a duration of 2000
                // and 4500 ms elapsed, relTime is 500.
                int relTime = (int) ((now - mMovieStart) % dur);
                mMovie.setTime(relTime);
                mMovie.draw(canvas, mOffsetScreenX, mOffsetScreenY);
            }

            // paint background with middle alpha
            if (isInAmbientMode()) {
                // The overlay covers a fixed 320 by 320 area from the top-left corner, whatever
                // the canvas size.
                canvas.drawRect(new Rect(0, 0, 320, 320), backgroundPaint);
            }

            if (!isInAmbientMode()) {
                // One turn takes 60000 ms, and 360 / 60000 = 0.006 degrees per millisecond; for
                // example, 15000 ms into the minute gives 90 degrees. Using milliseconds of
                // wall-clock time instead of mTime makes the hand sweep smoothly.
                float secondsRotation = (System.currentTimeMillis() % 60000) * 0.006f;

                secondMatrix.reset();
                // The rotation pivots on the bitmap's own center, and postTranslate runs
                // afterwards, so the hand spins in place before it is moved to its screen
                // position.
                secondMatrix.setRotate(secondsRotation, mSecondBitmap.getWidth() / 2,
                        mSecondBitmap.getHeight() / 2);

                secondMatrix.postTranslate(mOffsetScreenX + mSecondPosX, mOffsetScreenY + mSecondPosY);

                canvas.drawBitmap(mSecondBitmap, secondMatrix, mSecondPaint);
            }

            // the extra equations have been added to ensure that when seconds deplete, the hour needle and minute needle also change accordingly
            float hoursRotation = (mTime.hour % 12) * 360.0f / 12
                    + mTime.minute * (360.0f / (12 * 60.0f))
                    + mTime.second * (360.0f / (12 * 60 * 60.0f));
            // The hour hand moves 30 degrees per hour, 0.5 per minute and 1/120 per second; for
            // example, 3:30:00 gives 90 + 15 = 105 degrees.
            hourMatrix.reset();
            hourMatrix.setRotate(hoursRotation, mHourBitmap.getWidth() / 2, mHourBitmap.getHeight() / 2);
            // Translating after rotating puts the bitmap's top-left at the movie offset, so the
            // pivot ends up at the offset plus half the bitmap size.
            hourMatrix.postTranslate(mOffsetScreenX, mOffsetScreenY);
            canvas.drawBitmap(mHourBitmap, hourMatrix, mHourPaint);


            // the extra equation has been added to ensure that when seconds deplete, the minute needle also changes accordingly
            float minutesRotation = mTime.minute * (360.0f / 60.0f) + mTime.second * (360.0f/(60.0f * 60.0f));
            // The minute hand moves 6 degrees per minute and 0.1 per second; for example, 30
            // minutes and 30 seconds gives 180 + 3 = 183 degrees.
            minuteMatrix.reset();
            minuteMatrix.setRotate(minutesRotation, mHourBitmap.getWidth() / 2, mHourBitmap.getHeight() / 2);
            minuteMatrix.postTranslate(mOffsetScreenX, mOffsetScreenY);
            canvas.drawBitmap(mMinuteBitmap, minuteMatrix, mMinutePaint);

            if (isInAmbientMode()) {
                // The date is drawn only in ambient mode, on top of the overlay and hands.
                String date = mDateFormatter.format(new Date(System.currentTimeMillis()));
                float datelen = mDatePaint.measureText(date);
                // The x position subtracts half the text width and 70 from the canvas width; for
                // example, a 320 px canvas and 100 px of text start the text at 200. The baseline
                // sits 10 px below the vertical center.
                canvas.drawText(date, canvas.getWidth() - (datelen / 2) - 70, (canvas.getHeight() / 2) + 10, mDatePaint);
            }
        }

        private void registerReceiver() {
            // The flag makes repeated calls harmless, so registering when already registered does
            // nothing.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            TellsWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            // Returning early when nothing is registered avoids unregistering a receiver that was
            // never registered, which would throw IllegalArgumentException.
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            TellsWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();

                // update time zone in case it changed while we weren't visible
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }

            // Runs after the visibility change, so the 40 ms loop starts when the face becomes
            // visible and stops when it is hidden.
            updateTimer();
        }

    }

}
