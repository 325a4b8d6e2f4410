/*
 * A Stream that wraps another one and adds the shortcuts the project uses: list, set, map and
 * string results, first-match helpers and null-safe factories. Every intermediate operation
 * returns a StreamDM, so the shortcuts can follow filter, map or sorted in one chain. Like any
 * stream, one StreamDM supports a single terminal call.
 */
package datamaster.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Overrides pass each call to the wrapped stream. Those that return Stream wrap the result again.
 * mapToInt and the other primitive forms return the plain primitive stream, so the shortcuts stop
 * being available after them.
 */
public class StreamDM<T> implements Stream<T> {

	/**
	 * Once a terminal call runs, any further use of this StreamDM throws IllegalStateException, as
	 * with any Stream.
	 */
	private final Stream<T> stream;

	public StreamDM(Stream<T> stream) {
		this.stream = stream;
	}

	/**
	 * The factories take null as an empty source.
	 */
	public static <T> StreamDM<T> streamDM(T[] data) {
		return new StreamDM<>(data == null ? Stream.empty() : Arrays.stream(data));
	}

	public static <T> StreamDM<T> streamDM(Collection<T> data) {
		// A sequential stream over the collection, in its iteration order.
		return new StreamDM<>(data == null ? Stream.empty() : data.stream());
	}

	public static <T> StreamDM<T> streamDM(Spliterator<T> data) {
		// false makes the stream sequential.
		return new StreamDM<>(data == null ? Stream.empty() : StreamSupport.stream(data, false));
	}

	public static StreamDM<Integer> streamDM(int[] data) {
		// Boxing to Integer lets an int array feed a StreamDM.
		return new StreamDM<>(data == null ? Stream.empty() : Arrays.stream(data).boxed());
	}

	/**
	 * from inclusive, to exclusive.
	 */
	public static StreamDM<Integer> intRange(int from, int to) {
		return new StreamDM<>(IntStream.range(from, to).boxed());
	}

	/**
	 * Same half-open range as intRange above, without building a stream; nothing runs when from >=
	 * to.
	 */
	public static void intRange(int from, int to, Consumer<Integer> action) {
		for (int i = from; i < to; i++) {
			action.accept(i);
		}
	}

	/**
	 * A null array runs nothing, and null elements are passed to the action as they are.
	 */
	public static <T> void cycleDM(T[] data, Consumer<? super T> action) {
		if (data != null) {
			for (T val : data) {
				action.accept(val);
			}
		}
	}

