/*
 * Abstract ContentProvider base that keeps a Boolean transaction flag per calling thread.
 */
package com.JalreTec.mawa3ed;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal< Boolean > transactionFlag = new ThreadLocal< Boolean >();
}
