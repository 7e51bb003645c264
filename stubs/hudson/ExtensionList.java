package hudson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Jenkins core: the registered instances of one extension point.
 * <p>
 * A plugin registers an instance by adding it to the list of its extension point.
 *
 * @param <T> the extension point
 */
public final class ExtensionList<T> extends CopyOnWriteArrayList<T> {

    private static final Map<Class<?>, ExtensionList<?>> LISTS = new ConcurrentHashMap<>();

    private ExtensionList() {
    }

    /**
     * The list of the registered instances of the given type, the same list for the same type every time.
     */
    @SuppressWarnings("unchecked")
    public static <T> ExtensionList<T> lookup(Class<T> type) {
        return (ExtensionList<T>) LISTS.computeIfAbsent(type, t -> new ExtensionList<>());
    }
}
