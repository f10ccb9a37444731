package messaging;

/**
 * Stand-in for the Flutter engine's method-channel result, which is not here: the answer to one call
 * from the Dart side. Whoever plays the Dart side implements it.
 */
public interface ResultHandler {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);
}
