package com.elravik.lib;

public final class BuildConfig {}
