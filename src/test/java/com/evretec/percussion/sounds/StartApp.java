/*
 * Runs the app once as a command rather than as a check. It copies the files kept from the last
 * run into the app's private files dir, then starts the screen. It prints the action bar title and
 * each row title, closes the screen, and copies the files back out for the next run.
 * ScreenStartTest also uses shown() to compare what two starts display.
 */
package com.evretec.percussion.sounds;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): runs Audio155415 under Robolectric, the Android host here,
 * through create, start and resume, prints what the screen shows, and closes it. The app's private
 * files are kept in target/app-files (or -Dapp.files) from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        // A relative path, so it resolves against the working directory unless -Dapp.files names
        // another.
        File store = new File(System.getProperty("app.files", "target/app-files"));
        AndroidSystem system = new AndroidSystem();
        // On the first run the store does not exist yet, so nothing is copied and the app starts
        // with no files.
        copyFiles(store, system.app.getFilesDir());
        ActivityController<Audio155415> screen = system.startScreen();
        for (String line : shown(screen.get())) {
            System.out.println(line);
        }
        // The files are copied back only after destroy and stopAll, so anything written while
        // closing is kept.
        screen.pause().stop().destroy();
        system.stopAll();
        copyFiles(system.app.getFilesDir(), store);
    }

    /**
     * The action bar title, then each row's title as the list shows it.
     */
    static List<String> shown(Audio155415 activity) {
        List<String> lines = new ArrayList<>();
        // String.valueOf gives "null" for a missing title instead of throwing.
        lines.add(String.valueOf(activity.getSupportActionBar().getTitle()));
        for (View row : AndroidSystem.rows(activity)) {
            lines.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return lines;
    }

    /**
     * Copies plain files only, one level deep, skipping subdirectories and replacing files already
     * there. When the source is missing or not a directory, listFiles gives null and nothing is
     * copied.
     */
    private static void copyFiles(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
