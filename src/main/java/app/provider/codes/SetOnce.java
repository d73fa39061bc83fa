package app.provider.codes;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe holder whose value can only be set while it is {@code null}
 */
public final class SetOnce<T> {
    private final AtomicReference<T> value;

    public SetOnce(T initial) {
        // With a non-null initial value, trySet always returns false.
        this.value = new AtomicReference<>(initial);
    }

    /**
     * Sets the new value if the current value is {@code null}
     *
     * @param newValue New value
     * @return {@code true} if value was successfully set, {@code false} otherwise
     */
    public boolean trySet(T newValue) {
        // No other method writes the reference, so a non-null value never changes.
        return (this.value.compareAndSet(null, newValue));
    }

    @Override
    public boolean equals(Object obj) {
        // Two holders are equal when they hold equal values.
        if (!(obj instanceof SetOnce)) return false;
        T value = this.get();
        Object other = ((SetOnce<?>) obj).get();
        return ((value == null) ? (other == null) : value.equals(other));
    }

    @Override
    public int hashCode() {
        T value = this.get();
        return (value == null ? 0 : value.hashCode());
    }

    public T get() {
        return (this.value.get());
    }
}
