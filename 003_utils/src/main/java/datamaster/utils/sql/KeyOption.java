/*
 * Converts one keyed option record into SQL inserts, following the same dispatch as the node keys:
 * check maps the first key segment to a mode through OPTION_KEYS, and processRow calls the handler
 * at that index in functs. Handlers write sequence values, option blocks, asconf entries, storage
 * parameters and bibliographic patterns, each by passing insert commands to batch.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.structs.ProtoOption;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class KeyOption extends KeyCommon {

	protected KeyOption(ImportSqlDM2 worker, Connection connect, byte[] bytes, int mode, String[] params) {
		super(worker, connect, bytes, mode, params);
	}
	
	// row handlers, indexed by the position of the key prefix in OPTION_KEYS
	private final List<Consumer<List<byte[]>>> functs = List.of(
			(Consumer<List<byte[]>>) this::dMax, (Consumer<List<byte[]>>) this::seqConf,
			(Consumer<List<byte[]>>) this::seq, (Consumer<List<byte[]>>) this::seqLog,
			(Consumer<List<byte[]>>) this::options,
			(Consumer<List<byte[]>>) this::asConf, (Consumer<List<byte[]>>) this::signal,
			(Consumer<List<byte[]>>) this::storageParam, 
			(Consumer<List<byte[]>>) this::biblioPattern);
	

	/**
	 * Unlike the node check, this accepts a bare prefix with no further segments. storageParam and
	 * biblioPattern read params[1], so their keys must carry a second segment.
	 */
	public static KeyOption check(String mkey, byte[] bytes, Connection connect, ImportSqlDM2 worker) {
		var ssplit = mkey.split("[:]");
		int mode = OPTION_KEYS.indexOf(ssplit[0]);
		if(mode == -1) return null;
		return new KeyOption(worker, connect, bytes, mode, ssplit);
	}
	
	@Override
	protected void processRow(List<byte[]> lbytes) {
		functs.get(mode).accept(lbytes);
	}
	
	/**
	 * Writes one seq_params row. seq, seqConf and seqLog use the fixed ids 4, 3 and 5, while dMax
	 * uses each map key as the id.
	 */
	private void seqCore(long val, int key) {
		batch(insert("seq_params").col("id", key).col("dlong", val));
	}
	
	/**
	 * Expects at least one entry, whose text is parsed as the long value.
	 */
	private void seqCore(List<byte[]> lbytes, int key) {
		seqCore(DMUtils.parseLong(DMUtils.toStr(lbytes.get(0))), key);
	}
	
	protected void seq(List<byte[]> lbytes) {
		seqCore(lbytes, 4);
	}
	
	protected void seqConf(List<byte[]> lbytes) {
		seqCore(lbytes, 3);
	}
	
	protected void seqLog(List<byte[]> lbytes) {
		seqCore(lbytes, 5);
	}
	
	protected void dMax(List<byte[]> lbytes) {
		var mp = this.readMapStr(lbytes);
		mp.forEach((key, value) -> seqCore(DMUtils.parseLong(value), DMUtils.parseInt(key)));
	}
	
	protected void options(List<byte[]> lbytes) {
		var mp = readMap(lbytes);
		mp.forEach((key, value) -> {
			// Entries that do not decode are skipped. For the remaining fields, -1 integers and
			// empty strings or bytes are treated as unset and stored as NULL.
			var opt = DMUtils.toClass(ProtoOption.class, value);
			if(opt != null) {
				var cmd = insert("options")
					.col("id", DMUtils.parseInt(key))
					.col("b_options", DMUtils.isEmpty(opt.bytesParam1) ? null : opt.bytesParam1)
					.col("int_val1", opt.intParam1 != -1 ? opt.intParam1 : null)
					.col("int_val2", opt.intParam2 != -1 ? opt.intParam2 : null)
					.col("int_val3", opt.intParam3 != -1 ? opt.intParam3 : null)
					.col("str_val1", DMUtils.isEmpty(opt.strParam1) ? null : opt.strParam1)
					.col("str_val2", DMUtils.isEmpty(opt.strParam2) ? null : opt.strParam2);
				// Empty second bytes give a NULL menu_xml.
				if(opt.bytesParam2.length > 0) {
					var unzip = (byte[])null;
					// options 2, 3 and 4 are stored zipped; fall back to raw bytes if unzipping fails
					if("2".equals(key) || "3".equals(key) || "4".equals(key)) {
						unzip = IOWorker.unzip(opt.bytesParam2);
						if(unzip == null) unzip = opt.bytesParam2;
					} else unzip = opt.bytesParam2;
					cmd.col("menu_xml", unzip);
				} else cmd.col("menu_xml", null);
				batch(cmd);
			}
		});
	}
	
	@Override
	protected void asconfCore(int key, String val) {
		batch(insert("asconf").col("id", key).col("val", val));
	}
	
	protected void signal(List<byte[]> lbytes) {
		if(lbytes.isEmpty() || DMUtils.isEmpty(lbytes.get(0))) return;
		asconfCore(2, DMUtils.toStr(lbytes.get(0)));
	}
	
	protected void storageParam(List<byte[]> lbytes) {
		var mpVals = readMapStr(lbytes);		
		// The row is written only if INT_PARAM parses to something other than -1 or XML_PARAM is
		// non-empty. Each column is NULL when its own value is unset.
		int intParam = DMUtils.parseInt(mpVals.getOrDefault("INT_PARAM", ""));
		var sXml = mpVals.getOrDefault("XML_PARAM","");
		if(intParam != -1 || DMUtils.isNotEmpty(sXml)) {
			batch(insert("storage_config")
				.col("id_param", DMUtils.parseInt(params[1]))
				.col("int_param", intParam != -1 ? intParam : null)
				.col("xml_param", DMUtils.isEmpty(sXml) ? null : sXml));
		}
	}
	
	protected void biblioPattern(List<byte[]> lbytes) {
		// Skips the record when there is no data or the first entry is empty. Otherwise params[1]
		// is parsed as the pattern id.
		if(DMUtils.isEmpty(lbytes) || DMUtils.isEmpty(lbytes.get(0))) return;
		batch(insert("biblio_patterns").col("id_pattern", DMUtils.parseInt(params[1])).col("txt_pattern", DMUtils.toStr(lbytes.get(0))));
	}

}
