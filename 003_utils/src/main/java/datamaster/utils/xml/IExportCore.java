/*
 * Defines the callbacks an exporter receives: each call hands over named byte payloads for one
 * kind of entity, keyed by id or name, and finalize(path) completes the export.
 */
package datamaster.utils.xml;

import java.util.List;
import java.util.Map;

/** Интерфейс для записи данных в различные источники */
public interface IExportCore {

    /**
     * Returns null unless an implementation overrides it to produce the result in memory.
     */
    default byte[] bytes() throws Exception { return null; }

    /**
     * Takes a path, so it overloads rather than overrides Object.finalize().
     */
    void finalize(String path) throws Exception;

    void options(Map<Integer, Map<String, byte[]>> xdocs);

    void attrs(Map<Integer, Map<String, byte[]>> xdocs);

    void types(Map<Integer, Map<String, byte[]>> xdocs);

    void bpmn(int bpmnid, Map<String, byte[]> xdocs);

    void role(long roleid, Map<String, byte[]> xdocs);

    void chart(int chartid, Map<String, byte[]> xdocs);

    void scripts(int scriptsid, Map<String, byte[]> xdocs);

    void report(int reportid, Map<String, byte[]> xdocs);

    void task(int taskid, Map<String, byte[]> xdocs);

    void modal(int modalid, Map<String, byte[]> xdocs);

    void style(String name, Map<String, byte[]> xdocs);

    void rest(int restid, Map<String, byte[]> xdocs);

    /**
     * The defaults from here on do nothing, so implementations may ignore these entity kinds.
     */
    default void group(long group, Map<String, byte[]> mp) { }

    default void fileattr(String file, Map<String, byte[]> mp) { }

    default void user(long user, Map<String, byte[]> mp) { }

    default void defParents(long user, Map<Integer, List<Long>> mp) { }

    default void biblio(long node, Map<String, byte[]> mp) { }

    default void node(long node, Map<String, byte[]> mp) { }
}
