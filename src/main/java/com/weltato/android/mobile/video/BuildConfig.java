package com.weltato.android.mobile.video;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
