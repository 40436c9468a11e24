package com.fenlavan.oncall.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
