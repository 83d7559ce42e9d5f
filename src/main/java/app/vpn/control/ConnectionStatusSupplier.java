/*
 * Zero-argument function that, on each call, reads the connection status field from the service
 * held by ConnectionController; INSTANCE is its shared instance.
 */
package app.vpn.control;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnectionStatusSupplier extends Lambda implements Function0 {
  public static final ConnectionStatusSupplier INSTANCE = new ConnectionStatusSupplier();

  @Override
  public Object invoke() {
    return ConnectionController.INSTANCE.getService().connectionStatus;
  }

  public ConnectionStatusSupplier() {
    super(0);
  }
}
