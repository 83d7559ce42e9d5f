package app.ovpn.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import kotlinx.coroutines.Job;

/**
 * The end of an update check that a test started. The job ends only once its result has run on the
 * main looper, and the main looper's queue is dropped when a test ends: a job left running would
 * hold later tests' checks (they only join it) in the same sandbox.
 */
public final class UpdateChecks {
    private UpdateChecks() {
    }

    /** Runs the main looper until the current update job is over; fails after 30 s. */
    public static void finish() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Job job;
        while ((job = UpdateRetriever.updateJob) != null && job.isActive()) {
            if (System.currentTimeMillis() > end) fail("the update check did not end");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
