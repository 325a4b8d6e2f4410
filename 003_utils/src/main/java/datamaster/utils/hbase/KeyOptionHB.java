/*
 * Parses option records from the dump into rows of the options table. check picks a mode from the
 * key prefix's position in OPTION_KEYS, and processRow calls the handler at that index in functs.
 * Sequence counters go to fixed row keys as longs. Other option kinds are unpacked into typed
 * columns on their own rows.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.sql.KeyCommon;
import datamaster.utils.structs.ProtoOption;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.util.Bytes;

public class KeyOptionHB extends KeyCommon {

    protected KeyOptionHB(final ImportHbaseDM2 worker, final Connection client, final byte[] bytes, final int mode, final String[] params) {
        super(worker, client, bytes, mode, params);
    }

    public static KeyOptionHB check(final String mkey, final byte[] bytes, final Connection connect, final ImportHbaseDM2 worker) {
        final String[] ssplit = mkey.split("[:]");
        // No length check on the split here, so params may hold only the prefix.
        final int mode = OPTION_KEYS.indexOf(ssplit[0]);
        return mode == -1 ? null : new KeyOptionHB(worker, connect, bytes, mode, ssplit);
    }

    /**
     * Order must match OPTION_KEYS. asConf is not declared here, so it comes from KeyCommon.
     */
    private final List<Consumer<List<byte[]>>> functs = List.of(
            this::dMax, this::seqConf, this::seq, this::seqLog, this::options, this::asConf, this::signal,
            this::storageParam, this::biblioPattern
    );

    @Override
    protected void processRow(final List<byte[]> lbytes) {
        functs.get(mode).accept(lbytes);
    }

    private void seqCore(final long val, final int key) {
        // Stores the value as an 8-byte long in the dlong column of the row with the given key.
        batch("options", put(Integer.valueOf(key)).add("dlong", Bytes.toBytes(val)));
    }

    private void seqCore(final List<byte[]> lbytes, final int key) {
        // Only the first element is read, as decimal text.
        seqCore(DMUtils.parseLong(DMUtils.toStr(lbytes.get(0))), key);
    }

    protected void seq(final List<byte[]> lbytes) {
        //последнее использованное значение основной последовательности
        seqCore(lbytes, 4);
    }

    protected void seqConf(final List<byte[]> lbytes) {
        // основное последовательности
        seqCore(lbytes, 3);
    }

    protected void seqLog(final List<byte[]> lbytes) {
        // последовательности протоколирования
        seqCore(lbytes, 5);
    }

    protected void dMax(final List<byte[]> lbytes) {
        // генерации уникальных
        final Map<String, String> mp = readMapStr(lbytes);
        // Each map entry is a row-key/value pair in text, e.g. "7" → "100" writes 100 to row 7.
        mp.forEach((key, value) -> seqCore(DMUtils.parseLong(value), DMUtils.parseInt(key)));
    }

    protected void options(final List<byte[]> lbytes) {
        //настройки категории реестров и отображений
        final Map<String, byte[]> mp = readMap(lbytes);
        mp.forEach((key, value) -> {
            // Entries that do not deserialize to a ProtoOption are skipped.
            ProtoOption opt = DMUtils.toClass(ProtoOption.class, value);
            if (opt != null) {
                // Int fields equal to -1 and empty strings or byte arrays are passed as null
                // rather than as values.
                batch("options",
                    put(Integer.valueOf(DMUtils.parseInt(key)))
                        .add("b_options", DMUtils.isEmpty(opt.bytesParam1) ? null : opt.bytesParam1)
                        .add("int_val1", opt.intParam1 != -1 ? opt.intParam1 : null)
                        .add("int_val2", opt.intParam2 != -1 ? opt.intParam2 : null)
                        .add("int_val3", opt.intParam3 != -1 ? opt.intParam3 : null)
                        .add("str_val1", DMUtils.isEmpty(opt.strParam1) ? null : opt.strParam1)
                        .add("str_val2", DMUtils.isEmpty(opt.strParam2) ? null : opt.strParam2)
                        .add("menu_xml", DMUtils.isEmpty(opt.bytesParam2) ? null : opt.bytesParam2)
                );
            }
        });
    }

    @Override
    protected void asconfCore(final int key, final String val) {
        final PutCmd cmd = put(Integer.valueOf(key)).add("val", val);
        batch("options", cmd);
    }

    protected void signal(final List<byte[]> lbytes) {
        // значение сигнала для использования в конфигурации клиента системы
        if (!lbytes.isEmpty() && !DMUtils.isEmpty(lbytes.get(0))) {
            asconfCore(2, DMUtils.toStr(lbytes.get(0)));
        }
    }

    protected void storageParam(final List<byte[]> lbytes) {
        //описание таблиц хранилища
        final Map<String, String> mpVals = readMapStr(lbytes);

        final int intParam = DMUtils.parseInt(mpVals.getOrDefault("INT_PARAM", ""));
        final String sXml = mpVals.getOrDefault("XML_PARAM", "");

        // A row is written only if INT_PARAM parses to something other than -1 or XML_PARAM is
        // non-empty. The missing one of the two goes in as null.
        if (intParam != -1 || DMUtils.isNotEmpty(sXml)) {
            PutCmd cmd = put(Integer.valueOf(intKey())).add("storage_param", intParam != -1 ? intParam : null)
                    .add("storage_xml", DMUtils.isEmpty(sXml) ? null : sXml);
            batch("options", cmd);
        }
    }

    protected void biblioPattern(final List<byte[]> lbytes) {
        //паттрены общих шаблонов
        if (!DMUtils.isEmpty(lbytes) && !DMUtils.isEmpty(lbytes.get(0))) {
            PutCmd cmd = put(Integer.valueOf(intKey())).add("bib_pattern", lbytes.get(0));
            batch("options", cmd);
        }
    }
}
