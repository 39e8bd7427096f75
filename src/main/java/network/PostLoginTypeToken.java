/*
 * Gson type token whose subclassing captures BaseData<FullUser>, the type PostLoginCallback
 * reports from getType().
 */
package network;

import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.google.gson.reflect.TypeToken;

class PostLoginTypeToken extends TypeToken<BaseData<FullUser>> {
    final PostLoginCallback outer;

    PostLoginTypeToken(PostLoginCallback outer) {
        super();
        this.outer = outer;
    }
}
