/*
 * Turns a configuration into a zip of XML and side files. The configuration arrives section by
 * section as maps of raw byte values. Each section method decodes its values and either adds
 * elements to one of two in-memory DOM trees or writes form, icon and template files under forms/
 * and others/ in a temporary staging folder. The trees are state shared by all these calls.
 * writeZip sorts chosen sections by element name, saves the trees as conf.xml and events.xml, and
 * zips the whole staging folder, so it must run after all sections have been fed.
 */
package datamaster.utils.xml;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.lower;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.toBase64;
import static datamaster.utils.DMUtils.toBool;
import static datamaster.utils.DMUtils.toClass;
import static datamaster.utils.DMUtils.toDList;
import static datamaster.utils.DMUtils.toInt;
import static datamaster.utils.DMUtils.toList;
import static datamaster.utils.DMUtils.toListBytes;
import static datamaster.utils.DMUtils.toListStr;
import static datamaster.utils.DMUtils.toLong;
import static datamaster.utils.DMUtils.toMap;
import static datamaster.utils.DMUtils.toStr;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.sql.ExportSql;
import datamaster.utils.sql.KeyType;
import datamaster.utils.structs.ProtoBpmn;
import datamaster.utils.structs.ProtoCalcAttr;
import datamaster.utils.structs.ProtoCond;
import datamaster.utils.structs.ProtoFaceCond;
import datamaster.utils.structs.ProtoFaceItem;
import datamaster.utils.structs.ProtoReport;
import datamaster.utils.structs.ProtoST;
import datamaster.utils.structs.ProtoScript;
import datamaster.utils.structs.ProtoTable;
import datamaster.utils.structs.ProtoType;
import datamaster.utils.structs.ProtoTypeAttr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements IExportCore by building DOM elements as each section arrives. No method clears the
 * trees, so one instance collects one export. A repeated id either merges into the existing
 * element (sections that use findChild) or adds a sibling (sections that use xmlNode).
 */
public class TxtExport implements IExportCore {

    /**
     * Main configuration tree. Every top-level section, such as types, attrs or options, is
     * created as a child of its single root element the first time findRoot asks for it.
     */
    private final Document doc;
    /**
     * Separate tree that only scripts fills, through mode 2, and that is saved as events.xml.
     * Elements for it must be created through xmlDoc(2), because DOM refuses to append a node
     * owned by another document.
     */
    private final Document docEvents;
    /**
     * Temporary staging folder; its full contents, the two saved trees and both subfolders, become
     * the zip.
     */
    private final String confPath;
    /**
     * Both folder paths end with a slash, so a file name can be appended directly, e.g. formDir +
     * "type_5_F.xml".
     */
    private final String formDir;
    private final String othersDir;

    /**
     * Creates a new temp folder for each instance, plus the forms/ and others/ subfolders. The
     * write helpers open files directly and swallow their exceptions, so without these folders the
     * files would just be missing, with no error.
     */
    public TxtExport() throws Exception {
        Path tempDir = Files.createTempDirectory("dmconf");
        this.confPath = tempDir.toFile().getPath();
        this.doc = doc();
        this.docEvents = doc();
        this.formDir = this.confPath + "/forms/";
        this.othersDir = this.confPath + "/others/";
        new File(this.formDir).mkdirs();
        new File(this.othersDir).mkdirs();

    }

    /**
     * Each new tree gets one element named root with an empty namespace. findRoot starts from
     * getFirstChild, so it relies on this element being the document's only child.
     */
    private Document doc() throws Exception {
        Document dc = IOWorker.xmlBuilder().newDocument();
        dc.appendChild(dc.createElementNS("", "root"));
        return dc;
    }

    /**
     * Resolves or creates the named top-level section of the main tree, then sorts it. Calling it
     * for a section that was never fed therefore leaves an empty section in the output.
     */
    private void sortAttrs(String root) {
        sortAttrs(this.findRoot(root));
    }

    /**
     * Reorders the element children of root by node name: each one is detached and appended again.
     * appendChild puts a node at the end, so afterwards the elements follow the sorted order,
     * while any text nodes stay ahead of them. Only direct children move; grandchildren are sorted
     * only if this is also called on their parent.
     */
    private void sortAttrs(Node root) {
        // The list is collected in full before any removal. Removing nodes while the live NodeList
        // behind childrenStream is still being read by index would shift the positions.
        List<Node> lst = TxtExport.childrenStream(root).sorted(Node::getNodeName).toList();

        lst.forEach(root::removeChild);
        lst.forEach(root::appendChild);
    }

    /**
     * Writes the zip into a second temp folder, reads it back into memory and deletes that folder.
     * The caller gets the archive bytes and no lasting zip file.
     */
    public byte[] writeZip() throws Exception {
        Path tempDir = Files.createTempDirectory("dmconf");
        String zipDir = tempDir.toFile().getPath();
        String zipPath = zipDir + "/res.zip";
        this.writeZip(zipPath);
        byte[] buf = IOWorker.read(new FileInputStream(zipPath));
        IOWorker.delDir(new File(zipDir));
        return buf;
    }

    /**
     * Runs the final pass: sort, save both trees, then zip the staging folder to dbFile. Sorting
     * changes the trees in place, so the saved XML does not depend on the order in which the input
     * maps were iterated.
     */
    public void writeZip(String dbFile) throws Exception {
        // Each type element's children are sorted first, then the types section itself; attrs gets
        // the same two levels. The other sections listed get only their own children sorted.
        // Sections not named here (role, rest, tasks, styles) keep insertion order inside them,
        // although the call on the document element still orders all top-level sections.
        TxtExport.childrenStream(this.findRoot("types")).forEach(this::sortAttrs);
        this.sortAttrs("types");
        TxtExport.childrenStream(this.findRoot("attrs")).forEach(this::sortAttrs);
        this.sortAttrs("attrs");
        this.sortAttrs("bpmnModels");
        this.sortAttrs("forms");
        this.sortAttrs("reports");
        this.sortAttrs("options");
        this.sortAttrs("charts");
        this.sortAttrs(this.doc.getDocumentElement());
        this.sortAttrs(this.docEvents.getDocumentElement());
        // Both trees are written to disk only at this point. Anything fed after a zip has been
        // written is missing from that zip.
        this.saveXml(this.doc, "conf.xml");
        this.saveXml(this.docEvents, "events.xml");
        IOWorker.zipFolder(this.confPath, dbFile);
    }

    /**
     * Resolves fn inside the staging folder, so conf.xml and events.xml sit beside forms/ and
     * others/.
     */
    private void saveXml(Document saveDoc, String fn) throws Exception {
        this.saveXml(saveDoc, new File(this.confPath + "/" + fn));
    }

