package state;

import kotlinx.coroutines.Job;

/**
 * The proxy test that runs now (set by ProxyValidatorJob.validateProxy), so that a second submit
 * can cancel it.
 */
public final class Closer {
    public static volatile Job current;

    private Closer() {
    }
}
