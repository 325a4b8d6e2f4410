-- Nodes and everything hanging on them: written by a full import, kept by a configuration import.
DROP TABLE IF EXISTS node CASCADE;
CREATE TABLE node (
    id_node bigint PRIMARY KEY,
    str_label text,
    id_itemtype integer,
    id_parent bigint,
    date_last timestamp,
    date_create timestamp,
    n_mode integer,
    n_order integer,
    id_user bigint,
    id_oldparent bigint
);

DROP TABLE IF EXISTS attrval CASCADE;
CREATE TABLE attrval (
    id_node bigint,
    id_attr integer,
    data bytea
);

DROP TABLE IF EXISTS node_group CASCADE;
CREATE TABLE node_group (
    id_node bigint,
    id_group bigint,
    n_rights bigint
);

DROP TABLE IF EXISTS default_values CASCADE;
CREATE TABLE default_values (
    id_node bigint,
    id_attr integer,
    id_parent bigint
);

DROP TABLE IF EXISTS filesconfig_node CASCADE;
CREATE TABLE filesconfig_node (
    id_node bigint,
    n_order integer,
    filetype integer,
    str_name text
);

DROP TABLE IF EXISTS biblio_itemmarc CASCADE;
CREATE TABLE biblio_itemmarc (
    id_node bigint,
    rusmarc_xml text
);

DROP TABLE IF EXISTS storage CASCADE;
CREATE TABLE storage (
    id_node bigint,
    n_order integer,
    str_docfile text,
    edit_time timestamp,
    size bigint
);

DROP TABLE IF EXISTS storage_version CASCADE;
CREATE TABLE storage_version (
    id_node bigint,
    n_order integer,
    str_version text,
    str_file text,
    str_user text,
    txt_comment text,
    is_actual boolean,
    is_checkout boolean,
    is_official boolean,
    date_create timestamp,
    date_last timestamp
);

DROP TABLE IF EXISTS storage_attrs CASCADE;
CREATE TABLE storage_attrs (
    str_file text,
    str_originname text,
    str_comment text,
    date_origin timestamp,
    date_attach timestamp,
    author_origin text,
    user_attach text,
    user_edit text,
    file_hash text,
    file_path text,
    image_dpi integer,
    image_height integer,
    image_width integer,
    image_color integer,
    is_export boolean,
    is_access boolean
);

DROP TABLE IF EXISTS storage_userlist CASCADE;
CREATE TABLE storage_userlist (
    str_file text,
    n_right integer,
    user_list text
);

DROP TABLE IF EXISTS user_attrs CASCADE;
CREATE TABLE user_attrs (
    id_user bigint,
    id_node bigint,
    xml_card text
);
