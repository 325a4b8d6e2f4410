-- Users, groups and their links: written by a full import (ImportSqlDM3.db, ImportSqlDM2.run),
-- kept by a configuration import.
DROP TABLE IF EXISTS users CASCADE;
CREATE TABLE users (
    id_user bigint,
    str_login text,
    full_name text,
    description text,
    folder text,
    is_messages boolean,
    b_disabled boolean,
    chief text,
    active_directory boolean,
    secondary_name text,
    given_name text,
    when_created timestamp,
    when_changed timestamp,
    when_expires timestamp,
    mail text,
    personal_phone text,
    work_phone text,
    job_title text,
    sex integer,
    birth_day timestamp,
    administrator_note text,
    patronymic_name text,
    last_authorize timestamp,
    bin_password bytea,
    image_user bytea
);

DROP TABLE IF EXISTS groups CASCADE;
CREATE TABLE groups (
    id_group bigint,
    str_name text,
    description text,
    n_right bigint
);

DROP TABLE IF EXISTS user_group CASCADE;
CREATE TABLE user_group (
    id_user bigint,
    id_group bigint
);

DROP TABLE IF EXISTS user_role CASCADE;
CREATE TABLE user_role (
    id_user bigint,
    id_role bigint
);

DROP TABLE IF EXISTS user_config CASCADE;
CREATE TABLE user_config (
    id_user bigint,
    id_start_node bigint,
    id_node bigint,
    b_list boolean,
    b_navpanel integer,
    xml_mon text,
    conf_design text,
    xml_import_config text
);

DROP TABLE IF EXISTS user_auth CASCADE;
CREATE TABLE user_auth (
    id_user bigint,
    auth_mode integer,
    auth_address text
);

DROP TABLE IF EXISTS user_stconf CASCADE;
CREATE TABLE user_stconf (
    id_user bigint,
    id_attr integer,
    conf text
);

DROP TABLE IF EXISTS queries CASCADE;
CREATE TABLE queries (
    id_query integer,
    id_user bigint,
    str_name text,
    query_type integer,
    text_query text
);
