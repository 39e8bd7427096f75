// Stand-in for NewbieGuide (not served here): lifecycle events a listener fragment passes on.
package com.app.hubert.guide.lifecycle;

public interface FragmentLifecycle {

    void onStart();

    void onStop();

    void onDestroyView();

    void onDestroy();
}
