/*
 * Holds one log entry (time, level, logger, class, method, thread, message and an optional
 * throwable) and renders it as a single timestamped text line for LogFileWriter. String setters
 * store values through TextUtil.encode and getters return them through TextUtil.decode, so the
 * fields hold the encoded form. Both the full constructor and setLevel keep the level non-null.
 */
package com.sollavik.focus.common.log;

import com.sollavik.focus.common.util.TextUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogRecord
  implements Serializable
{
  public static final long serialVersionUID = 1L;
  private Level level;
  private String className;
  private String methodName;
  private String logger;
  private String message;
  private String threadName;
  private long millis = 0L;
  private Throwable thrown;

  /**
   * Placeholders keep the text fields non-null; millis stays 0 (the epoch) and the level is OFF.
   */
  public LogRecord()
  {
    logger = "NoLoggerSpecified";
    level = Level.OFF;
    className = "NoClassSpecified";
    methodName = "NoMethodSpecified";
    threadName = "NoThreadSpecified";
    message = "NoMessageSpecified";
  }

  /**
   * Values given here are stored exactly as passed. Only the setters apply TextUtil.encode, while
   * the getters always decode.
   */
  public LogRecord(long millis, String logger, Level level, String className, String methodName, String threadName, String message)
  {
    if (level == null)
    {
      throw new NullPointerException();
    }

    this.millis = millis;
    this.level = level;
    this.logger = logger;
    this.className = className;
    this.methodName = methodName;
    this.threadName = threadName;
    this.message = message;
  }

  public Level getLevel()
  {
    return level;
  }

  public void setLevel(Level level)
  {
    if (level == null)
    {
      throw new NullPointerException();
    }
    this.level = level;
  }

  public String getClassName()
  {
    return TextUtil.decode(this.className);
  }

  public void setClassName(String className)
  {
    this.className = TextUtil.encode(className);
  }

  public String getMethodName()
  {
    return TextUtil.decode(this.methodName);
  }

  public void setMethodName(String methodName)
  {
    this.methodName = TextUtil.encode(methodName);
  }

  public String getMessage()
  {
    return TextUtil.decode(this.message);
  }

  public void setMessage(String message)
  {
    this.message = TextUtil.encode(message);
  }

  public String getThreadName()
  {
    return TextUtil.decode(this.threadName);
  }

  public void setThreadName(String threadName)
  {
    this.threadName = TextUtil.encode(threadName);
  }

  public long getMillis()
  {
    return millis;
  }

  public void setMillis(long millis)
  {
    this.millis = millis;
  }

  public void setLogger(String logger)
  {
    this.logger = TextUtil.encode(logger);
  }

  public String getLogger()
  {
    return TextUtil.decode(this.logger);
  }

  public Throwable getThrown()
  {
    return thrown;
  }

  public void setThrown(Throwable thrown)
  {
    this.thrown = thrown;
  }

  /**
   * Package-private entry point used by LogFileWriter.write; it returns the plain one-line form.
   */
  String outputRecord()
  {
    String output = outputRecordPlain();
    return output;
  }

  /**
   * Reads the stored message field directly, so a message set through setMessage appears in its
   * encoded form, and a null message throws at message.length(). Only the time and message are
   * written; the level, thread and throwable are left out.
   */
  private String outputRecordPlain()
  {
    // The extra 32 chars cover the timestamp prefix plus CRLF. The pattern yields 10 date chars, a
    // space, 12 time chars and a space, 24 in all, then 2 for CRLF.
    StringBuilder record = new StringBuilder(message.length() + 32);
    // A new formatter per call means no SimpleDateFormat instance is shared between threads, which
    // that class does not support. It formats in the JVM default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
    record.append(sdf.format(new Date(millis)));
    record.append(message);
    record.append("\r\n");
    return record.toString();
  }

  @SuppressWarnings("unused")
  private String outputRecordXML()
  {
    StringBuilder record = new StringBuilder(2048);
    record.append("  <record>");
    record.append("\r\n");
    record.append("    <date>");
    record.append(new Date(millis));
    record.append("</date>");
    record.append("\r\n");
    record.append("    <millis>");
    record.append(millis);
    record.append("</millis>");
    record.append("\r\n");
    record.append("    <logger>");
    record.append(logger);
    record.append("</logger>");
    record.append("\r\n");
    record.append("    <level>");
    record.append(level.getName());
    record.append("</level>");
    record.append("\r\n");
    record.append("    <class>");
    record.append(className);
    record.append("</class>");
    record.append("\r\n");
    record.append("    <method>");
    record.append(methodName);
    record.append("</method>");
    record.append("\r\n");
    record.append("    <thread>");
    record.append(threadName);
    record.append("</thread>");
    record.append("\r\n");
    record.append("    <message>");
    record.append(message);
    record.append("</message>");
    record.append("\r\n");
    record.append("  </record>");
    record.append("\r\n");
    return record.toString();
  }
}
