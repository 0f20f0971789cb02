package com.quabelix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Stand-in for the com.quabelix library: collection helpers. */
public final class CollectionUtils {

	/** A new mutable list of the converted elements */
	public static <T, R> List<R> convert(List<T> list, Function<T, R> function) {
		List<R> result = new ArrayList<>();
		for (T element : list) {
			result.add(function.apply(element));
		}
		return result;
	}
}
