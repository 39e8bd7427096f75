/*
 * Gson type token capturing BaseData<Object>, used by PostCallback to read a response's code.
 */
package network;

import com.lorsator.emapp.po.BaseData;
import com.google.gson.reflect.TypeToken;

class PostTypeToken extends TypeToken<BaseData<Object>> {
    final PostCallback outer;

    PostTypeToken(PostCallback outer) {
        super();
        this.outer = outer;
    }
}
