package com.peltabex.android.internal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * One instance per extension component, i.e. per application.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtensionScope {
}
