/*
 * A final class that declares no fields or methods and holds no state.
 */
package com.beldevio.android.appexe.core;

public final class EmptyHolder {
}
