package com.miveza.kof2012q;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
