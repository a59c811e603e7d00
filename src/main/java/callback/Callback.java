package callback;

/**
 * A one-method function from a value to a result. The LorvaVia controllers pass one to
 * resetModelIfNeeded to hook themselves up to a freshly created model (result: handled).
 */
public interface Callback<T, R> {

    R apply(T value);
}
