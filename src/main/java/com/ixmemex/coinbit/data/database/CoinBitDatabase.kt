/*
 * One SQLite table of exchanges, reached through the ExchangeDao of the one shared helper from
 * getInstance. The file is created on the first read or write, when onCreate builds the table.
 */
package com.ixmemex.coinbit.data.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixmemex.coinbit.data.database.entities.Exchange

/** The app's database: the exchanges that coin tickers are joined with. */
class CoinBitDatabase(context: Context) : SQLiteOpenHelper(context, "coinbit.db", null, 1) {

    val exchangeDao = ExchangeDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE exchange (id TEXT PRIMARY KEY, name TEXT NOT NULL, image TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    class ExchangeDao(private val database: CoinBitDatabase) {
        val all: MutableList<Exchange>
            get() = database.readableDatabase.query("exchange", arrayOf("id", "name", "image"), null, null, null, null, null).use {
                val list = ArrayList<Exchange>()
                while (it.moveToNext()) list.add(Exchange(it.getString(0), it.getString(1), it.getString(2)))
                list
            }

        /** Stores the exchanges, replacing those already stored under the same id. */
        fun insertAll(exchanges: List<Exchange>) = exchanges.forEach { e ->
            database.writableDatabase.insertWithOnConflict("exchange", null, ContentValues().apply {
                put("id", e.id); put("name", e.name); put("image", e.image)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    companion object {
        @Volatile private var instance: CoinBitDatabase? = null

        fun getInstance(context: Context): CoinBitDatabase =
            instance ?: synchronized(this) { instance ?: CoinBitDatabase(context.applicationContext).also { instance = it } }
    }
}
