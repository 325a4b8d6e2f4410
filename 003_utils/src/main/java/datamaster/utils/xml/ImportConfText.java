/*
 * Unpacks a zipped configuration bundle into a temporary directory. It then turns the conf.xml and
 * events.xml trees, plus side files under forms/ and others/, into a series of records handed to a
 * consumer the caller supplies. The constructor extracts the archive and parses both XML files.
 * startImport then walks fixed sections of the tree in a set order, and each section method builds
 * a map from string keys to byte arrays for every item element. That map is passed on together
 * with a numeric section code and the element's id, with nested structures packed into message
 * objects or DMUtils byte encodings first. Side files are found by names built from element ids,
 * paths that fail to read are collected and returned, and the temporary directory is removed once
 * every section has run.
 */
package datamaster.utils.xml;

import com.google.protobuf.nano.MessageNano;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.sql.ExportSql;
import datamaster.utils.structs.ProtoBpmn;
import datamaster.utils.structs.ProtoBpmnField;
import datamaster.utils.structs.ProtoBpmnForm;
import datamaster.utils.structs.ProtoBpmnVar;
import datamaster.utils.structs.ProtoCalcAttr;
import datamaster.utils.structs.ProtoCond;
import datamaster.utils.structs.ProtoFaceCond;
import datamaster.utils.structs.ProtoFaceItem;
import datamaster.utils.structs.ProtoReport;
import datamaster.utils.structs.ProtoST;
import datamaster.utils.structs.ProtoSTCond;
import datamaster.utils.structs.ProtoScript;
import datamaster.utils.structs.ProtoScriptAction;
import datamaster.utils.structs.ProtoScriptActionCond;
import datamaster.utils.structs.ProtoScriptActionFile;
import datamaster.utils.structs.ProtoScriptObject;
import datamaster.utils.structs.ProtoTable;
import datamaster.utils.structs.ProtoTableCol;
import datamaster.utils.structs.ProtoType;
import datamaster.utils.structs.ProtoTypeAttr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Each instance serves one import: the constructor fixes the temporary directory and both parsed
 * roots, and startImport consumes them, deleting the directory when it ends. A second startImport
 * call would walk the in-memory trees again but find no side files, because readFile skips paths
 * that no longer exist.
 */
public class ImportConfText {
    /**
     * zipData takes priority. When it is non-null its bytes are written to res.zip inside the new
     * temporary directory and zipStartFile is ignored; when it is null, zipStartFile is taken as
     * the path of an existing archive. Both conf.xml and events.xml are parsed here, so a bundle
     * missing either makes the constructor throw.
     */
    public ImportConfText(byte[] zipData, String zipStartFile, Consumer<Object[]> processor) throws Exception {
        this.processor = processor;
        // A new directory with the dmconf prefix is created for every instance, so two imports
        // running at once do not share extracted files.
        confPath = Files.createTempDirectory("dmconf").toFile().getPath();
        try {
        String zipFile;
        if (zipData == null) {
            zipFile = zipStartFile;
        } else {
            // The archive copy sits inside the same directory it is extracted into, so deleting
            // confPath at the end of the import removes it as well.
            zipFile = confPath + "/res.zip";
            try (FileOutputStream fos = new FileOutputStream(zipFile)) {
                fos.write(zipData);
            }
        }

        // zipExtract signals failure through its boolean result, so the false case is turned into
        // an exception that stops construction before any XML is parsed.
        if (!IOWorker.zipExtract(new File(zipFile), new File(confPath)))
            throw new Exception("error unzip config");

        // Both directory strings end with a slash because readForm and readOther append bare file
        // names to them.
        modalDir = confPath + "/forms/";// to retrieve modals
        othersDir = confPath + "/others/";// to retrieve other files
        configRoot = initDoc(confPath + "/conf.xml");
        scriptRoot = initDoc(confPath + "/events.xml");
        } catch (Exception ex) {
            IOWorker.delDir(new File(confPath));
            throw ex;
        }
    }

    //------------------------------------------------------------------
    private final List<String> errorKeys = new ArrayList<>();
    /**
     * Receives every record as a three-element array: the section code, the element id (or style
     * name), and the key-to-bytes map built for that element.
     */
    private final Consumer<Object[]> processor;
    private final String confPath;
    private final String modalDir;
    private final String othersDir;
    private final Element configRoot;
    private final Element scriptRoot;

    /**
     * Wraps one record in the array shape the processor receives; the map goes out as built, with
     * no copy made here.
     */
    private void toProcess(int code, Object key, Map<String, byte[]> mp) {
        processor.accept(new Object[]{code, key, mp});
    }

    /**
     * Parses one extracted XML file with the builder from IOWorker and keeps only its root
     * element, from which all later walks start.
     */
    private Element initDoc(String xmlFile) throws Exception {
        Document xmlDoc = IOWorker.xmlBuilder().parse(new FileInputStream(xmlFile));
        return xmlDoc.getDocumentElement();
    }

    //------------------------------------------------------------------
    public List<String> startImport() throws Exception {
        try {
            options();
            attrs();
            types();
            bpmn();
            roles();
            charts();
            events();
            reports();
            tasks();
            forms();
            styles();
            rests();
        } finally {
            IOWorker.delDir(new File(confPath));
        }
        return errorKeys;
    }

    /**
     * Each child of the options container becomes one record with code 0. The id is the element
     * name after its first two characters, so a name of two letters followed by 7 gives id 7.
     * Numeric attributes are converted to their byte form and b_options is decoded from Base64.
     * The matching options_<id>.txt file, if present, is stored under menu_xml, zipped for ids 2, 3
     * and 4 only, as ExportSql stores it and ImportSqlDM3.options unzips it.
     */
    private void options() {
        nodesWork(configRoot, "options", nd -> {
                    int id = DMUtils.parseInt(nd.getNodeName().substring(2));
                    Map<String, String> mp = readMapString(nd);
                    Map<String, byte[]> mpOption = new HashMap<>();
                    // dlong is encoded through ExportSql.toBytesLong while the other numbers go
                    // through DMUtils.toBytes, so each key must keep its own encoder.
                    workMapVal(mp, "dlong", s -> mpOption.put("dlong", ExportSql.toBytesLong(DMUtils.parseLong(s))));
                    workMapVal(mp, "storage_param", s -> mpOption.put("storage_param", DMUtils.toBytes(DMUtils.parseInt(s))));
                    workMapVal(mp, "bib_pattern", s -> mpOption.put("bib_pattern", DMUtils.toBytes(s)));
                    workMapVal(mp, "int_val1", s -> mpOption.put("int_val1", DMUtils.toBytes(DMUtils.parseInt(s))));
                    workMapVal(mp, "int_val2", s -> mpOption.put("int_val2", DMUtils.toBytes(DMUtils.parseInt(s))));
                    workMapVal(mp, "int_val3", s -> mpOption.put("int_val3", DMUtils.toBytes(DMUtils.parseInt(s))));
                    workMapVal(mp, "str_val1", s -> mpOption.put("str_val1", DMUtils.toBytes(s)));
                    workMapVal(mp, "str_val2", s -> mpOption.put("str_val2", DMUtils.toBytes(s)));
                    workMapVal(mp, "b_options", s -> mpOption.put("b_options", DMUtils.fromBase64(s)));
                    readOther("options_" + id + ".txt", id == 2 || id == 3 || id == 4, v -> mpOption.put("menu_xml", v));
                    toProcess(0, id, mpOption);
                }
        );
    }

