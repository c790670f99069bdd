package xjava.printf;

import java.util.Locale;

/**
 * printf-style formatting, e.g. sprintf("%8d:  %10f\n", new xParam().put(i).put(x)).
 */
public class xFormat {

 /** formats the params into the format (conversions as in C's printf, '.' as decimal point) */
 public static String sprintf(String format, xParam params) {
  return String.format(Locale.ROOT, format, params.values.toArray());
 }
}
