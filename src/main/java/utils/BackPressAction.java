/*
 * Wraps zero or one value in an immutable holder modelled on java.util.Optional, where a null
 * value field means empty and every method branches on that. Values enter through of, which
 * rejects null, through ofNullable and its alias factories, or as the shared EMPTY instance.
 * filter and map derive new holders and return EMPTY when there is no value or the result is null.
 * get, orElse, ifPresent and ifPresentOrElse read the value out.
 */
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
public final class BackPressAction<T> {
	/**
	 * One empty holder shared by every type parameter; it can be shared because its value is final
	 * and null.
	 */
	public static final BackPressAction EMPTY = new BackPressAction();
	public final T value;

	public BackPressAction() {
		this.value = null;
	}

	/**
	 * Throws NullPointerException on null, so only the no-argument constructor makes an empty
	 * holder.
	 */
	public BackPressAction(T value) {
		Objects.requireNonNull(value);
		this.value = value;
	}

	public static <T> BackPressAction<T> of(T value) {
		return new BackPressAction<>(value);
	}

	/**
	 * The unchecked cast holds because EMPTY never carries a value of any type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> BackPressAction<T> empty() {
		return (BackPressAction<T>) EMPTY;
	}

	/** No action of its own: the default handling applies. Same as empty(). */
	public static <T> BackPressAction<T> defaultAction() {
		return empty();
	}

	/** Same as empty(). */
	public static <T> BackPressAction<T> none() {
		return empty();
	}

	/** Same as empty(). */
	public static <T> BackPressAction<T> instance() {
		return empty();
	}

	/** Same as empty(). */
	public static <T> BackPressAction<T> create() {
		return empty();
	}

	/** The action to run, or empty for none. */
	public static BackPressAction<Runnable> fromRunnable(Runnable runnable) {
		return ofNullable(runnable);
	}

	/** Same as ofNullable(value). */
	public static <T> BackPressAction<T> ofValue(T value) {
		return ofNullable(value);
	}

	/** Same as ofNullable(callback). */
	public static <T> BackPressAction<T> ofCallback(T callback) {
		return ofNullable(callback);
	}

	/** Same as ofNullable(rules). */
	public static <T> BackPressAction<T> fromRules(T rules) {
		return ofNullable(rules);
	}

	/**
	 * Keeps this holder when it is empty or when the predicate accepts the value; a rejected value
	 * gives EMPTY.
	 */
	public BackPressAction<T> filter(Predicate<? super T> predicate) {
		Objects.requireNonNull(predicate);
		if (!isPresent())
			return this;
		else
			return predicate.test(value) ? this : empty();
	}

	/**
	 * Throws NoSuchElementException on an empty holder, so check isPresent first or use orElse.
	 */
	public T get() {
		if (value == null)
			throw new NoSuchElementException("No value present");

		return value;
	}

	public void ifPresent(Consumer<? super T> consumer) {
		if (value != null)
			consumer.accept(value);
	}

	/** Same as ifPresent: gives the value, when there is one, to the consumer. */
	public void apply(Consumer<? super T> consumer) {
		ifPresent(consumer);
	}

	public void ifPresentOrElse(Consumer<? super T> consumer, Runnable runnable) {
		if (value != null)
			consumer.accept(value);
		else
			runnable.run();
	}

	/**
	 * Compares values only, so any two empty holders are equal; this matches hashCode, which gives
	 * 0 for a null value.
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
	 * A function that returns null makes the result empty through ofNullable, e.g. mapping of("x")
	 * with s -> null gives EMPTY.
	 */
	public <U> BackPressAction<U> map(Function<? super T, ? extends U> function) {
		Objects.requireNonNull(function);
		if (!isPresent())
			return empty();
		else
			return ofNullable(function.apply(value));
	}

	public static <T> BackPressAction<T> ofNullable(T value) {
		return value == null ? empty() : BackPressAction.of(value);
	}

	public int hashCode() {
		return Objects.hashCode(value);
	}

	public T orElse(T other) {
		return value != null ? value : other;
	}

	/**
	 * Prints in Optional's own format, e.g. Optional[5] or Optional.empty.
	 */
	public String toString() {
		return value != null ? String.format("Optional[%s]", value) : "Optional.empty";
	}
}
