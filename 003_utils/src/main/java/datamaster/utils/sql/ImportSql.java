/*
 * Creates and updates a relational schema from SQL scripts loaded from the classpath, and groups
 * insert commands into batches for each table. batch() sends every insert to the BatchCmd for its
 * table, and commitBatches() must be called at the end to send the rows still pending. The schema
 * scripts run only for PostgreSQL. Foreign keys are added after orphan nodes are deleted.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportSql extends JdbcClient {

    protected final String dbType;

    protected ImportSql(Connection conn, String dbType) {
        super(conn);
        this.dbType = dbType;
    }

    /**
     * One BatchCmd per table name, so inserts into one table share one prepared statement.
     */
    final Map<String, BatchCmd> batches = new HashMap<>();

    protected boolean isPostgre() {
        return "PostgreSQL".equals(dbType);
    }

    /**
     * For any other database the list is empty and createScheme does nothing.
     */
    protected List<String> schemaScripts() {
        if (isPostgre())
            return List.of("/datamaster/utils/pg/sql/dbUsers.sql", "/datamaster/utils/pg/sql/dbConfig.sql",
                            "/datamaster/utils/pg/sql/dbNodes.sql");
        return new ArrayList<>();
    }

    protected void createScheme() throws Exception {
        // Runs every script in order and keeps the first error text, so a failed script does not
        // stop the later ones, but the call still throws at the end.
        final String exc = StreamDM.streamDM(schemaScripts()).map(this::runSqlScript).filterFirst(DMUtils::isNotEmpty, "");
        if (!exc.isEmpty()) throw new Exception(exc);
    }

    protected void runSqlScriptExc(String script) throws Exception {
        // The paths start with '/', so they are resolved from the classpath root.
        final InputStream is = this.getClass().getResourceAsStream(script);
        if (is == null) throw new Exception(script + " not found");
        String sq = DMUtils.toStr(IOWorker.read(is));
        runSql(sq);
    }

    protected String runSqlScript(String script) {
        try {
            runSqlScriptExc(script);
            return "";
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    void setForeignKey() throws Exception {
        // Deletes nodes whose parent is missing, then nodes with an unknown item type and no
        // children, so no row breaks the foreign keys added next.
        runCycle("DELETE FROM node n1 WHERE n1.id_parent is not null AND NOT EXISTS(SELECT n2.id_node FROM node n2 WHERE n2.id_node=n1.id_parent);");
        runCycle("DELETE FROM node n WHERE n.id_itemtype not in(SELECT id FROM itemtypes) AND NOT EXISTS(SELECT n1.id_node FROM node n1 WHERE n1.id_parent = n.id_node);");

        runSqlScriptExc("/datamaster/utils/pg/sql/dbForeignKeys.sql");
        runSqlScriptExc("/datamaster/utils/pg/sql/dbForeignKeysConf.sql");
    }

    void commitBatches() {
        batches.forEach((tbl, cmd) -> cmd.execute());
    }

    @Override
    public void batch(IInsertCmd cmd) {
        batches.computeIfAbsent(cmd.table(), key -> new BatchCmd());
        batches.get(cmd.table()).add(cmd);
    }

    void createSchemeConf(boolean dicts, boolean reports) throws Exception {
        runSqlScriptExc("/datamaster/utils/pg/sql/dbImportConf.sql");

        if (dicts)
            runSqlScriptExc("/datamaster/utils/pg/sql/dbDicts.sql");

        if (reports)
            runSqlScriptExc("/datamaster/utils/pg/sql/dbReports.sql");
    }

    void updateSchemeConf() throws Exception {
        final List<Integer> delTypes = list("SELECT DISTINCT n.id_itemtype FROM node n LEFT OUTER JOIN ITEMTYPES t ON t.ID = n.ID_ITEMTYPE WHERE t.STR_NAME IS NULL",
                row -> row.ival(0));

        // Nodes whose item type has no named ITEMTYPES row are set to type -1 before the conf
        // foreign keys are added.
        delTypes.forEach(type -> update("node", "id_itemtype = " + type).col("id_itemtype", -1).run());

        runSqlScriptExc("/datamaster/utils/pg/sql/dbForeignKeysConf.sql");
    }
}
