// Stand-in for the analytics service's OAID observer (the real analytics SDK is not part of this project).
package com.bytedance.applog;

public interface IOaidObserver {
    void onOaidLoaded(Oaid oaid);

    class Oaid {
    }
}
