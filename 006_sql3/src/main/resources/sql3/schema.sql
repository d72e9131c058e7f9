CREATE TABLE IF NOT EXISTS product (
    prod_id VARCHAR(64) PRIMARY KEY,
    prod_name VARCHAR(255),
    prod_desc VARCHAR(2000),
    prod_price VARCHAR(64),
    prod_category VARCHAR(255),
    prod_image VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS users (
    user_id VARCHAR(64) PRIMARY KEY,
    user_name VARCHAR(255),
    email VARCHAR(255)
);
