/*
 * Callbacks for an item of type T being added, updated or removed.
 */
package app.observer;

public interface Observer2<T> {

    void onAdd(T t);

    void onUpdate(T t);

    void onRemove(T t);
}
