/*
 * Wraps an HBase connection with helpers to read, scan, write, delete, count and increment cells,
 * and to drop and recreate the application's tables. Every instance resolves table names inside
 * its namespace ns and, unless a method takes a family argument, works on the single column family
 * held in cfam. Connections built from a quorum string are cached in a static pool shared by all
 * instances, and closePools ends them all. Each operation opens a Table, does its work and closes
 * it. Nearly every method catches its own exceptions, prints them, and returns a default instead
 * of throwing.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.sql.ISqlRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;

/** Operaciones de acceso a datos en HBase.
 *
 * Utiliza por defecto la familia de columnas 'f'.
 */
public class HBaseClient {
	/**
	 * Either taken from the pool through connect or given by the caller; this class never closes
	 * it, but closePools will if it came from the pool.
	 */
	private final Connection hbase;
	/**
	 * Namespace given to every TableName.valueOf call, so all tables used by an instance live in
	 * this namespace.
	 */
	public final String ns;
	
	/** Si server es String crea el Connection con el servidor de HBase,
	 * si no, server debe ser un Connection.
	 * ns es el namespace para las tablas.
	 */
	public HBaseClient(Object server, String ns) {
		// When connect fails it returns null, and every later call on this instance then fails
		// inside its try and returns that method's error default.
		this.ns=ns;
		if(server instanceof String) hbase=connect((String)server);
		else hbase=(Connection)server;
	}

	/**
	 * Default column family used by every read, write, scan and increment that takes no family
	 * argument.
	 */
	public final static byte[] cfam=DMUtils.toBytes("f");
	/**
	 * Static and shared by all instances, keyed by the exact quorum string, so two clients built
	 * with the same server string share one Connection.
	 */
	private final static Map<String,Connection> hBasePool=new ConcurrentHashMap<>();

	//cerrar todos los pools de hbase
	public static void closePools() {
		// Instances already built with pooled connections keep them after this runs, now closed;
		// only later calls to connect create new ones.
		if(DMUtils.isEmpty(hBasePool)) return;
		hBasePool.values().forEach(rp->{
			// Close errors are ignored so that one failing connection does not stop the others
			// from closing or the pool from being cleared.
			try{rp.close();}
			catch(Exception e){ }
		});
		hBasePool.clear();
	}

	/** server es el quorum de zookeeper; reutiliza la conexión del pool si sigue abierta. */
	private static synchronized Connection connect(String server) {
		try {
			// A cached connection is reused only while it is still open; a closed one is replaced
			// by the put below under the same key.
			if(hBasePool.containsKey(server) && !hBasePool.get(server).isClosed()) return hBasePool.get(server);
			Configuration conf = HBaseConfiguration.create();
			conf.set("hbase.zookeeper.quorum", server);
			// The ZooKeeper client port is always 2181; the server string can only name the quorum
			// hosts.
			conf.set("hbase.zookeeper.property.clientPort", "2181");
			hBasePool.put(server,ConnectionFactory.createConnection(conf));
			return hBasePool.get(server);
		}
		catch(Exception ex) {
			System.out.println("ClientHbase.connection: "+ex);
			return null;
		}
	}
	
	public Connection hConnection() {
		return hbase;
	}

