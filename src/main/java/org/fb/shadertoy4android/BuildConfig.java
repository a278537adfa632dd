package org.fb.shadertoy4android;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
