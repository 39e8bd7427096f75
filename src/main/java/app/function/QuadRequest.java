package app.function;

import kotlin.Function;

/**
 * 四个参数的函数
 *
 */
public interface QuadRequest<C extends Object, P extends Object, S extends Object, T extends Object, R extends Object> extends Function<R>{

    /**
     * Same order as TriRequest, with the callback added as the fourth argument.
     */
    public R invoke(C requestParams, P handler, S url, T callback);
}
