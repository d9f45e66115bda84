// Stand-in for the org.jetbrains.anko.db part of Anko, which no registry here serves. It holds only what the app
// calls, written from those calls, on android.database.sqlite. The {name} placeholders of whereArgs become SQL
// parameters.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1)
    : SQLiteOpenHelper(ctx, name, factory, version) {

    /** Runs f on the open database, which stays open for the next caller. */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

private val placeholder = Regex("\\{(\\w+)\\}")

/** Turns "a={x} and b={y}" into "a=? and b=?" with the values of x and y, in the order they appear. */
private fun bind(where: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val values = args.toMap()
    val bound = placeholder.findAll(where).map {
        (values[it.groupValues[1]] ?: throw IllegalArgumentException("no value for ${it.value}")).toString()
    }.toList()
    return placeholder.replace(where, "?") to bound.toTypedArray()
}

private fun contentValues(values: Array<out Pair<String, Any?>>) = ContentValues().apply {
    for ((key, value) in values) {
        when (value) {
            null -> putNull(key)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Double -> put(key, value)
            is Float -> put(key, value)
            is Boolean -> put(key, value)
            is ByteArray -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, contentValues(values))

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (where, bound) = bind(whereClause, args)
    return delete(tableName, where.ifEmpty { null }, bound)
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val columns: Array<out String>) {
    private var where: String? = null
    private var whereArgs: Array<String>? = null
    private var orderBy: String? = null

    // A second call replaces the earlier selection, where Anko throws when a selection is applied
    // twice.
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (clause, bound) = bind(select, args)
        where = clause
        whereArgs = bound
        return this
    }

    // Each call replaces the ordering and takes no direction, where Anko adds one ordering term
    // per call.
    fun orderBy(value: String): SelectQueryBuilder {
        orderBy = value
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T =
        db.query(tableName, if (columns.isEmpty()) null else arrayOf(*columns), where, whereArgs, null, null, orderBy)
            .use { it.f() }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val values: Array<out Pair<String, Any?>>) {
    private var where: String? = null
    private var whereArgs: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        val (clause, bound) = bind(select, args)
        where = clause
        whereArgs = bound
        return this
    }

    fun exec(): Int = db.update(tableName, contentValues(values), where, whereArgs)
}
