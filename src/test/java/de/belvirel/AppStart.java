package de.belvirel;

import android.graphics.Bitmap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.Host;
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
        System.setProperty("stub.port", System.getProperty("stub.port", "8089"));
        StubServers servers = Host.standIns();
        System.out.println("host: stand-ins at " + servers.getBaseUrl());
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.launch(System.getProperty("setup.id"));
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
