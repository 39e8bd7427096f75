package network;

import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;

class GetLoginTypeToken extends s6.a_2<BaseData<FullUser>> {
    final GetLoginCallback outer;

    GetLoginTypeToken(GetLoginCallback outer) {
        super();
        this.outer = outer;
    }
}
