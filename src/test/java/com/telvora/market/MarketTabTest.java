package com.telvora.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketTabTest {

    @Test
    public void browsesTheServersCatalog() throws Exception {
        MarketActivity a = Screen.start(Screen.server());
        assertEquals(a.getString(R.string.market_count, 5), Screen.text(a, R.id.market_status));
        assertNotNull(Screen.row(a, "Road Notes"));
        assertEquals(5, ((GridView) a.findViewById(R.id.market_list)).getAdapter().getCount());
    }
}
