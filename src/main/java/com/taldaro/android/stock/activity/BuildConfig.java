package com.taldaro.android.stock.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
