/*
 * Holds a Rendezvous message body as its subjects, certified-message values and an ordered list of
 * fields. Its size is the sum of the fields' own sizes, and a lookup by name scans the fields in
 * order.
 */
package oracle.mgw.common;

import java.util.ArrayList;

/**
 * The body of a Rendezvous message: send and reply subjects, the certified-message data and the
 * typed fields (MgwRvField) in their order.
 */
public class MgwRvBody implements MsgBody
{
  private String m_sendSubject;
  private String m_replySubject;
  /**
   * Boxed, so each certified-message value can be null.
   */
  private Double m_cmTimeLimit;
  private String m_cmSenderName;
  private Long m_cmSequenceNumber;
  /**
   * This untyped list must hold only MgwRvField elements, since the casts in findRvField and size
   * throw ClassCastException on anything else.
   */
  private ArrayList m_rvFields;

  public MgwRvBody(String sendSubject, String replySubject, Double cmTimeLimit,
                   String cmSenderName, Long cmSequenceNumber, ArrayList rvFields)
  {
    m_sendSubject = sendSubject;
    m_replySubject = replySubject;
    m_cmTimeLimit = cmTimeLimit;
    m_cmSenderName = cmSenderName;
    m_cmSequenceNumber = cmSequenceNumber;
    // The list is kept by reference, not copied, so later changes to it show in this body.
    m_rvFields = rvFields;
  }

  public String getSendSubject()
  {
    return(m_sendSubject);
  }

  public String getReplySubject()
  {
    return(m_replySubject);
  }

  public Double getCmTimeLimit()
  {
    return(m_cmTimeLimit);
  }

  public String getCmSenderName()
  {
    return(m_cmSenderName);
  }

  public Long getCmSequenceNumber()
  {
    return(m_cmSequenceNumber);
  }

  // the fields, MgwRvField elements
  public ArrayList getRvFields()
  {
    return(m_rvFields);
  }

  // the first field of that name, or null
  public MgwRvField findRvField(String name)
  {
    // A null list or a null name finds nothing rather than throwing.
    if (null != m_rvFields && null != name)
    {
      for (int i = 0; i < m_rvFields.size(); i++)
      {
        MgwRvField field = (MgwRvField)m_rvFields.get(i);
        // Calling equals on the name skips fields whose name is null without error; with duplicate
        // names the earliest field wins.
        if (name.equals(field.getName()))
          return(field);
      }
    }
    return(null);
  }

  public int size()
  {
    // Only the fields count: subjects and certified-message values add nothing, so a null or empty
    // list gives 0.
    int size = 0;
    if (null != m_rvFields)
    {
      for (int i = 0; i < m_rvFields.size(); i++)
        size += ((MgwRvField)m_rvFields.get(i)).size();
    }
    return(size);
  }
}
