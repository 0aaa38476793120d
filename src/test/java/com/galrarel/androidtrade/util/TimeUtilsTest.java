package com.galrarel.androidtrade.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Bar times become the chart's "MM-dd HH:mm" labels, equal for times within one minute. */
public class TimeUtilsTest {

    @Test
    public void interceptionTimeCutsBarTimesToTheMinuteLabel() {
        assertEquals("12-31 23:59", TimeUtils.interceptionTime("2026-12-31 23:59:00"));
        assertEquals(TimeUtils.interceptionTime("2026-06-01 09:05:00"), TimeUtils.interceptionTime("2026-06-01T09:05:59.123"));
    }
}
