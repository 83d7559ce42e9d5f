/*
 * An immutable pair of two nullable values. Equality and hash codes use both elements, which lets
 * pairs serve as map keys or set members.
 */
package app.util2;

import androidx.core.util.ObjectsCompat;

public class Pair2<F, S> {
    public final F first;
    public final S second;

    public Pair2(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Pair2 can compare equal, whatever its type arguments. A null argument or any other
        // class gives false.
        if (!(obj instanceof Pair2)) {
            return false;
        }
        Pair2<?, ?> other = (Pair2<?, ?>) obj;
        // ObjectsCompat.equals treats two nulls as equal, so Pair2(null, "a") equals another
        // Pair2(null, "a").
        return ObjectsCompat.equals(other.first, this.first) && ObjectsCompat.equals(other.second, this.second);
    }

    @Override
    public int hashCode() {
        F f = this.first;
        int i = 0;
        int hashCode = f == null ? 0 : f.hashCode();
        S s = this.second;
        if (s != null) {
            i = s.hashCode();
        }
        // A null element hashes as 0, and the two hashes are XORed. For example, any pair whose
        // two elements are equal hashes to 0, as does a pair of two nulls.
        return hashCode ^ i;
    }

    @Override
    public String toString() {
        // Produces "Pair{" + first + " " + second + "}", e.g. Pair{a b}; null elements print as
        // "null".
        StringBuilder builder = new StringBuilder("Pair{");
        builder.append(this.first);
        builder.append(" ");
        builder.append(this.second);
        builder.append("}");
        return builder.toString();
    }
}
