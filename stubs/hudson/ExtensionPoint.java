package hudson;

/**
 * Stand-in for Jenkins core: the marker interface of extension points.
 */
public interface ExtensionPoint {
}
