package utils;

import java.util.Objects;

/**
 * An immutable pair. The two values are readable under the several names the code uses for them:
 * first/a/m_valOne (also the key, the primary text) and second/b/m_valTwo (also the value, the label,
 * the secondary text).
 */
public class MarginPair<A, B> {
    public final A first;
    public final B second;
    public final A a;
    public final B b;
    public final A m_valOne;
    public final B m_valTwo;

    public MarginPair(A first, B second) {
        this.first = first;
        this.second = second;
        this.a = first;
        this.b = second;
        this.m_valOne = first;
        this.m_valTwo = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    public A getKey() {
        return first;
    }

    public B getValue() {
        return second;
    }

    public B getLabel() {
        return second;
    }

    public A getPrimary() {
        return first;
    }

    public B getSecondary() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MarginPair<?, ?> other = (MarginPair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
