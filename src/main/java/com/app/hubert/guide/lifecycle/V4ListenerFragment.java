package com.app.hubert.guide.lifecycle;

import androidx.fragment.app.Fragment;

import listener.GuideLifecycleHandler;
import logging.GuideLogger;

public class V4ListenerFragment extends Fragment {
    GuideLifecycleHandler a;

    public void e(GuideLifecycleHandler listener) {
        this.a = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GuideLogger.log("onDestroy: ");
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
        GuideLogger.log("onStart: ");
        a.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        a.onStop();
    }
}
