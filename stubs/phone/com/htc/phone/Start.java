/*
 * The start: runs the app under Robolectric the way the phone does, with the steps given on the
 * command line (see README.md): mvn -q test -Pstart -Dsteps='launch;tap Check now' -Doffer=DIR
 */
package com.htc.phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() {
        // Robolectric tells of every broadcast's receivers on standard error; the start prints its own
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                String text = toString();
                int end = text.lastIndexOf('\n') + 1;
                for (String line : text.substring(0, end).split("(?<=\n)")) {
                    if (!line.startsWith("Intent = ")) err.print(line);
                }
                reset();
                write(text.substring(end).getBytes(), 0, text.length() - end);
            }
        }, true));
        File[] old = new File("target/phone").listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        String offer = System.getProperty("offer", "");
        Phone phone = new Phone(offer.isEmpty() ? null : new File(offer));
        for (String step : System.getProperty("steps", "launch").split(";")) {
            if (!step.trim().isEmpty()) phone.step(step);
        }
    }
}
