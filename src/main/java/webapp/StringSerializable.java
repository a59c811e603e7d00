package webapp;

/**
 * A value kept as one line of text (e.g. a saved order rule in the app settings); the class's parsing constructor
 * reads the same form back.
 */
public interface StringSerializable {
    String serialize();
}
