package com.cyvato.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