    /**
     * Each child of the attrs container becomes one code 1 record. Besides flat attributes it may
     * carry dict lists, a table definition, a search table and per-type blocks, each stored under
     * its own map key.
     */
    private void attrs() {
        nodesWork(configRoot, "attrs", nd -> {
                    // Attribute ids drop one leading character of the element name, so a child
                    // named with one letter followed by 12 gets id 12.
                    int id = DMUtils.parseInt(nd.getNodeName().substring(1));
                    Map<String, String> mp = readMapString(nd);
                    Map<String, byte[]> mpAttr = new HashMap<>();
                    workMapVal(mp, "id_attrtype", s -> mpAttr.put("id_attrtype", DMUtils.toBytes(DMUtils.parseInt(s))));
                    workMapVal(mp, "str_name", s -> mpAttr.put("str_name", DMUtils.toBytes(s)));
                    workMapVal(mp, "funct", s -> mpAttr.put("funct", DMUtils.toBytes(DMUtils.parseInt(s))));
                    workMapVal(mp, "funct_param", s -> mpAttr.put("funct_param", DMUtils.toBytes(s)));
                    workMapVal(mp, "event", s -> mpAttr.put("event", DMUtils.toBytes(DMUtils.parseInt(s))));

                    // Every child whose name starts with dict is stored under its full element
                    // name, holding the text of its own children as a list of strings in document
                    // order.
                    TxtExport.childrenStream(nd).filter(ch -> ch.getNodeName().startsWith("dict")).forEach(dct -> {
                        List<String> vals = TxtExport.childrenStream(dct).mapList(Node::getTextContent);
                        mpAttr.put(dct.getNodeName(), DMUtils.toBytes(vals));
                    });

                    // Only the first table child is used. Its columns, sort order and row or cell
                    // styling are packed into one ProtoTable, serialized under the table key.
                    nodeWork(nd, "table", nTable -> {
                        ProtoTable table = new ProtoTable();
                        Map<String, String> mpTable = readMapString(nTable);
                        workMapVal(mpTable, "op_val1", s -> table.intParam = DMUtils.parseInt(s));
                        // The parameter and menu side files of the table are zipped before
                        // storage; a missing one leaves its field unset.
                        readOther("table_" + id + "_P.xml", true, v -> table.bytesParam = v);
                        readOther("table_" + id + "_M.xml", true, v -> table.menu = v);

                        List<ProtoTableCol> cols = new ArrayList<>();
                        List<List<Integer>> sortCols = new ArrayList<>();
                        TxtExport.childrenStream(nTable).filter(node -> "col".equals(node.getNodeName())).forEach(ncol -> {
                            ProtoTableCol col = new ProtoTableCol();
                            Map<String, String> mpCol = readMapString(ncol);
                            workMapVal(mpCol, "id_col", s -> col.col = DMUtils.parseInt(s));
                            workMapVal(mpCol, "str_name", s -> col.caption = s);
                            workMapVal(mpCol, "coltype", s -> col.coltype = DMUtils.parseInt(s));
                            workMapVal(mpCol, "int_from", s -> col.intParam1 = DMUtils.parseInt(s));
                            workMapVal(mpCol, "int_to", s -> col.intParam2 = DMUtils.parseInt(s));
                            workMapVal(mpCol, "int_width", s -> col.width = DMUtils.parseInt(s));
                            workMapVal(mpCol, "str_formul", s -> col.strParam = s);
                            workMapVal(mpCol, "num_sort", s -> col.sort = DMUtils.parseInt(s));
                            workMapVal(mpCol, "is_add", s -> col.isExtra = DMUtils.is1(s));
                            // A column joins the sort list only when num_sort is non-zero, as a
                            // pair of column id and sort value; id_col 3 with num_sort 2 gives the
                            // entry [3, 2]. Both lists follow document order.
                            if (col.sort != 0)
                                sortCols.add(List.of(col.col, col.sort));
                            cols.add(col);
                        });
                        //sort
                        if (!sortCols.isEmpty())
                            table.sorts = DMUtils.toBytes(sortCols);

                        //cols
                        if (!cols.isEmpty())
                            table.cols = cols.toArray(new ProtoTableCol[0]);

                        //vis
                        List<ProtoFaceItem> visConds = new ArrayList<>();
                        // Each vis child is one styling rule for a row or a cell. Its conditions
                        // are all of its own children, taken in document order whatever their
                        // n_order values are.
                        TxtExport.childrenStream(nTable).filter(node -> "vis".equals(node.getNodeName())).forEach(nvis -> {
                            //row or cell
                            ProtoFaceItem cg = new ProtoFaceItem();
                            Map<String, String> mpVis = readMapString(nvis);//faceData
                            workMapVal(mpVis, "is_row", s -> cg.isRow = DMUtils.is1(s));
                            // Colour and font values are colon-separated, so a value a:b:c becomes
                            // the three-element array [a, b, c].
                            workMapVal(mpVis, "color", s -> cg.color = s.split("[:]"));
                            workMapVal(mpVis, "font", s -> cg.font = s.split("[:]"));
                            workMapVal(mpVis, "font_color", s -> cg.fontColor = s.split("[:]"));

                            List<ProtoFaceCond> conds = new ArrayList<>();
                            TxtExport.childrenStream(nvis).forEach(ncond -> {
                                ProtoFaceCond cnd = new ProtoFaceCond();
                                Map<String, String> mpCond = readMapString(ncond);
                                workMapVal(mpCond, "n_order", s -> cnd.order = DMUtils.parseInt(s));
                                workMapVal(mpCond, "id_col", s -> cnd.col = DMUtils.parseInt(s));
                                workMapVal(mpCond, "col_type", s -> cnd.colType = DMUtils.parseInt(s));
                                workMapVal(mpCond, "id_op", s -> cnd.op = DMUtils.parseInt(s));
                                workMapVal(mpCond, "is_and", s -> cnd.isAnd = DMUtils.is1(s));
                                workMapVal(mpCond, "is_val", s -> cnd.isVal = DMUtils.is1(s));
                                workMapVal(mpCond, "val", s -> cnd.val = s);
                                conds.add(cnd);
                            });
                            if (DMUtils.isNotEmpty(conds))
                                cg.conds = conds.toArray(new ProtoFaceCond[0]);
                            visConds.add(cg);
                        });
                        if (DMUtils.isNotEmpty(visConds)) {
                            // Each styling rule is serialized on its own, so faceData is an array
                            // of separate message byte arrays rather than one combined message.
                            table.faceData = StreamDM.streamDM(visConds).map(MessageNano::toByteArray).toArray(byte[][]::new);
                        }
                        mpAttr.put("table", DMUtils.toBytes(table));
                    });

                    // Only the first searchtable child is used. stypes and treeTypes are
                    // colon-separated integer lists, and the first stypes entry becomes the search
                    // type, or -1 when the list is empty.
                    nodeWork(nd, "searchtable", nST -> {
                        ProtoST sti = new ProtoST();
                        Map<String, String> mpST = readMapString(nST);
                        workMapVal(mpST, "stypes", s -> sti.types = StreamDM.streamDM(s.split("[:]")).mapToInt(DMUtils::parseInt).toArray());
                        workMapVal(mpST, "treeTypes", s -> sti.treeTypes = StreamDM.streamDM(s.split("[:]")).mapToInt(DMUtils::parseInt).toArray());
                        int searchType = sti.types.length > 0 ? sti.types[0] : -1;
                        // When absent, is_tree defaults to 0 and id_statattr to -1, so the first
                        // condition always gets defined values for them.
                        boolean isTree = DMUtils.is1(mpST.getOrDefault("is_tree", "0"));
                        int statAttr = DMUtils.parseInt(mpST.getOrDefault("id_statattr", "-1"));
                        List<ProtoSTCond> conds = new ArrayList<>();
                        TxtExport.childrenStream(nST).forEach(ncond -> {
                            ProtoSTCond cnd = new ProtoSTCond();
                            Map<String, String> mpCond = readMapString(ncond);
                            workMapVal(mpCond, "n_order", s -> cnd.order = DMUtils.parseInt(s));
                            workMapVal(mpCond, "is_and", s -> cnd.isAnd = DMUtils.is1(s));
                            workMapVal(mpCond, "op_cond", s -> cnd.op = DMUtils.parseInt(s));
                            workMapVal(mpCond, "str_cond", s -> cnd.operand = s);
                            workMapVal(mpCond, "str_value", s -> cnd.value = s);
                            conds.add(cnd);
                        });
                        // The tree flag, statistics attribute and search type are stored only on
                        // the first condition. With no conditions they are dropped, while query is
                        // still set to an empty array.
                        if (!conds.isEmpty()) {
                            conds.get(0).isTree = isTree;
                            conds.get(0).statAttr = statAttr;
                            conds.get(0).type = searchType;
                        }
                        sti.query = conds.toArray(new ProtoSTCond[0]);
                        mpAttr.put("st", DMUtils.toBytes(sti));
                    });

                    // Remaining children whose names start with t, other than table, are per-type
                    // blocks. The element name becomes a key prefix, so a block named t12 yields
                    // keys such as t12options, t12child, t12calc and t12calcConds.
                    TxtExport.childrenStream(nd).filter(ch -> ch.getNodeName().startsWith("t") && !"table".equals(ch.getNodeName())).forEach(tn -> {
                        String tprefix = tn.getNodeName();
                        Map<String, String> mpt = readMapString(tn);

                        workMapVal(mpt, "options", s -> mpAttr.put(tprefix + "options", DMUtils.toBytes(DMUtils.parseInt(s))));
                        workMapVal(mpt, "add_options", s -> mpAttr.put(tprefix + "add_options", DMUtils.toBytes(DMUtils.parseInt(s))));
                        // A child link is stored only when child_mode is present. id_refattr,
                        // id_parentattr and is_noconnect are read only in that case and are
                        // otherwise ignored.
                        workMapVal(mpt, "child_mode", s -> {
                            ProtoTypeAttr child = new ProtoTypeAttr();
                            child.childMode = DMUtils.parseInt(s);
                            workMapVal(mpt, "id_refattr", v -> child.linkAttr = DMUtils.parseInt(v));
                            workMapVal(mpt, "id_parentattr", v -> child.parentAttr = DMUtils.parseInt(v));
                            workMapVal(mpt, "is_noconnect", v -> child.childParam = DMUtils.parseInt(v));
                            mpAttr.put(tprefix + "child", DMUtils.toBytes(child));
                        });

                        nodeWork(tn, "calc", nc -> {
                            //ProtoCalcAttr
                            ProtoCalcAttr calc = new ProtoCalcAttr();
                            // Setting these to -1 first keeps a missing attribute apart from an
                            // explicit 0, since workMapVal leaves a field untouched when its key
                            // is absent.
                            calc.fun = calc.col = calc.funAttr = -1;
                            Map<String, String> mpc = readMapString(nc);
                            workMapVal(mpc, "id_fun", v -> calc.fun = DMUtils.parseInt(v));
                            workMapVal(mpc, "id_col", v -> calc.col = DMUtils.parseInt(v));
                            workMapVal(mpc, "id_funattr", v -> calc.funAttr = DMUtils.parseInt(v));
                            workMapVal(mpc, "str_concat", v -> calc.expression = v);
                            // The calculation message is stored before its conditions are
                            // gathered. The conditions go under a separate calcConds key, so this
                            // order changes neither value.
                            mpAttr.put(tprefix + "calc", DMUtils.toBytes(calc));
                            List<ProtoCond> conds = new ArrayList<>();
                            TxtExport.childrenStream(nc).forEach(ncnd -> {
                                //ProtoCond
                                Map<String, String> mc = readMapString(ncnd);
                                ProtoCond cnd = new ProtoCond();
                                // type also starts at -1 and is filled from id_col, not from an
                                // attribute named type.
                                cnd.type = -1;
                                workMapVal(mc, "is_and", s -> cnd.isAnd = DMUtils.is1(s));
                                workMapVal(mc, "op_cond", s -> cnd.op = DMUtils.parseInt(s));
                                workMapVal(mc, "id_col", s -> cnd.type = DMUtils.parseInt(s));
                                workMapVal(mc, "str_value", s -> cnd.value = s);
                                workMapVal(mc, "str_cond", s -> cnd.operand = s);
                                conds.add(cnd);
                            });
                            // Only a non-empty condition list is stored, so an absent calcConds
                            // key means the calculation has no conditions.
                            if (DMUtils.isNotEmpty(conds)) {
                                mpAttr.put(tprefix + "calcConds", DMUtils.toBytes(conds));
                            }
                        });
                    });

                    toProcess(1, id, mpAttr);
                }
        );
    }

