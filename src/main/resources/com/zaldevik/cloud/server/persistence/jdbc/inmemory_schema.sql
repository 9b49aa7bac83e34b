CREATE TABLE users (
    id INTEGER PRIMARY KEY,
    email VARCHAR(255),
    userpassword VARCHAR(255)
);

CREATE TABLE restaurants (
    id INTEGER PRIMARY KEY,
    user_id INTEGER,
    database_name VARCHAR(255)
);

CREATE TABLE certificates (
    id SERIAL PRIMARY KEY,
    restaurant_id INTEGER,
    data VARCHAR,
    type VARCHAR(64)
);

CREATE TABLE server_certificates (
    restaurant_id INTEGER PRIMARY KEY,
    certificate_id INTEGER
);

CREATE TABLE logins (
    certificate_id INTEGER,
    login_time TIMESTAMP
);

CREATE TABLE service_parameter_groups (
    id SERIAL PRIMARY KEY,
    restaurant_id INTEGER,
    created_time TIMESTAMP,
    expire_time TIMESTAMP
);

CREATE TABLE service_parameters (
    parameter_key VARCHAR(255),
    parameter_value VARCHAR(255),
    group_id INTEGER
)
