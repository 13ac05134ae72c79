/*
 * Builds, for one database, the DAO that reads and writes db_manager_login records, and registers
 * it with the base session under that entity class. The config is cloned from the shared map
 * before its identity scope is set, so each session has its own cache of loaded entities, and
 * clear empties only this session's cache.
 */
package com.zalbeza.driver;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds the DAOs of one database session.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig db_manager_loginDaoConfig;

    private final db_manager_loginDao db_manager_loginDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for db_manager_loginDao; without one, the clone call throws a
        // NullPointerException.
        db_manager_loginDaoConfig = daoConfigMap.get(db_manager_loginDao.class).clone();
        db_manager_loginDaoConfig.initIdentityScope(type);

        db_manager_loginDao = new db_manager_loginDao(db_manager_loginDaoConfig, this);

        registerDao(db_manager_login.class, db_manager_loginDao);
    }
    
    public void clear() {
        db_manager_loginDaoConfig.clearIdentityScope();
    }

    public db_manager_loginDao getDb_manager_loginDao() {
        return db_manager_loginDao;
    }

}
