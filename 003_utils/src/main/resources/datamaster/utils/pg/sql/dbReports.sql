-- Report templates: recreated by a configuration import only when its reports flag is set.
DROP TABLE IF EXISTS reports CASCADE;
CREATE TABLE reports (
    id_report integer,
    id_itemtype integer,
    n_order integer,
    str_label text,
    file_shablon bytea,
    file_shablon_docx bytea,
    is_pdf integer
);