    /**
     * Each child of types becomes one code 2 record, the largest map in the import. It holds flat
     * flags, form, web and toolbar files, icons, child types, attribute ids, catalog settings,
     * face and file-cell layouts, views, role overrides, controls, tree rows and event ids.
     */
    private void types() {
        nodesWork(configRoot, "types", nd -> {
                    int id = DMUtils.parseInt(nd.getNodeName().substring(1));
                    Map<String, String> mp = readMapString(nd);
                    Map<String, byte[]> mpType = new HashMap<>();

                    workMapVal(mp, "str_name", v -> mpType.put("str_name", DMUtils.toBytes(v)));
                    workMapVal(mp, "n_order", v -> mpType.put("n_order", DMUtils.toBytes(DMUtils.parseInt(v))));
                    workMapVal(mp, "file_type", v -> mpType.put("file_type", DMUtils.toBytes(DMUtils.parseInt(v))));
                    // b_not_search and biblio_type are stored only when set to 1, so a missing key
                    // means false.
                    workMapVal(mp, "b_not_search", v -> {
                        if (DMUtils.is1(v)) mpType.put("b_not_search", DMUtils.toBytes(true));
                    });
                    workMapVal(mp, "biblio_type", v -> {
                        if (DMUtils.is1(v)) mpType.put("biblio_type", DMUtils.toBytes(true));
                    });

                    // Form and web layouts come from the forms directory and are zipped. The
                    // toolbar comes from others and is zipped too, while the icon images below are
                    // stored as read.
                    readForm("type_" + id + "_F.xml", bb -> mpType.put("form_xml", bb));
                    readForm("type_" + id + "_W.xml", bb -> mpType.put("web_xml", bb));
                    readOther("type_" + id + "_T.xml", true, bb -> mpType.put("toolbar_xml", bb));
                    List<String> bFields = List.of("icon", "iconfile", "iconsel", "iconimage", "iconfileimage");
                    bFields.forEach(s -> readOther("type_" + id + "_" + s + ".png", false, bb -> mpType.put(s, bb)));
                    List<Integer> subTypes = new ArrayList<>();
                    // childtypes takes child type ids from element text, while attrs below takes
                    // ids from element names after their first character.
                    nodesWork(nd, "childtypes", st -> subTypes.add(DMUtils.parseInt(st.getTextContent())));
                    if (DMUtils.isNotEmpty(subTypes)) mpType.put("childtypes", DMUtils.toBytes(subTypes));

                    List<Integer> attrs = new ArrayList<>();
                    nodesWork(nd, "attrs", st -> attrs.add(DMUtils.parseInt(st.getNodeName().substring(1))));
                    if (DMUtils.isNotEmpty(attrs)) mpType.put("attrs", DMUtils.toBytes(attrs));

                    workMapVal(mp, "catalog_label", v -> mpType.put("catalog_label", DMUtils.toBytes(v)));
                    workMapVal(mp, "catalog_type", v -> mpType.put("catalog_type", DMUtils.toBytes(DMUtils.parseInt(v))));
                    List<String> catalogRules = new ArrayList<>();
                    nodesWork(nd, "catalog_rules", cr -> {
                        Map<String, String> mc = readMapString(cr);
                        // Each catalog rule is a list [type, is_alf, name] with defaults -1, 0 and
                        // empty, joined by %. folder_type 2 and folder_name X give 2%0%X.
                        List<String> rule = new ArrayList<>(List.of("-1", "0", ""));/*0-type,1-is_alf,2-name*/
                        workMapVal(mc, "folder_type", v -> rule.set(0, v));
                        workMapVal(mc, "is_alf", v -> rule.set(1, v));
                        workMapVal(mc, "folder_name", v -> rule.set(2, v));
                        catalogRules.add(StreamDM.streamDM(rule).join("%"));
                    });
                    if (DMUtils.isNotEmpty(catalogRules)) mpType.put("catalog_rules", DMUtils.toBytes(catalogRules));
                    Map<String, String> mpFace = new HashMap<>();
                    // Face config entries are keyed by the element name without its first
                    // character. Each holds id_attr:int_width:file_order, with every part
                    // defaulting to -1, so an entry with only id_attr 4 becomes 4:-1:-1.
                    nodesWork(nd, "faceconfig", fc -> {
                        Map<String, String> rc = readMapString(fc);
                        StringJoiner sj = new StringJoiner(":");
                        sj.add(rc.getOrDefault("id_attr", "-1"));
                        sj.add(rc.getOrDefault("int_width", "-1"));
                        sj.add(rc.getOrDefault("file_order", "-1"));
                        mpFace.put(fc.getNodeName().substring(1), sj.toString());
                    });
                    if (!DMUtils.isEmpty(mpFace)) mpType.put("faceconfig", DMUtils.toBytes(mpFace));

                    List<ProtoType> cells = new ArrayList<>();
                    nodesWork(nd, "filecells", fc -> {
                        Map<String, String> mpCell = readMapString(fc);
                        // Elements without any attributes are skipped, so every filecells entry
                        // comes from an element that had at least one attribute.
                        if (!DMUtils.isEmpty(mpCell))
                            cells.add(ProtoType.OF(DMUtils.parseInt(mpCell.getOrDefault("type", ""), 0), mpCell.getOrDefault("name", "")));
                    });
                    if (DMUtils.isNotEmpty(cells)) mpType.put("filecells", DMUtils.toBytes(cells));
                    List<Integer> views = new ArrayList<>();
                    // Each view carries its own form files and controls. Its id is read from the
                    // id attribute, not the element name, and every key it adds to the type map is
                    // prefixed with v and that id: view 3 gives v3, v3ctrls, v3ctrlsCondsVis and
                    // v3ctrlsCondsEn.
                    nodesWork(nd, "views", vn -> {
                        Map<String, String> mpView = readMapString(vn);
                        int view = DMUtils.parseInt(mpView.get("id"));
                        Map<String, byte[]> mpv = new HashMap<>();

                        // Keys of the per-view map are upper-case, unlike those of the type map
                        // around it. Both spellings belong to the record format, so keep them as
                        // they are.
                        workMapVal(mpView, "str_name", v -> mpv.put("STR_NAME", DMUtils.toBytes(v)));
                        // The owning type id is stored inside each view map after passing through
                        // DMUtils.assertNull.
                        mpv.put("ID_TYPE", DMUtils.toBytes(DMUtils.assertNull(Integer.valueOf(id))));
                        readForm("view_" + view + "_F.xml", bb -> mpv.put("FORM_XML", bb));
                        readForm("view_" + view + "_W.xml", bb -> mpv.put("WEB_XML", bb));
                        readOther("view_" + view + "_T.xml", true, bb -> mpv.put("TOOLBAR_XML", bb));

                        mpType.put("v" + view, DMUtils.toBytes(mpv));
                        ctrls(vn, mpType, "v" + view + "ctrls");
                        ctrlConds("ctrlsCondsVis", vn, mpType, "v" + view + "ctrlsCondsVis");
                        ctrlConds("ctrlsCondsEn", vn, mpType, "v" + view + "ctrlsCondsEn");
                        views.add(view);
                    });
                    // The view id list records which v-prefixed keys were written, in document
                    // order.
                    if (DMUtils.isNotEmpty(views)) mpType.put("views", DMUtils.toBytes(views));

                    List<Long> roles = new ArrayList<>();
                    // Role overrides mirror views. Their files are named
                    // role_<role>_type_<id>_..., every key is prefixed with r and the role id, and
                    // the role id is parsed as a long here.
                    nodesWork(nd, "roles", rn -> {
                        Map<String, String> mpRole = readMapString(rn);
                        long role = DMUtils.parseLong(mpRole.get("id"));
                        roles.add(role);
                        readForm("role_" + role + "_type_" + id + "_F.xml", bb -> mpType.put("r" + role + "form_xml", bb));
                        readForm("role_" + role + "_type_" + id + "_W.xml", bb -> mpType.put("r" + role + "web_xml", bb));
                        readOther("role_" + role + "_type_" + id + "_T.xml", true, bb -> mpType.put("r" + role + "toolbar_xml", bb));

                        ctrls(rn, mpType, "r" + role + "ctrls");
                        ctrlConds("ctrlsCondsVis", rn, mpType, "r" + role + "ctrlsCondsVis");
                        ctrlConds("ctrlsCondsEn", rn, mpType, "r" + role + "ctrlsCondsEn");
                    });
                    if (DMUtils.isNotEmpty(roles)) mpType.put("roles", DMUtils.toBytes(roles));

                    // The type's own controls and condition maps use unprefixed keys, so they sit
                    // beside the v- and r-prefixed copies in the same map.
                    ctrls(nd, mpType, "ctrls");
                    ctrlConds("ctrlsCondsVis", nd, mpType, "ctrlsCondsVis");
                    ctrlConds("ctrlsCondsEn", nd, mpType, "ctrlsCondsEn");

                    List<byte[]> tdata = new ArrayList<>();
                    // Each tree child is stored as the encoded map of all its attributes, with no
                    // attribute picked out by name.
                    nodesWork(nd, "tree", fn -> tdata.add(DMUtils.toBytes(readMapString(fn))));
                    if (DMUtils.isNotEmpty(tdata)) mpType.put("tree", DMUtils.toBytes(tdata));

                    // Any top-level attribute whose name starts with event is copied as an integer
                    // under its own name, so new event attributes need no change here.
                    StreamMap.streamMap(mp).filterKey(ch -> ch.startsWith("event")).forEach((k, v) -> mpType.put(k, DMUtils.toBytes(DMUtils.parseInt(v))));
                    toProcess(2, id, mpType);
                }
        );
    }

