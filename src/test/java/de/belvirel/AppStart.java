package de.belvirel;

import android.graphics.Bitmap;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.Host;
import de.belvirel.ui.login.LoginActivity;
import stubs.server.StubServers;

/**
 * The start (README, "Start the app"): runs the stand-ins from stubs/ and the app from its launcher
 * activity, types -Dsetup.id into the login form and presses the button, then keeps the app running
 * for -Drun.seconds, logging each screen and saving a PNG into screens/ whenever the screen changes.
 * Not part of the test run; `mvn test -Dtest=AppStart` starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void startStandIns() throws Exception {
        StubServers servers = new StubServers(Integer.getInteger("stub.port", 8089), new File(System.getProperty("basedir"), "stubs/data"),
                StubServers.DEFAULT_KEY, StubServers.DEFAULT_SECRET);
        System.setProperty("host.server", servers.getBaseUrl());
        System.out.println("host: stand-ins at " + servers.getBaseUrl());
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        LoginActivity login = (LoginActivity) host.start(LoginActivity.class);
        String setupId = System.getProperty("setup.id", "");
        if (!setupId.isEmpty() && host.current() == login) {
            ((EditText) login.findViewById(R.id.username)).setText(setupId);
            login.findViewById(R.id.loginButton).performClick();
        }
        File dir = new File(System.getProperty("basedir"), "screens");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 60);
        int n = 0;
        Bitmap last = null;
        while (System.currentTimeMillis() < end) {
            host.runUntil(500, null);
            Bitmap b = host.draw();
            if (b != null && (last == null || !b.sameAs(last))) {
                String name = String.format("%03d-%s.png", ++n, host.current().getClass().getSimpleName());
                Host.save(b, new File(dir, name));
                System.out.println("host: saved screens/" + name);
                last = b;
            }
        }
    }
}
