-- Dictionaries: emptied by a configuration import only when its dicts flag is set.
DELETE FROM dictionaries;