    /**
     * Builds a map from control name to condition list, read from the first child of vn named
     * cndKey, and stores it serialized under key. A condition's order is its position among its
     * siblings, so the first one always gets 0. Controls without a non-empty str_name are skipped,
     * and nothing is stored when no control qualifies.
     */
    private void ctrlConds(String cndKey, Node vn, Map<String, byte[]> mpType, String key) {
        Map<String, byte[]> mCtrlConds = new HashMap<>();
        nodesWork(vn, cndKey, nconds -> {
            Map<String, String> mpCtrl = readMapString(nconds);
            String cName = mpCtrl.get("str_name");
            if (DMUtils.isNotEmpty(cName)) {
                List<ProtoCond> cnds = new ArrayList<>();
                List<Node> nodes = TxtExport.childrenStream(nconds).toList();
                StreamDM.intRange(0, nodes.size(), i -> {
                    Map<String, String> mpCond = readMapString(nodes.get(i));
                    ProtoCond ci = new ProtoCond();
                    ci.order = i;
                    workMapVal(mpCond, "op_cond", v -> ci.op = DMUtils.parseInt(v));
                    workMapVal(mpCond, "str_cond", v -> ci.operand = v);
                    workMapVal(mpCond, "str_value", v -> ci.value = v);
                    cnds.add(ci);
                });
                mCtrlConds.put(cName, DMUtils.toBytes(cnds));
            }
        });
        if (!DMUtils.isEmpty(mCtrlConds)) mpType.put(key, DMUtils.toBytes(mCtrlConds));
    }

