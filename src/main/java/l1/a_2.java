/*
 * Keeps one process-wide instance, returned by c. Method a records the discovered classes in b.
 * Method b then builds each one through its no-argument constructor, stores its result in map a
 * and reuses that result on later requests. The initializing set, passed through the recursion,
 * detects cycles.
 */
package l1;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.selralor.EclipseVPN.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Discovers the b_2 initializers listed in manifest metadata and runs them once each,
// dependencies first.
public final class a_2 {
  public static volatile a_2 d;
  public static final Object e = new Object();
  public final Context c;
  public final Set<Class<? extends b_2<?>>> b;
  public final Map<Class<?>, Object> a;

  public a_2(Context context) {
    c = context.getApplicationContext();
    b = new HashSet<>();
    a = new HashMap<>();
  }

  /**
   * Double-checked lock on e with volatile d; only the first caller's context is kept, and later
   * contexts are ignored.
   */
  public static a_2 c(Context context) {
    if (d == null) {
      synchronized (e) {
        if (d == null) {
          d = new a_2(context);
        }
      }
    }
    return d;
  }

  /**
   * A key counts only when its string value equals the androidx_startup resource and its class is
   * a b_2. Null metadata does nothing, and an unknown class name throws c_2.
   */
  public void a(Bundle metadata) {
    String providerName = c.getString(R.string.androidx_startup);
    if (metadata != null) {
      try {
        HashSet<Class<?>> initializing = new HashSet<>();
        Set<String> keys = metadata.keySet();
        for (String key : keys) {
          String value = metadata.getString(key, null);
          if (providerName.equals(value)) {
            Class<?> clazz = Class.forName(key);
            if (b_2.class.isAssignableFrom(clazz)) {
              b.add((Class<? extends b_2<?>>) clazz);
            }
          }
        }
        for (Class<? extends b_2<?>> component : b) {
          b(component, initializing);
        }
      } catch (ClassNotFoundException e) {
        throw new c_2(e);
      }
    }
  }

  public final <T> T b(
      Class<? extends b_2<?>> component,
      Set<Class<?>> initializing) {
    boolean isTracingEnabled = m1.a_2.a();
    try {
      if (isTracingEnabled) {
        Trace.beginSection(component.getSimpleName());
      }
      // For example, if A depends on B and B depends on A, B's recursion finds A still in
      // initializing and throws here; B's catch wraps that in c_2, and A's catch wraps it again.
      if (initializing.contains(component)) {
        String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
        throw new IllegalStateException(message);
      }
      Object result;
      // Cached by containsKey, so a null result is also stored and reused, and dependencies
      // already in a are not entered again. Dependency results are not handed to initializer.b,
      // which gets only the application context.
      if (!a.containsKey(component)) {
        initializing.add(component);
        try {
          Object instance = component.getDeclaredConstructor().newInstance();
          b_2<?> initializer = (b_2<?>) instance;
          List<Class<? extends b_2<?>>> dependencies = initializer.a();
          if (!dependencies.isEmpty()) {
            for (Class<? extends b_2<?>> dependency : dependencies) {
              if (!a.containsKey(dependency)) {
                b(dependency, initializing);
              }
            }
          }
          result = initializer.b(c);
          initializing.remove(component);
          a.put(component, result);
        } catch (Throwable throwable) {
          throw new c_2(throwable);
        }
      } else {
        result = a.get(component);
      }
      //noinspection unchecked
      return (T) result;
    } finally {
      Trace.endSection();
    }
  }

}
