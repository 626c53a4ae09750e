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
import java.util.function.BooleanSupplier;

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
        MarketActivity a = launch(base);
        TextView status = a.findViewById(R.id.market_status);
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

    /** Sets the server's address in the app, launches MarketActivity and waits until the market has loaded. */
    static MarketActivity launch(String base) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MarketApi.PREFS, Context.MODE_PRIVATE)
                .edit().putString(MarketApi.PREF_BASE_URL, base).commit();
        MarketActivity a = Robolectric.buildActivity(MarketActivity.class).setup().get();
        TextView status = a.findViewById(R.id.market_status);
        idleUntil(() -> !status.getText().toString().equals(a.getString(R.string.market_loading)));
        return a;
    }

    /** Runs the UI thread's queue until done holds; fails after 30 s. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
