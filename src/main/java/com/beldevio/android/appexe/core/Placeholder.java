/*
 * Declares an empty final class with no fields or methods.
 */
package com.beldevio.android.appexe.core;

public final class Placeholder
{
}
