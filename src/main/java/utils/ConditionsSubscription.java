package utils;

import java.util.Objects;

/**
 * An immutable triple of values.
 */
public class ConditionsSubscription<A, B, C> {
    private final A m_first;
    private final B m_second;
    private final C m_third;

    public ConditionsSubscription(A first, B second, C third) {
        m_first = first;
        m_second = second;
        m_third = third;
    }

    public A first() {
        return m_first;
    }

    public B second() {
        return m_second;
    }

    public C third() {
        return m_third;
    }

    public A getFirst() {
        return m_first;
    }

    public B getSecond() {
        return m_second;
    }

    public C getThird() {
        return m_third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConditionsSubscription<?, ?, ?> other = (ConditionsSubscription<?, ?, ?>) o;
        return Objects.equals(m_first, other.m_first) && Objects.equals(m_second, other.m_second)
                && Objects.equals(m_third, other.m_third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_first, m_second, m_third);
    }

    @Override
    public String toString() {
        return "(" + m_first + ", " + m_second + ", " + m_third + ")";
    }
}
