package com.adobe.aem.sql3.impl;

import com.adobe.aem.sql3.UserService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads users from the users table of the schema shipped in sql3/schema.sql. getUserData returns
 * the user's row as one String of "column=value" pairs in table order, joined by ", ", with
 * lower-case column names, e.g. "user_id=u1, user_name=Ann, email=ann@example.com". An unknown id,
 * or a database error (which is logged), gives an empty String.
 */
@Component(service = UserService.class)
public class UserServiceImpl implements UserService {
    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    /**
     * SELECT * makes the pairs follow the table's column order. The id is bound to the
     * placeholder, never concatenated into the SQL text.
     */
    private static final String SELECT_USER = "SELECT * FROM users WHERE user_id = ?";

    private final DataSource dataSource;

    @Activate
    public UserServiceImpl(@Reference DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getUserData(String userId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_USER)) {
            statement.setString(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read. No row gives an empty String, never null.
                if (!resultSet.next()) {
                    log.debug("No user with id '{}'", userId);
                    return "";
                }
                ResultSetMetaData metaData = resultSet.getMetaData();
                StringJoiner row = new StringJoiner(", ");
                // JDBC columns count from 1, so the loop runs from 1 to getColumnCount inclusive.
                for (int column = 1; column <= metaData.getColumnCount(); column++) {
                    // The label is lower-cased so the keys do not depend on the case the database
                    // reports. A SQL NULL comes back from getString as null and is written as
                    // "null".
                    row.add(metaData.getColumnLabel(column).toLowerCase() + "=" + resultSet.getString(column));
                }
                return row.toString();
            }
        } catch (SQLException e) {
            // Passing the exception after the placeholder arguments makes SLF4J log its stack
            // trace. Callers cannot tell a failure from an unknown id, since both give "".
            log.error("Could not read user '{}'", userId, e);
            return "";
        }
    }
}
