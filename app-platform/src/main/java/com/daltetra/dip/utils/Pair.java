/*
 * Mutable two-element holder whose equality, hash and text all derive from both public fields,
 * compared by value with nulls allowed.
 */
package com.daltetra.dip.utils;

import java.util.Objects;

/** Simple 2-tuple; either element may be null */
public class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requiring the exact same class means a subclass instance never equals a plain Pair.
        if (o == null || getClass() != o.getClass()) return false;
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Both fields are public, so reassigning one changes the hash of a pair already stored in
        // a hash-based collection.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // Null elements print as "null", for example "(a, null)".
        return "(" + first + ", " + second + ")";
    }
}
