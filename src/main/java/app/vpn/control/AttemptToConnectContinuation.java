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
    // The sign bit marks this as a resumption, so attemptToConnect continues from resumeLabel
    // instead of starting over.
    this.resumeLabel |= Integer.MIN_VALUE;
    return ConnectionAttempt.attemptToConnect(this.outer, this);
  }
}
