-- Report templates: emptied by a configuration import only when its reports flag is set.
DELETE FROM reports;
