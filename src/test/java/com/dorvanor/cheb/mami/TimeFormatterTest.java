/*
 * Checks TimeFormatter's text for millisecond counts, and PositionTicker's blinking on
 * Robolectric's paused main looper, where idleFor advances fake time so the tick count is exact.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest
{
    @Test
    public void formatsMilliseconds()
    {
        // Negative input gives the same text as zero, and minutes aren't padded until an hour is
        // reached. From 3600000 ms on, hours appear and the minutes are padded to two digits.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    /**
     * While paused the time blinks: the tick runs every half second until stopBlinking.
     */
    @Test
    public void tickerBlinksOnlyBetweenStartAndStop()
    {
        final int[] ticks = { 0 };
        PositionTicker ticker = new PositionTicker(() -> ticks[0]++);
        ticker.startBlinking();
        // A second start must not add a second timer: three ticks in 1600 ms, where a doubled
        // timer would count more.
        ticker.startBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        ticker.stopBlinking();
        // After stopBlinking, no tick runs even across two more seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
