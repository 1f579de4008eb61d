package com.zalsano.nextel.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The host's part of the start command: runs the app on a {@link Phone} with the content file
 * named by -Dhost.content, reads steps (one a line) from the file named by -Dhost.steps, or
 * standard input, and prints the screen after each. Run by src/test/start; left out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PlayServicesPresent.class, PlayServicesAuth.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.auth"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone(new File(System.getProperty("host.content", "stubs/sample/event.json")));
        try {
            System.out.print(phone.launch());
            String steps = System.getProperty("host.steps", "-");
            BufferedReader in = new BufferedReader("-".equals(steps)
                    ? new InputStreamReader(System.in) : new FileReader(steps));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    System.out.print(phone.run(line));
                } catch (Exception e) {
                    System.out.println("step failed: " + e);
                    System.out.print(phone.screen());
                }
            }
        } finally {
            phone.stop();
        }
    }
}
