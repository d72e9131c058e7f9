package com.adobe.aem.sql3.impl;

import com.adobe.aem.sql3.ProductService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores products in the product table of the schema shipped in sql3/schema.sql, every field as
 * given. injestProdData returns the number of rows stored: 1, or 0 when the database refuses the
 * row (for example a product id that is already stored), which is logged.
 */
@Component(service = ProductService.class)
public class ProductServiceImpl implements ProductService {
    private static final Logger log = LoggerFactory.getLogger(ProductServiceImpl.class);

    /**
     * The column order must match the parameter indices 1 to 6 set below.
     */
    private static final String INSERT_PRODUCT = "INSERT INTO product "
            + "(prod_id, prod_name, prod_desc, prod_price, prod_category, prod_image) VALUES (?, ?, ?, ?, ?, ?)";

    private final DataSource dataSource;

    @Activate
    public ProductServiceImpl(@Reference DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int injestProdData(String prodId, String prodName, String prodDesc, String prodPrice, String prodCategory,
                              String prodImage) {
        // Connection and statement are closed on every path, including a failed insert.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(INSERT_PRODUCT)) {
            statement.setString(1, prodId);
            statement.setString(2, prodName);
            statement.setString(3, prodDesc);
            // The price is bound as a string; any conversion is left to the database.
            statement.setString(4, prodPrice);
            statement.setString(5, prodCategory);
            statement.setString(6, prodImage);
            return statement.executeUpdate();
        } catch (SQLException e) {
            // The exception as last argument makes SLF4J log its stack trace; only prodId fills
            // the placeholder.
            log.error("Could not store product '{}'", prodId, e);
            // 0 is also returned when no connection can be opened, not only when the row is
            // refused.
            return 0;
        }
    }
}
