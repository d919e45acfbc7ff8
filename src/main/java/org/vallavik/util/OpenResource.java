package org.vallavik.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class OpenResource {

  private static InputStream getStream(Class mainClass, String name) throws Exception {
    if(new File(name).exists())
      return new FileInputStream(name);
    
    // Not a file: strip off any path names and look up only the last part as a resource of mainClass.
    String tok = System.getProperty("file.separator");
    // The check is "> 0", so a name that starts with the separator is looked up unchanged, and
    // only the last token of a longer path is kept.
    if(name.indexOf(tok) > 0) {
      StringTokenizer st = new StringTokenizer(name, tok);
      while(st.hasMoreTokens())
        name = st.nextToken();
    }
        
    // Returns null when no such resource exists; openReader and openStream then give the caller
    // null.
    return mainClass.getResourceAsStream(name);
  }

  public static BufferedReader openReader(Class main, String name) {
    try {
      InputStream is = getStream(main, name);
      return new BufferedReader(new InputStreamReader(is));
    } catch(Throwable t) {
      System.out.println("org.vallavik.util.OpenResource - " + t.getMessage());
      System.out.println("openReader: can't open " + name);
      return null;
    }
  }

  public static BufferedInputStream openStream(Class main, String name) {
    try {
      InputStream is = getStream(main, name);
      if (is == null) throw new FileNotFoundException(name);
      return new BufferedInputStream(is);
    } catch(Throwable t) {
      System.out.println("org.vallavik.util.OpenResource - " + t.getMessage());
      System.out.println("openStream: can't open " + name);
      return null;
    }
  }
}
