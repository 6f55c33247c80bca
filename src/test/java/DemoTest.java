/*
 * Runs the DemoVariant tests in a separate JVM whose classpath puts src/test/demo ahead of this
 * one, so that JVM finds the demo resources first. If the child fails, its merged output becomes
 * the assertion message.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/** The demo variant: a /lang with the demo entry placed ahead of the game's on the classpath. */
public class DemoTest {

    @Test
    public void demoVariantRunsWithTheDemoLangFirstOnTheClasspath() throws Exception {
        String classpath = "src/test/demo" + File.pathSeparator + System.getProperty("java.class.path");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", classpath, "org.junit.runner.JUnitCore", "DemoVariant").redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Drain the merged output until end of stream before waiting, so the child cannot block on
        // a full pipe.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // JUnitCore exits with 0 only when every test passed.
        assertEquals(out.toString(), 0, p.waitFor());
    }
}
