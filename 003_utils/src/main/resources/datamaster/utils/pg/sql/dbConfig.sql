-- All configuration tables, for a full import (ImportSqlDM3.db, ImportSqlDM2.run).
-- dbImportConf.sql, dbDicts.sql and dbReports.sql empty parts of them for a configuration import.
DROP TABLE IF EXISTS seq_params CASCADE;
CREATE TABLE seq_params (
    id integer,
    dlong bigint
);

DROP TABLE IF EXISTS asconf CASCADE;
CREATE TABLE asconf (
    id integer,
    val text
);

DROP TABLE IF EXISTS dictionaries CASCADE;
CREATE TABLE dictionaries (
    id_attr integer,
    id_col integer,
    n_order integer,
    str_name text
);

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

DROP TABLE IF EXISTS bpmn_rights CASCADE;
CREATE TABLE bpmn_rights (
    id_model integer,
    id_group bigint,
    is_run boolean,
    is_build boolean
);

DROP TABLE IF EXISTS bpmn_run CASCADE;
CREATE TABLE bpmn_run (
    guid text,
    id_user bigint,
    is_active boolean,
    is_debug boolean,
    bdata bytea
);

DROP TABLE IF EXISTS bpmn_timers CASCADE;
CREATE TABLE bpmn_timers (
    id_timer bigint,
    id_task bigint,
    timedata bigint,
    process_guid text,
    timer_guid text
);

DROP TABLE IF EXISTS bpmn_tasks CASCADE;
CREATE TABLE bpmn_tasks (
    id_task bigint,
    id_model integer,
    id_user bigint,
    is_active boolean,
    priority integer,
    process_guid text,
    process_name text,
    task_guid text,
    task_name text,
    form_key text,
    start_user text,
    start_date timestamp,
    due_date timestamp,
    finish_date timestamp,
    vars bytea
);

DROP TABLE IF EXISTS options CASCADE;
CREATE TABLE options (
    id integer,
    b_options bytea,
    int_val1 integer,
    int_val2 integer,
    int_val3 integer,
    str_val1 text,
    str_val2 text,
    menu_xml bytea
);

DROP TABLE IF EXISTS storage_config CASCADE;
CREATE TABLE storage_config (
    id_param integer,
    int_param integer,
    xml_param text
);

DROP TABLE IF EXISTS biblio_patterns CASCADE;
CREATE TABLE biblio_patterns (
    id_pattern integer,
    txt_pattern text
);

DROP TABLE IF EXISTS attrs CASCADE;
CREATE TABLE attrs (
    id_attr integer,
    str_name text,
    id_attrtype integer
);

DROP TABLE IF EXISTS attr_functions CASCADE;
CREATE TABLE attr_functions (
    id_attr integer,
    id_function integer,
    funct_param text
);

DROP TABLE IF EXISTS events_attrs CASCADE;
CREATE TABLE events_attrs (
    id_event integer,
    id_attr integer
);

DROP TABLE IF EXISTS tableconfig CASCADE;
CREATE TABLE tableconfig (
    id_attr integer,
    op_val1 integer,
    xml_menu bytea,
    xml_params bytea,
    stypes text,
    treetypes text,
    id_statattr integer,
    is_tree boolean
);

DROP TABLE IF EXISTS table_cols CASCADE;
CREATE TABLE table_cols (
    id_attr integer,
    id_col integer,
    str_name text,
    coltype integer,
    int_from integer,
    int_to integer,
    int_width integer,
    str_formul text,
    num_sort integer,
    is_add boolean
);

DROP TABLE IF EXISTS searchtable_vis CASCADE;
CREATE TABLE searchtable_vis (
    id_attr integer,
    n_order integer,
    is_row boolean,
    color text,
    font text,
    font_color text
);

DROP TABLE IF EXISTS searchtable_visconds CASCADE;
CREATE TABLE searchtable_visconds (
    id_attr integer,
    vis_order integer,
    n_order integer,
    id_col integer,
    col_type integer,
    id_op integer,
    is_and boolean,
    is_val boolean,
    val text
);

DROP TABLE IF EXISTS searchtables CASCADE;
CREATE TABLE searchtables (
    id_attr integer,
    n_order integer,
    op_cond integer,
    str_cond text,
    str_value text,
    is_and boolean
);

DROP TABLE IF EXISTS type_attr CASCADE;
CREATE TABLE type_attr (
    id_attr integer,
    id_type integer,
    n_order integer,
    options integer,
    add_options integer
);

DROP TABLE IF EXISTS virtual_attrs CASCADE;
CREATE TABLE virtual_attrs (
    id_attr integer,
    id_type integer,
    id_fun integer,
    id_col integer,
    id_funattr integer,
    str_concat text
);

DROP TABLE IF EXISTS virtual_conds CASCADE;
CREATE TABLE virtual_conds (
    id_attr integer,
    id_type integer,
    n_order integer,
    is_and boolean,
    op_cond integer,
    id_col integer,
    str_value text,
    str_cond text
);

DROP TABLE IF EXISTS child_attrs CASCADE;
CREATE TABLE child_attrs (
    id_attr integer,
    id_type integer,
    child_mode integer,
    id_refattr integer,
    id_parentattr integer,
    is_noconnect integer
);

