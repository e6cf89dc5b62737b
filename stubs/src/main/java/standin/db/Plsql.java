/*
 * Stand-in machinery for the database client libraries (oracle.jdbc and friends) over
 * PostgreSQL: the registry of the PL/SQL blocks the stand-in database runs as Java procedures.
 */
package standin.db;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Maps each PL/SQL block or call the project sends to its Java body: by its text, or by the one
 * call that identifies it.
 * <p>
 * Texts are compared normalised: runs of white space become one space, leading and trailing
 * white space go, and everything outside single-quoted literals is upper case. So a handler is
 * registered with the text exactly as the project's source writes it, e.g.
 * <pre>
 * Plsql.register("BEGIN :1 := SYS.MGW_PROPERTY.CONSTRUCT()  \n; END;", call -&gt; ...);
 * </pre>
 * or with the name of the call that only its block makes, e.g.
 * <code>Plsql.registerCall("DBMS_PIPE.PURGE", ...)</code> for a block that contains
 * <code>DBMS_PIPE.PURGE(</code>. A block with no handler fails with error 6550 when it is
 * executed.
 */
public class Plsql
{
  /** handlers by normalised text */
  private static final Hashtable s_handlers = new Hashtable();
  /** handlers by the normalised name of the call that identifies their block */
  private static final Hashtable s_calls = new Hashtable();

  static
  {
    AdminProcedures.register();
    QueueProcedures.register();
  }

  /** Registers handler as the body of the block text (replacing any earlier one). */
  public static void register(String text, PlsqlHandler handler)
  {
    s_handlers.put(normalise(text), handler);
  }

  /** Registers handler as the body of the blocks that make the call name (name followed by "("). */
  public static void registerCall(String name, PlsqlHandler handler)
  {
    s_calls.put(normalise(name) + "(", handler);
  }

  /** Returns the handler of the block text, or null if there is none. */
  public static PlsqlHandler lookup(String text)
  {
    String block = normalise(text);
    PlsqlHandler handler = (PlsqlHandler) s_handlers.get(block);
    for (Iterator i = s_calls.keySet().iterator(); handler == null && i.hasNext(); )
    {
      String call = (String) i.next();
      if (block.contains(call))
        handler = (PlsqlHandler) s_calls.get(call);
    }
    return handler;
  }

  /**
   * Returns text normalised: white space runs outside literals collapsed to one space, trimmed,
   * upper case outside single-quoted literals.
   */
  public static String normalise(String text)
  {
    StringBuilder sb = new StringBuilder(text.length());
    boolean inLiteral = false;
    boolean space = false;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (!inLiteral && Character.isWhitespace(c))
      {
        space = true;
        continue;
      }
      if (space && sb.length() > 0)
        sb.append(' ');
      space = false;
      if (c == '\'')
        inLiteral = !inLiteral;
      sb.append(inLiteral || c == '\'' ? c : Character.toUpperCase(c));
    }
    return sb.toString();
  }
}
