package android.database.sqlite

/**
 * API-compat-only: matches android.database.sqlite.SQLiteFullException.
 */
class SQLiteFullException(message: String? = null) : SQLiteException(message)
