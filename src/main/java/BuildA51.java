import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import org.netbeans.lib.cvsclient.commandLine.GetOpt;

/**
 * Reads a makefile whose lines name a parent followed by its dependants, and tracks their
 * modification times in an ini file. It runs "macro" on each .a51 parent that needs it,
 * concatenates the resulting .mpp files into one output file, then runs "a390" on that file. The
 * options are static and main sets them before construction.
 */
public class BuildA51
{
   private static final String versionString = "BuildA51, Beta Version 0.111";
   private static String buildString = "$Revision: 26 $",
                         dateString = "$Date: 11/16/00 9:56a $";
   private String makeFileName;
   private static String binaryFolder,
                         dependancyFileName,
                         outputFileName = "glob.a51";
   private static boolean buildAll,
                          allowDirectOverlap,
                          dashL,
                          dashD,
                          quietMode;
   private static String outputFormat;
   private static boolean verboseMode,
                          statMode;
   /**
    * Set by -B. Values above 16384 have no effect because build() caps the buffer at that size.
    */
   private static int outputBufferSize = 16384;   // 16K
   
   public BuildA51()
   {
      this("makefile");
   }
   
   public BuildA51(String makeFileName)
   {
      this.makeFileName = makeFileName;
      
      // if not explicitly specified, use current directory
      if(binaryFolder == null)
         binaryFolder = "";
   }
   
