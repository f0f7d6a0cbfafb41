package com.calderix.dreamswim;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
