/*
 * Builds the SCC and VCC Hikari pools as Spring beans and hands out DAOs over them. Each pool
 * takes its URL, user and password from its own settings prefix, with local fallbacks, and Spring
 * closes each pool when the context shuts down. The constructor wraps each pool in one
 * JdbcTemplate. Every getter returns a new F9JdbcDao over the matching shared template, whatever
 * tenant or connection type it is given.
 */
package com.syratec.db.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Gives DAOs over the SCC and VCC databases. The two pools are built from the
 * app.datasource.scc.* and app.datasource.vcc.* settings (url, username, password).
 */
@Configuration
public class DBAccessService implements IDBAccessService {

    private final JdbcTemplate sccTemplate;
    private final JdbcTemplate vccTemplate;

    public DBAccessService(@Qualifier("sccDataSource") DataSource sccDataSource,
                           @Qualifier("vccDataSource") DataSource vccDataSource) {
        this.sccTemplate = new JdbcTemplate(sccDataSource);
        this.vccTemplate = new JdbcTemplate(vccDataSource);
    }

    /**
     * The bean methods are static so Spring can create both pools before this class is built; its
     * constructor needs them as arguments.
     */
    @Bean(destroyMethod = "close")
    public static HikariDataSource sccDataSource(Environment env) {
        return createDataSource(env, "scc");
    }

    @Bean(destroyMethod = "close")
    public static HikariDataSource vccDataSource(Environment env) {
        return createDataSource(env, "vcc");
    }

    // the pool starts on first use
    private static HikariDataSource createDataSource(Environment env, String name) {
        // For name scc the keys are app.datasource.scc.url, app.datasource.scc.username and
        // app.datasource.scc.password, and the fallback URL points at a database called scc.
        String prefix = "app.datasource." + name + ".";
        HikariDataSource ds = new HikariDataSource();
        ds.setPoolName(name);
        ds.setJdbcUrl(env.getProperty(prefix + "url", "jdbc:mysql://127.0.0.1:3306/" + name));
        ds.setUsername(env.getProperty(prefix + "username", "root"));
        ds.setPassword(env.getProperty(prefix + "password", ""));
        return ds;
    }

    @Override
    public F9JdbcDao getSccMainDao(Long tenantId, DBConnType connType) {
        return new F9JdbcDao(sccTemplate);
    }

    @Override
    public F9JdbcDao getSccCustomerDao(Long tenantId, DBConnType connType) {
        return new F9JdbcDao(sccTemplate);
    }

    @Override
    public F9JdbcDao getVccMainDao(Long tenantId) {
        return new F9JdbcDao(vccTemplate);
    }

    @Override
    public F9JdbcDao getVccCustomerDao(Long tenantId) {
        return new F9JdbcDao(vccTemplate);
    }
}