   void build()
   {
      MakeList list[] = new MakeList [100];
      String tempStr,
         currentDir = new StringBuffer
				                     (
						        new File(".").getAbsolutePath()
						     ).append (File.separatorChar)
						 .toString(); 
      
      int listPtr = 0;
      
      // use default dependancy file if necessary
      if (dependancyFileName == null)
      {
         // By default the ini file lives in the working directory, not beside the makefile.
         dependancyFileName = new StringBuffer(currentDir).append ("BuildA51.ini")
									  .toString();
      }
      
      // attempt to open previous dependancy file
      IniFile idFile = new IniFile(dependancyFileName, versionString);
      try
      {
         // With no readable ini file, idFile stays empty and every dependant is treated as new.
         idFile.readFromDisk();
      }
      catch(IniFileException excpt)
      {
         // file probably doesn't exist, no problem
      }
      
      // Create array of files that need to be built.
      
      try
      {
         // open make file for reading
         BufferedReader input = new BufferedReader(new FileReader(makeFileName));
         
         // read in each line
         while((tempStr = input.readLine()) != null)
         {
	    // get file name from first column
            String parent = getFileName(tempStr);
            
            if(verboseMode && parent != null)
               System.out.println
		(
		    new StringBuffer ("Dependancies for ")
							    .append (parent)
                                                            .append (":")
                                                            .toString()
                );  
            
	    if(parent != null)
            {
               // The entry is created before its dependants are scanned so they can set
               // isModified. listPtr only advances at the end, once the parent is recorded.
               if(listPtr == list.length)   // grow the list for long makefiles
                  list = Arrays.copyOf(list, listPtr * 2);
               list [listPtr] = new MakeList(parent);
            
               // get parent's dependancy files
               String dependant;
               int argPos = 1;
               // Column 0 is the parent and dependants start at column 1. The loop ends at the
               // first missing column.
               while((dependant = getFileName(tempStr, argPos++)) != null)
               {
                  // get previous modification value, if any
                  if(verboseMode)
                     System.out.print(dependant);
                  
                  // The ini file has one group per dependant path, holding "LastModified" as
                  // milliseconds in decimal text.
                  String lastModID = idFile.getValue(dependant, "LastModified");
                  if(lastModID == null)
                  {
                     // this is a new file
                     if(verboseMode)
                        System.out.println(" (new)");
                     
                     // record as must build file
                     list [listPtr].isModified = true;
                     
                     // add new lastModified value to dependancy file
                     // A new dependant is stored as 0, so every other parent that lists it is
                     // modified too. A whole build raises it to the file's time.
                     idFile.addPair
		           (
			       dependant,
			       "LastModified", 
			       "0"
			    );
                  }
                  else
                  {
                     // convert to long
                     long lastModTime = 0;
                     try
                     {
                        lastModTime = Long.parseLong(lastModID);
                     }
                     catch(Exception excpt)
                     {
                        System.out.println(excpt);
                        // lastModTime stays 0, so the dependant counts as modified
                     }
                     
                     File file = new File(dependant);
                     long lastModified;
                     
                     // make sure the file really exists
                     if(!file.exists())
                     {
                        if(verboseMode)
                           System.out.println();
                        
                        // abort build
                        input.close();
                        commitIniFile(idFile, false);
                        // The ini file is saved with the times it held, and no output file has been
                        // opened yet.
                        System.out.println
				       (new StringBuffer("Cannot find ")
					       .append(dependant).toString());
                        return;
                     }
                     // check for more recent date
                     else if((lastModified = file.lastModified()) > lastModTime)
                     {
                        // update main parent flag
                        list [listPtr].isModified = true;
                        
                        if(verboseMode)
                           System.out.println(" (modified)");
                     }
                     else
                     {
                        if(verboseMode)
                           System.out.println(" (current)");
                     }
                  }
               }
               
               // record parent in the build list
               if(parent.length() > 0)
               {
                  list [listPtr++].fileName = parent;
               }
            }
         }
         input.close();
      }
      catch(FileNotFoundException excpt)
      {
	System.out.println
		  (new StringBuffer("Could not find ")
					       .append(makeFileName)
					       .toString());
        return;
      }
      catch(IOException excpt)
      {
         System.out.println(excpt);
         return;
      }
      
      // Process dependancy list, concatenating the .mpp files
      // in the order given by the makefile
      
      // open up output file to hold the concatenated files
        BufferedOutputStream bfd;
	try
	{
	    // The output file is created in the working directory and truncated. The buffer size is
	    // capped at 16384 whatever -B says.
	    bfd = new BufferedOutputStream
		(     
		      new FileOutputStream
			   (
			      new StringBuffer(currentDir).append(outputFileName)
							  .toString()
			    ),
		    Math.min(outputBufferSize, 16384)
		);
	}
	catch(IOException excpt)
	{
	    System.out.println(excpt);
	    return;
	}
        String command[];
        for(int i=0; i<listPtr; i++)
        {
          // skip directories
          File listfile = new File(list [i].fileName);
          // Directories are skipped. Among the remaining entries, only names containing ".a51" are
          // macro-processed and concatenated.
          if(!listfile.isDirectory())
          {
	   //if it isn't an inc file
           if(list [i].fileName.indexOf(".a51")>-1){			
                // create command array
                if(i<listPtr-1)
                {
                    command = new String [2+(quietMode ? 1 : 0)+1];//1 is whether or not they use "-e-"
                    command[0] = new StringBuffer(binaryFolder).append("macro")
							       .toString();
					command[1] = "-q";
			  
                    command[command.length-2] = "-e-";
                }
                else
                {
                    // Without quietMode the file name at index 1 replaces "-q", giving [macro,
                    // file]. With quietMode the array is [macro, -q, file].
                    command = new String [2+(quietMode ? 1 : 0)];
                    command[0] = new StringBuffer(binaryFolder).append("macro")
							       .toString();
					command[1] = "-q";
                }
                    
                // add file name
                command[command.length-1] = list [i].fileName;
                
                try
                {
                     // The .mpp name is the text before the first ".a51" plus ".mpp", resolved
                     // against the working directory. For example, "src/foo.a51" becomes
                     // "<cwd>/src/foo.mpp".
                     tempStr = new StringBuffer
				    (
					 list [i].fileName.substring
						     (
							0,
							list [i].fileName.indexOf(".a51")
						      )
				    ).append(".mpp")
				    .toString();
                    
                    // check for need to build the dependant .mpp file
                    File objfile = new File
					      (
						 new StringBuffer(currentDir)
							   .append (tempStr)
							   .toString()
					      );
                    // A parent is rebuilt if any of its dependants changed, -all was given, its
                    // .mpp is missing, or the .a51 is newer than its .mpp. Otherwise the existing
                    // .mpp is appended unchanged.
                    if((list [i].isModified) || (buildAll) || 
                     (!objfile.exists()) || (listfile.lastModified() > objfile.lastModified()))
                     {
                         // let's build it
                         if(!runCommand(command)) // error occurred
                         {
                             // abort build
                             System.out.println("Errors detected! Build aborted!");
                             // The process ends with status 1. The ini file is written first,
                             // with the times it held.
                             bfd.close();
                             commitIniFile(idFile, false);
                             System.exit(1);
                         }
                     }
                    
                    // concatenate the newly created dependant file to the bottom
                    // of the output file
                     BufferedInputStream copyIn = new BufferedInputStream
										    (
											new FileInputStream(objfile),
											(int) Math.min
												(
												  Math.max(objfile.length(), 1),
												  Integer.MAX_VALUE
												 )
										    );
                    
                    // buffer file, for increased read/write speed
                    byte fileBuffer [] = new byte [(int)objfile.length()];
                    int fileLen = (int)objfile.length();
                    int bufLen = copyIn.available();
                    byte tempBuf [] = new byte [bufLen];
                    
                    for(int j=0; j<fileLen; j+=bufLen)
                    {
                        copyIn.read(tempBuf);
                        System.arraycopy (tempBuf, 0, fileBuffer, j, tempBuf.length);
                    }
                    copyIn.close();
                    
                    // write to disk
                    bfd.write(fileBuffer);
                }
                catch(FileNotFoundException excpt)
                {
                    // The message is printed, that parent's .mpp is left out of the output, and
                    // the loop continues.
                    System.out.println(excpt);
                    // keep processing other files
                }
                catch(IOException excpt)
                {
                    System.out.println(excpt);
                    // keep processing other files
                }
          }
        }
        }
        
        // write out new dependancy file and cleanup
        commitIniFile(idFile, true);
        try
        {
            bfd.close();
            // The size is the two fixed slots (program and output file) plus one per set option.
            // It must match the assignments below, in the order -s -q -l -d -o -F<format> file.
            command = new String [
							  2+
							  (statMode ? 1 : 0)+
							  (quietMode ? 1 : 0)+
							  (dashL ? 1 : 0)+
							  (dashD ? 1 : 0)+
							  (allowDirectOverlap ? 1 : 0)+
							  (outputFormat != null ? 1 : 0)
						    ];
			
			int arg = 0;
			command[arg++] = new StringBuffer(binaryFolder).append("a390").toString();
			if(statMode)
				command[arg++] = "-s";
            if(quietMode)
                command[arg++] = "-q";
            if(dashL)
                command[arg++] = "-l";
            if(dashD)
                command[arg++] = "-d";
            if(allowDirectOverlap)
                command[arg++] = "-o";
			if(outputFormat != null)
				command[arg++] = new StringBuffer("-F").append(outputFormat).toString();
            // A relative output name is resolved by the child process against the same working
            // directory.
            command[arg++] = outputFileName;
			
            // process the output file (the appended program)
            System.out.println("\n\n\n*** END OF MACRO FILES ***");
            System.out.println(new StringBuffer("*** PROCESSING \"")
							.append(outputFileName)
							.append("\" ***")
							.toString());
            if(!runCommand(command)) // error occurred
            {
                // abort build
                System.out.println("Errors detected, Build aborted!");
                bfd.close();
                System.exit(1);
            }
            bfd.close();
        }
        catch(IOException excpt)
        {
            System.out.println(excpt);
            return;
        }
    }
    
