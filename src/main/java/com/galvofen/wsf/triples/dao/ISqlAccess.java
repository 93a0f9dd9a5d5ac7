package com.galvofen.wsf.triples.dao;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs SQL for the query layer and for schema creation.
 */
public interface ISqlAccess {

    /**
     * @param query the query
     * @return one result per row, as the query transforms it
     */
    List executeQuery(SqlQuery query);

    /**
     * Runs one DDL statement; an object that already exists is not an error.
     *
     * @param ddlStatement the statement
     */
    void executeDdl(String ddlStatement);

    /**
     * @return the template the SQL runs on
     */
    JdbcTemplate getTemplate();
}
