/*
 * Static helpers convert values between strings, dates, numbers and a compact byte encoding, with
 * lenient parsing that falls back to defaults or null instead of throwing. toBytes and toClass are
 * the two halves of one codec: toBytes writes numbers little-endian, dates as 100 ns ticks,
 * protobuf messages and lists or maps as nested protobuf byte lists, and toClass reads a byte
 * array back for a requested class. Date text goes through shared formatters for the dd.MM.yyyy
 * patterns, with java.time types and legacy Date handled side by side. The remaining helpers cover
 * empty checks, null-to-string defaults, Base64, MD5, rights bit flags and background threads.
 */
package datamaster.utils;

import com.google.protobuf.nano.MessageNano;

import datamaster.utils.structs.ProtoBytesList;
import datamaster.utils.structs.ProtoBytesPair;
import datamaster.utils.structs.ProtoBytesPairList;
import datamaster.utils.structs.ProtoIntList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

@SuppressWarnings("unchecked")
public class DMUtils {
	public static int parseIntO(Object str) {
		// Any non-null object is first turned into text with assertNull, so a Double such as 5.0
		// arrives as "5" and parses to 5.
		return parseInt(assertNull(str));
	}

	public static int parseInt(String str) {
		return parseInt(str, -1);
	}

	public static int parseInt(String str, int def) {
		if (isEmpty(str))
			return def;
		try {
			// Text with a dot is read as a double and truncated toward zero, so "3.7" gives 3 and
			// "-3.7" gives -3; a malformed value gives def.
			if (str.contains(".")) {
				double dbl = Double.parseDouble(str);
				return (int) dbl;
			}
			return Integer.parseInt(str);
		} catch (Exception ex) {
			return def;
		}
	}

	/**
	 * The consumer is called only on success; unlike the int-returning overload, decimal text such
	 * as "3.7" fails here and nothing is called.
	 */
	public static void parseInt(String str, Consumer<Integer> process) {
		if (isEmpty(str))
			return;
		int ival;
		try {
			ival = Integer.parseInt(str);
		} catch (Exception e) {
			return;
		}
		process.accept(ival);
	}

	public static boolean parseBool(String str) {
		if (isEmpty(str))
			return false;
		try {
			// Boolean.parseBoolean does not throw; any text other than a case-insensitive "true"
			// yields false.
			return Boolean.parseBoolean(str);
		} catch (Exception ex) {
			return false;
		}
	}

	public static void parseDouble(String str, Consumer<Double> process) {
		if (isEmpty(str))
			return;
		double dval;
		try {
			dval = Double.parseDouble(str);
		} catch (Exception e) {
			return;
		}
		process.accept(dval);
	}

	public static double parseDouble(String str, double def) {
		if (isEmpty(str))
			return def;
		try {
			return Double.parseDouble(str);
		} catch (Exception ex) {
			return def;
		}
	}

	public static void parseLong(String str, Consumer<Long> process) {
		if (isEmpty(str))
			return;
		long lval;
		try {
			lval = Long.parseLong(str);
		} catch (Exception e) {
			return;
		}
		process.accept(lval);
	}

	public static long parseLong(String str) {
		return parseLong(str, -1);
	}

	public static long parseLong(String str, long def) {
		if (isEmpty(str))
			return def;
		try {
			return Long.parseLong(str);
		} catch (Exception ex) {
			return def;
		}
	}

	public static Date parseDate(String str, String format) {
		try {
			// A new SimpleDateFormat is built per call, so this method shares no formatter state
			// between threads.
			return isEmpty(str) ? null : new SimpleDateFormat(format).parse(str);
		} catch (Exception e) {
			return null;
		}
	}


	private static final DateTimeFormatter shortFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private static final DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
	private static final DateTimeFormatter fullMinFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
	private static final DateTimeFormatter licFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

	/**
	 * Created lazily by the synchronized getters below and then shared; callers lock on the
	 * instance while formatting.
	 */
	private static SimpleDateFormat sdfShort;
	private static SimpleDateFormat sdfFull;

