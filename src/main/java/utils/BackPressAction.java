package utils;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * See {@link java.util.Optional}
 *
 */
public final class BackPressAction {
	/**
	 * Shared empty instance: empty() always returns this same object, so every empty result is
	 * this one object.
	 */
	public static final BackPressAction EMPTY = new BackPressAction();
	public final Object value;

	/**
	 * Leaves value null, which is what every presence check treats as empty.
	 */
	public BackPressAction() {
		this.value = null;
	}

	public BackPressAction(Object value) {
		// A null value is rejected here, so only the no-argument constructor yields an empty
		// instance.
		Objects.requireNonNull(value);
		this.value = value;
	}

	public static BackPressAction of(Object value) {
		return new BackPressAction(value);
	}

	public static BackPressAction empty() {
		return EMPTY;
	}

	/**
	 * An empty instance is returned unchanged; a present value that fails the predicate becomes
	 * EMPTY.
	 */
	public BackPressAction filter(Predicate predicate) {
		Objects.requireNonNull(predicate);
		if (!isPresent())
			return this;
		else
			return predicate.test(value) ? this : empty();
	}

	public Object get() {
		if (value == null)
			throw new NoSuchElementException("No value present");

		return value;
	}

	public void ifPresent(Consumer consumer) {
		if (value != null)
			consumer.accept(value);
	}

	public void ifPresentOrElse(Consumer consumer, Runnable runnable) {
		if (value != null)
			consumer.accept(value);
		else
			runnable.run();
	}

	/**
	 * Two empty instances are equal because both values are null.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof BackPressAction))
			return false;

		BackPressAction other = (BackPressAction) o;
		return Objects.equals(value, other.value);
	}

	public boolean isPresent() {
		return value != null;
	}

	/**
	 * A function result of null becomes empty rather than throwing, through ofNullable.
	 */
	public BackPressAction map(Function function) {
		Objects.requireNonNull(function);
		if (!isPresent())
			return empty();
		else
			return ofNullable(function.apply(value));
	}

	public static BackPressAction ofNullable(Object value) {
		return value == null ? empty() : BackPressAction.of(value);
	}

	public int hashCode() {
		return Objects.hashCode(value);
	}

	public Object orElse(Object other) {
		return value != null ? value : other;
	}

	public String toString() {
		return value != null ? String.format("Optional[%s]", value) : "Optional.empty";
	}
}
