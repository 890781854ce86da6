/*
 * Starts the app once under Robolectric and prints its main screen as text. `main` checks the
 * arguments and passes the music folder and the Poweramp choice through system properties. It then
 * has JUnit run this class, so its single test gets the Android environment that the runner
 * builds. The test registers the library over the folder, starts the app with the permission
 * granted, and reads three things in turn: the pager's page titles, the rows of each playlist
 * fragment, and the drawer entries. The exit status is 2 for bad arguments, 1 for a failed run and
 * 0 otherwise.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here: registers the MediaStore stand-in over the
 * music folder given as the first argument (and, with "poweramp" as the second, installs the
 * Poweramp stand-in over the same folder), grants the storage permission when the app asks,
 * starts startUp and prints what the main screen shows. README: "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * JUnitCore creates the test instance itself, so the arguments cannot go through a
     * constructor. System properties are JVM-wide, which lets the test read them.
     */
    public static void main(String[] args) {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: AppLauncher <music folder> [poweramp]");
            // Status 2 keeps a usage error apart from status 1, which means the run itself failed.
            System.exit(2);
        }
        System.setProperty("launcher.music", new File(args[0]).getAbsolutePath());
        // Only an exact "poweramp" as the second argument stores "true". No second argument, or
        // any other word, stores "false".
        System.setProperty("launcher.poweramp", String.valueOf(args.length > 1 && "poweramp".equals(args[1])));
        // JUnit runs the @Test method under RobolectricTestRunner, which sets up the application
        // before `start` runs.
        Result result = new JUnitCore().run(AppLauncher.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        File music = new File(System.getProperty("launcher.music"));
        AppHost.mediaStore(music);
        // Boolean.getBoolean is true only when the property reads "true", so a missing property
        // leaves Poweramp out.
        if (Boolean.getBoolean("launcher.poweramp")) {
            // The player's library holds the folder's files, in one playlist named after it.
            AppHost.poweramp(music).addPlaylist(music.getName(), music);
        }
        Activity main = AppHost.start(true);
        // AppHost.start gives null when startUp started no activity that has a component, so there
        // is no screen to print.
        if (main == null) {
            System.out.println("The app closed.");
            return;
        }
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagercontainer);
        PagerAdapter pages = pager.getAdapter();
        StringBuilder screen = new StringBuilder("Pages:");
        // The current page is bracketed. For example, three pages with the second one current
        // print "Pages: A [B] C".
        for (int i = 0; i < pages.getCount(); i++) {
            screen.append(i == pager.getCurrentItem() ? " [" : " ").append(pages.getPageTitle(i))
                    .append(i == pager.getCurrentItem() ? "]" : "");
        }
        // Only the two playlist fragment types are printed, and any other fragment is skipped. The
        // heading depends on which of the two types it is.
        for (Fragment page : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (!(page instanceof PlaylistFragment || page instanceof PlaylistFragment2)) {
                continue;
            }
            screen.append(page instanceof PlaylistFragment ? "\nAndroid playlists:" : "\nPoweramp playlists:");
            ListView list = (ListView) page.getView().findViewById(R.id.grid);
            ListAdapter rows = list.getAdapter();
            // A list without an adapter counts as zero rows, and then prints " none".
            int count = rows == null ? 0 : rows.getCount();
            for (int i = 0; i < count; i++) {
                // A null convertView makes the adapter inflate and bind a fresh row for each
                // position, so no row is reused between reads.
                View row = rows.getView(i, null, list);
                screen.append("\n  ").append(text(row, R.id.title)).append(" | ").append(text(row, R.id.tracks))
                        .append(" | ").append(text(row, R.id.duration));
            }
            if (count == 0) {
                screen.append(" none");
            }
        }
        screen.append("\nDrawer:");
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
        RecyclerView.Adapter entries = drawer.getAdapter();
        // Starts at position 1, so position 0 is never printed. Each holder is created and bound
        // directly, which needs no layout pass of the drawer.
        for (int i = 1; i < entries.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = entries.createViewHolder(drawer, entries.getItemViewType(i));
            entries.bindViewHolder(holder, i);
            screen.append("\n  ").append(text(holder.itemView, R.id.rowText));
        }
        System.out.println(screen);
    }

    /**
     * Gives "" when the row has no such view or it is not a TextView, so a missing field prints as
     * an empty column between the separators.
     */
    private static String text(View row, int id) {
        View view = row.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
