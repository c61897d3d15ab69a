package org.bratebex.lovefmguinee2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
