package com.android.linqs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