    /**
     * Serializes the tree with an identity Transformer into a UTF-8 writer. Setting the ENCODING
     * property makes the XML declaration match the writer's charset. INDENT asks for line breaks
     * so the saved files read as text.
     */
    private void saveXml(Document saveDoc, File file) throws Exception {
        Writer fstream = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        DOMSource source = new DOMSource(saveDoc);
        StreamResult result = new StreamResult(fstream);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);
        fstream.close();
    }

    // mode 2 selects the events document, anything else the main configuration document
    private Document xmlDoc(int mode) {
        return mode == 2 ? this.docEvents : this.doc;
    }

    /**
     * Top-level sections of the main tree are found or created on demand, so callers never check
     * whether a section exists.
     */
    private Element findRoot(String name) {
        return this.findRoot(name, 0);
    }

    /**
     * mode picks the tree; the section is searched among the children of that tree's root element.
     */
    private Element findRoot(String name, int mode) {
        return this.findChild(this.xmlDoc(mode).getFirstChild(), name, mode);
    }

    private Element findChild(Node parent, String name) {
        return this.findChild(parent, name, 0);
    }

    /**
     * Returns the first element child of parent with the given name, or creates and appends one.
     * Repeated calls with the same name therefore reach the same element, which is how attrs,
     * types, modal and rest merge data for one id across several calls. Example: findChild(attrs,
     * "a12") called twice yields a single a12 element.
     */
    private Element findChild(Node parent, String name, int mode) {
        Node rootDict =
                TxtExport.childrenStream(parent)
                        .filter(record -> name.equals(record.getNodeName()))
                        .findFirst()
                        .orElse(null);
        if (rootDict == null) {
            rootDict = this.xmlNode(parent, name, mode);
        }
        return (Element) rootDict;
    }

    /**
     * Streams only the Element children of root, skipping text, comments and other node kinds, so
     * callers can cast every result to Element.
     */
    public static StreamDM<Node> childrenStream(Node root) {
        NodeList children = root.getChildNodes();
        return StreamDM.intRange(0, children.getLength())
                .map(children::item)
                .filter(nd -> nd instanceof Element);
    }

    private Element xmlNode(Node parent, String name) {
        return this.xmlNode(parent, name, 0);
    }

    /**
     * Always appends a new element and never reuses one. parent must belong to the tree that mode
     * selects, because the new element is owned by that document.
     */
    private Element xmlNode(Node parent, String name, int mode) {
        Element elem = this.xmlDoc(mode).createElementNS("", name);
        parent.appendChild(elem);
        return elem;
    }

    /**
     * Adds a text-only child such as v or t. The element is always created in the main tree, so
     * this is used only with parents from that tree.
     */
    private void xmlChildNode(Node parent, String name, String content) {
        Element elem = this.xmlDoc(0).createElementNS("", name);
        elem.setTextContent(content);
        parent.appendChild(elem);
    }

    /**
     * Takes name/value pairs in one varargs list and sets attribute attrs[2i] to attrs[2i+1], both
     * through toString. Example: ("type", 7, "name", "Doc") sets type="7" and name="Doc". A
     * trailing unpaired argument is ignored because attrs.length / 2 rounds down. A null in any
     * position ends in a NullPointerException from toString.
     */
    private void addAttrs(Element elem, Object... attrs) {
        StreamDM.intRange(
                0, attrs.length / 2, i -> elem.setAttribute(attrs[2 * i].toString(), attrs[2 * i + 1].toString()));
    }

    /**
     * The text overload writes the string unchanged. So .xml names passed here, such as table
     * menus, are not reparsed or reindented, unlike files written through the byte overload.
     */
    private void writeOther(String fileName, String content) {
        this.writeFile(this.othersDir + fileName, content);
    }

    /**
     * println adds a line separator after content. Any exception, such as a missing folder, is
     * caught and ignored, so the caller is never told that a write failed.
     */
    private void writeFile(String fullName, String content) {
        try (PrintWriter out = new PrintWriter(fullName, StandardCharsets.UTF_8)) {
            out.println(content);
        } catch (Exception ignored) {
        }
    }

    /**
     * Forms go to forms/ and everything else to others/. The name is used as given, so callers
     * build unique names from the kind, the id and a letter suffix.
     */
    private void writeForm(String fileName, byte[] bytes) {
        this.writeFile(this.formDir + fileName, bytes);
    }

    private void writeOther(String fileName, byte[] bytes) {
        this.writeFile(this.othersDir + fileName, bytes);
    }

    /**
     * Chooses the path by file extension, compared in lower case. Content for a .xml name is
     * parsed and rewritten through saveXml, so it ends up as indented UTF-8. Any other content is
     * written byte for byte. If the bytes do not parse as XML, the exception is swallowed and no
     * file is written at all. Example: type_5_F.xml is reformatted, type_5_icon.png is copied raw.
     */
    private void writeFile(String fileName, byte[] bytes) {
        if (lower(fileName).endsWith(".xml")) {
            try {
                Document pXmlDoc = IOWorker.xmlBuilder().parse(new ByteArrayInputStream(bytes));
                this.saveXml(pXmlDoc, new File(fileName));
            } catch (Exception ignored) {
            }
        } else {
            try (FileOutputStream fos = new FileOutputStream(fileName)) {
                fos.write(bytes);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies a string entry to an attribute only when the key exists and its value is non-empty.
     * Absent and blank fields therefore produce no attribute rather than an empty one.
     */
    private void setAttrStr(Element elem, Map<String, String> mp, String mpKey, String attrKey) {
        if (mp.containsKey(mpKey) && !mp.get(mpKey).isEmpty()) {
            elem.setAttribute(attrKey, mp.get(mpKey));
        }
    }

    /**
     * Returns the archive in memory. Each call sorts, saves and zips the current trees again.
     */
    @Override
    public byte[] bytes() throws Exception {
        return this.writeZip();
    }

    /**
     * Writes the archive to the file named by fnConf instead of returning bytes. It takes a
     * String, so it overloads Object.finalize() rather than overriding it.
     */
    @Override
    public void finalize(String fnConf) throws Exception {
        this.writeZip(fnConf);
    }

    /**
     * Each key becomes a new element id<key> under options, with each field decoded by its own
     * rule. dlong goes through ExportSql.toLongBytes, the int fields through toInt, the strings
     * through toStr, and b_options is written as Base64. A field absent from the map adds no
     * attribute. xmlNode always appends, so the same key fed in two calls gives two sibling
     * elements.
     */
    @Override
    public void options(Map<Integer, Map<String, byte[]>> data) {
        data.forEach(
                (key, mp) -> {
                    Element nConfig = this.xmlNode(this.findRoot("options"), "id" + key);
                    if (mp.containsKey("dlong")) {
                        nConfig.setAttribute("dlong", assertNull(ExportSql.toLongBytes(mp.get("dlong"))));
                    }
                    if (mp.containsKey("storage_param")) {
                        nConfig.setAttribute("storage_param", assertNull(toInt(mp.get("storage_param"))));
                    }
                    if (mp.containsKey("bib_pattern")) {
                        nConfig.setAttribute("bib_pattern", toStr(mp.get("bib_pattern")));
                    }
                    if (mp.containsKey("int_val1")) {
                        nConfig.setAttribute("int_val1", assertNull(toInt(mp.get("int_val1"))));
                    }
                    if (mp.containsKey("int_val2")) {
                        nConfig.setAttribute("int_val2", assertNull(toInt(mp.get("int_val2"))));
                    }
                    if (mp.containsKey("int_val3")) {
                        nConfig.setAttribute("int_val3", assertNull(toInt(mp.get("int_val3"))));
                    }
                    if (mp.containsKey("str_val1")) {
                        nConfig.setAttribute("str_val1", toStr(mp.get("str_val1")));
                    }
                    if (mp.containsKey("str_val2")) {
                        nConfig.setAttribute("str_val2", toStr(mp.get("str_val2")));
                    }
                    if (mp.containsKey("b_options")) {
                        nConfig.setAttribute("b_options", toBase64(mp.get("b_options")));
                    }

                    // menu_xml may arrive zipped or plain. The unzip attempt decides: when it
                    // gives null or throws, the raw bytes are used instead. The result is written
                    // as trimmed text to others/options_<key>.txt.
                    if (mp.containsKey("menu_xml")) {
                        byte[] bval;
                        try {
                            bval = IOWorker.unzip(mp.get("menu_xml"));
                            if (bval == null) bval = mp.get("menu_xml");
                        } catch (Exception e) {
                            bval = mp.get("menu_xml");
                        }
                        this.writeOther("options_" + key + ".txt", toStr(bval).trim());
                    }
                });
    }

    /**
     * Builds one a<id> element per attribute id under attrs, found or created so that several
     * calls for the same id add to one element. Scalar fields become attributes. Keys starting
     * with dict, and the table and st blobs, become child structures. Keys starting with t carry
     * per-type settings, which go into t<type> children of the attribute.
     */
    @Override
    public void attrs(Map<Integer, Map<String, byte[]>> data) {
        data.forEach(
                (attr, mp) -> {
                    Element nattr = this.findChild(this.findRoot("attrs"), ("a" + attr));
                    if (mp.containsKey("str_name")) {
                        nattr.setAttribute("str_name", toStr(mp.get("str_name")));
                    }
                    if (mp.containsKey("id_attrtype")) {
                        nattr.setAttribute("id_attrtype", assertNull(toInt(mp.get("id_attrtype"))));
                    }
                    if (mp.containsKey("funct")) {
                        nattr.setAttribute("funct", assertNull(toInt(mp.get("funct"))));
                    }
                    if (mp.containsKey("funct_param")) {
                        nattr.setAttribute("funct_param", toStr(mp.get("funct_param")));
                    }
                    // Every key beginning with dict, e.g. dict or dict2, becomes a child named
                    // exactly like the key. It holds one v text child for each string in the
                    // decoded list.
                    StreamMap.streamMap(mp)
                            .filterKey((field) -> field.startsWith("dict"))
                            .forEach(
                                    (field, blst) -> {
                                        Element nDict = this.xmlNode(nattr, field);
                                        List<String> vals = toListStr(blst);
                                        vals.forEach(s -> this.xmlChildNode(nDict, "v", s));
                                    });
                    if (mp.containsKey("event")) {
                        nattr.setAttribute("event", assertNull(toInt(mp.get("event"))));
                    }
                    // A table blob is exported only when it decodes and has at least one column.
                    // Otherwise no table element is created, even though the key exists.
                    if (mp.containsKey("table")) {
                        ProtoTable tableInfo = toClass(ProtoTable.class, mp.get("table"));
                        if (tableInfo != null && tableInfo.cols != null && tableInfo.cols.length > 0) {
                            Element pTable = this.xmlNode(nattr, "table");
                            // mpCols maps a column index to that column's sort number, which is
                            // written below as num_sort. Columns not in the map get no num_sort.
                            Map<Integer, Integer> mpCols = KeyType.parseSortColumns(tableInfo.sorts);
                            StreamDM.intRange(
                                    0,
                                    tableInfo.cols.length,
                                    i -> {
                                        // id_col is the column's position in cols, so the order of
                                        // the array defines the column ids. Width is written only
                                        // when above 0 and the formula only when non-empty; is_add
                                        // is always written as 1 or 0.
                                        Element pCol = this.xmlNode(pTable, "col");
                                        pCol.setAttribute("id_col", assertNull(i));
                                        pCol.setAttribute("str_name", tableInfo.cols[i].caption);
                                        pCol.setAttribute("coltype", assertNull(tableInfo.cols[i].coltype));
                                        pCol.setAttribute("int_from", assertNull(tableInfo.cols[i].intParam1));
                                        pCol.setAttribute("int_to", assertNull(tableInfo.cols[i].intParam2));
                                        if (tableInfo.cols[i].width > 0) {
                                            pCol.setAttribute("int_width", assertNull(tableInfo.cols[i].width));
                                        }
                                        if (!tableInfo.cols[i].strParam.isEmpty()) {
                                            pCol.setAttribute("str_formul", tableInfo.cols[i].strParam);
                                        }
                                        if (mpCols.containsKey(i)) {
                                            pCol.setAttribute("num_sort", assertNull(mpCols.get(i)));
                                        }
                                        pCol.setAttribute("is_add", tableInfo.cols[i].isExtra ? "1" : "0");
                                    });
                            // Face items become vis elements numbered by their position. color,
                            // font and font_color are string arrays joined with colons, e.g.
                            // {"a","b"} gives a:b. An empty array adds no attribute.
                            if (tableInfo.faceData != null && tableInfo.faceData.length > 0) {
                                List<ProtoFaceItem> faceItems = ProtoFaceItem.list(tableInfo.faceData);
                                if (faceItems != null) {
                                    StreamDM.intRange(
                                            0,
                                            faceItems.size(),
                                            i -> {
                                                Element pVis = this.xmlNode(pTable, "vis");
                                                pVis.setAttribute("n_order", assertNull(i));
                                                pVis.setAttribute("is_row", faceItems.get(i).isRow ? "1" : "0");
                                                if (faceItems.get(i).color.length > 0) {
                                                    pVis.setAttribute(
                                                            "color", String.join(":", faceItems.get(i).color));
                                                }
                                                if (faceItems.get(i).font.length > 0) {
                                                    pVis.setAttribute("font", String.join(":", faceItems.get(i).font));
                                                }
                                                if (faceItems.get(i).fontColor.length > 0) {
                                                    pVis.setAttribute(
                                                            "font_color", String.join(":", faceItems.get(i).fontColor));
                                                }
                                                // Each face condition is numbered by its index j
                                                // within its own vis element, so n_order starts
                                                // again at 0 for every item.
                                                if (faceItems.get(i).conds.length > 0) {
                                                    StreamDM.intRange(
                                                            0,
                                                            faceItems.get(i).conds.length,
                                                            j -> {
                                                                Element pCond = this.xmlNode(pVis, "cnd");
                                                                pCond.setAttribute("n_order", assertNull(j));
                                                                ProtoFaceCond cnd = faceItems.get(i).conds[j];
                                                                pCond.setAttribute("id_col", assertNull(cnd.col));
                                                                pCond.setAttribute("col_type", assertNull(cnd.colType));
                                                                pCond.setAttribute("id_op", assertNull(cnd.op));
                                                                pCond.setAttribute("is_and", cnd.isAnd ? "1" : "0");
                                                                pCond.setAttribute("is_val", cnd.isVal ? "1" : "0");
                                                                if (!cnd.val.isEmpty()) {
                                                                    pCond.setAttribute("val", cnd.val);
                                                                }
                                                            });
                                                }
                                            });
                                }
                            }

                            // -1 marks an unset intParam here. Any other value, including 0, is
                            // written as op_val1.
                            if (tableInfo.intParam != -1) {
                                pTable.setAttribute("op_val1", assertNull(tableInfo.intParam));
                            }

                            // The menu is unzipped and compared with the literal empty context
                            // menu string. Only a menu that differs from it is written, trimmed,
                            // to table_<attr>_M.xml through the text overload.
                            if (tableInfo.menu.length > 0) {
                                String sMenu = toStr(IOWorker.unzip(tableInfo.menu));
                                if (!"<contextMenu />".equals(sMenu)) {
                                    this.writeOther("table_" + attr + "_M.xml", sMenu.trim());
                                }
                            }

                            // The parameter blob is unzipped and goes through the byte overload.
                            // Because its name ends in .xml, it is reparsed and reindented, and
                            // silently dropped if it is not valid XML.
                            if (tableInfo.bytesParam.length > 0) {
                                this.writeOther("table_" + attr + "_P.xml", IOWorker.unzip(tableInfo.bytesParam));
                            }
                        }
                    }

                    // A search-table blob becomes a searchtable element. The tree settings come
                    // only from the first query entry: id_statattr when its statAttr is above 0,
                    // and is_tree from its flag. is_tree is 0 when there are no queries.
                    if (mp.containsKey("st")) {
                        ProtoST searchInfo = toClass(ProtoST.class, mp.get("st"));
                        if (searchInfo != null) {
                            Element pTable = this.xmlNode(nattr, "searchtable");
                            pTable.setAttribute("stypes", KeyType.collectTypes(searchInfo));
                            // treeTypes are joined with colons, e.g. {3, 8} gives 3:8. An empty
                            // array adds no attribute.
                            if (searchInfo.treeTypes.length > 0) {
                                String sVal =
                                        StreamDM.streamDM(searchInfo.treeTypes)
                                                .map(Object::toString)
                                                .join(":");
                                pTable.setAttribute("treeTypes", sVal);
                            }
                            if (searchInfo.query.length > 0 && searchInfo.query[0].statAttr > 0) {
                                pTable.setAttribute("id_statattr", assertNull(searchInfo.query[0].statAttr));
                            }
                            pTable.setAttribute(
                                    "is_tree",
                                    searchInfo.query.length > 0 && searchInfo.query[0].isTree ? "1" : "0");
                            if (searchInfo.query.length > 0) {
                                // Every query entry becomes a cnd child numbered by its index.
                                // str_cond is always set, while str_value is left out when the
                                // value is empty.
                                StreamDM.intRange(
                                        0,
                                        searchInfo.query.length,
                                        i -> {
                                            Element pCond = this.xmlNode(pTable, "cnd");
                                            pCond.setAttribute("n_order", assertNull(i));
                                            pCond.setAttribute("op_cond", assertNull(searchInfo.query[i].op));
                                            pCond.setAttribute("str_cond", searchInfo.query[i].operand);

                                            if (!searchInfo.query[i].value.isEmpty()) {
                                                pCond.setAttribute("str_value", searchInfo.query[i].value);
                                            }
                                            pCond.setAttribute("is_and", searchInfo.query[i].isAnd ? "1" : "0");
                                        });
                            }
                        }
                    }
                    // Per-type keys have the form t<type><suffix>, e.g. t12options or
                    // t12calcConds. The table key also starts with t, so it is excluded here; it
                    // was handled above.
                    StreamMap.streamMap(mp)
                            .filterKey(field -> field.startsWith("t") && !"table".equals(field))
                            .forEach(
                                    (field, bval) -> {
                                        // add_options must be tested before options, because it
                                        // also ends with options. calcConds does not end with
                                        // calc, so those two cannot clash. A key that matches no
                                        // suffix leaves tField empty.
                                        String tField = "";
                                        if (field.endsWith("add_options")) {
                                            tField = "add_options";
                                        } else if (field.endsWith("options")) {
                                            tField = "options";
                                        } else if (field.endsWith("calc")) {
                                            tField = "calc";
                                        } else if (field.endsWith("calcConds")) {
                                            tField = "calcConds";
                                        } else if (field.endsWith("child")) {
                                            tField = "child";
                                        }

                                        // The type id is the text between the leading t and the
                                        // suffix. Example: t12add_options has length 14 and the
                                        // suffix has length 11, so substring(1, 3) gives "12". A
                                        // result of -1 skips the key. A key with no known suffix,
                                        // such as t5, still creates a t5 element but matches no
                                        // case below, so nothing is set on it.
                                        int type = parseInt(field.substring(1, field.length() - tField.length()));
                                        if (type != -1) {
                                            Element ntype = this.findChild(nattr, ("t" + type));

                                            switch (tField) {
                                                // options and add_options are plain ints, stored
                                                // under the suffix name.
                                                case "options", "add_options" -> {
                                                    ntype.setAttribute(tField, assertNull(toInt(bval)));
                                                }
                                                // A calc element is made only when the decoded calc
                                                // has a function (fun not -1) or a non-empty
                                                // expression. col and funAttr are added only when
                                                // they are not -1.
                                                case "calc" -> {
                                                    ProtoCalcAttr calc = toClass(ProtoCalcAttr.class, bval);
                                                    if (calc != null
                                                            && (calc.fun != -1
                                                                    || DMUtils.isNotEmpty(calc.expression))) {
                                                        Element nvirt = this.findChild(ntype, "calc");
                                                        if (calc.fun != -1) {
                                                            nvirt.setAttribute("id_fun", assertNull(calc.fun));
                                                        }
                                                        if (calc.col != -1) {
                                                            nvirt.setAttribute("id_col", assertNull(calc.col));
                                                        }
                                                        if (calc.funAttr != -1) {
                                                            nvirt.setAttribute("id_funattr", assertNull(calc.funAttr));
                                                        }
                                                        if (DMUtils.isNotEmpty(calc.expression)) {
                                                            nvirt.setAttribute("str_concat", calc.expression);
                                                        }
                                                    }
                                                }
                                                // The conditions go under the same calc element,
                                                // found or created via findChild. So calc and
                                                // calcConds for one type merge into one element,
                                                // whatever order their keys arrive in. Each cond
                                                // stores the condition's type field as id_col.
                                                case "calcConds" -> {
                                                    List<ProtoCond> conds = ProtoCond.list(bval);
                                                    if (conds != null) {
                                                        Element nvirt = this.findChild(ntype, "calc");
                                                        StreamDM.intRange(
                                                                0,
                                                                conds.size(),
                                                                i -> {
                                                                    Element ncond = this.xmlNode(nvirt, "cond");
                                                                    ncond.setAttribute(
                                                                            "is_and",
                                                                            conds.get(i).isAnd ? "1" : "0");
                                                                    ncond.setAttribute(
                                                                            "op_cond", assertNull(conds.get(i).op));
                                                                    ncond.setAttribute(
                                                                            "id_col", assertNull(conds.get(i).type));
                                                                    if (DMUtils.isNotEmpty(conds.get(i).value)) {
                                                                        ncond.setAttribute(
                                                                                "str_value", conds.get(i).value);
                                                                    }
                                                                    if (DMUtils.isNotEmpty(conds.get(i).operand)) {
                                                                        ncond.setAttribute(
                                                                                "str_cond", conds.get(i).operand);
                                                                    }
                                                                });
                                                    }
                                                }
                                                // The child link is written only when childMode is
                                                // not -1 and linkAttr is positive. is_noconnect is
                                                // added only when childParam is positive.
                                                case "child" -> {
                                                    ProtoTypeAttr child = toClass(ProtoTypeAttr.class, bval);
                                                    if (child != null
                                                            && child.childMode != -1
                                                            && child.linkAttr > 0) {
                                                        ntype.setAttribute(
                                                                "child_mode",
                                                                DMUtils.assertNull(child.childMode));
                                                        ntype.setAttribute("id_refattr", assertNull(child.linkAttr));
                                                        ntype.setAttribute(
                                                                "id_parentattr",
                                                                DMUtils.assertNull(child.parentAttr));
                                                        if (child.childParam > 0) {
                                                            ntype.setAttribute(
                                                                    "is_noconnect",
                                                                    DMUtils.assertNull(child.childParam));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                });
    }

    /**
     * Fills one t<id> element per type under types, found or created so that repeated calls merge.
     * Scalar fields become attributes and list and map blobs become child elements. Form, toolbar
     * and icon blobs are written as files named type_<id>_<suffix>. Views and roles read further
     * entries from the same map under keys built from their ids, e.g. v4 and v4ctrls for view 4,
     * or r9form_xml for role 9.
     */
    @Override
    public void types(Map<Integer, Map<String, byte[]>> data) {
        data.forEach(
                (type, mp) -> {
                    Element ntype = this.findChild(this.findRoot("types"), ("t" + type));
                    if (mp.containsKey("str_name")) {
                        ntype.setAttribute("str_name", toStr(mp.get("str_name")));
                    }
                    if (mp.containsKey("n_order")) {
                        ntype.setAttribute("n_order", assertNull(toInt(mp.get("n_order"))));
                    }
                    if (mp.containsKey("b_not_search")) {
                        // Booleans are stored as the text 1 or 0.
                        ntype.setAttribute("b_not_search", toBool(mp.get("b_not_search")) ? "1" : "0");
                    }
                    if (mp.containsKey("biblio_type")) {
                        ntype.setAttribute("biblio_type", toBool(mp.get("biblio_type")) ? "1" : "0");
                    }
                    if (mp.containsKey("file_type")) {
                        ntype.setAttribute("file_type", assertNull(toInt(mp.get("file_type"))));
                    }
                    // Form, web and toolbar layouts are written only when present and non-empty.
                    // They are unzipped first and, since the names end in .xml, reformatted on
                    // write. F and W files go to forms/, T files to others/.
                    if (mp.containsKey("form_xml") && !isEmpty(mp.get("form_xml"))) {
                        this.writeForm("type_" + type + "_F.xml", IOWorker.unzip(mp.get("form_xml")));
                    }
                    if (mp.containsKey("web_xml") && !isEmpty(mp.get("web_xml"))) {
                        this.writeForm("type_" + type + "_W.xml", IOWorker.unzip(mp.get("web_xml")));
                    }
                    if (mp.containsKey("toolbar_xml") && !isEmpty(mp.get("toolbar_xml"))) {
                        this.writeOther("type_" + type + "_T.xml", IOWorker.unzip(mp.get("toolbar_xml")));
                    }

                    List<String> bFields =
                            List.of("icon", "iconfile", "iconsel", "iconimage", "iconfileimage");

                    // Each icon field that is present with non-empty bytes is written raw as
                    // type_<id>_<field>.png, e.g. type_5_iconsel.png. Absent or empty fields are
                    // skipped.
                    StreamDM.streamDM(bFields)
                            .withAll(
                                    sField -> mp.containsKey(sField) && !DMUtils.isEmpty(mp.get(sField)),
                                    sField -> this.writeOther("type_" + type + "_" + sField + ".png", mp.get(sField)));

                    // childtypes is a list of type ids, each written as a t text child. An empty
                    // or undecodable list adds no childtypes element.
                    if (mp.containsKey("childtypes")) {
                        List<Integer> ainfo = toList(Integer.class, mp.get("childtypes"));
                        if (DMUtils.isNotEmpty(ainfo)) {
                            Element nchild = this.xmlNode(ntype, "childtypes");
                            ainfo.forEach(it -> this.xmlChildNode(nchild, "t", assertNull(it)));
                        }
                    }

                    if (mp.containsKey("catalog_label")) {
                        ntype.setAttribute("catalog_label", toStr(mp.get("catalog_label")));
                    }
                    if (mp.containsKey("catalog_type")) {
                        ntype.setAttribute("catalog_type", assertNull(toInt(mp.get("catalog_type"))));
                    }
                    // Each rule string has three %-separated parts: folder type, alphabetic flag
                    // and folder name. Example: 2%1%Year gives folder_type 2, is_alf from
                    // DMUtils.is1("1"), and folder_name Year. Strings that do not split into
                    // exactly three parts are dropped before numbering, so r<i> counts only the
                    // kept rules. Java's split discards trailing empty parts, so 2%1% yields two
                    // parts and is dropped. The catalog_rules element is added even if every rule
                    // is dropped.
                    if (mp.containsKey("catalog_rules")) {
                        Element nchild = this.xmlNode(ntype, "catalog_rules");
                        List<String> brules = toList(String.class, mp.get("catalog_rules"));
                        List<String[]> rules =
                                StreamDM.streamDM(brules)
                                        .map(sVal -> sVal.split("[%]"))
                                        .filterList(ssplit -> ssplit.length == 3);

                        StreamDM.intRange(
                                0,
                                rules.size(),
                                i -> {
                                    boolean isAlp = DMUtils.is1(rules.get(i)[1]);
                                    Element pRule = this.xmlNode(nchild, "r" + i);
                                    pRule.setAttribute("folder_type", rules.get(i)[0]);
                                    pRule.setAttribute("is_alf", isAlp ? "1" : "0");
                                    pRule.setAttribute("folder_name", rules.get(i)[2]);
                                });
                    }

                    // Each entry maps a key to a colon-separated id_attr:width:file_order value,
                    // and a missing or empty part becomes -1. Example: "15:200" under key 3 gives
                    // c3 with id_attr 15, int_width 200 and file_order -1.
                    if (mp.containsKey("faceconfig")) {
                        Map<String, String> mpf = toMap(String.class, String.class, mp.get("faceconfig"));
                        if (mpf != null) {
                            Element nchild = this.xmlNode(ntype, "faceconfig");
                            mpf.forEach(
                                    (key, value) -> {
                                        String[] ssplit = value.split("[:]");
                                        String sa = ssplit[0].isEmpty() ? "-1" : ssplit[0];
                                        String sWidth =
                                                (ssplit.length >= 2 && !ssplit[1].isEmpty())
                                                        ? ssplit[1]
                                                        : "-1";
                                        String fileOrder =
                                                (ssplit.length >= 3 && !ssplit[2].isEmpty())
                                                        ? ssplit[2]
                                                        : "-1";
                                        Element pRule = this.xmlNode(nchild, "c" + key);
                                        pRule.setAttribute("id_attr", sa);
                                        pRule.setAttribute("int_width", sWidth);
                                        pRule.setAttribute("file_order", fileOrder);
                                    });
                        }
                    }

                    // filecells decodes into ProtoType entries. Null entries are skipped; each
                    // remaining one becomes an f element whose type is its id and whose name is
                    // its name.
                    if (mp.containsKey("filecells")) {
                        List<ProtoType> lst = toList(ProtoType.class, mp.get("filecells"));
                        if (DMUtils.isNotEmpty(lst)) {
                            Element nchild = this.xmlNode(ntype, "filecells");
                            StreamDM.streamDM(lst)
                                    .withAll(
                                            Objects::nonNull,
                                            ti ->
                                                    this.addAttrs(
                                                            this.xmlNode(nchild, "f"),
                                                            "type",
                                                            ti.id,
                                                            "name",
                                                            ti.name));
                        }
                    }

                    // views lists view ids. Each id gets a v<id> element with an id attribute,
                    // even when the details blob under key v<id> is missing. The details supply
                    // str_name and the upper-case FORM_XML, WEB_XML and TOOLBAR_XML layouts. Each
                    // layout that is non-empty is written as view_<id>_F, _W or _T.
                    if (mp.containsKey("views")) {
                        List<Integer> views = toList(Integer.class, mp.get("views"));
                        if (DMUtils.isNotEmpty(views)) {
                            Element nchild = this.xmlNode(ntype, "views");
                            views.forEach(
                                    view -> {
                                        Element pRule = this.xmlNode(nchild, ("v" + view));
                                        pRule.setAttribute("id", assertNull(view));
                                        Map<String, byte[]> mpv = toMap(String.class, byte[].class, mp.get("v" + view));
                                        if (mpv != null) {
                                            pRule.setAttribute("id", assertNull(view));
                                            pRule.setAttribute("str_name", toStr(mpv.get("STR_NAME")));
                                            if (mpv.containsKey("FORM_XML") && mpv.get("FORM_XML").length > 0) {
                                                this.writeForm(
                                                        "view_" + view + "_F.xml",
                                                        IOWorker.unzip(mpv.get("FORM_XML")));
                                            }
                                            if (mpv.containsKey("WEB_XML") && mpv.get("WEB_XML").length > 0) {
                                                this.writeForm(
                                                        "view_" + view + "_W.xml",
                                                        IOWorker.unzip(mpv.get("WEB_XML")));
                                            }
                                            if (mpv.containsKey("TOOLBAR_XML") && mpv.get("TOOLBAR_XML").length > 0) {
                                                this.writeOther(
                                                        "view_" + view + "_T.xml",
                                                        IOWorker.unzip(mpv.get("TOOLBAR_XML")));
                                            }
                                        }

                                        // A view's control settings sit at the top level of the
                                        // type map, under v<id>ctrls, v<id>ctrlsCondsVis and
                                        // v<id>ctrlsCondsEn. They are attached to the view
                                        // element.
                                        if (mp.containsKey("v" + view + "ctrls")) {
                                            this.putCtrls(mp.get("v" + view + "ctrls"), pRule);
                                        }
                                        if (mp.containsKey("v" + view + "ctrlsCondsVis")) {
                                            this.putCtrlConds(
                                                    "ctrlsCondsVis", mp.get("v" + view + "ctrlsCondsVis"), pRule);
                                        }
                                        if (mp.containsKey("v" + view + "ctrlsCondsEn")) {
                                            this.putCtrlConds(
                                                    "ctrlsCondsEn", mp.get("v" + view + "ctrlsCondsEn"), pRule);
                                        }
                                    });
                        }
                    }

                    // roles lists role ids. For each role the layouts are looked up as
                    // r<role>form_xml, r<role>web_xml and r<role>toolbar_xml and written as
                    // role_<role>_type_<type>_F, _W and _T .xml. Unlike the type-level layouts
                    // there is no empty check here, so an empty blob is passed to unzip unchanged.
                    if (mp.containsKey("roles")) {
                        List<Long> roles = toList(Long.class, mp.get("roles"));
                        if (DMUtils.isNotEmpty(roles)) {
                            Element nchild = this.xmlNode(ntype, "roles");
                            roles.forEach(
                                    role -> {
                                        Element pRule = this.xmlNode(nchild, ("r" + role));
                                        pRule.setAttribute("id", assertNull(role));
                                        if (mp.containsKey("r" + role + "form_xml")) {
                                            this.writeForm(
                                                    "role_" + role + "_type_" + type + "_F.xml",
                                                    IOWorker.unzip(mp.get("r" + role + "form_xml")));
                                        }
                                        if (mp.containsKey("r" + role + "web_xml")) {
                                            this.writeForm(
                                                    "role_" + role + "_type_" + type + "_W.xml",
                                                    IOWorker.unzip(mp.get("r" + role + "web_xml")));
                                        }
                                        if (mp.containsKey("r" + role + "toolbar_xml")) {
                                            this.writeOther(
                                                    "role_" + role + "_type_" + type + "_T.xml",
                                                    IOWorker.unzip(mp.get("r" + role + "toolbar_xml")));
                                        }
                                        if (mp.containsKey("r" + role + "ctrls")) {
                                            this.putCtrls(mp.get("r" + role + "ctrls"), pRule);
                                        }
                                        if (mp.containsKey("r" + role + "ctrlsCondsVis")) {
                                            this.putCtrlConds(
                                                    "ctrlsCondsVis", mp.get("r" + role + "ctrlsCondsVis"), pRule);
                                        }
                                        if (mp.containsKey("r" + role + "ctrlsCondsEn")) {
                                            this.putCtrlConds(
                                                    "ctrlsCondsEn", mp.get("r" + role + "ctrlsCondsEn"), pRule);
                                        }
                                    });
                        }
                    }

                    // Control settings of the type itself, attached to the type element rather
                    // than to a view or role.
                    if (mp.containsKey("ctrls")) {
                        this.putCtrls(mp.get("ctrls"), ntype);
                    }
                    if (mp.containsKey("ctrlsCondsVis")) {
                        this.putCtrlConds("ctrlsCondsVis", mp.get("ctrlsCondsVis"), ntype);
                    }
                    if (mp.containsKey("ctrlsCondsEn")) {
                        this.putCtrlConds("ctrlsCondsEn", mp.get("ctrlsCondsEn"), ntype);
                    }

                    // tree is a list of blobs, each a string map describing one folder, and each
                    // folder becomes an f<ID_FOLDER> element. Only the eight listed keys are
                    // copied, each only when non-empty. A folder without ID_FOLDER gets the
                    // element name fnull, because string concatenation turns a null into the text
                    // null.
                    if (mp.containsKey("tree")) {
                        List<byte[]> ldata = toListBytes(mp.get("tree"));
                        List<Map<String, String>> lFolders =
                                StreamDM.streamDM(ldata)
                                        .mapList(d -> toMap(String.class, String.class, d));

                        if (DMUtils.isNotEmpty(lFolders)) {
                            Element nchild = this.xmlNode(ntype, "tree");
                            lFolders.forEach(
                                    mpt -> {
                                        Element nFolder = this.xmlNode(nchild, ("f" + mpt.get("ID_FOLDER")));
                                        this.setAttrStr(nFolder, mpt, "ID_FOLDER", "ID_FOLDER");
                                        this.setAttrStr(nFolder, mpt, "STR_LABEL", "STR_LABEL");
                                        this.setAttrStr(nFolder, mpt, "IS_FOLDER", "IS_FOLDER");
                                        this.setAttrStr(nFolder, mpt, "HAS_SEARCH", "HAS_SEARCH");
                                        this.setAttrStr(nFolder, mpt, "ID_PARENT", "ID_PARENT");
                                        this.setAttrStr(nFolder, mpt, "ID_ITEMTYPE", "ID_ITEMTYPE");
                                        this.setAttrStr(nFolder, mpt, "ID_ATTR", "ID_ATTR");
                                        this.setAttrStr(nFolder, mpt, "N_ORDER", "N_ORDER");
                                    });
                        }
                    }

                    // attrs lists attribute ids for the type; each becomes an a<id> element with
                    // an id attribute.
                    if (mp.containsKey("attrs")) {
                        List<Integer> attrs = toList(Integer.class, mp.get("attrs"));
                        if (DMUtils.isNotEmpty(attrs)) {
                            Element nchild = this.xmlNode(ntype, "attrs");
                            attrs.forEach(
                                    attr -> {
                                        Element pRule = this.xmlNode(nchild, ("a" + attr));
                                        pRule.setAttribute("id", assertNull(attr));
                                    });
                        }
                    }

                    // Every key starting with event becomes an int attribute named after the key
                    // itself. Such keys must therefore be valid XML attribute names.
                    StreamMap.streamMap(mp)
                            .filterKey(field -> field.startsWith("event"))
                            .forEach(
                                    (field, blst) ->
                                            ntype.setAttribute(
                                                    field,
                                                    DMUtils.assertNull(toInt(mp.get(field)))));
                });
    }

    /**
     * Decodes a map from control name to an int list and writes one ctrl element per non-empty
     * list. The first value is id_attr, the second is_default (0 when missing), and the third
     * id_parentattr when above 0. Example: [12, 1, 7] gives id_attr 12, is_default 1,
     * id_parentattr 7, while [12] gives is_default 0 and no parent. The ctrls wrapper is added
     * whenever the map decodes, even if every list is empty.
     */
    private void putCtrls(byte[] data, Element nparent) {
        Map<String, byte[]> mpc = toMap(String.class, byte[].class, data);
        if (mpc != null) {
            Element ectrls = this.xmlNode(nparent, "ctrls");
            mpc.forEach(
                    (nm, bl) -> {
                        List<Integer> lst = toList(Integer.class, bl);
                        if (DMUtils.isNotEmpty(lst)) {
                            Element eControl = this.xmlNode(ectrls, "ctrl");
                            eControl.setAttribute("str_name", nm);
                            eControl.setAttribute("id_attr", assertNull(lst.get(0)));
                            eControl.setAttribute("is_default", assertNull(lst.size() > 1 ? lst.get(1) : 0));
                            if (lst.size() > 2 && lst.get(2) > 0) {
                                eControl.setAttribute("id_parentattr", assertNull(lst.get(2)));
                            }
                        }
                    });
        }
    }

    /**
     * Decodes a map from control name to a list of conditions and writes it under an element named
     * after field. id_fun records which list this is: 0 for ctrlsCondsVis, 1 for any other field
     * name such as ctrlsCondsEn. Conditions are numbered by index within their control, and an
     * empty operand or value is left out.
     */
    private void putCtrlConds(String field, byte[] data, Element nparent) {
        Map<String, List<ProtoCond>> mpc = ProtoCond.map(data);
        if (mpc != null) {
            Element ectrls = this.xmlNode(nparent, field);
            mpc.forEach(
                    (key, conds) -> {
                        Element eControl = this.xmlNode(ectrls, "ctrl");
                        eControl.setAttribute("str_name", key);
                        StreamDM.intRange(
                                0,
                                conds.size(),
                                i -> {
                                    Element eCond = this.xmlNode(eControl, "c");
                                    eCond.setAttribute("id_fun", assertNull(field.equals("ctrlsCondsVis") ? 0 : 1));
                                    eCond.setAttribute("n_order", assertNull(i));
                                    eCond.setAttribute("op_cond", assertNull(conds.get(i).op));
                                    if (!conds.get(i).operand.isEmpty()) {
                                        eCond.setAttribute("str_cond", conds.get(i).operand);
                                    }
                                    if (!conds.get(i).value.isEmpty()) {
                                        eCond.setAttribute("str_value", conds.get(i).value);
                                    }
                                });
                    });
        }
    }

    /**
     * Appends a new m<model> element on every call, so a model fed twice appears twice. name and
     * active are always written. The bdata blob adds notes, a Base64 icon, v variables and f
     * forms, each form holding nested f fields. Empty strings and arrays are left out rather than
     * written empty.
     */
    @Override
    public void bpmn(int model, Map<String, byte[]> mp) {
        Node root = this.findRoot("bpmnModels");
        Element nModel = this.xmlNode(root, ("m" + model));
        nModel.setAttribute("name", toStr(mp.get("str_name")));
        nModel.setAttribute("active", toBool(mp.get("is_active")) ? "1" : "0");

        ProtoBpmn bi = toClass(ProtoBpmn.class, mp.get("bdata"));
        if (bi != null) {
            if (!bi.notes.isEmpty()) {
                nModel.setAttribute("comment", bi.notes);
            }
            if (bi.icon.length > 0) {
                nModel.setAttribute("icon", toBase64(bi.icon));
            }
            if (bi.vars.length > 0) {
                StreamDM.cycleDM(
                        bi.vars,
                        bvi -> {
                            Element nVar = this.xmlNode(nModel, "v");
                            if (!bvi.name.isEmpty()) {
                                nVar.setAttribute("name", bvi.name);
                            }
                            if (!bvi.notes.isEmpty()) {
                                nVar.setAttribute("comment", bvi.notes);
                            }
                            if (!bvi.startValue.isEmpty()) {
                                nVar.setAttribute("startValue", bvi.startValue);
                            }
                        });
            }
            if (bi.forms.length > 0) {
                StreamDM.cycleDM(
                        bi.forms,
                        bfi -> {
                            Element nForm = this.xmlNode(nModel, "f");
                            if (!bfi.name.isEmpty()) {
                                nForm.setAttribute("name", bfi.name);
                            }
                            if (!bfi.notes.isEmpty()) {
                                nForm.setAttribute("comment", bfi.notes);
                            }
                            if (bfi.fields.length > 0) {
                                StreamDM.cycleDM(
                                        bfi.fields,
                                        field -> {
                                            Element nField = this.xmlNode(nForm, "f");
                                            nField.setAttribute("type", assertNull(field.type));
                                            if (!field.defValue.isEmpty()) {
                                                nField.setAttribute("defaultValue", field.defValue);
                                            }
                                            if (!field.notes.isEmpty()) {
                                                nField.setAttribute("comment", field.notes);
                                            }
                                            if (!field.caption.isEmpty()) {
                                                nField.setAttribute("name", field.caption);
                                            }
                                            if (!field.var.isEmpty()) {
                                                nField.setAttribute("varName", field.var);
                                            }
                                            // isRequired is always written, as 1 or 0, while the
                                            // other field attributes appear only when non-empty.
                                            nField.setAttribute("isRequired", field.required ? "1" : "0");
                                            if (field.option.length > 0) {
                                                nField.setAttribute("option", toBase64(field.option));
                                            }
                                            if (field.icon.length > 0) {
                                                nField.setAttribute("icon", toBase64(field.icon));
                                            }
                                        });
                            }
                        });
            }
        }

        // Diagram files are written raw to others/ as bpmn_<model>_T.json, .png and .svg. None of
        // the names ends in .xml, so none is reparsed.
        if (mp.containsKey("json")) {
            this.writeOther("bpmn_" + model + "_T.json", mp.get("json"));
        }
        if (mp.containsKey("png")) {
            this.writeOther("bpmn_" + model + "_T.png", mp.get("png"));
        }
        if (mp.containsKey("svg")) {
            this.writeOther("bpmn_" + model + "_T.svg", mp.get("svg"));
        }
    }

    /**
     * Appends r<role> under the section named role, which writeZip does not sort internally.
     * Panels and menu are unzipped and written as role_<role>_T.xml and role_<role>_M.xml; they
     * are reformatted on write because the names end in .xml.
     */
    @Override
    public void role(long role, Map<String, byte[]> mp) {
        Element nRole = this.xmlNode(this.findRoot("role"), ("r" + role));
        nRole.setAttribute("name", toStr(mp.get("str_name")));
        if (mp.containsKey("txt_description")) {
            nRole.setAttribute("txt_description", toStr(mp.get("txt_description")));
        }
        if (mp.containsKey("id_startnode")) {
            nRole.setAttribute("id_startnode", DMUtils.assertNull(toLong(mp.get("id_startnode"))));
        }
        if (mp.containsKey("role_mode")) {
            nRole.setAttribute("role_mode", assertNull(toInt(mp.get("role_mode"))));
        }
        if (mp.containsKey("panels_xml")) {
            this.writeOther("role_" + role + "_T.xml", IOWorker.unzip(mp.get("panels_xml")));
        }
        if (mp.containsKey("menu_xml")) {
            this.writeOther("role_" + role + "_M.xml", IOWorker.unzip(mp.get("menu_xml")));
        }
    }

    /**
     * Creates c<chart> before validating, so a chart without a name or type still leaves an empty
     * element; only valid charts get attributes and pages. form_xml decodes to a list of report
     * pages, and each becomes a p element with name and order. The order picks the layout: 6 uses
     * the object-list format, and every other value goes to setChartPage.
     */
    @Override
    public void chart(int chart, Map<String, byte[]> mpS) {
        Element pChart = this.xmlNode(this.findRoot("charts"), ("c" + chart));

        if (this.chartInfoErr(
                mpS,
                (chartName, charType) -> {
                    pChart.setAttribute("str_name", chartName);
                    pChart.setAttribute("chart_type", charType);
                })) {
            return;
        }

        // A missing or empty form_xml is never decoded.
        byte[] buf = mpS.getOrDefault("form_xml", null);
        if (buf != null && buf.length > 0) {
            List<ProtoReport> reports = toList(ProtoReport.class, buf);
            if (reports != null) {
                reports.forEach(
                        ri -> {
                            Element pPage = this.xmlNode(pChart, "p");
                            pPage.setAttribute("name", ri.name);
                            pPage.setAttribute("order", assertNull(ri.order));
                            if (ri.order == 6) {
                                TxtExport.this.setChartPageObjectList(pPage, ri);
                            } else {
                                TxtExport.this.setChartPage(pPage, ri.order, ri.templateBytes);
                            }
                        });
            }
        }
    }

    /**
     * Writes only into the events tree: every xmlNode and findRoot call passes mode 2, so every
     * element is owned by docEvents. The data blob is unzipped before decoding. If decoding gives
     * null, nothing is added, not even the e<id> element.
     */
    @Override
    public void scripts(int id, Map<String, byte[]> mp) {
        ProtoScript scriptInfo = toClass(ProtoScript.class, IOWorker.unzip(mp.get("data")));
        if (scriptInfo != null) {
            Element elem = this.xmlNode(this.findRoot("events", 2), ("e" + id), 2);
            if (DMUtils.isNotEmpty(scriptInfo.objects)) {
                Element nevent = this.xmlNode(elem, "objects", 2);
                StreamDM.streamDM(scriptInfo.objects)
                        .forEach(
                                eoi -> {
                                    // Objects are named by their order value, so two objects with
                                    // the same order become two siblings with the same name.
                                    // is_recursion is written as TRUE or FALSE, not as 1 or 0.
                                    Element nobject = this.xmlNode(nevent, ("o" + eoi.order), 2);
                                    nobject.setAttribute("id_type", assertNull(eoi.type));
                                    nobject.setAttribute("n_parent", assertNull(eoi.parentObject));
                                    nobject.setAttribute("id_parent", assertNull(eoi.parentNode));
                                    nobject.setAttribute("is_recursion", eoi.allLevels ? "TRUE" : "FALSE");
                                    if (!eoi.typeCaption.isEmpty()) {
                                        nobject.setAttribute("id_types", eoi.typeCaption);
                                    }
                                    if (!eoi.notes.isEmpty()) {
                                        nobject.setAttribute("txt_comments", eoi.notes);
                                    }
                                });
            }

            if (DMUtils.isNotEmpty(scriptInfo.actions)) {
                Element nevent = this.xmlNode(elem, "actions", 2);
                StreamDM.streamDM(scriptInfo.actions)
                        .forEach(
                                sa -> {
                                    // Actions are named by id. mess and notes are set without the
                                    // empty check used for other string fields.
                                    Element nobject = this.xmlNode(nevent, ("a" + sa.id), 2);
                                    nobject.setAttribute("id", assertNull(sa.id));
                                    nobject.setAttribute("object", assertNull(sa.object));
                                    nobject.setAttribute("order", assertNull(sa.order));
                                    nobject.setAttribute("parent", assertNull(sa.parent));
                                    nobject.setAttribute("type", assertNull(sa.type));
                                    nobject.setAttribute("mess", sa.mess);
                                    nobject.setAttribute("notes", sa.notes);

                                    // Conditions are numbered c0, c1 and so on by index; str_value
                                    // appears only when non-empty.
                                    if (DMUtils.isNotEmpty(sa.conds)) {
                                        Element nconds = this.xmlNode(nobject, "conds", 2);
                                        StreamDM.intRange(
                                                0,
                                                sa.conds.length,
                                                i -> {
                                                    Element ncond = this.xmlNode(nconds, ("c" + i), 2);
                                                    ncond.setAttribute("id_attr", assertNull(sa.conds[i].attr));
                                                    ncond.setAttribute("mode_cond", assertNull(sa.conds[i].mode));
                                                    ncond.setAttribute("int_value", assertNull(sa.conds[i].valueAttr));
                                                    ncond.setAttribute(
                                                            "n_value", assertNull(sa.conds[i].valueObject));
                                                    ncond.setAttribute("andor_value", assertNull(sa.conds[i].andor));
                                                    ncond.setAttribute("op_cond", assertNull(sa.conds[i].op));
                                                    ncond.setAttribute(
                                                            "biblio_attr", assertNull(sa.conds[i].intParam));
                                                    if (DMUtils.isNotEmpty(sa.conds[i].value)) {
                                                        ncond.setAttribute("str_value", sa.conds[i].value);
                                                    }
                                                });
                                    }

                                    // Each file condition pairs a destination with a source
                                    // (object, type and cell position) and is numbered by its
                                    // index in the same way.
                                    if (DMUtils.isNotEmpty(sa.fileConds)) {
                                        Element nconds = this.xmlNode(nobject, "fileConds", 2);
                                        StreamDM.intRange(
                                                0,
                                                sa.fileConds.length,
                                                i -> {
                                                    Element ncond = this.xmlNode(nconds, ("c" + i), 2);
                                                    ncond.setAttribute(
                                                            "n_obj_dest", assertNull(sa.fileConds[i].destObject));
                                                    ncond.setAttribute(
                                                            "obj_dest", assertNull(sa.fileConds[i].destType));
                                                    ncond.setAttribute(
                                                            "filepos_dest", assertNull(sa.fileConds[i].destCellPos));
                                                    ncond.setAttribute(
                                                            "n_obj_source", assertNull(sa.fileConds[i].sourceObject));
                                                    ncond.setAttribute(
                                                            "obj_source", assertNull(sa.fileConds[i].sourceType));
                                                    ncond.setAttribute(
                                                            "filepos_source", assertNull(sa.fileConds[i].sourceCellPos));
                                                    ncond.setAttribute(
                                                            "action_flag", assertNull(sa.fileConds[i].action));
                                                    ncond.setAttribute(
                                                            "id_template", assertNull(sa.fileConds[i].intParam));
                                                });
                                    }
                                });
            }
        }
    }

    /**
     * Appends r<id> and copies every other non-empty entry as an attribute named after its key.
     * str_label is copied as text; any other key is decoded as an int. The two template keys are
     * excluded here and written as files instead.
     */
    @Override
    public void report(int id, Map<String, byte[]> mpS) {
        Node root = this.findRoot("reports");
        Element ncond = this.xmlNode(root, ("r" + id));

        StreamMap.streamMap(mpS)
                .filterKey(key -> !"file_shablon".equals(key) && !"file_shablon_docx".equals(key))
                .filterVal(b -> !DMUtils.isEmpty(b))
                .forEach(
                        (key, val) -> {
                            if ("str_label".equals(key)) {
                                ncond.setAttribute(key, toStr(val));
                            } else {
                                ncond.setAttribute(key, assertNull(toInt(val)));
                            }
                        });
        // Templates are unzipped and written as report_<id>.xml and reportdocx_<id>.xml. Both are
        // reparsed on write, so a template that is not well-formed XML produces no file.
        if (mpS.containsKey("file_shablon") && mpS.get("file_shablon").length > 0) {
            this.writeOther("report_" + id + ".xml", IOWorker.unzip(mpS.get("file_shablon")));
        }
        if (mpS.containsKey("file_shablon_docx") && mpS.get("file_shablon_docx").length > 0) {
            this.writeOther("reportdocx_" + id + ".xml", IOWorker.unzip(mpS.get("file_shablon_docx")));
        }
    }

    /**
     * Appends t<task> under tasks with flat attributes. The strings go through toStr, is_enabled
     * is stored as 1 or 0, the time fields and the timeout as longs, and task_action and
     * is_repeated as ints. An absent key adds no attribute.
     */
    @Override
    public void task(int task, Map<String, byte[]> mp) {
        Element pTask = this.xmlNode(this.findRoot("tasks"), "t" + task);
                    
        if (mp.containsKey("str_name")) {
            pTask.setAttribute("str_name", toStr(mp.get("str_name")));
        }
        if (mp.containsKey("id_attr")) {
            pTask.setAttribute("id_attr", assertNull(toInt(mp.get("id_attr"))));
        }
        if (mp.containsKey("is_enabled")) {
            pTask.setAttribute("is_enabled", toBool(mp.get("is_enabled")) ? "1" : "0");
        }
        
        if (mp.containsKey("time_start")) {
            pTask.setAttribute("time_start", assertNull(toLong(mp.get("time_start"))));
        }
        if (mp.containsKey("time_end")) {
            pTask.setAttribute("time_end", assertNull(toLong(mp.get("time_end"))));
        }
        if (mp.containsKey("time_interval")) {
            pTask.setAttribute("time_interval", assertNull(toLong(mp.get("time_interval"))));
        }
        if (mp.containsKey("max_processing_timeout")) {
            pTask.setAttribute("max_processing_timeout", assertNull(toLong(mp.get("max_processing_timeout"))));
        }
        if (mp.containsKey("groups")) {
            pTask.setAttribute("groups", toStr(mp.get("groups")));
        }
        if (mp.containsKey("mails")) {
            pTask.setAttribute("mails", toStr(mp.get("mails")));
        }        
        if (mp.containsKey("task_action")) {
            pTask.setAttribute("task_action", assertNull(toInt(mp.get("task_action"))));
        }
        if (mp.containsKey("is_repeated")) {
            pTask.setAttribute("is_repeated", assertNull(toInt(mp.get("is_repeated"))));
        }        
    }    
    
    
    /**
     * Records a form as f<id> under forms, found or created. id -1 is reserved for the folder tree
     * of forms: only the tree entry is read, each folder copies ID_FOLDER, STR_LABEL and
     * ID_PARENT, and the method returns without touching other fields. Other ids get scalar
     * attributes, the layout files form_<id>_F, _W and _T .xml, and a raw icon form_<id>.png.
     */
    @Override
    public void modal(int id, Map<String, byte[]> mp) {
        Element nForm = this.findChild(this.findRoot("forms"), ("f" + id));
        if (id == -1) {
            if (mp.containsKey("tree")) {
                List<byte[]> ldata = toListBytes(mp.get("tree"));
                List<Map<String, String>> lFolders =
                        StreamDM.streamDM(ldata).mapList(d -> toMap(String.class, String.class, d));
                if (DMUtils.isNotEmpty(lFolders)) {
                    Element nchild = this.xmlNode(nForm, "tree");
                    lFolders.forEach(
                            mpt -> {
                                Element nFolder = this.xmlNode(nchild, ("f" + mpt.get("ID_FOLDER")));
                                this.setAttrStr(nFolder, mpt, "ID_FOLDER", "ID_FOLDER");
                                this.setAttrStr(nFolder, mpt, "STR_LABEL", "STR_LABEL");
                                this.setAttrStr(nFolder, mpt, "ID_PARENT", "ID_PARENT");
                            });
                }
            }
            return;
        }

        if (mp.containsKey("str_name")) {
            nForm.setAttribute("str_name", toStr(mp.get("str_name")));
        }
        if (mp.containsKey("str_caption")) {
            nForm.setAttribute("str_caption", toStr(mp.get("str_caption")));
        }
        if (mp.containsKey("n_order")) {
            nForm.setAttribute("n_order", assertNull(toInt(mp.get("n_order"))));
        }
        if (mp.containsKey("id_folder")) {
            nForm.setAttribute("id_folder", assertNull(toInt(mp.get("id_folder"))));
        }
        if (mp.containsKey("is_modal")) {
            nForm.setAttribute("is_modal", toBool(mp.get("is_modal")) ? "1" : "0");
        }

        if (mp.containsKey("form_xml")) {
            this.writeForm("form_" + id + "_F.xml", IOWorker.unzip(mp.get("form_xml")));
        }
        if (mp.containsKey("web_xml")) {
            this.writeForm("form_" + id + "_W.xml", IOWorker.unzip(mp.get("web_xml")));
        }
        if (mp.containsKey("toolbar_xml")) {
            this.writeOther("form_" + id + "_T.xml", IOWorker.unzip(mp.get("toolbar_xml")));
        }
        if (mp.containsKey("b_icon")) {
            this.writeOther("form_" + id + ".png", mp.get("b_icon"));
        }
    }

    /**
     * Same scheme as modal, for the rest section: r<id> is found or created, and id -1 carries the
     * folder tree, with folders named r<ID_FOLDER>. Other ids get name, path, function and folder
     * attributes. Their unzipped data is written raw as rest_<id>.json, since the name does not
     * end in .xml.
     */
    @Override
    public void rest(int id, Map<String, byte[]> mp) {
        Element nForm = this.findChild(this.findRoot("rest"), ("r" + id));
        if (id == -1) {
            if (mp.containsKey("tree")) {
                List<byte[]> ldata = toListBytes(mp.get("tree"));
                List<Map<String, String>> lFolders =
                        StreamDM.streamDM(ldata).mapList(d -> toMap(String.class, String.class, d));
                if (DMUtils.isNotEmpty(lFolders)) {
                    Element nchild = this.xmlNode(nForm, "tree");
                    lFolders.forEach(
                            mpt -> {
                                Element nFolder = this.xmlNode(nchild, ("r" + mpt.get("ID_FOLDER")));
                                this.setAttrStr(nFolder, mpt, "ID_FOLDER", "ID_FOLDER");
                                this.setAttrStr(nFolder, mpt, "STR_LABEL", "STR_LABEL");
                                this.setAttrStr(nFolder, mpt, "ID_PARENT", "ID_PARENT");
                            });
                }
            }
            return;
        }

        if (mp.containsKey("str_name")) {
            nForm.setAttribute("str_name", toStr(mp.get("str_name")));
        }
        if (mp.containsKey("str_path")) {
            nForm.setAttribute("str_path", toStr(mp.get("str_path")));
        }
        if (mp.containsKey("id_fun")) {
            nForm.setAttribute("id_fun", assertNull(toInt(mp.get("id_fun"))));
        }
        if (mp.containsKey("id_folder")) {
            nForm.setAttribute("id_folder", assertNull(toInt(mp.get("id_folder"))));
        }

        if (mp.containsKey("data")) {
            this.writeOther("rest_" + id + ".json", IOWorker.unzip(mp.get("data")));
        }
    }

    /**
     * The style name is used directly as the element name, so it must be a valid XML name or
     * createElementNS throws. Each call appends a new element.
     */
    @Override
    public void style(String name, Map<String, byte[]> mp) {
        Element pStyles = this.xmlNode(this.findRoot("styles"), name);
        if (mp.containsKey("css")) {
            pStyles.setAttribute("css", toStr(mp.get("css")));
        }
    }

    /**
     * Decodes a list of string lists and writes one row per inner list, with one v text child per
     * cell. Bytes that do not decode add nothing.
     */
    private void setChartRows(Element pPage, byte[] byteTemplate) {
        List<List<String>> rows = toDList(String.class, byteTemplate);
        if (rows != null) {
            rows.forEach(
                    row -> {
                        Element pRow = this.xmlNode(pPage, "row");
                        row.forEach(val -> this.xmlChildNode(pRow, "v", val));
                    });
        }
    }

    /**
     * Handles page order 6. Its templateBytes is a list of blobs read by position: blob 0 holds
     * the types with their controls and control conditions, blob 1 the page-level conditions, and
     * blob 2 a pair of sort lists. The size checks skip trailing blobs that are missing. flags and
     * found come from the report's template and isWord.
     */
    private void setChartPageObjectList(Element pPage, ProtoReport report) {
        pPage.setAttribute("flags", report.template);
        pPage.setAttribute("found", report.isWord ? "1" : "0");

        List<byte[]> rows = toListBytes(report.templateBytes);
        if (!isEmpty(rows)) {
            List<ProtoReport> typeList = toList(ProtoReport.class, rows.get(0));
            if (typeList != null) {
                typeList.forEach(
                        ri -> {
                            // Each type gives a type element, with valueID from its id and strXml
                            // from its name. Its templateBytes decode in turn to controls, whose
                            // id, order and name become attr, attrtype and name.
                            Element etype = this.xmlNode(pPage, "type");
                            etype.setAttribute("valueID", assertNull(ri.id));
                            etype.setAttribute("strXml", ri.name);

                            List<ProtoReport> lControls = toList(ProtoReport.class, ri.templateBytes);
                            if (lControls != null) {
                                lControls.forEach(
                                        riControl -> {
                                            Element econtrol = this.xmlNode(etype, "ctr");
                                            econtrol.setAttribute("attr", assertNull(riControl.id));
                                            econtrol.setAttribute("attrtype", assertNull(riControl.order));
                                            econtrol.setAttribute("name", riControl.name);

                                            // Control conditions are optional; null or empty bytes
                                            // skip decoding.
                                            if (riControl.templateBytes != null && riControl.templateBytes.length > 0) {
                                                List<ProtoCond> vConds = ProtoCond.list(riControl.templateBytes);
                                                if (vConds != null) {
                                                    vConds.forEach(
                                                            cnd -> {
                                                                Element econd = this.xmlNode(econtrol, "cnd");
                                                                econd.setAttribute("opCond", assertNull(cnd.op));
                                                                econd.setAttribute("strCond", cnd.operand);
                                                                econd.setAttribute("strValue", cnd.value);
                                                            });
                                                }
                                            }
                                        });
                            }
                        });
            }
        }

        if (rows != null && rows.size() > 1) {
            List<ProtoCond> conds = ProtoCond.list(rows.get(1));
            if (conds != null) {
                conds.forEach(
                        cnd -> {
                            Element econd = this.xmlNode(pPage, "cnd");
                            econd.setAttribute("isAND", cnd.isAnd ? "1" : "0");
                            econd.setAttribute("opCond", assertNull(cnd.op));
                            econd.setAttribute("strCond", cnd.operand);
                            econd.setAttribute("strValue", cnd.value);
                        });
            }
        }

        // The sort blob is itself a list: position 0 decodes to sortRes entries (attr and order),
        // and position 1 to sortField entries (attr, order and name).
        if (rows != null && rows.size() > 2) {
            List<byte[]> lSort = toListBytes(rows.get(2));
            if (!isEmpty(lSort)) {
                List<ProtoReport> lSortFields = toList(ProtoReport.class, lSort.get(1));
                List<ProtoReport> lSortRes = toList(ProtoReport.class, lSort.get(0));

                if (lSortRes != null) {
                    lSortRes.forEach(
                            ri -> {
                                Element sRes = this.xmlNode(pPage, "sortRes");
                                sRes.setAttribute("attr", assertNull(ri.id));
                                sRes.setAttribute("order", assertNull(ri.order));
                            });
                }

                if (lSortFields != null) {
                    lSortFields.forEach(
                            ri -> {
                                Element sRes = this.xmlNode(pPage, "sortField");
                                sRes.setAttribute("attr", assertNull(ri.id));
                                sRes.setAttribute("order", assertNull(ri.order));
                                sRes.setAttribute("name", ri.name);
                            });
                }
            }
        }
    }

    /**
     * Picks the layout by page order. For 0 the bytes are the rows themselves. For other orders
     * they decode to one report whose fields fill different attributes: 1 gives table, head and
     * rows; 2 table and rows; 3 tableFact, tablePlan and v strings; 4 table, head and date; 5
     * table only. Any other order, or bytes that do not decode, leave the page with just name and
     * order.
     */
    private void setChartPage(Element pPage, int order, byte[] bytes) {
        if (order == 0) {
            this.setChartRows(pPage, bytes);
            return;
        }

        ProtoReport report = toClass(ProtoReport.class, bytes);
        if (report == null) {
            return;
        }

        if (order == 1) {
            pPage.setAttribute("table", assertNull(report.id));
            pPage.setAttribute("head", report.name);
            this.setChartRows(pPage, report.templateBytes);
        } else if (order == 2) {
            pPage.setAttribute("table", assertNull(report.id));
            this.setChartRows(pPage, report.templateBytes);
        } else if (order == 3) {
            pPage.setAttribute("tableFact", assertNull(report.id));
            pPage.setAttribute("tablePlan", assertNull(report.order));

            List<String> rows = toListStr(report.templateBytes);
            if (rows != null) {
                rows.forEach(val -> this.xmlChildNode(pPage, "v", val));
            }
        } else if (order == 4) {
            pPage.setAttribute("table", assertNull(report.id));
            pPage.setAttribute("head", report.name);
            pPage.setAttribute("date", assertNull(report.order));
        } else if (order == 5) {
            pPage.setAttribute("table", assertNull(report.id));
        }
    }

    /**
     * Returns true when the chart cannot be exported, that is when the name is missing or empty or
     * chart_type is missing or -1. Only otherwise does it pass the name and the type text to the
     * callback and return false. Example: str_name Sales with chart_type 3 calls back with (Sales,
     * "3") and returns false.
     */
    private boolean chartInfoErr(Map<String, byte[]> mpS, BiConsumer<String, String> charNameType) {
        String chartName = mpS.containsKey("str_name") ? toStr(mpS.get("str_name")) : "";
        int charType = mpS.containsKey("chart_type") ? toInt(mpS.get("chart_type")) : -1;

        if (!isEmpty(chartName) && charType != -1) {
            charNameType.accept(chartName, assertNull(charType));
            return false;
        }
        return true;
    }
}
