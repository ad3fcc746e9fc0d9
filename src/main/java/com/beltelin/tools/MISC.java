package com.beltelin.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 *  --------------------------------------------------------------------
 *              MISC -- Miscellaneous functions.
 *  --------------------------------------------------------------------
 */

public class MISC {

  /**
   * 
   *      Copy an input stream to an output stream.
   */

  public static void CopyStream(InputStream is, OutputStream os) throws Exception {
    byte[] buf = new byte[4096];
    int n = 0;
    while ((n = is.read(buf)) > 0) {
      os.write(buf, 0, n);
      os.flush();
    }
  }

  /*
   *  --------------------------------------------------------------------
   *              G E T    I N T E R P R E T E R    L I N E
   *  --------------------------------------------------------------------
   */

  /**
   * 
   *      Try to extract the #! CGI's run as.
   */

  public static String GetInterpreter(String script_name) throws Exception {
    BufferedReader br = new BufferedReader(new FileReader(script_name));
    String magic_line = br.readLine();
    br.close();

    if (magic_line != null && magic_line.startsWith("#!"))
      return magic_line.substring(2);

    return null;
  }

  /**
   * 
   *      Convert a hashtable to an array.
   */

  public static String[] HtoArray(Hashtable _table) {
    String[] arr = new String[_table.size()];
    int i = 0;

    Enumeration enu = _table.keys();
    while (enu.hasMoreElements()) {
      String key = (String) enu.nextElement();
      arr[i] = key + "=" + _table.get(key);
      i++;
    }

    return arr;
  }

  /**
   * 
   *      Normalize a directory path to put a slash on the end.
   */

  public static String NormalizedDir(String dir) {
    dir = NormalizePath(dir);
    dir = dir.substring(0, dir.lastIndexOf("/") + 1);

    return dir;
  }

  /**
   * 
   *      Normalize paths.
   */

  public static String NormalizePath(String path) {

    path = (new File(path)).getAbsolutePath();
    path = path.replace('\\', '/');
    if (path.charAt(1) == ':')
      path = path.substring(2);
    return path;
  }

  /**
   * 
   *      Slurp an input stream.
   */

  public static String ReadStream(InputStream is) throws Exception {
    String line;

    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    StringBuffer sb = new StringBuffer("");
    while ((line = br.readLine()) != null)
      sb.append(line + "\n");
    return new String(sb);
  }

}
