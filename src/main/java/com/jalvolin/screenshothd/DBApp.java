/*
 * Creates and upgrades the SQLite store that Options opens: a config table and a policy table,
 * each seeded with one row whose autoincrement id is 1 on a fresh table. Options later reads and
 * updates those rows by idconfig='1' and idpolicy='1'.
 */
package com.jalvolin.screenshothd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBApp extends SQLiteOpenHelper {

    String sqlCreateConfig            = "CREATE  TABLE config (  idconfig INTEGER  PRIMARY KEY AUTOINCREMENT,  data TEXT NULL, screenshot TEXT NULL);";
    String sqlCreatePolicy            = "CREATE  TABLE policy (  idpolicy INTEGER  PRIMARY KEY AUTOINCREMENT,  policy TEXT NULL);";
    /**
     * NULL for the INTEGER PRIMARY KEY lets SQLite assign the id, and data '' marks the root
     * message as not yet shown.
     */
    String sqlInsertConfig            = "INSERT INTO config (idconfig, data, screenshot) VALUES(NULL, '','true');";
    String sqlInsertPolicy            = "INSERT INTO policy (idpolicy, policy) VALUES(NULL, 'false');";

    public DBApp(Context c, String name, SQLiteDatabase.CursorFactory f, int version) {
        super(c, name, f, version);
    }

    /**
     * Runs only when the database file does not exist yet; the tables must exist before the
     * default rows can be inserted.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create tables
        db.execSQL(sqlCreateConfig);
        db.execSQL(sqlCreatePolicy);

        //Insert default values
        db.execSQL(sqlInsertConfig);
        db.execSQL(sqlInsertPolicy);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        // Only an upgrade whose target version is 3 does anything: it rebuilds the policy table,
        // so the stored acceptance goes back to 'false' while config keeps its row.
        if (versionNueva==3) {
            db.execSQL("DROP TABLE IF EXISTS policy");
            db.execSQL(sqlCreatePolicy);
            db.execSQL(sqlInsertPolicy);
        }
    }

}