	private static synchronized SimpleDateFormat sdfShort() {
		if (sdfShort == null) {
			sdfShort = new SimpleDateFormat("dd.MM.yyyy");
		}
		return sdfShort;
	}

	private static synchronized SimpleDateFormat sdfFull() {
		if (sdfFull == null) {
			sdfFull = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		}
		return sdfFull;
	}

	public static String strDateLic() {
		return strDateLic(LocalDateTime.now());
	}

	public static String strDateLic(LocalDateTime ldt) {
		return ldt == null ? "" : ldt.format(licFormatter);
	}

	public static String strDateShort() {
		return strDateShort(LocalDateTime.now());
	}

	/**
	 * Accepts LocalDateTime, LocalDate, Long milliseconds, tick-encoded byte[] or Date; any other
	 * type gives an empty string.
	 */
	public static String strDateShort(Object ldt) {
		return strDateCore(ldt, shortFormatter, DMUtils::sdfShort);
	}

	public static String strDateFull() {
		return strDateFull(LocalDateTime.now());
	}

	public static String strDateFull(Object ldt) {
		return strDateCore(ldt, fullFormatter, DMUtils::sdfFull);
	}

	public static String strDateFullMin(Object ldt) {
		// A fresh SimpleDateFormat is made per call here, so the lock taken in strDateCore guards
		// nothing shared.
		return strDateCore(ldt, fullMinFormatter, () -> new SimpleDateFormat("dd.MM.yyyy HH:mm"));
	}

	private static String strDateCore(Object ldt, DateTimeFormatter formatter, Supplier<SimpleDateFormat> sdfSupplier) {
		if (ldt == null)
			return "";
		if (ldt instanceof LocalDateTime)
			return ((LocalDateTime) ldt).format(formatter);
		if (ldt instanceof LocalDate)
			return ((LocalDate) ldt).atStartOfDay().format(formatter);
		// A Long is taken as Unix epoch milliseconds in the system zone, not as the tick count
		// that byte arrays carry.
		if (ldt instanceof Long)
			return localDate((Long) ldt).format(formatter);
		if (ldt instanceof byte[]) {
			// An empty array decodes to the current time, so the result is never null in practice
			// and formats as now.
			var lb = toLocalDate((byte[]) ldt);
			return lb == null ? "" : lb.format(formatter);
		}
		if (ldt instanceof Date) {
			SimpleDateFormat sdf = sdfSupplier.get();
			// SimpleDateFormat keeps mutable state, so the shared instance is locked for the
			// duration of format.
			synchronized (sdf) {
				return sdf.format((Date) ldt);
			}
		}
		return "";
	}

	public static String strDate(Object oVal) {
		if (oVal instanceof Date || oVal instanceof LocalDateTime || oVal instanceof LocalDate)
			return strDateFull(oVal);
		else if (oVal instanceof Double)
			return trimZeros(String.format("%f", oVal));
		else
			return assertNull(oVal);
	}

	public static String strDate(Object oVal, String format) {
		if (oVal instanceof Date || oVal instanceof LocalDateTime || oVal instanceof LocalDate) {
			// These two patterns reuse the cached formatters; every other pattern builds a
			// formatter per call using the "ru" locale.
			if ("dd.MM.yyyy".equals(format))
				return strDateShort(oVal);
			if ("dd.MM.yyyy HH:mm".equals(format))
				return strDateFullMin(oVal);
		}
		try {
			if (oVal instanceof Date)
				return new SimpleDateFormat(format).format((Date) oVal);
			else if (oVal instanceof LocalDateTime)
				return ((LocalDateTime) oVal).format(DateTimeFormatter.ofPattern(format, Locale.forLanguageTag("ru")));
			else if (oVal instanceof LocalDate)
				return ((LocalDate) oVal).atStartOfDay().format(DateTimeFormatter.ofPattern(format, Locale.forLanguageTag("ru")));
			else if (oVal instanceof Double)
				return trimZeros(String.format("%f", oVal));
		} catch (Exception e) {
		}
		// Reached for non-date values and for patterns that fail to build or format; the value is
		// then rendered by assertNull.
		return assertNull(oVal);
	}

