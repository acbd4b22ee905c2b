package com.zensarix.social;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
