/*
 * Builds an in-memory H2 database, registers it as the DataSource service of a mock OSGi context,
 * and then activates ProductServiceImpl and UserServiceImpl so they run against it. The schema
 * comes from the bundle's own classpath resource, and two users are inserted through plain JDBC.
 * The service calls then print their results, and product rows are read back directly to show what
 * was stored. The DataSource is registered before either implementation, so it is already there
 * when they are injected and activated.
 */
package com.adobe.aem.example;

import com.adobe.aem.sql3.ProductService;
import com.adobe.aem.sql3.UserService;
import com.adobe.aem.sql3.impl.ProductServiceImpl;
import com.adobe.aem.sql3.impl.UserServiceImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.sling.testing.mock.osgi.context.OsgiContextImpl;
import org.h2.jdbcx.JdbcDataSource;

/**
 * 006_sql3: the host offers an embedded H2 database as the DataSource service, with the schema
 * that ships in the bundle, and activates ProductService and UserService on it.
 */
public class SqlExample extends OsgiContextImpl {

    public static void main(String[] args) throws Exception {
        SqlExample context = new SqlExample();
        context.setUp();
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
        // Without it, the schema and users written through the short-lived connections below would
        // be lost before the services connect.
        dataSource.setURL("jdbc:h2:mem:sql3;DB_CLOSE_DELAY=-1");
        // If /sql3/schema.sql is not on the classpath, schema is null and readAllBytes throws a
        // NullPointerException before any table exists.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
             InputStream schema = ProductServiceImpl.class.getResourceAsStream("/sql3/schema.sql")) {
            // The whole file is decoded as UTF-8 and passed to a single execute call.
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Connection connection = dataSource.getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO users (user_id, user_name, email) VALUES (?, ?, ?)")) {
            // The same prepared statement is reused, and its three parameters are rebound for each
            // row. This stores u1 and u2, which getUserData looks up below.
            for (String[] user : new String[][] {{"u1", "Ann Example", "ann@example.com"}, {"u2", "Bob Example", "bob@example.com"}}) {
                insert.setString(1, user[0]);
                insert.setString(2, user[1]);
                insert.setString(3, user[2]);
                insert.executeUpdate();
            }
        }
        // It must come before the two registerInjectActivateService calls, so the DataSource is
        // available when they are injected.
        context.registerService(DataSource.class, dataSource);
        context.registerInjectActivateService(ProductServiceImpl.class);
        context.registerInjectActivateService(UserServiceImpl.class);
        ProductService products = context.getService(ProductService.class);
        UserService users = context.getService(UserService.class);

        System.out.println("injestProdData p1: " + products.injestProdData("p1", "Chair", "Oak chair", "49.90", "furniture", "/content/dam/chair.png"));
        System.out.println("injestProdData p2: " + products.injestProdData("p2", "Lamp", "Desk lamp", "19.00", "lighting", "/content/dam/lamp.png"));
        try (Connection connection = dataSource.getConnection();
             PreparedStatement query = connection.prepareStatement("SELECT * FROM product ORDER BY prod_id");
             ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                // The columns are read by position 1 to 6, so the product table needs at least six
                // columns, or getString throws an SQLException.
                System.out.printf("  product row: %s | %s | %s | %s | %s | %s%n", rows.getString(1), rows.getString(2),
                        rows.getString(3), rows.getString(4), rows.getString(5), rows.getString(6));
            }
        }
        System.out.println("getUserData u1: " + users.getUserData("u1"));
        System.out.println("getUserData u2: " + users.getUserData("u2"));
        // No row has the id nobody. The quotes make an empty or blank result visible in the
        // output.
        System.out.println("getUserData unknown: '" + users.getUserData("nobody") + "'");
        // This calls p1 again with other values to show what injestProdData returns for an id that
        // is already stored.
        System.out.println("injestProdData p1 again (id already stored): " + products.injestProdData("p1", "Chair", "", "0", "", ""));
        context.tearDown();
    }
}
