/*
 * Gson type token capturing BaseData<Object>, used by GetCallback to read a response's code.
 */
package network;

import com.lorsator.emapp.po.BaseData;
import com.google.gson.reflect.TypeToken;

class GetTypeToken extends TypeToken<BaseData<Object>> {
    final GetCallback outer;

    GetTypeToken(GetCallback outer) {
        super();
        this.outer = outer;
    }
}
