package com.vivo.vturbo;

import android.os.Bundle;

/**
 * Stand-in for the phone's performance service callback (the phone supplies the real one).
 */
public interface CallBack {
    void onCallBack(int type, Bundle bundle);
}
