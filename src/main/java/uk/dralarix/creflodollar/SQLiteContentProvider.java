package uk.dralarix.creflodollar;

import android.content.ContentProvider;

/**
 * Superclass for any provider which will be backed by a SQLite table.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * ThreadLocal keeps a separate value for each thread, starting as null.
     */
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();
}