    /**
     * Builds a map from control name to the integer list [id_attr, is_default], with id_parentattr
     * appended when that attribute exists. id_attr 9, is_default 1 and id_parentattr 4 give [9, 1,
     * 4], and without the parent [9, 1]. Unnamed controls are skipped, and an empty result leaves
     * key unset.
     */
    private void ctrls(Node vn, Map<String, byte[]> mpType, String key) {
        Map<String, byte[]> mCtrls = new HashMap<>();
        nodesWork(vn, "ctrls", nctrl -> {
            Map<String, String> mpCtrl = readMapString(nctrl);
            String cName = mpCtrl.get("str_name");
            if (DMUtils.isNotEmpty(cName)) {
                List<Integer> attrInfo = new ArrayList<>();
                attrInfo.add(DMUtils.parseInt(mpCtrl.get("id_attr")));
                attrInfo.add(DMUtils.parseInt(mpCtrl.get("is_default"), 0));
                if (mpCtrl.containsKey("id_parentattr")) {
                    attrInfo.add(DMUtils.parseInt(mpCtrl.get("id_parentattr")));
                }
                mCtrls.put(cName, DMUtils.toBytes(attrInfo));
            }

        });
        if (!DMUtils.isEmpty(mCtrls)) mpType.put(key, DMUtils.toBytes(mCtrls));
    }

    /**
     * Each BPMN model becomes a code 3 record. The full model is packed into one ProtoBpmn under
     * bdata: its variables come from children named v, and its forms from children named f, whose
     * own children are fields.
     */
    private void bpmn() {
        nodesWork(configRoot, "bpmnModels", nd -> {
                    Map<String, byte[]> mpModel = new HashMap<>();
                    int id = DMUtils.parseInt(nd.getNodeName().substring(1));
                    Map<String, String> mp = readMapString(nd);
                    // active defaults to 0, so a model without the attribute is stored as
                    // inactive.
                    boolean isActive = DMUtils.is1(mp.getOrDefault("active", "0"));
                    ProtoBpmn bi = new ProtoBpmn();
                    bi.id = id;
                    bi.active = isActive;
                    workMapVal(mp, "name", s -> bi.name = s);
                    workMapVal(mp, "comment", s -> bi.notes = s);
                    workMapVal(mp, "icon", s -> bi.icon = DMUtils.fromBase64(s));
//bpmn_var        
                    List<ProtoBpmnVar> vars = new ArrayList<>();
                    TxtExport.childrenStream(nd).filter(nvar -> "v".equals(nvar.getNodeName())).forEach(nvar -> {
                        Map<String, String> mpVar = readMapString(nvar);
                        ProtoBpmnVar bvi = new ProtoBpmnVar();
                        workMapVal(mpVar, "name", s -> bvi.name = s);
                        workMapVal(mpVar, "comment", s -> bvi.notes = s);
                        workMapVal(mpVar, "startValue", s -> bvi.startValue = s);
                        vars.add(bvi);
                    });
                    if (!vars.isEmpty()) {
                        bi.vars = vars.toArray(new ProtoBpmnVar[0]);
                    }
//bpmn_form
                    List<ProtoBpmnForm> forms = new ArrayList<>();
                    TxtExport.childrenStream(nd).filter(nvar -> "f".equals(nvar.getNodeName())).forEach(nform -> {
                        Map<String, String> mpForm = readMapString(nform);
                        ProtoBpmnForm bfi = new ProtoBpmnForm();
                        workMapVal(mpForm, "name", s -> bfi.name = s);
                        workMapVal(mpForm, "comment", s -> bfi.notes = s);
                        List<ProtoBpmnField> fields = new ArrayList<>();
                        TxtExport.childrenStream(nform).forEach(nfield -> {
                            Map<String, String> mpField = readMapString(nfield);
                            ProtoBpmnField bField = new ProtoBpmnField();
                            workMapVal(mpField, "type", s -> bField.type = DMUtils.parseInt(s));
                            workMapVal(mpField, "defaultValue", s -> bField.defValue = s);
                            workMapVal(mpField, "comment", s -> bField.notes = s);
                            workMapVal(mpField, "name", s -> bField.caption = s);
                            workMapVal(mpField, "varName", s -> bField.var = s);
                            workMapVal(mpField, "isRequired", s -> bField.required = DMUtils.is1(s));
                            workMapVal(mpField, "option", s -> bField.option = DMUtils.fromBase64(s));
                            workMapVal(mpField, "icon", s -> bField.icon = DMUtils.fromBase64(s));
                            fields.add(bField);
                        });

                        if (!fields.isEmpty()) {
                            bfi.fields = fields.toArray(new ProtoBpmnField[0]);
                        }
                        forms.add(bfi);
                    });

                    if (!forms.isEmpty()) {
                        bi.forms = forms.toArray(new ProtoBpmnForm[0]);
                    }

                    // str_name and is_active are also stored as separate keys beside bdata,
                    // repeating values already held inside the message.
                    mpModel.put("str_name", DMUtils.toBytes(bi.name));
                    mpModel.put("is_active", DMUtils.toBytes(isActive));
                    mpModel.put("bdata", DMUtils.toBytes(bi));
                    // The diagram JSON, PNG and SVG files are stored as read, without zipping; any
                    // that are missing are simply absent from the map.
                    readOther("bpmn_" + id + "_T.json", false, v -> mpModel.put("json", v));
                    readOther("bpmn_" + id + "_T.png", false, v -> mpModel.put("png", v));
                    readOther("bpmn_" + id + "_T.svg", false, v -> mpModel.put("svg", v));
                    toProcess(3, id, mpModel);
                }
        );
    }

    /**
     * Each role becomes a code 4 record keyed by a long id. Its name attribute is stored under
     * str_name, and its panels and menu side files are zipped.
     */
    private void roles() {
        nodesWork(configRoot, "role", roleNode -> {
                    long id = DMUtils.parseLong(roleNode.getNodeName().substring(1));
                    Map<String, byte[]> mpRole = new HashMap<>();
                    Map<String, String> mp = readMapString(roleNode);

                    workMapVal(mp, "name", s -> mpRole.put("str_name", DMUtils.toBytes(s)));
                    workMapVal(mp, "txt_description", s -> mpRole.put("txt_description", DMUtils.toBytes(s)));
                    workMapVal(mp, "id_startnode", s -> mpRole.put("id_startnode", DMUtils.toBytes(DMUtils.parseLong(s))));
                    workMapVal(mp, "role_mode", s -> mpRole.put("role_mode", DMUtils.toBytes(DMUtils.parseInt(s))));
                    readOther("role_" + id + "_T.xml", true, v -> mpRole.put("panels_xml", v));
                    readOther("role_" + id + "_M.xml", true, v -> mpRole.put("menu_xml", v));
                    toProcess(4, id, mpRole);
                }
        );
    }

    /**
     * Style records use code 16 and are keyed by the element name itself rather than a parsed
     * number. Only the css attribute is copied.
     */
    private void styles() {
        nodesWork(configRoot, "styles", mStyle -> {
            Map<String, String> mp = readMapString(mStyle);
            Map<String, byte[]> mpCss = new HashMap<>();
            workMapVal(mp, "css", s -> mpCss.put("css", DMUtils.toBytes(s)));
            toProcess(16, mStyle.getNodeName(), mpCss);
        });
    }