	/**
	 * The list can be added to.
	 */
	public static <T> List<T> arrayToList(T[] data) {
		// Arrays.asList is fixed-size, so it is copied into an ArrayList; a null array gives an
		// empty list.
		return data == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data));
	}

	public static List<Integer> arrayToList(int[] data) {
		// A null array gives an empty ArrayList through the null-safe streamDM.
		return streamDM(data).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Unlike List.of, this list accepts null and can be changed afterwards.
	 */
	public static <T> List<T> singleList(T val) {
		List<T> res = new ArrayList<>();
		res.add(val);
		return res;
	}

	public static <T> List<T> listDM(T[] data) {
		return arrayToList(data);
	}

	public <R> List<R> mapList(Function<? super T, ? extends R> mapper) {
		// Collectors.toList makes no promise that the list can be changed, unlike arrayToList.
		return stream.map(mapper).collect(Collectors.toList());
	}

	public <R> Set<R> mapSet(Function<? super T, ? extends R> mapper) {
		// Values that map to equal results collapse into one entry.
		return stream.map(mapper).collect(Collectors.toSet());
	}

	public String join(String delimiter) {
		// String.valueOf writes null elements as "null", and an empty stream gives "".
		return stream.map(String::valueOf).collect(Collectors.joining(delimiter));
	}

	public void withAll(Predicate<? super T> predicate, Consumer<? super T> action) {
		stream.filter(predicate).forEach(action);
	}

	public void withFirst(Predicate<? super T> predicate, Consumer<? super T> action) {
		// Only the first match gets the action, and nothing runs when there is none; findFirst
		// throws NullPointerException when that first match is null.
		stream.filter(predicate).findFirst().ifPresent(action);
	}

	public StreamDM<T> nonNull() {
		// Going through filter keeps the result typed as StreamDM.
		return filter(Objects::nonNull);
	}

	public T filterFirst(Predicate<? super T> predicate) {
		return filterFirst(predicate, null);
	}

	public T filterFirst(Predicate<? super T> predicate, T def) {
		// def comes back when nothing matches, and the one-argument form passes null; a null first
		// match makes findFirst throw.
		return stream.filter(predicate).findFirst().orElse(def);
	}

	public List<T> filterList(Predicate<? super T> predicate) {
		return stream.filter(predicate).collect(Collectors.toList());
	}

	/**
	 * For a stream of numbers: the first one that matches, or -1.
	 */
	public int filterFirstInt(Predicate<? super T> predicate) {
		// Elements must be Number, and intValue truncates, so a match of 2.7 gives 2.
		return stream.filter(predicate).findFirst().map(val -> ((Number) val).intValue()).orElse(-1);
	}

	public <K, V> Map<K, V> toMap(Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends V> valueMapper) {
		// Collectors.toMap throws IllegalStateException on duplicate keys and NullPointerException
		// on null values.
		return stream.collect(Collectors.toMap(keyMapper, valueMapper));
	}

	public <U extends Comparable<? super U>> StreamDM<T> sorted(Function<? super T, ? extends U> keyExtractor) {
		// Sorts by the natural order of the extracted key, for example sorted(String::length) puts
		// shorter strings first.
		return sorted(Comparator.comparing(keyExtractor));
	}

	public List<T> sortedList() {
		// Elements must be Comparable, otherwise ClassCastException is thrown when collect runs.
		return sorted().collect(Collectors.toList());
	}

	@Override
	public StreamDM<T> filter(Predicate<? super T> predicate) {
		// Each intermediate call wraps the new stream, so a chain keeps its StreamDM type.
		return new StreamDM<>(stream.filter(predicate));
	}

	@Override
	public <R> StreamDM<R> map(Function<? super T, ? extends R> mapper) {
		return new StreamDM<>(stream.map(mapper));
	}

	@Override
	public IntStream mapToInt(ToIntFunction<? super T> mapper) {
		// Primitive results are not wrapped, so the chain leaves StreamDM here.
		return stream.mapToInt(mapper);
	}

	@Override
	public LongStream mapToLong(ToLongFunction<? super T> mapper) {
		return stream.mapToLong(mapper);
	}

	@Override
	public DoubleStream mapToDouble(ToDoubleFunction<? super T> mapper) {
		return stream.mapToDouble(mapper);
	}

	@Override
	public <R> StreamDM<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper) {
		return new StreamDM<>(stream.flatMap(mapper));
	}

	@Override
	public IntStream flatMapToInt(Function<? super T, ? extends IntStream> mapper) {
		return stream.flatMapToInt(mapper);
	}

	@Override
	public LongStream flatMapToLong(Function<? super T, ? extends LongStream> mapper) {
		return stream.flatMapToLong(mapper);
	}

	@Override
	public DoubleStream flatMapToDouble(Function<? super T, ? extends DoubleStream> mapper) {
		return stream.flatMapToDouble(mapper);
	}

	@Override
	public StreamDM<T> distinct() {
		return new StreamDM<>(stream.distinct());
	}

	@Override
	public StreamDM<T> sorted() {
		return new StreamDM<>(stream.sorted());
	}

	@Override
	public StreamDM<T> sorted(Comparator<? super T> comparator) {
		return new StreamDM<>(stream.sorted(comparator));
	}

	@Override
	public StreamDM<T> peek(Consumer<? super T> action) {
		return new StreamDM<>(stream.peek(action));
	}

	@Override
	public StreamDM<T> limit(long maxSize) {
		return new StreamDM<>(stream.limit(maxSize));
	}

	@Override
	public StreamDM<T> skip(long n) {
		return new StreamDM<>(stream.skip(n));
	}

	@Override
	public void forEach(Consumer<? super T> action) {
		// Terminal calls run the pipeline and use up the wrapped stream.
		stream.forEach(action);
	}

	@Override
	public void forEachOrdered(Consumer<? super T> action) {
		stream.forEachOrdered(action);
	}

	@Override
	public Object[] toArray() {
		return stream.toArray();
	}

	@Override
	public <A> A[] toArray(IntFunction<A[]> generator) {
		return stream.toArray(generator);
	}

	@Override
	public T reduce(T identity, BinaryOperator<T> accumulator) {
		return stream.reduce(identity, accumulator);
	}

	@Override
	public Optional<T> reduce(BinaryOperator<T> accumulator) {
		return stream.reduce(accumulator);
	}

	@Override
	public <U> U reduce(U identity, BiFunction<U, ? super T, U> accumulator, BinaryOperator<U> combiner) {
		return stream.reduce(identity, accumulator, combiner);
	}

	@Override
	public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super T> accumulator, BiConsumer<R, R> combiner) {
		return stream.collect(supplier, accumulator, combiner);
	}

	@Override
	public <R, A> R collect(Collector<? super T, A, R> collector) {
		return stream.collect(collector);
	}

	@Override
	public Optional<T> min(Comparator<? super T> comparator) {
		return stream.min(comparator);
	}

	@Override
	public Optional<T> max(Comparator<? super T> comparator) {
		return stream.max(comparator);
	}

	@Override
	public long count() {
		return stream.count();
	}

	@Override
	public boolean anyMatch(Predicate<? super T> predicate) {
		return stream.anyMatch(predicate);
	}

	@Override
	public boolean allMatch(Predicate<? super T> predicate) {
		return stream.allMatch(predicate);
	}

	@Override
	public boolean noneMatch(Predicate<? super T> predicate) {
		return stream.noneMatch(predicate);
	}

	@Override
	public Optional<T> findFirst() {
		return stream.findFirst();
	}

	@Override
	public Optional<T> findAny() {
		return stream.findAny();
	}

	@Override
	public Iterator<T> iterator() {
		// Getting the iterator is also a terminal step that uses up the stream.
		return stream.iterator();
	}

	@Override
	public Spliterator<T> spliterator() {
		return stream.spliterator();
	}

	@Override
	public boolean isParallel() {
		return stream.isParallel();
	}

	@Override
	public StreamDM<T> sequential() {
		return new StreamDM<>(stream.sequential());
	}

	@Override
	public StreamDM<T> parallel() {
		return new StreamDM<>(stream.parallel());
	}

	@Override
	public StreamDM<T> unordered() {
		return new StreamDM<>(stream.unordered());
	}

	@Override
	public StreamDM<T> onClose(Runnable closeHandler) {
		// The handler runs when the returned wrapper is closed, because close passes down to the
		// same pipeline.
		return new StreamDM<>(stream.onClose(closeHandler));
	}

	@Override
	public void close() {
		// Closing runs every onClose handler registered anywhere on this pipeline.
		stream.close();
	}
}
