package network;

import com.lorsator.emapp.po.BaseData;

class GetTypeToken extends s6.a_2<BaseData<Object>> {
    final GetCallback outer;

    GetTypeToken(GetCallback outer) {
        super();
        this.outer = outer;
    }
}