DROP TABLE IF EXISTS itemtypes CASCADE;
CREATE TABLE itemtypes (
    id integer PRIMARY KEY,
    str_name text,
    file_type integer,
    n_order integer,
    b_not_search boolean,
    biblio_type boolean,
    icon bytea,
    iconfile bytea,
    iconsel bytea,
    iconimage bytea,
    iconfileimage bytea,
    form_xml bytea,
    web_xml bytea,
    toolbar_xml bytea
);

DROP TABLE IF EXISTS itemtype_ref CASCADE;
CREATE TABLE itemtype_ref (
    id_itemtype1 integer,
    id_itemtype2 integer
);

DROP TABLE IF EXISTS catalog_types CASCADE;
CREATE TABLE catalog_types (
    id_type integer,
    label_name text,
    catalog_type integer
);

DROP TABLE IF EXISTS catalog_rules CASCADE;
CREATE TABLE catalog_rules (
    id_type integer,
    n_order integer,
    folder_type integer,
    is_alf boolean,
    folder_name text
);

DROP TABLE IF EXISTS faceconfig CASCADE;
CREATE TABLE faceconfig (
    id_type integer,
    n_order integer,
    id_attr integer,
    int_width integer,
    file_order integer
);

DROP TABLE IF EXISTS filesconfig CASCADE;
CREATE TABLE filesconfig (
    id_type integer,
    n_order integer,
    filetype integer,
    str_name text
);

DROP TABLE IF EXISTS type_views CASCADE;
CREATE TABLE type_views (
    id_view integer,
    id_type integer,
    str_name text,
    form_xml bytea,
    web_xml bytea,
    toolbar_xml bytea
);

DROP TABLE IF EXISTS role_forms CASCADE;
CREATE TABLE role_forms (
    id_role bigint,
    id_type integer,
    form_xml bytea,
    web_xml bytea,
    toolbar_xml bytea
);

DROP TABLE IF EXISTS controls_xml CASCADE;
CREATE TABLE controls_xml (
    id_type integer,
    id_view integer,
    id_role bigint,
    str_name text,
    id_attr integer,
    is_default integer,
    id_parentattr integer
);

DROP TABLE IF EXISTS controls_condition CASCADE;
CREATE TABLE controls_condition (
    id_type integer,
    id_view integer,
    id_role bigint,
    str_name text,
    id_fun integer,
    n_order integer,
    op_cond integer,
    str_cond text,
    str_value text
);

DROP TABLE IF EXISTS itemtypes_tree CASCADE;
CREATE TABLE itemtypes_tree (
    id_folder integer,
    id_parent integer,
    id_itemtype integer,
    id_attr integer,
    n_order integer,
    is_folder boolean,
    has_search boolean,
    str_label text
);

DROP TABLE IF EXISTS events_types CASCADE;
CREATE TABLE events_types (
    id_event integer,
    id_type integer,
    event_mode integer
);

DROP TABLE IF EXISTS bpmn CASCADE;
CREATE TABLE bpmn (
    id_model integer,
    str_name text,
    is_active boolean,
    bdata bytea,
    json bytea,
    png bytea,
    svg bytea
);

DROP TABLE IF EXISTS roles CASCADE;
CREATE TABLE roles (
    id_role bigint,
    str_name text,
    txt_description text,
    id_startnode bigint,
    role_mode integer,
    menu_xml text,
    panels_xml text
);

DROP TABLE IF EXISTS charts CASCADE;
CREATE TABLE charts (
    id_chart integer,
    str_name text,
    chart_type integer,
    form_xml bytea
);

DROP TABLE IF EXISTS events CASCADE;
CREATE TABLE events (
    id_event integer,
    data bytea
);

DROP TABLE IF EXISTS tasks CASCADE;
CREATE TABLE tasks (
    id_task integer,
    str_name text,
    id_attr integer,
    is_enabled boolean,
    time_start bigint,
    time_end bigint,
    time_interval bigint,
    max_processing_timeout bigint,
    groups text,
    mails text,
    task_action integer,
    is_repeated integer,
    last_run_date_time bigint
);

DROP TABLE IF EXISTS styles CASCADE;
CREATE TABLE styles (
    name text,
    css text
);

DROP TABLE IF EXISTS forms CASCADE;
CREATE TABLE forms (
    id_form integer,
    str_name text,
    str_caption text,
    n_order integer,
    id_folder integer,
    is_modal boolean,
    b_icon bytea,
    form_xml bytea,
    web_xml bytea,
    toolbar_xml bytea
);

DROP TABLE IF EXISTS forms_folder CASCADE;
CREATE TABLE forms_folder (
    id_folder integer,
    id_parent integer,
    str_label text
);

DROP TABLE IF EXISTS rest CASCADE;
CREATE TABLE rest (
    id_rest integer,
    str_name text,
    str_path text,
    id_fun integer,
    id_folder integer,
    data bytea
);

DROP TABLE IF EXISTS rest_folder CASCADE;
CREATE TABLE rest_folder (
    id_folder integer,
    id_parent integer,
    str_label text
);
