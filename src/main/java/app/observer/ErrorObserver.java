/*
 * Observer2 callbacks plus one that receives an error message string.
 */
package app.observer;

public interface ErrorObserver<T> extends Observer2<T> {

    void onError(String message);
}
