package xjava.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads numeric text tables.
 */
public class xTextFileReader {

 /**
  * Reads a text table: one row per non-empty line, numbers separated by white space.
  * @return values [rows][columns], or null when the file can't be read
 */
 public static float[][] readDataF(String fileName) {
  List<String> lines;
  try {
   lines = Files.readAllLines(Paths.get(fileName));
  } catch( IOException e ) {
   return null;
  }
  List<float[]> rows = new ArrayList<float[]>();
  for( String line : lines ) {
   line = line.trim();
   if( line.isEmpty() ) continue;
   String[] items = line.split("\\s+");
   float[] row = new float[items.length];
   for( int j = 0; j < items.length; j++ )
    row[j] = Float.parseFloat(items[j]);
   rows.add(row);
  }
  return rows.toArray(new float[rows.size()][]);
 }
}
