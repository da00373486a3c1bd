/*
 * Reads a script of lines from the file named by the calls system property and replays each line
 * against a live MainActivity under Robolectric, printing what happens. The setup order matters:
 * the activity is built, CordovaPage opens the bridge, AndroidHost runs the services started so
 * far, and then the startup notifications and recorded scripts are drained so that only later
 * effects print. Each line goes to CordovaPage, PushServer, AndroidHost or the ActivityController.
 * The host then settles, and the javascript URLs, new notifications and started activities are
 * printed. An error on one line is printed and the loop goes on.
 */
package cn.com.gf.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pushserver.PushServer;

/**
 * Runs the calls file given by -Dcalls under Robolectric and prints what comes back. The runner plays
 * the page (cordova.exec), Android (services, broadcasts, notifications, the activity's lifecycle)
 * and starts the push server stand-in on the dev host's port. Lines: exec ACTION JSON-ARRAY, server
 * ADMIN-COMMAND, tap, dismiss, pause, resume, stop; # starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CordovaPage.RecordingWebView.class)
public class ExampleRunner {

    @Test
    public void run() throws IOException {
        String calls = System.getProperty("calls");
        // An unset or empty property stops the run before any Android or server setup happens.
        if (calls == null || calls.isEmpty())
            throw new IllegalArgumentException("give the calls file with -Dcalls=FILE");

        List<String> lines = Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8);
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        // One server instance serves the whole run: every server line goes to it, and the finally
        // block closes it.
        PushServer server = new PushServer(8088);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        CordovaPage page = new CordovaPage(activity.get());
        // Settling, then discarding newNotifications and the recorded scripts, marks everything
        // from startup as already seen, so each printed block holds only what its own line caused.
        host.settle();
        host.newNotifications();
        CordovaPage.RecordingWebView.scripts.clear();
        // Robolectric reports every broadcast's receivers on stderr; what the app does is printed here
        PrintStream err = System.err;
        // Exceptions are still reported, because the loop prints them on stdout; stderr stays
        // muted until finally restores it.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));

        try {
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                System.out.println("> " + line);
                // The split is on the first space only: "exec start [\"a\", \"b\"]" gives parts[0]
                // "exec" and the rest unchanged, spaces inside the JSON kept; a bare "tap" gives
                // rest "".
                String[] parts = line.split(" ", 2);
                String rest = parts.length > 1 ? parts[1] : "";

                try {
                    if ("exec".equals(parts[0])) {
                        // This splits the action from its JSON arguments; "exec isPushOn" has
                        // none, so "[]" is passed.
                        String[] call = rest.split(" ", 2);
                        System.out.println(call[0] + " -> " + page.exec("GfPushPlugin", call[0], call.length > 1 ? call[1] : "[]"));
                    } else if ("server".equals(parts[0])) {
                        System.out.println(server.command(rest));
                    } else if ("tap".equals(parts[0])) {
                        System.out.println(host.tap() ? "tapped" : "no notification");
                    } else if ("dismiss".equals(parts[0])) {
                        System.out.println(host.dismiss() ? "dismissed" : "no notification");
                    } else if ("pause".equals(parts[0])) {
                        activity.pause();
                    } else if ("resume".equals(parts[0])) {
                        activity.resume();
                    } else if ("stop".equals(parts[0])) {
                        activity.stop();
                    } else {
                        System.out.println("unknown line");
                    }
                } catch (Exception e) {
                    // Catching here lets a failing tap, such as a canceled PendingIntent, or a
                    // failing server command be printed while the next line still runs.
                    System.out.println("exception: " + e);
                }

                // Settling after every line, even one that threw, lets started services and
                // broadcasts finish before their output is read.
                host.settle();
                for (String js : CordovaPage.RecordingWebView.scripts)
                    System.out.println("js: " + js);
                // Clearing after printing keeps each line's javascript output apart from the next
                // line's.
                CordovaPage.RecordingWebView.scripts.clear();
                for (StatusBarNotification n : host.newNotifications())
                    System.out.println("notification " + n.getId() + ": "
                            + n.getNotification().extras.getString("android.title") + " / "
                            + n.getNotification().extras.getString("android.text"));
                Intent opened;
                // This drains every activity start made during this line, such as the launch
                // intent after a tap; explicit intents print their class, implicit ones their
                // action.
                while ((opened = shadowOf(app).getNextStartedActivity()) != null)
                    System.out.println("opened: " + (opened.getComponent() != null
                            ? opened.getComponent().getClassName() : opened.getAction()));
            }
        } finally {
            System.setErr(err);
            // destroy settles once more before ending PnsService, so work queued by the last line
            // still runs.
            host.destroy();
            server.close();
        }
    }
}
