package logging;

import android.util.Log;

import java.io.Writer;

/**
 * Writer streaming output to Android logcat with a fixed tag.
 */
public class LogWriter extends Writer implements AutoCloseable {

  
  private final String tag;
  /**
   * Buffer to store output data until the next newline.
   */
  
  private StringBuilder buffer = new StringBuilder(128); 

  
  public LogWriter(final String tag) {
   this.tag = tag; 
  }

  
  /**
   * Logs the pending text at debug level under the fixed tag, then empties the buffer; an empty
   * buffer logs nothing, so blank lines are dropped.
   */
  private void flushLine() {
    if (buffer.length() > 0) {
      Log.d(tag, buffer.toString());
      buffer.delete(0, buffer.length());
    }
  }


  
  @Override
  public void close() {
    flushLine();
  }


  
  @Override
  public void flush() {
    flushLine();
  }

  
  @Override
  public void write(char[] cbuf, int off, int len) {
    for (int i = 0; i < len; i++) {
      char ch = cbuf[off + i];
      // Newlines are never stored; each one ends the current log entry.
      if (ch == '\n') {
        flushLine();
      } else {
        buffer.append(ch);
      }
    }
  }
}