    /**
     * Each chart becomes a code 5 record. Its form_xml is built by chart() from the chart
     * element's children instead of being read from a file.
     */
    private void charts() {
        nodesWork(configRoot, "charts", mChart -> {
            int id = DMUtils.parseInt(mChart.getNodeName().substring(1));
            Map<String, String> mp = readMapString(mChart);
            Map<String, byte[]> mpChart = new HashMap<>();

            workMapVal(mp, "chart_type", s -> mpChart.put("chart_type", DMUtils.toBytes(DMUtils.parseInt(s))));
            workMapVal(mp, "str_name", s -> mpChart.put("str_name", DMUtils.toBytes(s)));
            mpChart.put("form_xml", chart(TxtExport.childrenStream(mChart)));
            toProcess(5, id, mpChart);
        });
    }

    /**
     * Events come from events.xml rather than conf.xml. Each event becomes a code 6 record whose
     * single data entry is its ProtoScript, serialized and zipped.
     */
    private void events() {
        if (scriptRoot == null) return;

        nodesWork(scriptRoot, "events", eventNode -> {
            int id = DMUtils.parseInt(eventNode.getNodeName().substring(1));
//-------- objects------------            
            ProtoScript ei = new ProtoScript();
            List<ProtoScriptObject> lstObjects = new ArrayList<>();
            nodesWork(eventNode, "objects", objectNode -> {
                // An object's order comes from its element name after the first character, not
                // from an attribute.
                String sO = objectNode.getNodeName().substring(1);
                ProtoScriptObject eoi = new ProtoScriptObject();
                eoi.order = DMUtils.parseInt(sO);
                Map<String, String> mp = readMapString(objectNode);

                workMapVal(mp, "id_type", s -> eoi.type = DMUtils.parseInt(s));
                workMapVal(mp, "n_parent", s -> eoi.parentObject = DMUtils.parseInt(s));
                workMapVal(mp, "id_parent", s -> eoi.parentNode = DMUtils.parseInt(s));
                // Unlike the other flags, is_recursion is compared to TRUE ignoring case instead
                // of going through is1.
                workMapVal(mp, "is_recursion", s -> eoi.allLevels = "TRUE".equalsIgnoreCase(s));
                workMapVal(mp, "id_types", s -> eoi.typeCaption = s);
                workMapVal(mp, "txt_comments", s -> eoi.notes = s);

                lstObjects.add(eoi);
            });
            if (DMUtils.isNotEmpty(lstObjects))
                ei.objects = lstObjects.toArray(new ProtoScriptObject[0]);
//-------- actions------------
            List<ProtoScriptAction> lstActions = new ArrayList<>();
            nodesWork(eventNode, "actions", actionNode -> {
                Map<String, String> mp = readMapString(actionNode);
                ProtoScriptAction sa = new ProtoScriptAction();

                workMapVal(mp, "id", s -> sa.id = DMUtils.parseInt(s));
                workMapVal(mp, "object", s -> sa.object = DMUtils.parseInt(s));
                workMapVal(mp, "order", s -> sa.order = DMUtils.parseInt(s));
                workMapVal(mp, "parent", s -> sa.parent = DMUtils.parseInt(s));
                workMapVal(mp, "type", s -> sa.type = DMUtils.parseInt(s));
                workMapVal(mp, "mess", s -> sa.mess = s);
                workMapVal(mp, "notes", s -> sa.notes = s);
//conds
                List<ProtoScriptActionCond> conds = new ArrayList<>();
                nodesWork(actionNode, "conds", condNode -> {
                    ProtoScriptActionCond eci = new ProtoScriptActionCond();
                    // A condition's order, like an object's, is its element name after the first
                    // character.
                    eci.order = DMUtils.parseInt(condNode.getNodeName().substring(1));
                    Map<String, String> mpc = readMapString(condNode);

                    workMapVal(mpc, "id_attr", s -> eci.attr = DMUtils.parseInt(s));
                    workMapVal(mpc, "mode_cond", s -> eci.mode = DMUtils.parseInt(s));
                    workMapVal(mpc, "int_value", s -> eci.valueAttr = DMUtils.parseInt(s));
                    workMapVal(mpc, "n_value", s -> eci.valueObject = DMUtils.parseInt(s));
                    workMapVal(mpc, "andor_value", s -> eci.andor = DMUtils.parseInt(s));
                    workMapVal(mpc, "op_cond", s -> eci.op = DMUtils.parseInt(s));
                    workMapVal(mpc, "biblio_attr", s -> eci.intParam = DMUtils.parseInt(s));
                    workMapVal(mpc, "str_value", s -> eci.value = s);
                    conds.add(eci);
                });
                if (DMUtils.isNotEmpty(conds))
                    sa.conds = conds.toArray(new ProtoScriptActionCond[0]);
//fileConds
                List<ProtoScriptActionFile> fileconds = new ArrayList<>();
                nodesWork(actionNode, "fileConds", condNode -> {
                    ProtoScriptActionFile eci = new ProtoScriptActionFile();
                    eci.order = DMUtils.parseInt(condNode.getNodeName().substring(1));
                    Map<String, String> mpc = readMapString(condNode);

                    workMapVal(mpc, "n_obj_dest", s -> eci.destObject = DMUtils.parseInt(s));
                    workMapVal(mpc, "obj_dest", s -> eci.destType = DMUtils.parseInt(s));
                    workMapVal(mpc, "filepos_dest", s -> eci.destCellPos = DMUtils.parseInt(s));
                    workMapVal(mpc, "n_obj_source", s -> eci.sourceObject = DMUtils.parseInt(s));
                    workMapVal(mpc, "obj_source", s -> eci.sourceType = DMUtils.parseInt(s));
                    workMapVal(mpc, "filepos_source", s -> eci.sourceCellPos = DMUtils.parseInt(s));

                    workMapVal(mpc, "action_flag", s -> eci.action = DMUtils.parseInt(s));
                    workMapVal(mpc, "id_template", s -> eci.intParam = DMUtils.parseInt(s));
                    fileconds.add(eci);
                });
                if (DMUtils.isNotEmpty(fileconds))
                    sa.fileConds = fileconds.toArray(new ProtoScriptActionFile[0]);
                lstActions.add(sa);
            });
            if (DMUtils.isNotEmpty(lstActions))
                ei.actions = lstActions.toArray(new ProtoScriptAction[0]);
            Map<String, byte[]> mpScript = new HashMap<>();
            // Objects, actions and their conditions are serialized together into one zipped value,
            // so the record holds only this one key.
            mpScript.put("data", IOWorker.zip(DMUtils.toBytes(ei)));
            toProcess(6, id, mpScript);
        });
    }

    /**
     * Each report becomes a code 7 record. Its two template files are zipped and stored under
     * file_shablon and file_shablon_docx.
     */
    private void reports() {
        nodesWork(configRoot, "reports", node -> {
                    int id = DMUtils.parseInt(node.getNodeName().substring(1));
                    Map<String, String> mp = readMapString(node);
                    Map<String, byte[]> mpRep = new HashMap<>();

                    workMapVal(mp, "str_label", s -> mpRep.put("str_label", DMUtils.toBytes(s)));
                    workMapVal(mp, "n_order", s -> mpRep.put("n_order", DMUtils.toBytes(DMUtils.parseInt(s))));
                    workMapVal(mp, "id_itemtype", s -> mpRep.put("id_itemtype", DMUtils.toBytes(DMUtils.parseInt(s))));
                    workMapVal(mp, "is_pdf", s -> mpRep.put("is_pdf", DMUtils.toBytes(DMUtils.parseInt(s))));
                    readOther("report_" + id + ".xml", true, v -> mpRep.put("file_shablon", v));
                    readOther("reportdocx_" + id + ".xml", true, v -> mpRep.put("file_shablon_docx", v));
                    toProcess(7, id, mpRep);
                }
        );
    }

