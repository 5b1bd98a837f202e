package com.syratec.db.dao;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * DAO over one pooled data source. Each call borrows a connection from the pool and
 * returns it, so close() has nothing to release.
 */
public class F9JdbcDao implements AutoCloseable {
    public static final long UNKNOWN_TENANT = -1L;

    private final JdbcTemplate jdbcTemplate;

    public F9JdbcDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) {
        return jdbcTemplate.query(sql, rowMapper, args);
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... args) {
        return jdbcTemplate.query(sql, rowMapper, args);
    }

    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> extractor) {
        return jdbcTemplate.query(sql, extractor, args);
    }

    /** The first row mapped, or null when no row matches. */
    public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) {
        // Reads only the first row and ignores any others, so several matches give no error. The
        // row number passed to the mapper is always 0.
        return jdbcTemplate.query(sql, rs -> rs.next() ? rowMapper.mapRow(rs, 0) : null, args);
    }

    public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
        // Binds no arguments, so sql must have no placeholders.
        return queryForObject(sql, new Object[0], rowMapper);
    }

    public int update(String sql, Object... args) {
        return jdbcTemplate.update(sql, args);
    }

    /** Runs an insert and returns the generated key(s). */
    public KeyHolder insert(String sql, Object... args) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(con -> {
            // RETURN_GENERATED_KEYS makes the driver report the keys it creates into keyHolder.
            // The args are bound in order, as in update().
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            new ArgumentPreparedStatementSetter(args).setValues(ps);
            return ps;
        }, keyHolder);
        return keyHolder;
    }

    @Override
    public void close() {
        // connections go back to the pool after every call
    }
}
