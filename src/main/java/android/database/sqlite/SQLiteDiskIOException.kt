package android.database.sqlite

/**
 * API-compat-only: matches android.database.sqlite.SQLiteDiskIOException.
 */
class SQLiteDiskIOException(message: String? = null) : SQLiteException(message)
