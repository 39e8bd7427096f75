/*
 * Gson type token whose subclassing captures BaseData<FullUser>, the type GetLoginCallback reports
 * from getType().
 */
package network;

import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.google.gson.reflect.TypeToken;

class GetLoginTypeToken extends TypeToken<BaseData<FullUser>> {
    final GetLoginCallback outer;

    GetLoginTypeToken(GetLoginCallback outer) {
        super();
        this.outer = outer;
    }
}
