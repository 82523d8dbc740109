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
        assertEquals(5, WiFiChannelCalculator.calculateCentralChannel((byte) 0, 3, 40, false));
        assertEquals(4, WiFiChannelCalculator.calculateCentralChannel((byte) 0, 6, 40, true));
        assertEquals(42, WiFiChannelCalculator.calculateCentralChannel((byte) 1, 36, 80, false));
        assertEquals(15, WiFiChannelCalculator.calculateCentralChannel((byte) 2, 1, 160, false));
    }
}
