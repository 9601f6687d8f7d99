package shell;

import java.util.concurrent.TimeUnit;

/** Waits on processes that the app starts. */
public final class ProcessHelper {
    private static final long timeoutSeconds = 3;

    /** Waits a short bound for the process and says whether it ended within it. */
    public static boolean waitFor(Process process) throws InterruptedException {
        return process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
    }
}
