package com.google.android.gms.appset;

/** Stand-in for Google Play services' app set id value: see AppSet. */
public class AppSetIdInfo {
    private final String mId;

    AppSetIdInfo(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
