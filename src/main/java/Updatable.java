/**
 * Marker interface of the game hub; it declares nothing.
 */
public interface Updatable {
}
