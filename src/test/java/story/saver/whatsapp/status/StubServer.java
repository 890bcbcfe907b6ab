package story.saver.whatsapp.status;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in server (stubs/server) as a process of its own, once for the test JVM, and
 * stops it when the JVM exits. Surefire points the vendor's host names at this machine.
 */
class StubServer {

    static final File RECORDS = new File("target/stub-server/feedback");

    static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ConfigServer.java",
                "stubs/server", "target/stub-server.p12", "changeit", RECORDS.getPath()).inheritIO()
                .redirectInput(ProcessBuilder.Redirect.PIPE).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