    // update ini file, adding new dates, etc
    void commitIniFile(IniFile idFile, boolean built)
    {
        // After a whole build every dependant gets the newer of its stored and current modification
        // times, so a stored time is never lowered. After an abort the times stay as they were.
        String grp[] = idFile.getGroups();
        String last = null;
        long lastModified = 0;
        
        for(int i=0; built && i<grp.length; i++)
        {
            try
            {
                last = idFile.getValue(grp[i], "LastModified");
                // A file that does not exist yields 0 here.
                lastModified = (new File(grp[i])).lastModified();
                if(last == null)
                {
                    idFile.setValue
		            (
			        grp[i],
			        "LastModified", 
			        Long.toString(lastModified)
			     );
                }
                else if(lastModified > Long.parseLong(last))
                {
                    idFile.setValue
				    (
					grp[i],
					"LastModified",
					Long.toString(lastModified)
				    );
                }
            }
            catch(NullPointerException | NumberFormatException excpt)
            {
                idFile.setValue
			(
				grp[i],
				"LastModified",
				Long.toString(lastModified)
			);
            }
        }
        
        // write out new dependancy file
        try
        {
            // If the write fails, the next run compares against the previous times.
            idFile.writeToDisk();
        }
        catch(IniFileException excpt)
        {
            // Ini file isn't written
        }
    }
    
    String getFileName(String source)
    {
        return getFileName(source, 0);
    }
    