	/** Obtiene long de un campo binario de la tabla.
	 * 
	 * @param tbln Tabla.
	 * @param field Campo.
	 * @param key key de la fila.
	 * 
	 * @return scalar, 0 si no hay valor.
	 */
	public long binScalarLong(String tbln,String field,Object key) {
		// The bytes are null when the cell is missing or the read failed, and both cases give 0.
		byte[] bytes=binScalar(tbln, field, key);
		// Bytes.toLong needs an 8-byte value, such as one written by putLong or by inc;
		// putLong(t,k,"n",5) then binScalarLong(t,"n",k) gives 5.
		return DMUtils.isEmpty(bytes) ? 0 : Bytes.toLong(bytes); 
	}
	public byte[] binScalar(String tbln,String field,Object key) {
		return binScalar(tbln, field, key, cfam);
	}
	/** Obtiene binario de un campo de la tabla.
	 * 
	 * @param tbln Tabla.
	 * @param field Campo.
	 * @param key key de la fila.
	 * @param family familia de columnas.
	 * 
	 * @return scalar.
	 */
	public byte[] binScalar(String tbln,String field,Object key, byte[] family) {
		// The table is resolved within ns, so tbln must not carry its own namespace prefix.
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			byte[] bcol=DMUtils.toBytes(field);
			Result rs=tbl.get(new Get(DMUtils.toBytes(key)).addColumn(family,bcol));
			// Result.value returns the first cell's value, so with a single column requested it is
			// that column's value, or null when the row or column does not exist.
			return rs.value();
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.binScalar("+tbln+","+field+","+key+"): "+ex);
			return null;
		}
	}
	
	/** Obtiene boolean de un campo de la tabla.
	 * 
	 * @param tbln Tabla.
	 * @param field Campo.
	 * @param key key de la fila.
	 * 
	 * @return scalar.
	 */
	public boolean boolScalar(String tbln,String field,Object key) {
		// The result depends on DMUtils.toBool given null when the cell is missing or the read
		// fails.
		return DMUtils.toBool(binScalar(tbln,field,key));
	}
	
	/** Obtiene String de un campo de la tabla.
	 * 
	 * @param tbln Tabla.
	 * @param field Campo.
	 * @param key key de la fila.
	 * 
	 * @return scalar.
	 */
	public String sscalar(String tbln,String field,Object key) {
		return DMUtils.toStr(binScalar(tbln,field,key));
	}
	
	
	/** Obtiene long de un campo de la tabla.
	 * 
	 * @param tbln Tabla.
	 * @param field Campo.
	 * @param key key de la fila.
	 * 
	 * @return scalar.
	 */
	public long lscalar(String tbln,String field,Object key) {
		return DMUtils.toLong(binScalar(tbln,field,key));
	}

	/** Obtiene int de un campo de la tabla.
	 * 
	 * @param tbln Tabla.
	 * @param field Campo.
	 * @param key key de la fila.
	 * 
	 * @return scalar.
	 */
	public int iscalar(String tbln,String field,Object key) {
		return DMUtils.toInt(binScalar(tbln, field, key));
	}
	
	/** Obtiene Row para un conjunto de campos de la tabla.
	 * 
	 * @param <T>
	 * @param tbln tabla.
	 * @param key key de la fila.
	 * @param rowFun  row -> row.str("campo")
	 * @param def Si se produce una excepción then return def.
	 * @param fields Campos a recuperar, no debe incluir key, solo campos.
	 * 
	 * @return T.
	 */
	public <T> T scalar(String tbln, Object key, Function<ISqlRow,T> rowFun,T def, String... fields) {
		// A missing row does not reach def; rowFun still runs on an HBaseRow built from an empty
		// Result, and def is returned only when an exception is caught.
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			Get cmd=new Get(DMUtils.toBytes(key));
			// The same byte arrays drive both the Get columns and the HBaseRow, so the row offers
			// exactly the requested fields.
			List<byte[]> cols=StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
			cols.forEach(cl->cmd.addColumn(cfam,cl));
			return rowFun.apply(HBaseRow.of(tbl.get(cmd),cols));
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.scalar("+tbln+","+key+"): "+ex);
			return def;
		}
	}
	
	/** Obtiene Row para un conjunto de campos de la tabla.
	 * 
	 * @param tbln tabla.
	 * @param key key de la fila.
	 * @param rowFun row -> {row.str("campo")...}
	 * @param fields Campos a recuperar, no debe incluir key, solo campos.
	 */
	public void rowScalar(String tbln, Object key,Consumer<ISqlRow> rowFun, String... fields) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			Get cmd=new Get(DMUtils.toBytes(key));
			List<byte[]> cols=StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
			cols.forEach(cl->cmd.addColumn(cfam,cl));
			rowFun.accept(HBaseRow.of(tbl.get(cmd),cols));
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.rowScalar("+tbln+","+key+"): "+ex);
		}
	}
	
	/** Lista de los campos de una fila por cada registro.
	 * 
	 * @param tbln tabla.
	 * @param rowFun row.str("campo")
	 * @param fields Campos a recuperar, no debe incluir key, solo campos.
	 * 
	 * @return lista de T.
	 */
	public <T> List<T> list(String tbln, Function<ISqlRow, T> rowFun, String... fields){
		// Rows are appended in the order the scan returns them, which is row-key order.
		List<T> lst=new ArrayList<>();
		rows(tbln, row->lst.add(rowFun.apply(row)),fields);
		return lst;
	}
	
	/** Muestra los campos de una fila por cada registro.
	 * 
	 * @param tbln tabla
	 * @param rowFun row -> { row.str("campo")...}
	 * @param fields Campos a recuperar, no debe incluir key, solo campos.
	 */
	public void rows(String tbln, Consumer<ISqlRow> rowFun, String... fields) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			List<byte[]> cols=StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
			// With no fields the Scan has no column restriction, so whole rows from every family
			// are read.
			Scan scan=new Scan();
			cols.forEach(cl->scan.addColumn(cfam,cl));
			try (ResultScanner rs = tbl.getScanner(scan)) {
				// rowFun runs once per row while the scanner is open; an exception thrown by it
				// ends the scan and is printed by the catch below.
				rs.forEach(row->rowFun.accept(HBaseRow.of(row, cols)));
			}
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.rows("+tbln+","+(fields.length>0?fields[0]:"")+"...): "+ex);
		}
	}
	
	/** Muestra los campos de una fila por cada registro, hasta que rowFun devuelva false.
	 * 
	 * @param tbln tabla.
	 * @param rowFun row -> { row.str("campo")...; return true;}
	 * @param fields Campos a recuperar, no debe incluir key, solo campos.
	 */
	public void rowsFind(String tbln, Function<ISqlRow, Boolean> rowFun, String... fields) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			List<byte[]> cols=StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
			Scan scan=new Scan();
			cols.forEach(cl->scan.addColumn(cfam,cl));
			try (ResultScanner rs = tbl.getScanner(scan)) {
				Result row;
				while((row=rs.next())!=null) if(!rowFun.apply(HBaseRow.of(row, cols)))return;
			}
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.rowsFind("+tbln+","+(fields.length>0?fields[0]:"")+"...): "+ex);
		}
	}
	
	/** Escanea un campo de una tabla.
	 * 
	 * @param tbln Tabla.
	 * @param field Campo.
	 * @param bytes (key,value), key byte[] puede ser convertido con Bytes.toLong(key), por ejemplo.
	 */
	public void scan(String tbln,String field,BiConsumer<byte[],byte[]> bytes) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			byte[] bcol=DMUtils.toBytes(field);
			// Scanning one family and qualifier returns only rows that hold this column, so the
			// consumer never sees rows lacking it.
			try(ResultScanner rs = tbl.getScanner(cfam,bcol)){
				rs.forEach(row->{
					bytes.accept(row.getRow(),row.getValue(cfam, bcol));
				});
			}
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.scan("+tbln+","+field+"): "+ex);
		}
	}
	
	/**
	 * Builds a qualifier-to-value map from the cells of one Result; cells with an empty qualifier
	 * are skipped and an empty Result gives an empty, non-null map.
	 */
	private Map<String,byte[]> fillCells(Result rs){
		Map<String,byte[]> mpCard=new HashMap<>();
		if(rs.isEmpty()) return mpCard;
		List<Cell> cells=rs.listCells();
		StreamDM.streamDM(cells).forEach(cell->{
			String col=DMUtils.toStr(CellUtil.cloneQualifier(cell));
			if(DMUtils.isNotEmpty(col)) mpCard.put(col,CellUtil.cloneValue(cell));
		});
		return mpCard;
	}
	
	public Map<String,byte[]> getAll(String tbln,Object key){
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			// Reads every column of the default family for the key.
			Result rs=tbl.get(new Get(DMUtils.toBytes(key)).addFamily(cfam)); 
			// A missing row gives an empty map, while null is returned only on error, so callers
			// can tell the two apart.
			return fillCells(rs);
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.getAll("+tbln+","+key+"): "+ex);
			return null;
		}
	}
	
	/**
	 * Returns the row keys in key order, an empty list for an empty table, and null when the table
	 * cannot be read.
	 */
	public List<byte[]> allKeys(String tbln){
		TableName tn=TableName.valueOf(ns,tbln);
		List<byte[]> lst=new ArrayList<>();
		try(Table tbl=hbase.getTable(tn)){
			// The key-only scan transfers only row keys, not cell values.
			try(ResultScanner rs=tbl.getScanner(keysScanFilter())){
				rs.forEach(row->lst.add(row.getRow()));
			}
			return lst;
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.allKeys("+tbln+"): "+ex);
			return null;
		}
	}

	/**
	 * Same as the three-argument scanAll on the default family.
	 */
	public void scanAll(String tbln, BiConsumer<byte[], Map<String, byte[]>> bcard) {
		scanAll(tbln,bcard,cfam);
	}
	
	/** Scanea tabla completa.
	 * 
	 * @param tbln Tabla.
	 * @param bcard (key,Map(field,value)), key byte[] puede ser convertido con Bytes.toLong(key), por ejemplo.
	 * @param family familia de columnas.
	 */
	public void scanAll(String tbln, BiConsumer<byte[], Map<String, byte[]>> bcard, byte[] family) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		// The scanner is declared after the table so it is closed first; only the given family is
		// read.
		try(Table tbl = hbase.getTable(tn);ResultScanner rs = tbl.getScanner(family);){
			rs.forEach(row->{
				// Rows are skipped when empty, so bcard always receives a non-null map with at
				// least one entry.
				if(!row.isEmpty()) bcard.accept(row.getRow(),fillCells(row));
			});
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.scanAll("+tbln+"): "+ex);
		}
	}
	
	/** Scanea las filas de la tabla cuyas keys estén en la lista.
	 * 
	 * @param tbln Tabla.
	 * @param keys Keys.
	 * @param bcard (key,Map(field,value)), key byte[] puede ser convertido con Bytes.toLong(key), por ejemplo.
	 */
	public void scanAllKeys(String tbln,List<?> keys,BiConsumer<byte[],Map<String,byte[]>> bcard) {
		if(keys==null || keys.isEmpty()) return;
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			Scan scan=new Scan();
			scan.addFamily(cfam);
			// MUST_PASS_ONE keeps a row if it equals any of the keys; the whole table is scanned
			// and every row is tested against every key filter on the server.
			FilterList allFilters=new FilterList(FilterList.Operator.MUST_PASS_ONE);
			// Each key becomes an exact-match RowFilter, so repeated keys do not repeat rows and
			// rows arrive in table key order, not list order.
			StreamDM.streamDM(keys).forEach(key->allFilters.addFilter(new RowFilter(CompareOperator.EQUAL,new BinaryComparator(DMUtils.toBytes(key)))));
			scan.setFilter(allFilters);
			
			try(ResultScanner rs = tbl.getScanner(scan)){
				rs.forEach(row->{
					if(!row.isEmpty()) bcard.accept(row.getRow(),fillCells(row));
				});
			}
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.scanAllKeys("+tbln+"): "+ex);
		}
	}
	
	/** Obtiene los campos de las filas con las keys indicadas.
	 * 
	 * @param tbln Tabla.
	 * @param keys Keys.
	 * @param crow row.str("campo")
	 * @param fields Campos a recuperar, no debe incluir key, solo campos.
	 */
	public void scanKeys(String tbln,List<?> keys,Consumer<ISqlRow> crow, String... fields) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			List<byte[]> cols=StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
			// One Get per key, all sent together by the batch get below, instead of a filtered
			// full-table scan as in scanAllKeys.
			List<Get> cmds=StreamDM.streamDM(keys).mapList(bk->{
				Get cmd=new Get(DMUtils.toBytes(bk));
				cols.forEach(cl->cmd.addColumn(cfam,cl));
				return cmd;
			});
			// The Results come back in the same order as keys, and a key with no row still calls
			// crow with an empty Result.
			StreamDM.streamDM(tbl.get(cmds)).forEach(r->crow.accept(HBaseRow.of(r,cols)));
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.scanKeys("+tbln+","+(fields.length>0?fields[0]:"")+"...): "+ex);
		}
	}
	
	/** Añade un valor con este campo tabla.
	 * 
	 * @param tbln Tabla.
	 * @param key identifica + insert / + update del registro.
	 * @param field Campo.
	 * @param val Valor.
	 */
	public void putLong(String tbln, Object key, String field, long val) {
		// Stores the long as 8 bytes, the form binScalarLong reads back.
		put(tbln,key,field,Bytes.toBytes(val));
	}
	
	/** Añade un valor con este campo tabla.
	 * 
	 * @param tbln Tabla.
	 * @param key identifica + insert / + update del registro.
	 * @param field Campo.
	 * @param val Valor.
	 */
	public boolean put(String tbln,Object key,String field, Object val) {
		try(Table tbl = hbase.getTable(TableName.valueOf(ns,tbln));){
			// Writes a single cell in the default family, creating the row if needed or
			// overwriting the cell's value.
			tbl.put(new Put(DMUtils.toBytes(key)).addColumn(cfam, DMUtils.toBytes(field), DMUtils.toBytes(val)));
			return true;
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.put("+tbln+","+key+","+field+"): "+ex);
			return false;
		}
	}
	
	/** Añade un valor con este campo tabla.
	 * 
	 * @param tbln Tabla.
	 * @param keys keys.
	 * @param field Campo.
	 * @param vals Valores
	 */
	public boolean putBatch(String tbln,String field, List<?> keys, List<?> vals) {
		try(Table tbl = hbase.getTable(TableName.valueOf(ns,tbln));){
			List<Put> cmds=new ArrayList<>();
			byte[] bfield=DMUtils.toBytes(field);
			// Keys and values are paired by index; if vals is shorter the exception is raised
			// before tbl.put, so nothing is written and false is returned, and extra values are
			// ignored.
			StreamDM.intRange(0,keys.size(),i->cmds.add(new Put(DMUtils.toBytes(keys.get(i))).addColumn(cfam, bfield, DMUtils.toBytes(vals.get(i)))));
			tbl.put(cmds);
			return true;
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.putBatch("+tbln+","+keys+","+field+"): "+ex);
			return false;
		}
	}

	/** Añade un array de bytes mismo valor con este campo tabla.
	 * 
	 * @param tbln Tabla.
	 * @param keys keys.
	 * @param field Campo.
	 * @param val Valor
	 */
	public void putBatch(String tbln,String field, List<?> keys, byte[] val) {
		try(Table tbl = hbase.getTable(TableName.valueOf(ns,tbln));){
			List<Put> cmds=new ArrayList<>();
			byte[] bfield=DMUtils.toBytes(field);
			// Every key receives the same byte array as its value.
			StreamDM.intRange(0,keys.size(),i->cmds.add(new Put(DMUtils.toBytes(keys.get(i))).addColumn(cfam, bfield, val)));
			tbl.put(cmds);
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.putBatch("+tbln+","+keys+","+field+"): "+ex);
		}
	}
	
	/** Añade una lista de registros put.
	 * 
	 * @param tbln Tabla.
	 * @param cmds Lista de Put.
	 */
	public void putBatch(String tbln, List<Put> cmds) {
		try(Table tbl = hbase.getTable(TableName.valueOf(ns,tbln));){
			tbl.put(cmds);
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.putBatch("+tbln+","+cmds.size()+"): "+ex);
		}
	}
	
	/** Añade un registro put con N campos.
	 * 
	 * @param tbln Tabla.
	 * @param cmd PutCmd. 
	 */
	public boolean put(String tbln,PutCmd cmd) {
		try(Table tbl = hbase.getTable(TableName.valueOf(ns,tbln));){
			// Whatever Put PutCmd.result builds is sent as a single write.
			tbl.put(cmd.result());
			return true;
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.put("+tbln+"): "+ex);
			return false;
		}
	}
	
	/** Elimina registros.
	 * 
	 * @param tbln Tabla.
	 * @param keys Keys.
	 */
	public void del(String tbln,List<?> keys) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			// All deletes go out in one batch call, each removing the whole row for its key.
			tbl.delete(StreamDM.streamDM(keys).mapList(s->new Delete(DMUtils.toBytes(s))));
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.del("+tbln+","+keys+"): "+ex);
		}
	}
	
	/** Elimina registro.
	 * 
	 * @param tbln Tabla.
	 * @param key Key.
	 */
	public boolean del(String tbln,Object key) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			tbl.delete(new Delete(DMUtils.toBytes(key)));
			return true;
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.del("+tbln+","+key+"): "+ex);
			return false;
		}
	}
	
	/** Retorna timestamp.
	 * 
	 * @param tbln Tabla.
	 * @param key Key.
	 */
	public long timestamp(String tbln,Object key) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			Result rs=tbl.get(new Get(DMUtils.toBytes(key)));
			// Takes the first cell in the Result's sorted order; a missing row has no cells, the
			// index fails, and the method returns -1.
			return rs.rawCells()[0].getTimestamp();
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.timestamp("+tbln+","+key+"): "+ex);
			return -1;
		}
	}
	
	/** Verifica si la clave existe.
	 * 
	 * @param tbln Tabla.
	 * @param key Key.
	 * @return true si existe la key.
	 */
	public boolean existsKey(String tbln,Object key) {
		TableName tn=TableName.valueOf(ns,tbln);
		
		try(Table tbl = hbase.getTable(tn);){
			// exists asks the server whether the row is present without returning its data.
			boolean b=tbl.exists(new Get(DMUtils.toBytes(key)));
			return b;
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.existsKey("+tbln+","+key+"): "+ex);
			return false;
		}
	}

	/** Cantidad de registros.
	 * 
	 * @param tbln Tabla.
	 * @return Cantidad de registros.
	 */
	public int countKeys(String tbln) {
		final AtomicInteger cnt=new AtomicInteger(0);
		// Scans the whole table with the key-only filter, one result per row.
		try(Table tbl = hbase.getTable(TableName.valueOf(ns,tbln));ResultScanner rs=tbl.getScanner(keysScanFilter());){
			rs.forEach(row->cnt.getAndIncrement());
		}
		catch(Exception ex) {
			System.out.println("HBaseClient.countKeys("+tbln+"): "+ex);
		}
		// On an error partway through the scan the count so far is returned, and 0 if the scan
		// never started.
		return cnt.get();
	}

	/**
	 * Builds a scan that returns one stripped cell per row: KeyOnlyFilter drops values and
	 * FirstKeyOnlyFilter keeps only a row's first cell, and MUST_PASS_ALL applies both.
	 */
	private Scan keysScanFilter() {
		Scan scan=new Scan();
		FilterList allFilters=new FilterList(FilterList.Operator.MUST_PASS_ALL);
		allFilters.addFilter(new KeyOnlyFilter());
		allFilters.addFilter(new FirstKeyOnlyFilter());
		scan.setFilter(allFilters);
		return scan;
	}
	
	/** Borrará BD Hbase y Constuirá Tablas para el App.
	 * 
	 */
	public void reconstructDB() throws Exception {
		// Every listed table is dropped with its data and recreated empty; errors are not caught
		// and stop the loop partway.
		try(Admin admin = hbase.getAdmin()){
		List<String> lst=List.of("options","attrs","types","bpmn","bpmn_run","users","groups","roles",
				"charts","events","reports","tasks","clients","tokens","fileattrs","forms","styles","rest");
		for(String tbn:lst) createTable(admin,tbn,"f");
		// node is the only table created with more than one family: f, b and d.
		createTable(admin,"node","f","b","d");
		}
	}

	private void createTable(Admin admin, String name,String... family) throws Exception {
		TableName tbn=TableName.valueOf(ns,name);
		// HBase refuses to delete an enabled table, so the table is disabled first.
		if(admin.tableExists(tbn)) {
			admin.disableTable(tbn);
			admin.deleteTable(tbn);
		}
		TableDescriptorBuilder tableDescBuilder = TableDescriptorBuilder.newBuilder(tbn);
		// One column family descriptor with default settings is built for each name given.
		tableDescBuilder.setColumnFamilies(StreamDM.streamDM(family).mapList(val->ColumnFamilyDescriptorBuilder.newBuilder(DMUtils.toBytes(val)).build()));
		TableDescriptor desc = tableDescBuilder.build();
		admin.createTable(desc);
	}
	
	/** Borrará y construirá las tablas de configuración.
	 * 
	 */
	public void reconstructConf() throws Exception {
		try(Admin admin = hbase.getAdmin()){
		// Only the styles and rest tables are dropped and recreated, each with family f.
		List<String> lst=List.of("styles","rest");
		for(String tbn:lst) createTable(admin,tbn,"f");
		}
	}
	
	/** increment campo.
	 * 
	 * @param name tabla
	 * @param col campo
	 * @param row identificación del registro.
	 * @return nuevo valor
	 * @throws Exception
	 */
	public Long inc(String name, String col,Object row) throws Exception{
		try(Table tbl = hbase.getTable(TableName.valueOf(ns,name));){
			// Adds 1 to the 8-byte counter in the default family and returns the new value; an
			// absent cell counts from 0, so the first call gives 1, and binScalarLong reads the
			// same counter.
			return tbl.incrementColumnValue(DMUtils.toBytes(row), cfam, DMUtils.toBytes(col), 1);
		}
	}
	
	/** Tamaño de BD en bytes.
	 * 
	 * @return Tamaño de BD en bytes.
	 * 
	 */
	public long sizeDB() {
		try(Admin admin=hbase.getAdmin()) {
			// Sums whatever sizes the admin reports in this map across all tables, not only those
			// in ns.
			Map<TableName,Long> mp=admin.getSpaceQuotaTableSizes();
			if(DMUtils.isEmpty(mp)) return 0;
			return StreamDM.streamDM(mp.values()).mapToLong(l->l).sum();
		}
		catch(Exception ex) {
			// Errors give 0, the same value as an empty map.
			return 0;
		}
	}
	
}
