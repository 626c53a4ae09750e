/*
 * The app's start on this machine: the market server stand-in on localhost, its address in the
 * app's setting, and MarketActivity launched under Robolectric against it. Prints what the
 * screen then shows: status, categories with their counts, and the rows.
 * Run: mvn -q test -Dtest=StartMarket -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.telvora.market;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.telvora.stubs.MarketServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartMarket {

    @Test
    public void start() throws Exception {
        MarketServer server = new MarketServer(new File("stubs/data"));
        String base = server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(MarketApi.PREFS, Context.MODE_PRIVATE)
                .edit().putString(MarketApi.PREF_BASE_URL, base).commit();
        MarketActivity a = Robolectric.buildActivity(MarketActivity.class).setup().get();
        TextView status = a.findViewById(R.id.market_status);
        long end = System.currentTimeMillis() + 30000;
        while (status.getText().toString().equals(a.getString(R.string.market_loading))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("server: " + base);
        System.out.println("status: " + status.getText());
        System.out.println("PRO pill: " + ((TextView) a.findViewById(R.id.pro_pill)).getText());
        ViewGroup cats = a.findViewById(R.id.nav_categories);
        for (int i = 0; i < cats.getChildCount(); i++) {
            View c = cats.getChildAt(i);
            System.out.println("category: " + ((TextView) c.findViewById(R.id.nav_cat_title)).getText()
                    + " (" + ((TextView) c.findViewById(R.id.nav_cat_badge)).getText() + ")");
        }
        GridView grid = a.findViewById(R.id.market_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            System.out.println("row: " + ((TextView) row.findViewById(R.id.market_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.market_meta)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.market_desc)).getText()
                    + " | [" + ((TextView) row.findViewById(R.id.btn_market_action)).getText() + "]");
        }
        server.stop();
    }
}
