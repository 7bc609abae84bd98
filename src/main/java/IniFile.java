/*
 * Loads an ini file into an ordered map of groups, each mapping keys to values, lets callers read
 * and set pairs, and writes the whole map back to the same file name. readFromDisk adds the pairs
 * it reads to whatever is already in memory and does not clear it first. writeToDisk replaces the
 * file with the version comment followed by every group and its pairs. Both wrap any IOException
 * in an IniFileException that carries the exception's text.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * A plain ini file: "[group]" lines, each followed by its "key=value" lines. The version string is
 * written as a ";" comment on the first line, and comment lines are skipped when read. Groups keep
 * the order they were read or added in.
 */
public class IniFile
{
   private String fileName,
                  versionString;
   /**
    * Group name to its key/value pairs. Insertion order decides the written order, and putting an
    * existing key again keeps its first position.
    */
   private LinkedHashMap<String, LinkedHashMap<String, String>> groups =
      new LinkedHashMap<String, LinkedHashMap<String, String>>();
   
   public IniFile(String fileName, String versionString)
   {
      this.fileName = fileName;
      this.versionString = versionString;
   }
   
   void readFromDisk() throws IniFileException
   {
      String group = null,
             line;
      int j;
      
      try
      {
         BufferedReader input = new BufferedReader(new FileReader(fileName));
         while((line = input.readLine()) != null)
         {
            line = line.trim();
            
            // skip blank and comment lines
            if(line.length() == 0 || line.startsWith(";"))
               continue;
            
            // A "[name]" line makes name the current group ("[]" gives an empty name). A pair is
            // split at its first '=', so "a=b=c" gives key "a" and value "b=c". Pairs seen before
            // any group header, and lines with no '=', are dropped.
            if(line.startsWith("[") && line.endsWith("]"))
               group = line.substring(1, line.length() - 1);
            else if(group != null && (j = line.indexOf('=')) != -1)
               addPair(group, line.substring(0, j).trim(), line.substring(j + 1).trim());
         }
         input.close();
      }
      catch(IOException excpt)
      {
         throw new IniFileException(excpt.toString());
      }
   }
   
   void writeToDisk() throws IniFileException
   {
      try
      {
         BufferedWriter output = new BufferedWriter(new FileWriter(fileName));
         // The version goes on the first line as a ";" comment, so readFromDisk skips it when the
         // file is read back.
         output.write(new StringBuffer("; ").append(versionString).toString());
         output.newLine();
         
         String grp[] = getGroups();
         for(int i=0; i<grp.length; i++)
         {
            output.write(new StringBuffer("[").append(grp[i]).append("]").toString());
            output.newLine();
            for(String key : groups.get(grp[i]).keySet())
            {
               output.write(new StringBuffer(key).append("=")
                                                 .append(groups.get(grp[i]).get(key))
                                                 .toString());
               output.newLine();
            }
         }
         output.close();
      }
      catch(IOException excpt)
      {
         throw new IniFileException(excpt.toString());
      }
   }
   
   // null when the group or key is not there
   String getValue(String group, String key)
   {
      LinkedHashMap<String, String> pairs = groups.get(group);
      return pairs == null ? null : pairs.get(key);
   }
   
   void addPair(String group, String key, String value)
   {
      if(!groups.containsKey(group))
         groups.put(group, new LinkedHashMap<String, String>());
      // A duplicate key overwrites the value already stored.
      groups.get(group).put(key, value);
   }
   
   void setValue(String group, String key, String value)
   {
      // This behaves the same as addPair and creates the group when it is missing.
      addPair(group, key, value);
   }
   
   String[] getGroups()
   {
      // This returns a new array in insertion order, and an empty array when there are no groups.
      return groups.keySet().toArray(new String [0]);
   }
}
