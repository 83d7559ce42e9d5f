package l0;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class a_2 extends ClickableSpan {
  public final int q;
  public final c_2 p;
  public final int o;

  public a_2(int spanId, c_2 host, int actionId) {
    this.o = spanId;
    this.p = host;
    this.q = actionId;
  }

  @Override
  public void onClick(View view) {
    Bundle args = new Bundle();
    // Puts o under this key in the bundle; action q then runs on p.a with it.
    args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", o);
    p.a.performAction(q, args);
  }
}
