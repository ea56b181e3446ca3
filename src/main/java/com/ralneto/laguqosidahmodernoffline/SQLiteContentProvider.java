/*
 * Abstract ContentProvider base holding a per-thread Boolean.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
