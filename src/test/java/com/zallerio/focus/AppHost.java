/*
 * Runs the app from a script of plugin calls and prints each resolution or rejection in order.
 */
package com.zallerio.focus;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity is created as the system creates it, then each line of the calls file
 * (-Dcalls=FILE, "Plugin.method {json}") is dispatched through its bridge as the web layer would,
 * and what each resolves or rejects is printed. Run by the README's start command, not the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        MainActivity activity = Bridged.start().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A line with no space is called with {}. The name is split at its first dot, so it
            // must contain one: "CatFocus.loadData" is plugin CatFocus, method loadData.
            int space = line.indexOf(' '), dot = line.indexOf('.');
            String name = space < 0 ? line : line.substring(0, space);
            String json = space < 0 ? "{}" : line.substring(space + 1).trim();
            Bridged.Outcome outcome = Bridged.call(activity, name.substring(0, dot), name.substring(dot + 1), json);
            // The run continues past rejections, so one failing call does not hide later ones.
            System.out.println(name + " -> " + (outcome.error == null
                    ? "resolved " + outcome.data : "rejected " + outcome.error));
        }
    }
}
