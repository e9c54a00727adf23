/*
 * Checked exception whose message is prefixed with its numeric code.
 */
package app.tools;

public class HOBException extends Exception
{
  public int code;
  
  public HOBException(int code, String msg)
  {
    super("APPEA"+code+": "+msg);
    this.code = code;
  }
}
