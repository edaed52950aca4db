package com.peltabex.android;

public interface PeltabexExtension {
    // SKELETON
}
