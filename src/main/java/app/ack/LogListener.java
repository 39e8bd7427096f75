/*
 * Callback interface for info, warning and error messages; errors also carry their exception.
 */
package app.ack;

public interface LogListener{

    void onInfo(String msg);
    void onError(String msg, Exception ex);
    void onWarning(String msg);
}
