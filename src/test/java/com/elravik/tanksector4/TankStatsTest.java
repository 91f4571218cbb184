/*
 * Tests how TankStats is saved and shown, under Robolectric. A list packed by packAll and read
 * back by unpackAll must keep its order, names and toString text. bindRow fills a row of the stats
 * table inflated from activity_stats and returns whether that row is shown. The tanks come from
 * StatsActivityTest.tank.
 */
package com.elravik.tanksector4;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TankStatsTest {
    @Test
    public void packAllAndUnpackAllRoundTrip() {
        TankStats ann = StatsActivityTest.tank(2, 1, 4, 9, 3);
        // Only the first tank gets a name, so the separate name check covers both a set name and
        // the default one.
        ann.name = "Ann";
        List<TankStats> in = Arrays.asList(ann, StatsActivityTest.tank(5, 0, 0, 0, 0));
        List<TankStats> out = TankStats.unpackAll(TankStats.packAll(in));
        assertEquals(2, out.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(in.get(i).name, out.get(i).name);
            assertEquals(in.get(i).toString(), out.get(i).toString());
        }
    }

    @Test
    public void bindRowShowsAccuracyAndHidesIdleRows() {
        LinearLayout table = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_stats, null).findViewById(R.id.table);

        // Binding index 0 fills table child 1, and index 1 fills child 2 below. The arguments 9
        // and 3 give 33.3 %, which is 3 / 9 shown to one decimal. An unnamed tank shows as "You".
        assertTrue(StatsActivityTest.tank(0, 0, 0, 9, 3).bindRow(table, 0));
        View row = table.getChildAt(1);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("You", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("33.3%", ((TextView) row.findViewById(R.id.stats_accuracy)).getText().toString());

        // Hits and self-inflicted damage alone leave the row hidden; no shots fired gives 0 %.
        assertFalse(StatsActivityTest.tank(0, 0, 2, 0, 1).bindRow(table, 1));
        row = table.getChildAt(2);
        assertEquals(View.GONE, row.getVisibility());
        assertEquals("0.0%", ((TextView) row.findViewById(R.id.stats_accuracy)).getText().toString());
    }
}
