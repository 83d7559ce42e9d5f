/*
 * Maps an input fraction to a value by linear interpolation between evenly spaced entries of the
 * values table; inputs at or past 1 return 1 and inputs at or below 0 return 0.
 */
package app.anim;

import android.view.animation.Interpolator;

/** Interpolator for values with one value per step */
public abstract class LookupInterpolator implements Interpolator {
  public final float[] values;
  public final float step;

  public LookupInterpolator(float[] values) {
    this.values = values;
    this.step = 1.0f / (this.values.length - 1);
  }

  @Override
  public float getInterpolation(float v) {
    if(v >= 1.0f) {
      return 1.0f;
    }
    if(v <= 0.0f) {
      return 0.0f;
    }

    int index = (int)((this.values.length - 1) * v);
    index = Math.min(index, this.values.length - 2);

    float from = this.values[index];
    float to = this.values[index + 1];
    // With 5 values, step is 0.25; v = 0.6 gives index 2 and lerp (0.6 - 0.5) / 0.25 = 0.4.
    float lerp = (v - index * this.step) / this.step;
    return (to - from) * lerp + from;
  }
}
