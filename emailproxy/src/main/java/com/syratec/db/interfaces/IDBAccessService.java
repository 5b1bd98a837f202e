/*
 * Declares how callers get a DAO over the SCC or VCC database for a tenant; SCC calls also take a
 * connection type.
 */
package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

public interface IDBAccessService {
    F9JdbcDao getSccMainDao(Long tenantId, DBConnType connType);

    F9JdbcDao getSccCustomerDao(Long tenantId, DBConnType connType);

    F9JdbcDao getVccMainDao(Long tenantId);

    F9JdbcDao getVccCustomerDao(Long tenantId);
}
