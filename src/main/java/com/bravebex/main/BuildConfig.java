package com.bravebex.main;

public final class BuildConfig {
}