    // Get the file name of the <i>'th file name in string source
    String getFileName(String source, int i)
    {
        // convert tabs to spaces
        source = source.replace('\t', ' ');
        
        int j=0;
        source = source.trim();
        
        // strip comment, if any
        if((j = source.indexOf("#")) != -1)
            source = source.substring(0,j).trim();
                    	
        // Each step drops one column. Runs of spaces collapse because of trim.
        for(int k=1; k<=i; k++)
        {
            if((j=source.indexOf(' ')) == -1)
                return null;
            source = source.substring(j).trim();
        }
        
        // strip trailing file names, if any
        if((j = source.indexOf(' ')) != -1)
        {
            source = source.substring(0,j).trim();
        }
        
        // return the remaining file name
        source = source.trim();
        return source.length() > 0 ? source : null;
    }
	
    public static void main(String args[])
    {
	Date start = new Date();
        String inFile = null;//Name of inputfile (makefile)
        
        // parse command line
        GetOpt options = new GetOpt(args, "f:F:b:B:o:Oqsvald?");
        
        // parse build number and date
        int begin = buildString.indexOf(':') + 2;
        // "$Revision: 26 $" yields "26", which is padded to "0026". The padding assumes at most
        // four digits.
        int end = buildString.lastIndexOf('$') - 1;
        buildString = buildString.substring(begin, end);
        
        // pad build number
        buildString = new StringBuffer("0000".substring(buildString.length()))
							.append(buildString)
							.toString();
        
        begin = dateString.indexOf(':') + 1;
        // The leading space after ':' is kept, and the trailing " $" is dropped.
        end = dateString.lastIndexOf('$') - 1;
        dateString = dateString.substring(begin, end);
        
        String banner = new StringBuffer("\272 Acme Microsystems ")
					    .append(versionString)
					    .append('.')
					    .append(buildString)
					    .append(" \272")
					    .toString();
        
        // print banner
        System.err.print("\311");
        // One fill character is printed for each banner character except the two end markers, so
        // the border matches the banner line in width.
        for(int i=banner.length()-2; i>0; i--)
            System.err.print("\315");
        System.err.println("\273");
        System.err.println(banner);
        System.err.print("\310");
        for(int i=banner.length()-2; i>0; i--)
            System.err.print("\315");
        System.err.println("\274");
        System.err.println(
          new StringBuffer("Last build ").append(dateString).append("\n").toString());
        
        int optchar,
            argIndex = 0;   // the argument getopt reads next, kept since "-a" alone moves it on
        while((optchar = options.getopt()) != -1)
        {
            switch(optchar)
            {
                case 'f':       // input file (makefile)
                    if((inFile = options.optArgGet()) == null)
                    {
                        usage();
                        return;
                    }
                    System.out.println
			(
			new StringBuffer("Using input file \"")
							   .append(inFile)
							   .append("\"")
							   .toString()
			);
                    break;
                    
							// setBinaryFolder appends a separator, but the message shows the
							// argument as given.
							case 'b':       // binary file path
                    setBinaryFolder(options.optArgGet());
                    System.out.println
					    (
							new StringBuffer("Using binary files in \"")
								.append(options.optArgGet())
								.append("\"")
								.toString()
					    );
                    break;
                    
                case 'v':       // verbose dependancy checking
                    verboseMode = true;
                    System.out.println("Verbose mode on");
                    break;
                    
                case 'O':       // allow overlapping directs
                    allowDirectOverlap = true;
                    System.out.println("Overlapping directs allowed");
                    break;
                    
                case 'd':       // allow non-relocatable syntax
                    dashD = true;
                    System.out.println("Allowing non-relocatable syntax");
                    break;
                    
                case 'F':     // output file format
                    if((outputFormat = options.optArgGet()) == null)
                    {
                        usage();
                        return;
                    }
                    System.out.println
					    (
							new StringBuffer("Using output format \"")
								.append(outputFormat)
								.append("\"")
								.toString()
					    );
                    break;
                case 'l':       // generate list files
                    dashL = true;
                    System.out.println("List file generation on");
                    break;
                    
                case 's':       // print stats
                    statMode = true;
                    System.out.println("Statistics mode on");
                    break;
                    
                case 'q':       // silence subprograms
                    quietMode = true;
                    System.out.println("Quiet mode on");
                    break;
                    
		case 'o':     // name of output file (default glob.a51)
                    setOutputFile(options.optArgGet());
                    System.out.println
			    (
				    new StringBuffer("Using output file \"")
					    .append(options.optArgGet())
					    .append("\"")
					    .toString()
			    );
                    break;
                
		case 'B':     // set output buffer size
                    // A non-numeric value throws NumberFormatException, which is not caught here
                    // and ends the program.
                    outputBufferSize = Integer.parseInt(options.optArgGet());
                    System.out.println(new StringBuffer
                               ("Using output buffer size ")
                               .append(outputBufferSize).toString());
                    break;
                    
                case '?':       // print usage
                    usage();
                    return;
                    
                // 'a' is accepted by GetOpt but has no case, so "-all" lands here. The whole
                // current argument is compared with "-all". The two extra getopt calls consume the
                // remaining letters so they are not read as -l.
                default:
                    // hack to handle double dash arguments, such as -all
                    try
                    {
                        if(args[argIndex].equals("-all"))	       
                        {
                            buildAll = true;
                            System.out.println("Rebuild all on");
                            options.getopt();   // swallow the rest of "-all"
                            options.getopt();
                        }
                        else
                        {
                            System.out.println
				(
				 new StringBuffer("Invalid argument \"")
							    .append(args[argIndex])
							    .toString()
				 );
                            usage();
                            return;
                        }
                    }
                    catch(ArrayIndexOutOfBoundsException excpt)
                    {
                        // simply ignore it, since there are no other options after
                    }
           }
            argIndex = options.optIndexGet();
		}						
        // build it
		
        if(inFile == null)  // use default makefile if none is specified
          inFile = "Makefile";
        BuildA51 prog = new BuildA51(inFile);
        prog.build();
		
	Date finish = new Date();
	long runTime = finish.getTime() - start.getTime();
	System.out.println();
        System.out.println(finish.toString());
        System.out.println("Total Runtime: " + runTime/1000.0 + " seconds");
		
    }
    