    /**
     * Each scheduled task becomes a code 8 record. is_enabled is stored only when 1, the time
     * fields are encoded as longs, and task_action and is_repeated as ints.
     */
    private void tasks() {
        nodesWork(configRoot, "tasks", taskNode -> {
            int id = DMUtils.parseInt(taskNode.getNodeName().substring(1));
            Map<String, String> mp = readMapString(taskNode);
            Map<String, byte[]> mpTask = new HashMap<>();
            workMapVal(mp, "id_attr", s -> mpTask.put("id_attr", DMUtils.toBytes(DMUtils.parseInt(s))));
            workMapVal(mp, "str_name", s -> mpTask.put("str_name", DMUtils.toBytes(s)));
            workMapVal(mp, "is_enabled", s -> {
                if (DMUtils.is1(s)) mpTask.put("is_enabled", DMUtils.toBytes(true));
            });
            workMapVal(mp, "time_start", s -> mpTask.put("time_start", DMUtils.toBytes(DMUtils.parseLong(s))));
            workMapVal(mp, "time_end", s -> mpTask.put("time_end", DMUtils.toBytes(DMUtils.parseLong(s))));
            workMapVal(mp, "time_interval", s -> mpTask.put("time_interval", DMUtils.toBytes(DMUtils.parseLong(s))));
            workMapVal(mp, "max_processing_timeout", s -> mpTask.put("max_processing_timeout", DMUtils.toBytes(DMUtils.parseLong(s))));
            workMapVal(mp, "groups", s -> mpTask.put("groups", DMUtils.toBytes(s)));
            workMapVal(mp, "mails", s -> mpTask.put("mails", DMUtils.toBytes(s)));
            workMapVal(mp, "task_action", s -> mpTask.put("task_action", DMUtils.toBytes(DMUtils.parseInt(s))));
            workMapVal(mp, "is_repeated", s -> mpTask.put("is_repeated", DMUtils.toBytes(DMUtils.parseInt(s))));
            toProcess(8, id, mpTask);
        });
    }

    private void forms() {
        nodesWork(configRoot, "forms", formNode -> {
            int id = DMUtils.parseInt(formNode.getNodeName().substring(1));
            Map<String, String> mp = readMapString(formNode);
            Map<String, byte[]> mpForm = new HashMap<>();

            // An element whose id parses to -1 carries the folder tree instead of a form. Only its
            // tree rows are stored, and it is still sent as a code 9 record with id -1.
            if (id != -1) {
                workMapVal(mp, "str_name", s -> mpForm.put("str_name", DMUtils.toBytes(s)));
                workMapVal(mp, "str_caption", s -> mpForm.put("str_caption", DMUtils.toBytes(s)));
                workMapVal(mp, "n_order", s -> mpForm.put("n_order", DMUtils.toBytes(DMUtils.parseInt(s))));
                workMapVal(mp, "id_folder", s -> mpForm.put("id_folder", DMUtils.toBytes(DMUtils.parseInt(s))));
                workMapVal(mp, "is_modal", s -> {
                    if (DMUtils.is1(s)) mpForm.put("is_modal", DMUtils.toBytes(true));
                });

                readForm("form_" + id + "_F.xml", bb -> mpForm.put("form_xml", bb));
                readForm("form_" + id + "_W.xml", bb -> mpForm.put("web_xml", bb));
                readOther("form_" + id + "_T.xml", true, bb -> mpForm.put("toolbar_xml", bb));
                readOther("form_" + id + ".png", false, bb -> mpForm.put("b_icon", bb));
            } else {
                List<byte[]> tdata = new ArrayList<>();
                nodesWork(formNode, "tree", fn -> tdata.add(DMUtils.toBytes(readMapString(fn))));
                if (DMUtils.isNotEmpty(tdata)) mpForm.put("tree", DMUtils.toBytes(tdata));
            }

            toProcess(9, id, mpForm);
        });
    }

    /**
     * REST entries follow the same split as forms. Id -1 carries the tree rows; any other id
     * carries its name, path, function and folder plus a zipped JSON file. Both kinds are sent
     * with code 17.
     */
    private void rests() {
        nodesWork(configRoot, "rest", restNode -> {
            int id = DMUtils.parseInt(restNode.getNodeName().substring(1));
            Map<String, String> mp = readMapString(restNode);
            Map<String, byte[]> mpRest = new HashMap<>();

            if (id != -1) {
                workMapVal(mp, "str_name", s -> mpRest.put("str_name", DMUtils.toBytes(s)));
                workMapVal(mp, "str_path", s -> mpRest.put("str_path", DMUtils.toBytes(s)));
                workMapVal(mp, "id_fun", s -> mpRest.put("id_fun", DMUtils.toBytes(DMUtils.parseInt(s))));
                workMapVal(mp, "id_folder", s -> mpRest.put("id_folder", DMUtils.toBytes(DMUtils.parseInt(s))));
                readOther("rest_" + id + ".json", true, bb -> mpRest.put("data", bb));
            } else {
                List<byte[]> tdata = new ArrayList<>();
                nodesWork(restNode, "tree", fn -> tdata.add(DMUtils.toBytes(readMapString(fn))));
                if (DMUtils.isNotEmpty(tdata)) mpRest.put("tree", DMUtils.toBytes(tdata));
            }

            toProcess(17, id, mpRest);
        });
    }

    //------------------------------------------------------------------
    private byte[] chart(Stream<Node> rows) {
        // Each row child becomes one ProtoReport with its name and order. Order 6 goes to
        // chartPageObjects and every other order to chartPage, and the resulting list is encoded
        // as a single byte array.
        List<ProtoReport> data = new ArrayList<>();
        rows.forEach(nrow -> {
            Map<String, String> mp = readMapString(nrow);
            ProtoReport ri = new ProtoReport();

            workMapVal(mp, "name", s -> ri.name = s);
            workMapVal(mp, "order", s -> ri.order = DMUtils.parseInt(s));

            if (ri.order == 6) {//pageObjects
                chartPageObjects(nrow, ri, mp);
            } else {
                chartPage(nrow, ri, mp);
            }
            data.add(ri);
        });
        return DMUtils.toBytes(data);
    }

    /**
     * Order 0 stores the row table directly in templateBytes. Orders 1 to 5 read their settings
     * into a nested ProtoReport and store that message in templateBytes instead. Any other order
     * stores an empty nested message.
     */
    private void chartPage(Node nrow, ProtoReport ri, Map<String, String> mp) {
        if (ri.order == 0) {
            ri.templateBytes = processChartRows(TxtExport.childrenStream(nrow));
            return;
        }
        ProtoReport riItem = new ProtoReport();
        if (ri.order == 1) {
            workMapVal(mp, "table", s -> riItem.id = DMUtils.parseInt(s));
            workMapVal(mp, "head", s -> riItem.name = s);
            riItem.templateBytes = processChartRows(TxtExport.childrenStream(nrow));
        } else if (ri.order == 2) {
            workMapVal(mp, "table", s -> riItem.id = DMUtils.parseInt(s));
            riItem.templateBytes = processChartRows(TxtExport.childrenStream(nrow));
        } else if (ri.order == 3) {
            workMapVal(mp, "tableFact", s -> riItem.id = DMUtils.parseInt(s));
            // riItem.order is reused here for the plan table id, and below for the date value of
            // order 4, so its meaning depends on the outer order.
            workMapVal(mp, "tablePlan", s -> riItem.order = DMUtils.parseInt(s));
            // Order 3 rows keep only each child's text as a flat list, unlike orders 1 and 2,
            // which keep a table of rows.
            List<String> rows = TxtExport.childrenStream(nrow).map(Node::getTextContent).toList();
            riItem.templateBytes = DMUtils.toBytes(rows);
        } else if (ri.order == 4) {
            workMapVal(mp, "table", s -> riItem.id = DMUtils.parseInt(s));
            workMapVal(mp, "head", s -> riItem.name = s);
            workMapVal(mp, "date", s -> riItem.order = DMUtils.parseInt(s));
        } else if (ri.order == 5) {
            workMapVal(mp, "table", s -> riItem.id = DMUtils.parseInt(s));
        }
        ri.templateBytes = DMUtils.toBytes(riItem);
    }

