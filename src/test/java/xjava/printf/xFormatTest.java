/*
 * Checks sprintf against hand-written results for integer, fixed-point, exponent and string
 * conversions.
 */
package xjava.printf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xFormatTest {

 @Test
 void formatsTheConversionsThatTheCodeUses() {
  // %10f gives six decimals padded to ten characters, so 1.5 becomes two spaces and 1.500000.
  assertEquals("      12:    1.500000\n", xFormat.sprintf("%8d:  %10f\n", new xParam().put(12).put(1.5f)));
  assertEquals("ID   3:   1    pp: (", xFormat.sprintf("ID%4d:%4d    pp: (", new xParam().put(3).put(1)));
  assertEquals("Iteration  7: LL =   -12.345600\n", xFormat.sprintf("Iteration %2d: LL = %12.6f\n", new xParam().put(7).put(-12.3456)));
  assertEquals("Weight =  0.250000 mue = a var = ", xFormat.sprintf("Weight = %9.6f mue = %s var = ", new xParam().put(0.25f).put("a")));
  // %12e gives six digits after the point and a two-digit exponent, so 1.234500e-03 fills exactly
  // 12 characters.
  assertEquals("1.234500e-03, ", xFormat.sprintf("%12e, ", new xParam().put(0.0012345f)));
 }
}