	public static LocalDateTime parseLocalDateTime(String str) {
		if (isEmpty(str))
			return null;
		try {
			// An "HH:mm" string such as "09:30" is placed on today's date; out-of-range parts like
			// "25:00" make atTime throw, giving null.
			if (str.length() == 5 && str.charAt(2) == ':') {
				int hour = parseInt(str.substring(0, 2), 0);
				int min = parseInt(str.substring(3, 5), 0);
				return LocalDateTime.now().toLocalDate().atTime(hour, min);
			}
			// A space selects the full "dd.MM.yyyy HH:mm:ss" pattern; otherwise the text must be a
			// bare date and becomes midnight.
			return str.contains(" ") ? LocalDateTime.parse(str, fullFormatter) : LocalDate.parse(str, shortFormatter).atStartOfDay();
		} catch (Exception e) {
			return null;
		}
	}

	public static String strParsedDate(String str, String format) {
		LocalDateTime ldt = DMUtils.parseLocalDateTime(str, format);
		// If the pattern has no time fields the LocalDateTime parse fails, so the text is retried
		// as a date; if both fail strDate(null) yields "".
		if (ldt == null)
			return DMUtils.strDate(DMUtils.parseLocalDate(str, format));
		return DMUtils.strDate(ldt);
	}

	public static LocalDateTime parseLocalDateTime(String str, String format) {
		try {
			return isEmpty(str) ? null : LocalDateTime.parse(str, DateTimeFormatter.ofPattern(format, Locale.forLanguageTag("ru")));
		} catch (Exception e) {
			return null;
		}
	}

	public static LocalDate parseLocalDate(String str, String format) {
		try {
			return isEmpty(str) ? null : LocalDate.parse(str, DateTimeFormatter.ofPattern(format, Locale.forLanguageTag("ru")));
		} catch (Exception e) {
			return null;
		}
	}

	private static ByteBuffer bbInit(ByteBuffer bb) {
		// Every multi-byte value in the codec is little-endian; both writers and readers go
		// through this so the orders match.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb;
	}

	private static ByteBuffer wrap(byte[] buf) {
		return bbInit(ByteBuffer.wrap(buf));
	}

	private static byte[] longBytes(long ldata) {
		ByteBuffer b = bbInit(ByteBuffer.allocate(8));
		b.putLong(ldata);
		return b.array();
	}

