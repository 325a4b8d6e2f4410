-- Added after a full import and after each configuration import (ImportSql.updateSchemeConf),
-- once nodes of unknown item types were deleted or moved to type -1, the type with no name.
INSERT INTO itemtypes (id) SELECT -1 WHERE NOT EXISTS (SELECT 1 FROM itemtypes WHERE id = -1);
ALTER TABLE node ADD CONSTRAINT fk_node_itemtype FOREIGN KEY (id_itemtype) REFERENCES itemtypes (id);
