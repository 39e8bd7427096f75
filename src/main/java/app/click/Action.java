/*
 * Abstract unit of work; subclasses supply the body of execute.
 */
package app.click;

public abstract class Action {
    public abstract void execute();

}
