/*
 * The start: runs the app under Robolectric the way the phone does, with the steps given on the
 * command line (see README.md): mvn -q test -Pstart -Dsteps='launch;tap Check now' -Doffer=DIR
 */
package com.htc.phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() {
        File[] old = new File("target/phone").listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        String offer = System.getProperty("offer", "");
        Phone phone = new Phone(offer.isEmpty() ? null : new File(offer));
        for (String step : System.getProperty("steps", "launch").split(";")) {
            if (!step.trim().isEmpty()) phone.step(step);
        }
    }
}
