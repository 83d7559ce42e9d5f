package proxycheck

import app.errors.ProxyErrorType
import java.util.concurrent.atomic.AtomicReference

/**
 * What the proxy probes found. Both fields stay null until a probe reports; the reference that
 * holds this state is also the monitor ProxyValidatorJob waits on.
 */
class ProxyCheckState {
    var proxyType: ProxyType? = null
    var errorType: ProxyErrorType? = null

    /** Probes that ended without an answer in their protocol. */
    private var unanswered = 0

    companion object {
        /** The number of probes ProxyValidatorJob runs. */
        const val PROBES = 4

        /**
         * Records one probe's outcome. The first probe answered in its protocol ([type] not
         * null) wins and wakes the waiting validator; when every probe ended unanswered, the
         * state becomes CANNOT_DETECT and wakes it as well.
         */
        fun report(checkState: AtomicReference<ProxyCheckState>, type: ProxyType?, error: ProxyErrorType?) {
            synchronized(checkState) {
                val state = checkState.get()
                if (state.proxyType != null) {
                    return
                }
                if (type != null) {
                    state.proxyType = type
                    state.errorType = error
                    (checkState as Object).notifyAll()
                } else if (++state.unanswered == PROBES) {
                    state.proxyType = ProxyType.CANNOT_DETECT
                    (checkState as Object).notifyAll()
                }
            }
        }
    }
}
