/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.beldevio.android.appexe.core;

public final class NoOpHolder {}
