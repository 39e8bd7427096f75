package ecu;

/**
 * The same callback as app.ecu.ResultCallback, under the name LoginActivity imports, so its
 * lambdas can be passed to EcuCommands.
 */
public interface ResultCallback<T> extends app.ecu.ResultCallback<T> {
}
