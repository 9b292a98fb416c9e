package com.app.multideal;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
