/*
 * Sets up app-wide state once per process. It opens the TransitDB database through the DAO helper,
 * keeps one DAO session for it, and installs the default font that Calligraphy applies when
 * activities wrap their context. Other code reaches the database through getDaoSession, which
 * returns that same session every time.
 */
package com.zalbeza.driver;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.obnolix.driver.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppController extends Application {
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase db;
    private DaoMaster.DevOpenHelper helper;
    public static final boolean ENCRYPTED = true;

    @Override
    public void onCreate() {
        super.onCreate();

        helper = new DaoMaster.DevOpenHelper(this, "TransitDB", null);

        db = helper.getWritableDatabase();

        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();


        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("font/IRANSansMobile(FaNum).ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
