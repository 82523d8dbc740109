/*
 * Checks the centre channel that WiFiChannelCalculator derives from a band index, a primary
 * channel, a width in MHz and a side flag against fixed numbers, and checks that
 * GridSnap.snapToGrid gives the same centres at 320 MHz.
 */
package com.lansatec.predictive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiChannelCalculatorTest {

    @Test
    public void centreChannelFollowsBandAndWidth() {
        assertEquals(6, WiFiChannelCalculator.calculateCentralChannel((byte) 0, 6, 20, false));
        // At 40 MHz the flag picks the side: false puts the centre two channels above the primary
        // (3 gives 5), and true puts it two below (6 gives 4).
        assertEquals(5, WiFiChannelCalculator.calculateCentralChannel((byte) 0, 3, 40, false));
        assertEquals(4, WiFiChannelCalculator.calculateCentralChannel((byte) 0, 6, 40, true));
        assertEquals(42, WiFiChannelCalculator.calculateCentralChannel((byte) 1, 36, 80, false));
        assertEquals(15, WiFiChannelCalculator.calculateCentralChannel((byte) 2, 1, 160, false));
    }

    @Test
    public void sixGigahertz320MhzWidthGivesA320MhzCentre() {
        assertEquals(31, WiFiChannelCalculator.calculateCentralChannel((byte) 2, 1, 320, false));
        assertEquals(191, WiFiChannelCalculator.calculateCentralChannel((byte) 2, 233, 320, false));
        // the router sheet's band editor snaps the same way
        assertEquals(31, GridSnap.snapToGrid((byte) 2, 1, 320, false));
        assertEquals(191, GridSnap.snapToGrid((byte) 2, 233, 320, false));
    }
}
