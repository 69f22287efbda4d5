/*
 * Generic predicate: filter takes one value of type T and returns a boolean.
 */
package galdevio.filter;

/**
 * 通用的过滤器
 */
public interface IFilter<T> {

	boolean filter(T t);
	
}
