package app.vpn.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

// Suspended state of ConnectionAttempt.attemptToConnect.
@DebugMetadata(
    f = "ConnectionAttempt.kt",
    l = {124, 218, 222},
    m = "attemptToConnect",
    c = "com.selralor.eclipsevpn.service.ConnectionAttempt")
public final class AttemptToConnectContinuation extends ContinuationImpl {
  // These fields keep the locals of attemptToConnect alive across its suspension points.
  public Object protocolConfig;
  public Object result;
  public int resumeLabel;
  public boolean useFallback;
  public Object connectionState;
  public Object serverAddress;
  public Object profile;
  public final ConnectionAttempt outer;

  public AttemptToConnectContinuation(
      ConnectionAttempt outer, Continuation<? super AttemptToConnectContinuation> completion) {
    super((Continuation) completion);
    this.outer = outer;
  }

  @Override
  public final Object invokeSuspend(Object $result) {
    this.result = $result;
    // The sign bit is the resumption mark of Kotlin's own continuation of attemptToConnect; this
    // one is not it, so the call runs a new attempt with this as its completion.
    this.resumeLabel |= Integer.MIN_VALUE;
    return this.outer.attemptToConnect(this);
  }
}
