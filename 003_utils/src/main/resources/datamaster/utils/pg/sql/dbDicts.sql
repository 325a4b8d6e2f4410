-- Dictionaries: recreated by a configuration import only when its dicts flag is set.
DROP TABLE IF EXISTS dictionaries CASCADE;
CREATE TABLE dictionaries (
    id_attr integer,
    id_col integer,
    n_order integer,
    str_name text
);
