package app.ecu;

/**
 * Receives the JSON result of an EcuCommands call, on the command's worker thread.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
