/*
 * Runs the app's start screen once against the stub backend and prints what it shows. It waits
 * three seconds of wall time while the main looper runs posted work, then lays out the window and
 * prints one line per view, indented by depth, followed by any dialog still showing. Each failure
 * trace goes to standard error, and the process exit code tells success from failure.
 */
package com.albelix.run;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.StubBackend;
import com.albelix.modal.AppUser;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server and the app's LAUNCHER activity under Robolectric outside of surefire, and
 * prints its view tree and any dialog that it shows. Robolectric only sets up its sandbox through
 * its JUnit runner, so main() runs one runner "test".
 * Run: mvn -q test-compile exec:exec@launch
 */
public class Launch {

    public static void main(String[] args) {
        // runClasses honours the nested class's RunWith, so the Robolectric runner builds the
        // sandbox before launch runs.
        Result result = JUnitCore.runClasses(LauncherSession.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exit code 0 only when the single test passed, 1 otherwise, so a calling script can check
        // the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class LauncherSession {
        @Test
        public void launch() throws Exception {
            StubServer server = StubBackend.start();
            // a member already signed in (the first commit holds no sign-in screen)
            Realm.getDefaultInstance().executeTransaction(realm -> realm.createObject(AppUser.class).setMemberId("M-1001"));
            Context app = RuntimeEnvironment.getApplication();
            // Resolves the manifest's MAIN/LAUNCHER activity; null when the manifest declares
            // none.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no LAUNCHER activity in the manifest");
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The controller closes when the block ends, and finally stops the server even if
            // setup or the dump throws.
            try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup()) {
                long end = System.currentTimeMillis() + 3000;
                while (System.currentTimeMillis() < end) {
                    // Each pass advances the main looper by 100 ms and runs what is due, then
                    // sleeps 20 ms so background threads can post their results.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    Thread.sleep(20);
                }
                Activity a = c.get();
                View root = a.getWindow().getDecorView();
                // An exact 1080 by 1920 measure and layout make views such as lists create their
                // children before the tree is printed.
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                System.out.println("Launched " + cls.getName() + " (application " + app.getClass().getName() + ")");
                dump(root, "");
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a dialog that is still showing is printed; one already dismissed is
                // skipped.
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("Dialog:");
                    dump(dialog.getWindow().getDecorView(), "  ");
                }
            } finally {
                server.stop();
            }
        }

        /**
         * Prints class name, id entry name, quoted text when not empty, and "(hidden)" for any
         * view not VISIBLE, then recurses into children with two more spaces of indent.
         */
        private static void dump(View v, String indent) {
            StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                try {
                    // Ids created in code have no resource entry, so the lookup throws and the
                    // name is left out.
                    sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (Resources.NotFoundException ignored) {
                    // generated id
                }
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append(" \"").append(((TextView) v).getText()).append('"');
            }
            if (v.getVisibility() != View.VISIBLE) {
                sb.append(" (hidden)");
            }
            System.out.println(sb);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dump(g.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
