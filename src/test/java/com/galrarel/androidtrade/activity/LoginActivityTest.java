package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void clientLoginOpensMainScreen() {
        Intent next = AppTestSupport.login("100000001", "123456", false);
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
    }
}
