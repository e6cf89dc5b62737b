/*
 * Stand-in for the MQ client class MQMessage (the MQ client library cannot run here): an MQ
 * message descriptor (MQMD) and body as the project reads and writes them; the stand-in MQQueue
 * carries it to and from the ActiveMQ broker.
 */
package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

/**
 * An MQ message: the MQMD fields as public fields and a body buffer with a cursor. Writes go in
 * at the cursor and move it; reads start at the cursor and move it. After a get the cursor is
 * at 0; a put sends the whole body wherever the cursor is.
 * <p>
 * Text is read and written in the message's characterSet: 819 is ISO-8859-1, 1208 UTF-8, 0
 * the queue manager's, which for the stand-in is UTF-8 (a put records it as 1208); any other
 * CCSID n is looked up as the Java charset "Cp"+n or "IBM"+n.
 */
public class MQMessage
{
  public byte[] messageId = new byte[24];
  public byte[] correlationId = new byte[24];
  public byte[] accountingToken = new byte[32];
  public byte[] groupId = new byte[24];

  public String format = "        ";
  public int    priority = -1;
  public int    expiry = -1;
  public int    persistence = 2;
  public int    messageType = 8;
  public int    encoding = 273;
  public int    characterSet = 0;
  public int    report = 0;
  public int    feedback = 0;
  public int    backoutCount = 0;
  public int    putApplicationType = 0;
  public int    messageSequenceNumber = 1;
  public int    offset = 0;
  public int    messageFlags = 0;
  public int    originalLength = -1;

  public String replyToQueueName = "";
  public String replyToQueueManagerName = "";
  public String userId = "";
  public String applicationIdData = "";
  public String putApplicationName = "";
  public String applicationOriginData = "";

  public GregorianCalendar putDateTime = null;

  private byte[] m_data = new byte[0];
  private int    m_length;
  private int    m_cursor;

  public MQMessage()
  {
  }

  /** The length of the body in bytes. */
  public int getMessageLength()
  {
    return m_length;
  }

  /** The number of body bytes not yet read (from the cursor to the end). */
  public int getDataLength()
  {
    return m_length - m_cursor;
  }

  /**
   * Reads b.length bytes at the cursor; EOFException, reading nothing, if fewer are left.
   */
  public void readFully(byte[] b) throws IOException
  {
    if (b.length > getDataLength())
      throw new EOFException("MQMessage: " + b.length + " bytes asked, " + getDataLength() +
                             " left");
    System.arraycopy(m_data, m_cursor, b, 0, b.length);
    m_cursor += b.length;
  }

  /**
   * Reads nChars characters at the cursor, decoded in the message's characterSet. If the data
   * left holds fewer characters, EOFException is thrown and nothing is read. A character that
   * needs two Java chars is never split: it may make the string one char longer.
   */
  public String readString(int nChars) throws IOException
  {
    Charset charset = charset(characterSet);
    ByteBuffer in = ByteBuffer.wrap(m_data, m_cursor, m_length - m_cursor);
    CharBuffer out = CharBuffer.allocate(nChars);
    CoderResult result = decoder(charset).decode(in, out, true);
    if (result.isOverflow() && out.position() < nChars)
    {
      in = ByteBuffer.wrap(m_data, m_cursor, m_length - m_cursor);
      out = CharBuffer.allocate(nChars + 1);
      decoder(charset).decode(in, out, true);
    }
    else if (out.position() < nChars)
      throw new EOFException("MQMessage: " + nChars + " characters asked, " + out.position() +
                             " left");
    m_cursor = in.position();
    out.flip();
    return out.toString();
  }

  /** Writes b at the cursor. */
  public void write(byte[] b) throws IOException
  {
    int end = m_cursor + b.length;
    if (end > m_data.length)
    {
      byte[] data = new byte[Math.max(end, 2 * m_data.length)];
      System.arraycopy(m_data, 0, data, 0, m_length);
      m_data = data;
    }
    System.arraycopy(b, 0, m_data, m_cursor, b.length);
    m_cursor = end;
    if (end > m_length)
      m_length = end;
  }

  /** Writes s at the cursor, encoded in the message's characterSet. */
  public void writeString(String s) throws IOException
  {
    write(s.getBytes(charset(characterSet)));
  }

  /** The whole body. */
  byte[] getBody()
  {
    byte[] body = new byte[m_length];
    System.arraycopy(m_data, 0, body, 0, m_length);
    return body;
  }

  /** Replaces the body and puts the cursor at 0. */
  void setBody(byte[] body)
  {
    m_data = body;
    m_length = body.length;
    m_cursor = 0;
  }

  private static CharsetDecoder decoder(Charset charset)
  {
    return charset.newDecoder()
                  .onMalformedInput(CodingErrorAction.REPLACE)
                  .onUnmappableCharacter(CodingErrorAction.REPLACE);
  }

  /**
   * The Java charset of a CCSID (0 is the stand-in queue manager's, UTF-8).
   */
  static Charset charset(int ccsid) throws UnsupportedEncodingException
  {
    if (ccsid == 0 || ccsid == 1208)
      return StandardCharsets.UTF_8;
    if (ccsid == 819)
      return StandardCharsets.ISO_8859_1;
    String[] names = { "Cp" + ccsid, "IBM" + ccsid };
    for (int i = 0; i < names.length; i++)
    {
      try
      {
        return Charset.forName(names[i]);
      }
      catch (IllegalArgumentException e)
      {
        // try the next name
      }
    }
    throw new UnsupportedEncodingException("no Java charset for CCSID " + ccsid);
  }
}
