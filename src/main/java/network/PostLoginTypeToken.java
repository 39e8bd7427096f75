package network;

import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;

class PostLoginTypeToken extends s6.a_2<BaseData<FullUser>> {
    final PostLoginCallback outer;

    PostLoginTypeToken(PostLoginCallback outer) {
        super();
        this.outer = outer;
    }
}