	public static byte[] toBytes(Object val) {
		if (val == null)
			return null;
		byte[] bres;
		try {
			if (val instanceof Integer) {
				ByteBuffer b = bbInit(ByteBuffer.allocate(4));
				b.putInt((Integer) val);
				bres = b.array();
			} else if (val instanceof Boolean) {
				// A single byte needs no byte order, so bbInit is not applied.
				ByteBuffer b = ByteBuffer.allocate(1);
				b.put((byte) ((Boolean) val ? 1 : 0));
				bres = b.array();
			} else if (val instanceof String) {
				bres = ((String) val).getBytes(StandardCharsets.UTF_8);
			} else if (val instanceof byte[]) {
				bres = (byte[]) val;
			} else if (val instanceof Long) {
				bres = longBytes((long) val);
			} else if (val instanceof Date) {
				// Date, LocalDate and LocalDateTime are all stored as eight-byte tick counts,
				// which toDate and toLocalDate decode.
				bres = longBytes(timeWinLong(((Date) val).getTime()));
			} else if (val instanceof LocalDate) {
				bres = longBytes(timeWin(((LocalDate) val).atStartOfDay()));
			} else if (val instanceof LocalDateTime) {
				bres = longBytes(timeWin((LocalDateTime) val));
			} else if (val instanceof Double) {
				ByteBuffer b = bbInit(ByteBuffer.allocate(8));
				b.putDouble((double) val);
				bres = b.array();
			} else if (val instanceof MessageNano) {
				bres = MessageNano.toByteArray((MessageNano) val);
			} else if (val instanceof List) {
				var al = (List<Object>) val;
				// Empty lists and maps encode to null rather than to an empty protobuf message.
				if (al.isEmpty())
					return null;
				var bld = new ProtoBytesList();
				List<byte[]> blst = new ArrayList<>();
				// Each element is encoded recursively, so lists of lists or of maps nest; null
				// elements become empty arrays and keep their position.
				al.forEach(ob -> blst.add(toBytesCheck(ob)));
				bld.list = blst.toArray(new byte[0][]);
				bres = ProtoBytesList.toByteArray(bld);
			} else if (val instanceof HashMap) {
				var hm = (HashMap<Object, Object>) val;
				if (hm.isEmpty())
					return null;
				var bld = new ProtoBytesPairList();
				List<ProtoBytesPair> blst = new ArrayList<>();
				hm.forEach((key, kval) -> {
					var mbld = new ProtoBytesPair();
					mbld.key = toBytesCheck(key);
					mbld.value = toBytesCheck(kval);
					blst.add(mbld);
				});
				bld.list = blst.toArray(new ProtoBytesPair[0]);
				bres = ProtoBytesPairList.toByteArray(bld);
			} else {
				// Objects that are neither a handled type nor Serializable encode to null.
				if (!(val instanceof Serializable)) {
					bres = null;
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try (ObjectOutputStream oos = new ObjectOutputStream(bos);) {
						oos.writeObject(val);
						oos.flush();
					}
					bres = bos.toByteArray();
				}
			}
		} catch (Exception ex) {
			System.out.println("Error toBytes val = " + val + ", " + ex);
			bres = null;
		}
		return bres;
	}

	private static byte[] toBytesCheck(Object ore) {
		byte[] bres = toBytes(ore);
		// For example, a list ["a", null] encodes as two entries, the second of length zero,
		// instead of failing or shifting later entries.
		return isEmpty(bres) ? new byte[0] : bres;
	}

	public static int toInt(byte[] val) {
		if (val != null && val.length == 4) {
			try {
				return wrap(val).getInt();
			} catch (Exception ex) {
				System.out.println("Error toInt valsize = " + val.length + ", " + ex);
				return -1;
			}
		}
		// An eight-byte value is read as a little-endian double and truncated, so bytes written
		// from a Long are not read as that long here.
		if (val != null && val.length == 8) {
			return Double.valueOf(toDouble(val)).intValue();
		}
		return -1;
	}

