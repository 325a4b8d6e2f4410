-- Added by ImportSql.setForeignKey after nodes without a parent row were deleted.
ALTER TABLE node ADD CONSTRAINT fk_node_parent FOREIGN KEY (id_parent) REFERENCES node (id_node);
