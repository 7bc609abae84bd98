/**
 * Thrown by IniFile when its file can't be read or written.
 */
public class IniFileException extends Exception
{
   /**
    * IniFile passes the IOException's toString(), so the message starts with that exception's
    * class name.
    */
   public IniFileException(String message)
   {
      super(message);
   }
}
