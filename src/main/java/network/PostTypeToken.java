package network;

import com.lorsator.emapp.po.BaseData;

class PostTypeToken extends s6.a_2<BaseData<Object>> {
    final PostCallback outer;

    PostTypeToken(PostCallback outer) {
        super();
        this.outer = outer;
    }
}
