/*
 * Counters for one tank, passed between activities inside Bundles and shown in a stats table row.
 * packAll keys each entry by its index as a string ("0", "1", ...). unpackAll reads from "0"
 * upward until a key is missing, so list order is kept and the first gap ends the list. saveTo and
 * loadFrom must use the same keys.
 */
package com.elravik.tanksector4;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public final class TankStats {
    public String name = null;
    public int shotsFired = 0;
    public int shotsHit = 0;
    public int kills = 0;
    public int deaths = 0;
    public int selfInflicted = 0;

    public static Bundle packAll(List<TankStats> stats) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < stats.size(); i++) {
            TankStats current = stats.get(i);
            bundle.putBundle(Integer.toString(i), current.saveTo(new Bundle()));
        }
        return bundle;
    }

    /**
     * The bundle must not be null; containsKey is called on it right away.
     */
    public static List<TankStats> unpackAll(Bundle bundle) {
        List<TankStats> list = new ArrayList<TankStats>();
        for (int i = 0; bundle.containsKey(Integer.toString(i)); i++) {
            Bundle entry = bundle.getBundle(Integer.toString(i));
            TankStats stats = new TankStats();
            stats.loadFrom(entry);
            list.add(stats);
        }
        return list;
    }

    /**
     * Writes every field under fixed keys and returns the same Bundle it was given, so packAll can
     * nest it in a single expression.
     */
    public final Bundle saveTo(Bundle savedInstanceState) {
        savedInstanceState.putString("mName", name);
        savedInstanceState.putInt("mShotsFired", shotsFired);
        savedInstanceState.putInt("mShotsHit", shotsHit);
        savedInstanceState.putInt("mKills", kills);
        savedInstanceState.putInt("mDeaths", deaths);
        savedInstanceState.putInt("mSelfInflicted", selfInflicted);
        return savedInstanceState;
    }

    @Override
    public final String toString() {
        return "[ " +
                "shotsFired=" + shotsFired +
                ", shotsHit=" + shotsHit +
                ", kills=" + kills +
                ", deaths=" + deaths +
                ", selfInflicted=" + selfInflicted +
        " ]";
    }

    /**
     * A missing int key keeps the field's current value, while a missing name becomes null.
     */
    public final void loadFrom(Bundle savedInstanceState) {
        name = savedInstanceState.getString("mName");
        shotsFired = savedInstanceState.getInt("mShotsFired", shotsFired);
        shotsHit = savedInstanceState.getInt("mShotsHit", shotsHit);
        kills = savedInstanceState.getInt("mKills", kills);
        deaths = savedInstanceState.getInt("mDeaths", deaths);
        selfInflicted = savedInstanceState.getInt("mSelfInflicted", selfInflicted);
    }

    public final boolean bindRow(LinearLayout table, int playerIndex) {
        LinearLayout row = (LinearLayout)(table.getChildAt(playerIndex+1)); // +1 skips headers row

        // A row is hidden when kills, deaths and shots fired are all zero; self-inflicted deaths
        // alone do not make it visible. Hidden rows are still filled.
        boolean showEntry = kills != 0 || deaths != 0 || shotsFired != 0;
        if (!showEntry) {
            row.setVisibility(View.GONE);
        }

        NumberFormat nf = NumberFormat.getInstance();
        // Hits over shots fired. For example, 3 hits and 9 fired show 33.3%.
        float accuracy = shotsFired!=0 ? (shotsHit*100f/shotsFired) : 0.0f;

        TextView textView = (TextView)row.findViewById(R.id.name);
        if (name != null) {
            textView.setText(name);
        }
        else {
            // With no name, only indexes 0 to 3 have labels; any other index throws.
            switch (playerIndex) {
            case 0:  textView.setText(R.string.player1); break;
            case 1:  textView.setText(R.string.player2); break;
            case 2:  textView.setText(R.string.player3); break;
            case 3:  textView.setText(R.string.player4); break;
            default: throw new IllegalArgumentException("playerIndex" + playerIndex);
            }
        }

        textView = (TextView)row.findViewById(R.id.stats_kills);
        textView.setText(nf.format(kills));

        textView = (TextView)row.findViewById(R.id.stats_deaths);
        textView.setText(nf.format(deaths));

        textView = (TextView)row.findViewById(R.id.stats_selfInflicted);
        textView.setText(nf.format(selfInflicted));

        textView = (TextView)row.findViewById(R.id.stats_shotsFired);
        textView.setText(nf.format(shotsFired));

        textView = (TextView)row.findViewById(R.id.stats_accuracy);
        // Formatted in the default locale with one decimal place.
        textView.setText(String.format("%.1f%%", accuracy));

        return showEntry;
    }
}
