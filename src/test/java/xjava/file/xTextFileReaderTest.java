/*
 * Checks readDataF on a small table written to a temporary directory and on a file that does not
 * exist.
 */
package xjava.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xTextFileReaderTest {

 @Test
 void readsATableAndGivesNullForAMissingFile(@TempDir Path dir) throws IOException {
  Path table = dir.resolve("table.txt");
  // The empty line is skipped and tabs and extra spaces are split away, so -3 and 4e1, that is 40,
  // form the second row.
  Files.writeString(table, "1.5 2\n\n  -3\t4e1  \n");
  assertArrayEquals(new float[][] { {1.5f, 2}, {-3, 40} }, xTextFileReader.readDataF(table.toString()));
  assertNull(xTextFileReader.readDataF(dir.resolve("missing.txt").toString()));
 }
}
