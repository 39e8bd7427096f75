package com.app.hubert.guide.lifecycle;

import androidx.fragment.app.Fragment;

import com.app.hubert.guide.lifecycle.FragmentLifecycle;
import com.app.hubert.guide.util.LogUtil;

public class V4ListenerFragment extends Fragment {
    FragmentLifecycle a;

    public void e(FragmentLifecycle listener) {
        this.a = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("onDestroy: ");
        a.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        a.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d("onStart: ");
        a.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        a.onStop();
    }
}
