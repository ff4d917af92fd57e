/*
 * Launches stubs/stub_server.py with python3 as a child process, from the working directory,
 * passing the port and 600. It polls until the server answers and wraps the process so it can be
 * stopped later. forClass ties start and stop to a JUnit class rule.
 */
package com.mivorio.dev130378.app158042;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.rules.ExternalResource;

/**
 * Starts stubs/stub_server.py on the port the app's resources name (18090, and 18091/18092 beside it) for a test.
 */
public final class StubServer {
    public static final int PORT = 18090;
    private final Process process;

    private StubServer(Process process) {
        this.process = process;
    }

    public static StubServer start() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("python3", "stubs/stub_server.py", String.valueOf(PORT), "600")
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .start();
        // Tries up to 100 times. Only a failed connection sleeps, for 100 ms, so the wait is about
        // 10 seconds. A reply other than 200 retries at once.
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + "/page.html").openConnection();
                if (connection.getResponseCode() == 200) {
                    return new StubServer(process);
                }
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Ends the child process before failing so it is not left running.
        process.destroy();
        throw new IOException("stub server did not start");
    }

    /** As {@code @ClassRule}: one server for all the tests of a class. */
    public static ExternalResource forClass() {
        return new ExternalResource() {
            private StubServer server;

            @Override
            protected void before() throws Exception {
                // If start throws here, JUnit runs none of the class's tests and skips after.
                server = start();
            }

            @Override
            protected void after() {
                try {
                    server.stop();
                } catch (InterruptedException e) {
                    // Wrapped because after cannot throw checked exceptions.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waits for exit so that a later server on the same port starts only after this one is
        // gone.
        process.waitFor();
    }
}
