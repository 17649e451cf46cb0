package android.database.sqlite

/**
 * API-compat-only: matches android.database.sqlite.SQLiteException.
 */
open class SQLiteException(message: String? = null, cause: Throwable? = null) :
    RuntimeException(message, cause)
