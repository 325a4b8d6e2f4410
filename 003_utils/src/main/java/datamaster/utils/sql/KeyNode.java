/*
 * Converts one keyed record into SQL insert commands for node data: check splits the key on colons
 * and maps its first segment to a mode through NODE_KEYS, and processRow then sends the row's byte
 * list to the handler at that index in functs. Each handler decodes the bytes and hands insert
 * commands for tables such as node, attrval, storage and dictionaries to batch. The handlers share
 * state through the worker: image fills worker.mpImages and node reads it, so an image record must
 * be handled before any node that references it. Dictionary handlers also depend on the
 * worker.dicts flag.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoTableDict;
import datamaster.utils.structs.ProtoType;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class KeyNode extends KeyCommon {
	
	protected KeyNode(ImportSqlDM2 worker, Connection client, byte[] bytes, int mode, String[] params) {
		super(worker, client, bytes, mode, params);
	}

	// row handlers, indexed by the position of the key prefix in NODE_KEYS
	private final List<Consumer<List<byte[]>>> functs = List.of(this::node, this::file, this::image, 
		this::defAttr, this::dict, this::dictTable, this::filesConfig, this::filesConfigNode, this::storageAttrs,
		this::storageVersion, this::storageUserList, this::biblioItem);

	
	/**
	 * Returns null when the key has fewer than two colon-separated segments or its prefix is not
	 * in NODE_KEYS. For a key "P:42", mode is the index of "P" and params is {"P","42"}, so
	 * params[1] is always the first segment after the prefix.
	 */
	public static KeyNode check(String key, byte[] bytes, Connection client, ImportSqlDM2 worker) {
		var ssplit = key.split("[:]");
		if(ssplit.length < 2) return null;
		var mode = NODE_KEYS.indexOf(ssplit[0]);
		if(mode == -1) return null;
		return new KeyNode(worker, client, bytes, mode, ssplit);
	}

	@Override
	protected void processRow(List<byte[]> lbytes) {
		functs.get(mode).accept(lbytes);
	}
	
	/**
	 * Stores the first byte array under params[1]; node later looks up AM values by this key, so a
	 * node handled before its image gets no image attribute.
	 */
	protected void image(List<byte[]> lbytes) {
		if(DMUtils.isEmpty(lbytes)) return;
		worker.mpImages.put(params[1], lbytes.get(0));
	}
	
	protected void node(List<byte[]> lbytes) {
		var lid = longKey();
		var mp = readMap(lbytes);
		// Records without both SL and ST write nothing at all: no node row, rights or attributes.
		if(!(mp.containsKey("SL") && mp.containsKey("ST"))) return;
		var mpAttrs = new HashMap<Integer, byte[]>();
		var mpRights = new HashMap<Long, Long>();
		// Dispatches each non-empty value by key prefix. The digits after the prefix become the
		// group or attribute id, so "G7" gives group 7 and "AC12" gives attribute 12. Keys
		// matching no branch, including the S* fields used below, are not stored as attributes. If
		// two keys yield the same attribute id, only one value survives in mpAttrs.
		StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
			if(key.startsWith("G")) {
				mpRights.put(DMUtils.parseLong(key.substring(1)), (long) DMUtils.toInt(val));
			} else if(key.startsWith("AC")) {
				var sval = worker.dmStrVal(val, "").replace('\0', ' ');
				mpAttrs.put(DMUtils.parseInt(key.substring(2)), DMUtils.toBytes(sval));
			} else if(key.startsWith("AT")) {
				var bsval = worker.dmTextVal(val);
				mpAttrs.put(DMUtils.parseInt(key.substring(2)), bsval);
			} else if(key.startsWith("AI") || key.startsWith("AF") || key.startsWith("AD") || 
					key.startsWith("RS") || key.startsWith("RM") || key.startsWith("RU")) {
				mpAttrs.put(DMUtils.parseInt(key.substring(2)), val);
			} else if(key.startsWith("AM")) {
				var sHash = DMUtils.toStr(val);
				// An image hash that is not in mpImages leaves the attribute out instead of
				// storing an empty value.
				if(worker.mpImages.containsKey(sHash)) {
					mpAttrs.put(DMUtils.parseInt(key.substring(2)), worker.mpImages.get(sHash));
				}
			} else if(key.charAt(0) == 'T') {
				// Table cells hold value ids as text. Each non-empty cell is parsed to an int and
				// resolved to its string value, null rows are skipped, and empty cells are kept as
				// they are.
				List<List<String>> sl = DMUtils.toDList(String.class, val);
				if(DMUtils.isNotEmpty(sl)) {
					// replace value ids in the table cells with their string values
					StreamDM.intRange(0, sl.size()).withAll(i -> sl.get(i) != null, i -> StreamDM.intRange(0, sl.get(i).size(), j -> {
						var valueId = sl.get(i).get(j);
						if(DMUtils.isNotEmpty(valueId)) {
							var sVal = worker.dmStrVal(DMUtils.toBytes(DMUtils.parseInt(valueId)), "");
							sl.get(i).set(j, sVal);
						}
					}));
				}
				// The attribute id follows the single 'T', so "T9" gives 9. The table is stored
				// zipped even when it decoded as empty.
				mpAttrs.put(DMUtils.parseInt(key.substring(1)), IOWorker.zip(DMUtils.toBytes(sl)));
			}
		});

		// Optional S* fields become NULL when absent. SN, SP, SU and SO are read as int and
		// widened to long, str_label falls back to "-", and SD and SC become timestamps through
		// timeJavaLong.
		batch(insert("node")
			.col("id_node", lid)
			.col("n_order", mpNotEmpty(mp, "SN") ? (long) DMUtils.toInt(mp.get("SN")) : null)
			.col("id_itemtype", mpNotEmpty(mp, "ST") ? DMUtils.toInt(mp.get("ST")) : null)
			.col("id_parent", mpNotEmpty(mp, "SP") ? (long) DMUtils.toInt(mp.get("SP")) : null)
			.col("id_user", mpNotEmpty(mp, "SU") ? (long) DMUtils.toInt(mp.get("SU")) : null)
			.col("id_oldparent", mpNotEmpty(mp, "SO") ? (long) DMUtils.toInt(mp.get("SO")) : null)
			.col("n_mode", mpNotEmpty(mp, "SM") ? DMUtils.toInt(mp.get("SM")) : null)
			.col("str_label", worker.dmStrVal(mp.get("SL"), "-"))
			.col("date_last", mpNotEmpty(mp, "SD") ? new java.sql.Timestamp(DMUtils.timeJavaLong(DMUtils.toLong(mp.get("SD")))) : null)
			.col("date_create", mpNotEmpty(mp, "SC") ? new java.sql.Timestamp(DMUtils.timeJavaLong(DMUtils.toLong(mp.get("SC")))) : null));
		// Writes one node_group row per group and one attrval row per attribute, all under the
		// same node id as the node row.
		mpRights.forEach((key, val) -> batch(insert("node_group")
			.col("id_node", lid)
			.col("id_group", key)
			.col("n_rights", val)));
		mpAttrs.forEach((key, val) -> batch(insert("attrval")
			.col("id_node", lid)
			.col("id_attr", key)
			.col("data", val)));
	}
	
	protected void file(List<byte[]> lbytes) {
		var lid = longKey();
		var mp = readMapStr(lbytes);
		// Every "s<n>" key marks one stored file with order n; "sz" keys are excluded because they
		// hold sizes. With s1, e1 and sz1, one storage row is written with order 1, edit time from
		// e1 and size from sz1.
		var orders = StreamMap.streamMap(mp).filterKey(key -> key.startsWith("s") && !key.startsWith("sz")).mapList((key,val) -> key.substring(1));
		orders.forEach(sorder -> batch(insert("storage")
			.col("id_node", lid)
			.col("n_order", DMUtils.parseInt(sorder))
			.col("str_docfile", mp.get("s" + sorder))
			.col("edit_time", mpsNotEmpty(mp, "e" + sorder) ? new java.sql.Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mp.get("e" + sorder)))) : null)
			.col("size", mpsNotEmpty(mp, "sz" + sorder) ? DMUtils.parseLong(mp.get("sz" + sorder)): null)));
	}
	
	protected void defAttr(List<byte[]> lbytes) {
		// Each non-empty entry maps an attribute id (key) to a parent id (value), giving one
		// default_values row per entry.
		var mpDef = this.readMapBytes(lbytes);
		var lid = longKey();
		StreamMap.streamMap(mpDef).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key,val) -> batch(insert("default_values")
				.col("id_node", lid)
				.col("id_attr", (long) DMUtils.toInt(key))
				.col("id_parent", (long) DMUtils.toInt(val))));
	}
	
	protected void dict(List<byte[]> lbytes) {
		// Skipped entirely unless worker.dicts is set. Each entry becomes a name with its list
		// index as n_order, and id_col -1 separates these rows from the per-column rows written by
		// dictTable.
		if(!worker.dicts) return;
		var lid = longKey();
		StreamDM.intRange(0, lbytes.size(), i -> batch(insert("dictionaries")
			.col("id_attr", lid)
			.col("id_col", -1)
			.col("n_order", i)
			.col("str_name", DMUtils.toStr(lbytes.get(i)))));
	}
	
	protected void dictTable(List<byte[]> lbytes) {
		if(!worker.dicts) return;
		// The third key segment is required because it supplies the column id.
		if(lbytes.isEmpty() || params.length < 3) return;
		List<ProtoTableDict> lst = DMUtils.toList(ProtoTableDict.class, lbytes.get(0));
		if(lst == null) return;
		var lid = longKey();
		StreamDM.intRange(0, lst.size(), i -> batch(insert("dictionaries")
			.col("id_attr", lid)
			.col("id_col", DMUtils.parseLong(params[2]))
			.col("n_order", i)
			.col("str_name", lst.get(i).name)));
	}
	
	protected void filesConfig(List<byte[]> lbytes) {
		if(lbytes.isEmpty()) return;
		List<ProtoType> lst = DMUtils.toList(ProtoType.class, lbytes.get(0));
		if(DMUtils.isEmpty(lst)) return;
		var lid = longKey();
		// Null entries are skipped, but n_order still uses the list index, so skipping leaves gaps
		// in the order.
		StreamDM.intRange(0, lst.size()).withAll(i -> lst.get(i) != null, 
			i -> batch(insert("filesconfig").col("id_type", lid).col("n_order", i)
			.col("filetype", lst.get(i).id).col("str_name", lst.get(i).name)));
	}
	
	protected void filesConfigNode(List<byte[]> lbytes) {
		if(lbytes.isEmpty()) return;
		var lid = longKey();
		StreamDM.intRange(0, lbytes.size(), i -> {
			// Each entry has the form "type==name", so "5==Scan" gives filetype 5 and name "Scan".
			// An entry without "==" gets an empty name.
			var ssplit = DMUtils.toStr(lbytes.get(i)).split("==");
			String cellname = ssplit.length > 1 ? ssplit[1] : "";
			batch(insert("filesconfig_node").col("id_node", lid).col("n_order", i)
				.col("filetype", DMUtils.parseInt(ssplit[0])).col("str_name", cellname));
		});
	}
	
	protected void storageAttrs(List<byte[]> lbytes) {
		// File keys starting with '#' write nothing. The IS_* flags below are stored only as true
		// or NULL, never false.
		if(params[1].startsWith("#")) return;
		var mp = readMapStr(lbytes);
		batch(insert("storage_attrs")
			.col("str_file", params[1])
			.col("STR_ORIGINNAME", mpsNotEmpty(mp, "STR_ORIGINNAME") ? mp.get("STR_ORIGINNAME") : null)
			.col("AUTHOR_ORIGIN" , mpsNotEmpty(mp, "AUTHOR_ORIGIN") ? mp.get("AUTHOR_ORIGIN") : null)
			.col("USER_ATTACH", mpsNotEmpty(mp, "USER_ATTACH") ? mp.get("USER_ATTACH") : null)
			.col("USER_EDIT" , mpsNotEmpty(mp, "USER_EDIT") ? mp.get("USER_EDIT") : null)
			.col("FILE_HASH", mpsNotEmpty(mp, "FILE_HASH") ? mp.get("FILE_HASH") : null)
			.col("FILE_PATH" , mpsNotEmpty(mp, "FILE_PATH") ? mp.get("FILE_PATH") : null)
			.col("IS_EXPORT" , mpsNotEmpty(mp, "IS_EXPORT") && DMUtils.is1(mp.get("IS_EXPORT")) ? true : null)
			.col("IS_ACCESS" , mpsNotEmpty(mp, "IS_ACCESS") && DMUtils.is1(mp.get("IS_ACCESS")) ? true : null)
			.col("IMAGE_DPI" , mpsNotEmpty(mp, "IMAGE_DPI") ? DMUtils.parseInt(mp.get("IMAGE_DPI")) : null)
			.col("IMAGE_HEIGHT" , mpsNotEmpty(mp, "IMAGE_HEIGHT") ? DMUtils.parseInt(mp.get("IMAGE_HEIGHT")) : null)
			.col("IMAGE_WIDTH" , mpsNotEmpty(mp, "IMAGE_WIDTH") ? DMUtils.parseInt(mp.get("IMAGE_WIDTH")) : null)
			.col("IMAGE_COLOR" , mpsNotEmpty(mp, "IMAGE_COLOR") ? DMUtils.parseInt(mp.get("IMAGE_COLOR")) : null)
			.col("DATE_ORIGIN" , mpsNotEmpty(mp, "DATE_ORIGIN") ? new java.sql.Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mp.get("DATE_ORIGIN")))) : null)
			.col("DATE_ATTACH" , mpsNotEmpty(mp, "DATE_ATTACH") ? new java.sql.Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mp.get("DATE_ATTACH")))) : null));
	}
	
	protected void storageVersion(List<byte[]> lbytes) {
		// The third key segment supplies n_order. Each map key is a version string, and its value
		// decodes to a string map of version fields.
		if(params.length < 3) return;
		var lid = longKey();
		var mp = readMap(lbytes);
		StreamMap.streamMap(mp).filterVal(b -> !DMUtils.isEmpty(b)).forEach((key, val) -> {
			Map<String, String> mps = DMUtils.toMap(String.class, String.class, val);
			IInsertCmd cmd = insert("storage_version")
				.col("id_node", lid)
				.col("n_order", DMUtils.parseInt(params[2]))
				.col("str_version", key);
			// If the value does not decode to a map, the row is still written, with only node,
			// order and version filled.
			if(mps != null) {
				cmd.col("STR_FILE", mpsNotEmpty(mps, "STR_FILE") ? mps.get("STR_FILE") : null)
				.col("STR_USER", mpsNotEmpty(mps, "STR_USER") ? mps.get("STR_USER") : null)
				.col("TXT_COMMENT", mpsNotEmpty(mps, "TXT_COMMENT") ? mps.get("TXT_COMMENT") : null)
				.col("IS_ACTUAL", mpsNotEmpty(mps, "IS_ACTUAL") && DMUtils.is1(mps.get("IS_ACTUAL")) ? true : null)
				.col("IS_CHECKOUT" , mpsNotEmpty(mps, "IS_CHECKOUT") && DMUtils.is1(mps.get("IS_CHECKOUT")) ? true : null)
				.col("IS_OFFICIAL" , mpsNotEmpty(mps, "IS_OFFICIAL") && DMUtils.is1(mps.get("IS_OFFICIAL")) ? true : null)
				.col("DATE_CREATE" , mpsNotEmpty(mps, "DATE_CREATE") ? new java.sql.Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mps.get("DATE_CREATE")))) : null)
				.col("DATE_LAST" , mpsNotEmpty(mps, "DATE_LAST") ? new java.sql.Timestamp(DMUtils.time(DMUtils.parseLocalDateTime(mps.get("DATE_LAST")))) : null);
			}
			batch(cmd);
		});
	}
	
	protected void storageUserList(List<byte[]> lbytes) {
		// params[1] is parsed as the rights number and params[2] is the file name. The first entry
		// is stored as the user list text.
		if(DMUtils.isNotEmpty(lbytes) && params.length >= 3) batch(insert("storage_userlist")
			.col("n_right", DMUtils.parseInt(params[1]))
			.col("str_file", params[2])
			.col("user_list", DMUtils.toStr(lbytes.get(0))));
	}
	
	protected void biblioItem(List<byte[]> lbytes) {
		if(DMUtils.isNotEmpty(lbytes)) {
			// The first entry is unzipped and stored as text. Other entries are ignored.
			batch(insert("biblio_itemmarc")
				.col("id_node", longKey())
				.col("rusmarc_xml", DMUtils.toStr(IOWorker.unzip(lbytes.get(0)))));
		}
	}
	
}
