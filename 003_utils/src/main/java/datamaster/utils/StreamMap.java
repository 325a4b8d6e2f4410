/*
 * Wraps a stream of map entries so callers can filter, map and consume them with lambdas that take
 * the key and value separately. The filter methods replace the inner stream and return this, so
 * calls can be chained. Each terminal method consumes that stream, so one StreamMap supports only
 * a single terminal call.
 */
package datamaster.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StreamMap<K, V> {

	private Stream<Entry<K, V>> stream;

	public static <K, V> StreamMap<K, V> streamMap(Map<K, V> data) {
		// A null map is replaced with an empty one, so every later call sees an empty stream
		// instead of failing.
		return new StreamMap<>(data == null ? new HashMap<K, V>().entrySet() : data.entrySet());
	}
	
	private StreamMap(Collection<Entry<K, V>> data) {
		stream = data.stream();
	}
	
	public StreamMap<K, V> filterKey(Function<K, Boolean> keyFun) {
		stream = stream.filter(entry -> keyFun.apply(entry.getKey()));
		return this;
	}

	public StreamMap<K, V> filterVal(Function<V, Boolean> valFun) {
		stream = stream.filter(entry -> valFun.apply(entry.getValue()));
		return this;
	}

	public StreamMap<K, V> filter(BiFunction<K, V, Boolean> valFun) {
		stream = stream.filter(entry -> valFun.apply(entry.getKey(), entry.getValue()));
		return this;
	}

	public void forEach(BiConsumer<K, V> action) {
		stream.forEach(entry -> action.accept(entry.getKey(), entry.getValue()));
	}

	/**
	 * Collectors.toMap throws IllegalStateException when two entries map to the same key. It also
	 * fails when valueFun returns null.
	 */
	public <K1, V1> Map<K1, V1> toMap(Function<K, K1> keyFun, Function<V, V1> valueFun) {
		return stream.collect(Collectors.toMap(
			entry -> keyFun.apply(entry.getKey()), entry -> valueFun.apply(entry.getValue())
	   ));
	}
	
	public <R> StreamDM<R> map(BiFunction<? super K, ? super V, ? extends R> mapper) {
		return new StreamDM<R>(stream.map(entry -> mapper.apply(entry.getKey(), entry.getValue())));
	} 

	public <R> List<R> mapList(BiFunction<? super K, ? super V, ? extends R> mapper) {
		return map(mapper).collect(Collectors.toList());
	} 

	/**
	 * Returns null instead of an Optional when no entry remains after filtering.
	 */
	public Entry<K, V> findFirst() {
		return stream.findFirst().orElse(null);
	}

	public boolean anyMatch(BiFunction<K, V, Boolean> fun) {
		return stream.anyMatch(entry -> fun.apply(entry.getKey(), entry.getValue()));
	}
	
	public long count() {
		return stream.count();
	}

}
