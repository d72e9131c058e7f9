/*
 * Tests ProductServiceImpl and UserServiceImpl against a fresh in-memory H2 database for each
 * test. database() creates that database and can load sql3/schema.sql plus one user. It registers
 * the DataSource and only then activates both services, so their constructor reference can be
 * bound. productRow reads a product back over plain JDBC to check what injestProdData stored. A
 * database without the schema sends both services into their SQLException branches.
 */
package com.adobe.aem.sql3.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.aem.sql3.ProductService;
import com.adobe.aem.sql3.UserService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.sling.testing.mock.sling.junit5.SlingContext;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(SlingContextExtension.class)
class SqlServicesTest {
    private final SlingContext context = new SlingContext();
    private final JdbcDataSource dataSource = new JdbcDataSource();

    /** A new in-memory database, with the shipped schema and one user when asked. */
    private void database(boolean schema) throws Exception {
        // A random UUID gives each test its own database. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database after the schema connection closes; without it, H2 drops the database when its
        // last connection closes, and the services would find no tables.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        if (schema) {
            try (Connection connection = dataSource.getConnection();
                 InputStream sql = ProductServiceImpl.class.getResourceAsStream("/sql3/schema.sql")) {
                connection.createStatement().execute(new String(sql.readAllBytes(), StandardCharsets.UTF_8));
                // The single user u1 is the row that the getUserData test expects back.
                PreparedStatement insert = connection.prepareStatement("INSERT INTO users (user_id, user_name, email) VALUES (?, ?, ?)");
                insert.setString(1, "u1");
                insert.setString(2, "Ann");
                insert.setString(3, "ann@example.com");
                insert.executeUpdate();
            }
        }
        // The DataSource must be in the context before the services, because both receive it
        // through their @Activate constructor.
        context.registerService(DataSource.class, dataSource);
        context.registerInjectActivateService(ProductServiceImpl.class);
        context.registerInjectActivateService(UserServiceImpl.class);
    }

    /**
     * Opens its own connection and joins the first six columns of the product row, each followed
     * by '|', for example "p1|Chair|...|". It does not check the result of next(), so the row must
     * exist.
     */
    private String productRow(String prodId) throws Exception {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement query = connection.prepareStatement("SELECT * FROM product WHERE prod_id = ?")) {
            query.setString(1, prodId);
            ResultSet row = query.executeQuery();
            row.next();
            StringBuilder fields = new StringBuilder();
            for (int column = 1; column <= 6; column++) {
                fields.append(row.getString(column)).append('|');
            }
            return fields.toString();
        }
    }

    @Test
    void injestProdDataStoresTheRow() throws Exception {
        database(true);
        ProductService products = context.getService(ProductService.class);
        assertEquals(1, products.injestProdData("p1", "Chair", "Oak chair", "49.90", "furniture", "/content/dam/chair.png"));
        assertEquals("p1|Chair|Oak chair|49.90|furniture|/content/dam/chair.png|", productRow("p1"));
        // A second insert with the existing id p1 returns 0, and the stored row stays the same, so
        // a duplicate id does not overwrite data.
        assertEquals(0, products.injestProdData("p1", "Other", "", "0", "", ""));
        assertEquals("p1|Chair|Oak chair|49.90|furniture|/content/dam/chair.png|", productRow("p1"));
    }

    @Test
    void getUserData() throws Exception {
        database(true);
        UserService users = context.getService(UserService.class);
        assertEquals("user_id=u1, user_name=Ann, email=ann@example.com", users.getUserData("u1"));
        assertEquals("", users.getUserData("nobody"));
    }

    @Test
    void databaseErrorsGiveTheDocumentedResult() throws Exception {
        // No schema means no tables, so each query throws SQLException, and the services return
        // their error values, 0 and "".
        database(false);
        assertEquals(0, context.getService(ProductService.class).injestProdData("p1", "Chair", "", "", "", ""));
        assertEquals("", context.getService(UserService.class).getUserData("u1"));
    }
}