	public static String toStr(byte[] val) {
		if (isEmpty(val))
			return "";
		try {
			return new String(val, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return "";
		}
	}

	public static double toDouble(byte[] val) {
		if (val == null)
			return -1;
		try {
			// Four bytes are read as an int, so values written from an Integer also decode here;
			// other lengths give -1.
			if (val.length == 4)
				return wrap(val).getInt();
			else if (val.length == 8)
				return wrap(val).getDouble();
			else
				return -1;
		} catch (Exception ex) {
			System.out.println("Error recoverDouble valsize = " + val.length + ", " + ex);
			return -1;
		}
	}

	public static Date toDate(byte[] val) {
		// Null or wrongly sized input yields the current time, while a failure in decoding yields
		// null.
		if (val == null || val.length != 8) {
			return new Date();
		}
		try {
			return dateWin(wrap(val).getLong());
		} catch (Exception ex) {
			System.out.println("Error recoverDate valsize = " + val.length + ", " + ex);
			return null;
		}
	}

	public static boolean toBool(byte[] val) {
		// Matches the one-byte Boolean encoding: any non-zero first byte is true.
		return val != null && val.length != 0 && val[0] != 0;
	}

	public static long toLong(byte[] val) {
		if (isEmpty(val))
			return -1;
		try {
			if (val.length == 4)
				return wrap(val).getInt();
			else if (val.length == 8)
				return wrap(val).getLong();
			else
				return -1;
		} catch (Exception ex) {
			System.out.println("Error toLong valsize = " + val.length + ", " + ex);
			return -1;
		}
	}

	public static LocalDateTime toLocalDate(byte[] val) {
		// Empty input gives the current time; non-empty input must hold at least eight bytes and
		// only the first eight are read.
		return isEmpty(val) ? LocalDateTime.now() : localDateWin(wrap(val).getLong());
	}

	public static LocalDateTime localDateWin(long time) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeJavaLong(time)), ZoneId.systemDefault());
	}

	public static long timeWin(LocalDateTime date) {
		// Null maps to Long.MIN_VALUE, unlike time(LocalDateTime), which maps null to 0.
		return date == null ? Long.MIN_VALUE : timeWinLong(date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	// Unix milliseconds to 100 ns ticks counted from 0001-01-01
	public static long timeWinLong(long time) {
		// For example, Unix time 0 gives 621355968000000000, and each added millisecond adds 10000
		// ticks.
		return 621_355_968_000_000_000L + time * 10_000L;
	}

	public static long time(LocalDateTime ldt) {
		return ldt == null ? 0L : ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static long time(LocalDate ldt) {
		return ldt == null ? 0L : ldt.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static LocalDateTime localDate(long logdate) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(logdate), ZoneId.systemDefault());
	}

	public static Date dateWin(long logdate) {
		try {
			// timeJavaLong cannot throw, so the result here is always a Date.
			return new Date(timeJavaLong(logdate));
		} catch (Exception ex) {
			return null;
		}
	}

	// 100 ns ticks counted from 0001-01-01 to Unix milliseconds
	public static long timeJavaLong(long time) {
		// For example, 621355968000010000 gives 1 ms; integer division drops any remainder below
		// one millisecond.
		return (time - 621_355_968_000_000_000L) / 10_000L;
	}

	public static long timeNow() {
		// Equivalent to epoch milliseconds of the current instant, up to any shift from a
		// daylight-saving transition.
		return LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static long timeWinNow() {
		return timeWinLong(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	public static <T> List<List<T>> toDList(Class<T> type, byte[] val) {
		if (isEmpty(val))
			return null;
		try {
			// The outer protobuf list holds one byte array per inner list, and each is decoded
			// again with toList.
			return StreamDM.streamDM(ProtoBytesList.parseFrom(val).list)
					.mapList(bs -> DMUtils.toList(type, bs));
		} catch (Exception ex) {
			System.out.println("toDList = " + type + ", " + ex);
			return null;
		}
	}

	public static <T, K> Map<T, K> toMap(Class<T> typeKey, Class<K> typeValue, byte[] val) {
		try {
			if (isEmpty(val))
				return null;
			Map<T, K> resultMap = new HashMap<>();
			ProtoBytesPairList bdict = ProtoBytesPairList.parseFrom(val);
			// Entries are put in encoded order, so a duplicated key keeps the value of its last
			// occurrence.
			StreamDM.cycleDM(bdict.list, bl -> resultMap.put(toClass(typeKey, bl.key), toClass(typeValue, bl.value)));
			return resultMap;
		} catch (Exception ex) {
			System.out.println("DMUtils.toMap: " + ex);
			return null;
		}
	}

	public static List<String> toListStr(byte[] res) {
		return toList(String.class, res);
	}

	public static List<byte[]> toListBytes(byte[] res) {
		return toList(byte[].class, res);
	}

	public static <T> List<T> toList(Class<T> type, byte[] val) {
		if (isEmpty(val))
			return null;
		try {
			ProtoBytesList blis = ProtoBytesList.parseFrom(val);
			// When the bytes parse as a ProtoBytesList with no entries and Integer is wanted, the
			// same bytes are read again as a ProtoIntList.
			if (blis.list.length == 0 && type == Integer.class)
				return (List<T>) StreamDM.arrayToList(ProtoIntList.parseFrom(val).list);
			return StreamDM.streamDM(blis.list)
					.mapList(bs -> DMUtils.toClass(type, bs));
		} catch (Exception ex) {
			System.out.println("parseList = " + type + ", " + ex);
			return null;
		}
	}

	public static <T> T toClass(Class<T> type, byte[] val) {
		try {
			// The simple types are checked before the empty test, so empty input gives their
			// defaults, such as "", -1, false or the current time, instead of null.
			if (type == String.class)
				return (T) toStr(val);
			if (type == byte[].class) {
				return (T) val;
			}
			if (type == Integer.class)
				return (T) (Integer) toInt(val);
			if (type == Date.class)
				return (T) toDate(val);
			if (type == LocalDateTime.class)
				return (T) toLocalDate(val);
			if (type == Double.class)
				return (T) (Double) toDouble(val);
			if (type == Long.class)
				return (T) (Long) toLong(val);
			if (type == Boolean.class)
				return (T) (Boolean) toBool(val);
			if (isEmpty(val))
				return null;
			// Only direct subclasses of MessageNano are recognized; they need a public no-argument
			// constructor for the instance that is merged into.
			if (type.getSuperclass() == MessageNano.class) {
				return (T) MessageNano.mergeFrom((MessageNano) type.getConstructor().newInstance(), val);
			} else if (!Serializable.class.isAssignableFrom(type)) {
				return null;
			} else {
				try (ByteArrayInputStream bis = new ByteArrayInputStream(val)) {
					ObjectInputStream oin = new ObjectInputStream(bis);
					return (T) oin.readObject();
				} catch (Exception ex) {
					System.out.println("toClass = " + type + ", " + ex);
				}
				return null;
			}
		} catch (Exception ex) {
			System.out.println("toClass = " + type + ", " + ex);
			return null;
		}
	}

	public static boolean isTrue(Object val) {
		// True for 1, "1", Double 1.0 (rendered as "1"), "1.0", and "true" in any case.
		return is1(val) || "1.0".equals(val) || "true".equalsIgnoreCase(assertNull(val));
	}

	public static <T, V> Map.Entry<T, V> entry(T k, V v) {
		return Map.entry(k, v);
	}

	public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	public static boolean isEmpty(byte[] bytes) {
		return bytes == null || bytes.length == 0;
	}

	public static boolean isEmpty(Collection<?> st) {
		return st == null || st.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> mp) {
		return mp == null || mp.isEmpty();
	}

	public static <T> boolean isEmpty(T[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(int[] array) {
		return array == null || array.length == 0;
	}


	public static boolean isNotEmpty(CharSequence cs) {
		return !isEmpty(cs);
	}

	public static boolean isNotEmpty(Collection<?> st) {
		return !isEmpty(st);
	}

	public static <T> boolean isNotEmpty(T[] array) {
		return !isEmpty(array);
	}

	public static boolean isNotEmpty(int[] array) {
		return !isEmpty(array);
	}


	public static String lower(String val) {
		// The argument must not be null, or this throws; checkContains relies on the same for both
		// of its arguments.
		return val.toLowerCase();
	}

	public static String upper(String val) {
		return val.toUpperCase();
	}


	public static String wrapAngle(Object val) {
		return "<" + val + ">";
	}

	public static String wrapRnd(Object val) {
		return "(" + val + ")";
	}

	public static boolean wrapped(String val, String start, String end) {
		// Empty or null text never counts as wrapped, even when start and end are empty.
		return isNotEmpty(val) && val.startsWith(start) && val.endsWith(end);
	}


	public static boolean emptyObject(Object obj) {
		return obj == null || obj.toString().isEmpty();
	}

	public static String assertNull(Object val) {
		if (val instanceof Object[]) {
			// Arrays are rendered element by element and joined with ", ", recursing into nested
			// arrays.
			return StreamDM.streamDM((Object[]) val).map(DMUtils::assertNull).join(", ");
		} else if (val instanceof Double && val.toString().endsWith(".0")) {
			return val.toString().substring(0, val.toString().length() - 2);
		}
		return val == null ? "" : val.toString();
	}

	public static String assertNull(Object val, String def) {
		return val == null ? def : val.toString();
	}

	public static <T> List<T> assertNullList(List<T> lst) {
		return lst == null ? new ArrayList<>() : lst;
	}

	public static long lastLong(Object[] array) {
		if (isEmpty(array))
			return -1L;
		// Only the last element is examined; Long and Integer are accepted and anything else gives
		// -1.
		if (array[array.length - 1] instanceof Long) {
			return ((Long) array[array.length - 1]);
		} else if (array[array.length - 1] instanceof Integer) {
			return (Integer) array[array.length - 1];
		} else {
			return -1;
		}
	}

	public static boolean is1(Object str) {
		return "1".equals(assertNull(str));
	}

	public static boolean is0(Object str) {
		return "0".equals(assertNull(str));
	}

	public static boolean checkContains(String field, String filter) {
		return lower(field).contains(lower(filter));
	}

	public static String urlEncode(String val) {
		try {
			return val == null ? "" : URLEncoder.encode(val, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			System.out.println("DMUtils.urlEncode: " + ex);
			return "";
		}
	}

	public static String toBase64Img(byte[] bytes) {
		// The prefix is always PNG, whatever the bytes actually contain.
		return isEmpty(bytes) ? "" : "data:image/png;base64," + toBase64(bytes);
	}

	public static String toBase64(byte[] bytes) {
		if (isEmpty(bytes))
			return "";
		try {
			return Base64.getEncoder().encodeToString(bytes);
		} catch (Exception ex) {
			return "";
		}
	}

	public static byte[] fromBase64(String str) {
		if (str == null)
			return null;
		try {
			return Base64.getDecoder().decode(str);
		} catch (Exception ex) {
			return null;
		}
	}

	public static String trimZeros(String number) {
		// String.format("%f") follows the default locale and may use a comma separator, so both
		// separators are trimmed; "1.500000" becomes "1.5" and "2.000000" becomes "2".
		if (number.contains("."))
			return number.replaceAll("\\.?0*$", "");
		if (number.contains(","))
			return number.replaceAll("\\,?0*$", "");
		return number;
	}

	public static String formatInt00(int ival) {
		if (ival >= 100)
			return assertNull(ival);
		// Pads to three digits: 7 gives "007", 42 gives "042", and 123 stays "123".
		return ival < 10 ? "00" + ival : "0" + ival;
	}

	public static String md5Base64(byte[] data) {
		try {
			return toBase64(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception ex) {
			return "";
		}
	}

	public static byte[] md5Pwd(String data) {
		// UTF-16LE encodes each character as two bytes, so the digest differs from one over UTF-8
		// for the same text.
		return md5(data, "UTF-16LE");
	}

	public static byte[] md5(String data, String charset) {
		// Empty or null text gives an empty array, while an unsupported charset name gives null.
		if (isEmpty(data))
			return new byte[0];
		try {
			return MessageDigest.getInstance("MD5").digest(data.getBytes(charset));
		} catch (Exception ex) {
			return null;
		}
	}


	public static boolean checkRight(long rights, long rightFlag) {
		// A negative rights value grants every flag; otherwise every bit of the flag must be set,
		// e.g. rights 6 passes flag 4 but fails flag 5.
		return rights < 0 || (rights & rightFlag) == rightFlag;
	}


	public static void thread(Runnable cmd) {
		class WorkThread extends Thread {
			@Override
			public void run() {
				// Exceptions are printed instead of reaching the thread's uncaught handler; Errors
				// still propagate.
				try {
					cmd.run();
				} catch (Exception ex) {
					System.out.println("thread: " + ex);
				}
			}
		}

		new WorkThread().start();
	}

	public static void replaceSb(StringBuilder sb, String pattern, String val) {
		if (pattern.equals(val))
			return;
		// Each search resumes after the inserted text, so a replacement that contains the pattern
		// is never rescanned.
		for (int idx = sb.indexOf(pattern); idx != -1; idx = sb.indexOf(pattern, idx + val.length())) {
			sb.replace(idx, idx + pattern.length(), val);
		}
	}

}