    /**
     * Runs a command and echoes its output, stderr merged into stdout so neither pipe fills while
     * the other is read. It returns true only for exit status 0, and false if exec throws.
     */
    public static boolean runCommand(String [] args)
    {
        Process process = null;
        try
        {
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
            BufferedReader stdout = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            String rsp;
            
            // reprint prog's output nicely
            while ( (rsp = stdout.readLine()) != null)
            {
                System.out.println(rsp);
            }              
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        
        try
        {
            process.waitFor();
        }
        catch (InterruptedException e)
        {
            System.out.println("runCommand:  exec thread interrupted."); 
        }
        
        
        if(process.exitValue() == 0)
            return true;
        
        return false;
    }
    
    /**
     * Null or no -b gives "", so "macro" and "a390" are found by the normal exec program lookup.
     */
    public static void setBinaryFolder(String binaryFolder)
    {
        if(binaryFolder == null)
            BuildA51.binaryFolder = "";
        else if(!binaryFolder.endsWith(File.separator))
            BuildA51.binaryFolder = new StringBuffer(binaryFolder)
							.append(File.separator)
							.toString();
        else
            BuildA51.binaryFolder = binaryFolder;
    }
    
    /**
     * Null keeps the current name, which defaults to "glob.a51".
     */
    public static void setOutputFile(String outputFileName)
    {
        // Set Output file, default is "glob.a51"
        if(outputFileName == null)
            return;
        BuildA51.outputFileName = outputFileName;
    }
    
    public static void usage()
    {
        System.err.println("Usage:");
        System.err.println(
            "\tjava BuildA51\t-f <inputFileList file> [-F <format>]" +
            "\n\t\t\t[-b <binary file directory>]" +
            "\n\t\t\t[-o <output file name>] [-B <outputBufferSize>]" +            
            "\n\t\t\t[-v] [-s] [-?] [-all]");
        System.err.println(
            "\t-v \tverbose output" +
            "\n\t-s \tprint statistics" +
            "\n\t-all \trebuild all files");
        System.err.println(
            "\t-F \toutput format i.e. hex, tlib (default), tbin" +
            "\n\t-? \tprint usage\n");
    }
		
    /**
     * MakeList is an inner class, so instances need an enclosing BuildA51 and are created inside
     * build().
     */
    public class MakeList
    {
        public String fileName;
        public boolean isModified;
        
        public MakeList()
        {
            this(null, false);
        }
		
		public MakeList(String name)
		{
			this(name, false);
		}
		
		public MakeList(String name, boolean modified)
		{
			isModified = modified;
			fileName = name;
		}
		
	}
	
}