    /**
     * Reads one condition using camelCase attribute names, unlike the snake_case names of the
     * config sections. isAND is read only when hasAnd is true: the page-level cnd conditions pass
     * true and the per-control conditions pass false.
     */
    private ProtoCond parseCond(Node ncond, boolean hasAnd) {
        Map<String, String> mpCond = readMapString(ncond);
        ProtoCond cond = new ProtoCond();
        workMapVal(mpCond, "opCond", s -> cond.op = DMUtils.parseInt(s));
        workMapVal(mpCond, "strCond", s -> cond.operand = s);
        workMapVal(mpCond, "strValue", s -> cond.value = s);
        if (hasAnd)
            workMapVal(mpCond, "isAND", s -> cond.isAnd = DMUtils.is1(s));
        return cond;
    }

    /**
     * Builds templateBytes as a list of three encoded parts in fixed order: the types with their
     * controls, the page conditions, and the group/sort pair. Every part is written even when
     * empty, so each always keeps its position.
     */
    private void chartPageObjects(Node nrow, ProtoReport ri, Map<String, String> mp) {
        workMapVal(mp, "flags", s -> ri.template = s);
        workMapVal(mp, "found", s -> ri.isWord = DMUtils.is1(s));
        List<byte[]> rows = new ArrayList<>();
        //type
        List<ProtoReport> typeList = new ArrayList<>();
        TxtExport.childrenStream(nrow).filter(node -> "type".equals(node.getNodeName())).forEach(ntype -> {
            Map<String, String> mpType = readMapString(ntype);
            ProtoReport riType = new ProtoReport();
            workMapVal(mpType, "valueID", s -> riType.id = DMUtils.parseInt(s));
            workMapVal(mpType, "strXml", s -> riType.name = s);
            //controls
            List<ProtoReport> lControls = new ArrayList<>();
            TxtExport.childrenStream(ntype).forEach(ncontrol -> {
                Map<String, String> mpControl = readMapString(ncontrol);
                ProtoReport riControl = new ProtoReport();
                workMapVal(mpControl, "attr", s -> riControl.id = DMUtils.parseInt(s));
                workMapVal(mpControl, "attrtype", s -> riControl.order = DMUtils.parseInt(s));
                workMapVal(mpControl, "name", s -> riControl.name = s);
                //conds
                List<ProtoCond> vConds = new ArrayList<>();
                TxtExport.childrenStream(ncontrol).forEach(ncond -> vConds.add(parseCond(ncond, false)));
                if (!vConds.isEmpty())
                    riControl.templateBytes = DMUtils.toBytes(vConds);
                lControls.add(riControl);
            });
            riType.templateBytes = DMUtils.toBytes(lControls);
            typeList.add(riType);
        });
        rows.add(DMUtils.toBytes(typeList));
        //cnd
        List<ProtoCond> conds = new ArrayList<>();
        TxtExport.childrenStream(nrow).filter(node -> "cnd".equals(node.getNodeName())).forEach(ncond -> {
            conds.add(parseCond(ncond, true));
        });
        rows.add(DMUtils.toBytes(conds));
        //Group, Sort
        List<byte[]> lSort = new ArrayList<>();
        //sort
        List<ProtoReport> lSortFields = new ArrayList<>();
        List<ProtoReport> lSortRes = new ArrayList<>();
        //sortResult, sortField
        TxtExport.childrenStream(nrow).filter(node -> node.getNodeName().startsWith("sort")).forEach(nsort -> {
            Map<String, String> mpSort = readMapString(nsort);
            ProtoReport riSort = new ProtoReport();
            workMapVal(mpSort, "attr", s -> riSort.id = DMUtils.parseInt(s));
            workMapVal(mpSort, "order", s -> riSort.order = DMUtils.parseInt(s));
            if ("sortField".equals(nsort.getNodeName())) {
                workMapVal(mpSort, "name", s -> riSort.name = s);
                lSortFields.add(riSort);
            } else {
                lSortRes.add(riSort);
            }
        });
        // The result list is written before the field list, the reverse of the order in which they
        // are declared above.
        lSort.add(DMUtils.toBytes(lSortRes));
        lSort.add(DMUtils.toBytes(lSortFields));
        rows.add(DMUtils.toBytes(lSort));
        ri.templateBytes = DMUtils.toBytes(rows);
    }

    /**
     * Turns each row into the list of its children's text, giving a list of string lists. One row
     * with cells a and b plus another with c yields [[a, b], [c]].
     */
    private byte[] processChartRows(Stream<Node> rows) {
        List<List<String>> lrows = new ArrayList<>();
        rows.forEach(nrow -> {
            lrows.add(TxtExport.childrenStream(nrow).map(Node::getTextContent).toList());
        });
        return DMUtils.toBytes(lrows);
    }

    //------------------------------------------------------------------
    private void readOther(String fname, boolean zip, Consumer<byte[]> doFile) {
        // Side files are resolved against the others directory, and the caller chooses whether
        // they are zipped.
        readFile(othersDir + fname, zip, doFile);
    }

    private void readForm(String fname, Consumer<byte[]> doFile) {
        // Form layouts always come from the forms directory and are always zipped.
        readFile(modalDir + fname, true, doFile);
    }

    /**
     * A missing file is silently skipped, so callers need no check for optional side files. Any
     * exception while reading, compressing or running the consumer adds the full path to
     * errorKeys, and the import carries on.
     */
    private void readFile(String fname, boolean zip, Consumer<byte[]> doFile) {
        try {
            File file = new File(fname);
            if (file.exists()) {
                byte[] buf = IOWorker.read(new FileInputStream(file));
                doFile.accept(zip ? IOWorker.zip(buf) : buf);
            }
        } catch (Exception ex) {
            errorKeys.add(fname);
        }
    }

    /**
     * Calls doValue only when the attribute is present, so absent attributes leave target fields
     * at their defaults. An attribute that is present but empty is still passed on.
     */
    private void workMapVal(Map<String, String> mp, String key, Consumer<String> doValue) {
        if (mp.containsKey(key))
            doValue.accept(mp.get(key));
    }

    /**
     * Runs worker on the first child named name only; later siblings with the same name are
     * ignored.
     */
    private void nodeWork(Node parent, String name, Consumer<Node> worker) {
        TxtExport.childrenStream(parent).filter(node -> name.equals(node.getNodeName())).findFirst().ifPresent(worker);
    }

    /**
     * Treats the first child named name as a container and runs worker on each of its children.
     * Sections are therefore written as one wrapper element holding one element per item.
     */
    private void nodesWork(Node parent, String name, Consumer<Node> worker) {
        nodeWork(parent, name, (nDict) -> TxtExport.childrenStream(nDict).forEach(worker));
    }

    /**
     * Copies every attribute of elem into a map from attribute name to value. XML forbids repeated
     * attribute names on one element, so no key collides.
     */
    private Map<String, String> readMapString(Node elem) {
        NamedNodeMap attrs = elem.getAttributes();
        return StreamDM.intRange(0, attrs.getLength()).map(attrs::item).toMap(Node::getNodeName, Node::getNodeValue);
    }
}
