package app.function;

import kotlin.Function;

/**
 * 三个参数的函数
 *
 */
public interface TriRequest<C extends Object, P extends Object, S extends Object, R extends Object> extends Function<R>{

    /**
     * Arguments are positional: request params, then handler, then url.
     */
    public R invoke(C requestParams, P handler, S url);
}
