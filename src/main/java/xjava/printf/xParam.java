package xjava.printf;

import java.util.ArrayList;
import java.util.List;

/**
 * Argument list for {@link xFormat#sprintf(String, xParam)}, built by chained put(...) calls,
 * e.g. new xParam().put(i).put(x).
 */
public class xParam {

 /** the arguments in the order of the format's conversions */
 final List<Object> values = new ArrayList<Object>();

 /** appends one argument (int, float, double or String) */
 public xParam put(Object value) {
  values.add(value);
  return this;
 }
}
