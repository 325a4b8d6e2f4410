/*
 * Parses node-related dump records and turns them into HBase puts. check splits the record key on
 * ':' and picks a handler by the position of its prefix in NODE_KEYS. processRow then calls the
 * handler with the same index. The handlers write rows through batch and also fill ImportHbaseDM2
 * collections that it writes at the end, such as mpImages and defaultParents.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.sql.KeyCommon;
import datamaster.utils.structs.ProtoTableDict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;

public class KeyNodeHB extends KeyCommon {

    protected KeyNodeHB(final ImportHbaseDM2 worker, final Connection client, final byte[] bytes, final int mode, final String[] params) {
        super(worker, client, bytes, mode, params);
    }

    // обработчики по индексу режима в NODE_KEYS
    private final List<Consumer<List<byte[]>>> functs = List.of(
            this::node, this::file, this::image, this::defAttr, this::dict, this::dictTable, this::filesConfig,
            this::filesConfigNode, this::storageAttrs, this::storageVersion, this::storageUserList, this::biblioItem
    );

    /**
     * Keys need at least two ':'-separated parts. For example, a two-part key gives params of
     * length 2, with params[1] as the id and params[0] selecting the mode.
     */
    public static KeyNodeHB check(final String key, final byte[] bytes, final Connection client, final ImportHbaseDM2 worker) {
        final String[] ssplit = key.split("[:]");
        if (ssplit.length < 2) {
            return null;
        }

        final int mode = NODE_KEYS.indexOf(ssplit[0]);
        return mode == -1 ? null : new KeyNodeHB(worker, client, bytes, mode, ssplit);
    }

    @Override
    protected void processRow(final List<byte[]> lbytes) {
        // The order of functs must match NODE_KEYS, since mode is an index into both.
        functs.get(mode).accept(lbytes);
    }

    /**
     * Images are stored by hash so node can swap AM markers for their bytes. An image record must
     * therefore come before the nodes that use it.
     */
    protected void image(final List<byte[]> lbytes) {
        if (!DMUtils.isEmpty(lbytes)) {
            // хэш, данные
            workerHBase.mpImages.put(params[1], lbytes.get(0));
        }
    }

    /**
     * Converts a node's attribute map and writes all results as one put on the node's long key.
     */
    protected void node(final List<byte[]> lbytes) {
        final long lid = longKey();

        final Map<String, byte[]> mp = readMap(lbytes);

        // тестировать узел на повреждение
        if (!mp.containsKey("SL") || !mp.containsKey("ST")) {
            return;
        }

        // преобразовать атрибуты
        final Map<String, byte[]> mpRes = new HashMap<>();
        // Empty values are dropped before conversion. Each key takes the first branch it matches.
        StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {

            // служебные атрибуты - в long
            if (key.startsWith("G") || key.equalsIgnoreCase("SP")) {
                // G-prefixed keys and SP hold ints that are widened to 8-byte longs.
                mpRes.put(key, DMUtils.toBytes((long) DMUtils.toInt(val)));
                // заменить справочники на string п ох
            } else if (key.startsWith("AC")) {
                // Dictionary text with NUL characters turned into spaces.
                final String sval = workerHBase.dmStrVal(val, "").replace('\0', ' ');
                mpRes.put(key, DMUtils.toBytes(sval));
                // маркер текст
            } else if (key.startsWith("AT")) {
                final byte[] bsval = workerHBase.dmTextVal(val);
                mpRes.put(key, bsval);
                // заменить справочники на string п ох title
            } else if (key.equalsIgnoreCase("SL")) {
                // The title falls back to "-" when the dictionary has no entry.
                mpRes.put(key, DMUtils.toBytes(workerHBase.dmStrVal(val, "-")));
                // маркер картинка - замениь на байты, если есть
            } else if (key.startsWith("AM")) {
                final String sHash = DMUtils.toStr(val);
                // An AM attribute whose hash has no loaded image is left out of the node.
                if (workerHBase.mpImages.containsKey(sHash)) {
                    mpRes.put(key, workerHBase.mpImages.get(sHash));
                }
                // всё остальное
            } else {
                mpRes.put(key, val);
            }
        });

        // записать атрибуты узла
        final PutCmd cmd = put(lid);
        StreamMap.streamMap(mpRes).forEach(cmd::add);
        batch("node", cmd);

    }

    // files
    protected void file(final List<byte[]> lbytes) {
        final Map<String, String> mp = readMapStr(lbytes);
        final PutCmd cmd = put(Long.valueOf(longKey())).add("files", mp);
        batch("node", cmd);
    }

    // default parents
    protected void defAttr(final List<byte[]> lbytes) {
        final Map<byte[], byte[]> mpDef = readMapBytes(lbytes);
        final long lid = longKey();

        StreamMap.streamMap(mpDef).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
            final int ida = DMUtils.toInt(key);
            final long idp = (long) DMUtils.toInt(val);

            final PutCmd cmd = put(Long.valueOf(longKey())).add("df" + ida, Long.valueOf(idp));
            batch("node", cmd);
            workerHBase.defaultParents.computeIfAbsent(idp, k -> new HashMap<>());
            workerHBase.defaultParents.get(idp).computeIfAbsent(ida, k -> new ArrayList<>());
            workerHBase.defaultParents.get(idp).get(ida).add(lid);
        });
    }

    protected void dict(final List<byte[]> lbytes) {
        // словарь данных
        if (workerHBase.dicts) {
            final PutCmd cmd = put(Integer.valueOf(intKey())).add("dict", lbytes);
            batch("attrs", cmd);
        }
    }

    /**
     * params[2] is the column number, so a key with third part 2 writes the entry names to "dict2"
     * on the attribute row.
     */
    protected void dictTable(final List<byte[]> lbytes) {
        //набор словаря
        if (workerHBase.dicts) {
            // нет данных или нет имени аттрибута
            if (lbytes.isEmpty() || params.length < 3) {
                return;
            }

            // десериализовать данные протобуфом
            final List<ProtoTableDict> lst = DMUtils.toList(ProtoTableDict.class, lbytes.get(0));
            if (lst != null) {
                final long col = DMUtils.parseLong(params[2]);
                final List<byte[]> dvals = StreamDM.streamDM(lst).mapList(td -> DMUtils.toBytes(td.name));
                final PutCmd cmd = put(Integer.valueOf(intKey())).add("dict" + col, dvals);
                batch("attrs", cmd);
            }
        }
    }

    /**
     * Only the first element is stored, on the type row.
     */
    protected void filesConfig(final List<byte[]> lbytes) {
        // описание полей файлового шкафа для типа
        if (DMUtils.isNotEmpty(lbytes)) {
            final PutCmd cmd = put(Integer.valueOf(intKey())).add("filecells", lbytes.get(0));
            batch("types", cmd);
        }
    }

    protected void filesConfigNode(final List<byte[]> lbytes) {
        // значения полей файлового шкафа для узла
        if (DMUtils.isNotEmpty(lbytes)) {
            // The whole list is stored, unlike filesConfig.
            final PutCmd cmd = put(Long.valueOf(longKey())).add("cells", lbytes);
            batch("node", cmd);
        }
    }

    protected void storageAttrs(final List<byte[]> lbytes) {
        // атрибуты хранилища
        if (params[1].startsWith("#")) {
            return;
        }
        final Map<String, String> mp = readMapStr(lbytes);
        final PutCmd cmd = put(params[1]).add("data", mp);
        batch("fileattrs", cmd);
    }

    protected void storageVersion(final List<byte[]> lbytes) {
        if (params.length < 3) {
            return;
        }
        //версии файла в хранилище
        final long lid = longKey();
        // params[2] is the version position, so version 3 writes column "fvers3" on the node row.
        final int pos = DMUtils.parseInt(params[2]);
        final Map<String, byte[]> mp = readMap(lbytes);
        final PutCmd cmd = put(Long.valueOf(lid)).add("fvers" + pos, mp);
        batch("node", cmd);
    }

    protected void storageUserList(final List<byte[]> lbytes) {
        // списки прав
        if (DMUtils.isNotEmpty(lbytes) && params.length >= 3) {
            // Row key is params[2], column "r" plus params[1]. For example, params[1]="5" writes
            // column "r5".
            final PutCmd cmd = put(params[2]).add("r" + params[1], lbytes.get(0));
            batch("fileattrs", cmd);
        }
    }

    protected void biblioItem(final List<byte[]> lbytes) {
        //элемент библиотеки шаблонов
        if (DMUtils.isNotEmpty(lbytes)) {
            // Built directly as an HBase Put with family "b" and qualifier "bib" rather than
            // through PutCmd, then queued on the worker.
            Put cmd = new Put(DMUtils.toBytes(longKey()));
            cmd.addColumn(
                    DMUtils.toBytes("b"),
                    DMUtils.toBytes("bib"),
                    lbytes.get(0)
            );
            workerHBase.batch("node", cmd);
        }
    }

}
