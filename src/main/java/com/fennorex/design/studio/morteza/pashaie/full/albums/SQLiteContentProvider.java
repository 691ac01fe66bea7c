/*
 * Abstract ContentProvider base that keeps one independent Boolean flag per calling thread.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
