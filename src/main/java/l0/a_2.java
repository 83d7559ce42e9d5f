package l0;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class a_2 extends ClickableSpan {
  public final int q;
  public final AccessibilityNodeInfoCompat p;
  public final int o;

  public a_2(int spanId, AccessibilityNodeInfoCompat host, int actionId) {
    this.o = spanId;
    this.p = host;
    this.q = actionId;
  }

  @Override
  public void onClick(View view) {
    Bundle args = new Bundle();
    // Puts o under this key in the bundle; action q then runs on p with it.
    args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", o);
    p.performAction(q, args);
  }
}
