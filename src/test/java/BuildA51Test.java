/*
 * Tests BuildA51 end to end by launching it in a separate JVM that uses the test's class path,
 * with a temporary folder as its working directory, and then checking its merged output and exit
 * status. Each test writes a makefile in which every line names a source followed by its dependant
 * files, then builds once or more. It asserts on the preprocessing lines ("macro: src ->
 * name.mpp"), the assembler line ("a390: ..."), the concatenated glob.a51, and the LastModified
 * times stored in BuildA51.ini. run and build share exitStatus, which the latest call overwrites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs BuildA51 as its users do: a child java process in a fresh folder, with -b at stubs/.
 */
public class BuildA51Test
{
    /**
     * A fresh root for each test, so relative names such as makefile, glob.a51 and BuildA51.ini
     * resolve there and nothing carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    private int exitStatus;
    
    // run BuildA51 in the temporary folder, returning stdout and stderr together
    private String run(String... args) throws Exception
    {
        // The java binary under java.home and the same class path let the child run the BuildA51
        // class that the tests were compiled with.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "BuildA51"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout leaves a single stream to read. Reading it to the end before
        // waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).directory(folder.getRoot())
                                                     .redirectErrorStream(true)
                                                     .start();
        String output = new String(process.getInputStream().readAllBytes());
        exitStatus = process.waitFor();
        return output;
    }
    
    private String build(String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(
            "-f", "makefile", "-b", new File("stubs").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        return run(command.toArray(new String [0]));
    }
    
    private File write(String name, String text) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        // This overwrites any existing file, so a test can replace its makefile between builds.
        Files.writeString(file.toPath(), text);
        return file;
    }
    
    private String read(String name) throws Exception
    {
        return Files.readString(new File(folder.getRoot(), name).toPath());
    }
    
    // main.a51 and io.a51 share defs.inc; last.a51 has no dependant
    private void sources() throws Exception
    {
        write("makefile", "main.a51 defs.inc\nio.a51 defs.inc io.inc\nlast.a51\n");
        write("main.a51", "; main\n");
        write("io.a51", "; io\n");
        write("last.a51", "; last\n");
        write("defs.inc", "; defs\n");
        write("io.inc", "; io inc\n");
    }
    
    @Test
    public void startPrintsBannerOptionsAndRuntime() throws Exception
    {
        write("makefile", "defs.inc\n");
        // Each option is given once, so every echo line below must appear.
        String output = build("-v", "-all", "-s", "-q", "-l", "-d", "-O", "-Fhex", "-o", "out.a51",
                              "-B", "8");
        assertTrue(output.contains("BuildA51, Beta Version 0.111.0026"));
        assertTrue(output.contains("Last build  11/16/00 9:56a"));
        String echoes[] = {"Using input file \"makefile\"", "Using binary files in \"",
                           "Verbose mode on", "Rebuild all on", "Statistics mode on",
                           "Quiet mode on", "List file generation on",
                           "Allowing non-relocatable syntax", "Overlapping directs allowed",
                           "Using output format \"hex\"", "Using output file \"out.a51\"",
                           "Using output buffer size 8"};
        for(String echo : echoes)
            assertTrue(echo, output.contains(echo));
        // (?s) lets '.' cross newlines, so the runtime line must be the last output apart from
        // trailing whitespace.
        assertTrue(output.matches("(?s).*Total Runtime: [0-9.]+ seconds\\s*"));
    }
    
    @Test
    public void usageForHelpUnknownOptionAndLoneA() throws Exception
    {
        // Help and bad options end the run before any runtime is printed. A lone "-a" is rejected,
        // while "-all" is accepted.
        String output = run("-?");
        assertTrue(output.contains("Usage:"));
        assertFalse(output.contains("Total Runtime"));
        output = run("-x");
        assertTrue(output.contains("Usage:"));
        assertFalse(output.contains("Total Runtime"));
        output = run("-a");
        assertTrue(output.contains("Invalid argument \"-a"));
        assertTrue(output.contains("Usage:"));
        assertFalse(output.contains("Total Runtime"));
    }
    
    @Test(timeout = 60000)
    public void fullBuildPreprocessesAndConcatenatesInMakefileOrder() throws Exception
    {
        sources();
        // defs.inc stands alone on a line and sub.a51 is a directory. Neither is preprocessed or
        // added, so glob.a51 holds only main and last, in makefile order.
        write("makefile", "main.a51 defs.inc\ndefs.inc\nsub.a51\nlast.a51\n");
        new File(folder.getRoot(), "sub.a51").mkdir();
        String output = build();
        assertTrue(output.contains("macro: -e- main.a51 -> main.mpp"));
        assertTrue(output.contains("macro: last.a51 -> last.mpp"));
        assertFalse(output.contains("sub.a51 ->"));
        assertEquals("; main\n; last\n", read("glob.a51"));
        assertTrue(output.contains("a390: glob.a51: 2 lines read"));
        assertEquals(0, exitStatus);
        
        // an assembler printing more than a pipe holds
        write("a390", "#!/bin/sh\nseq 100000\n").setExecutable(true);
        output = run("-f", "makefile", "-b", folder.getRoot().getPath());
        assertTrue(output.contains("\n99999\n100000\n"));
    }
    
    @Test
    public void incrementalBuildRebuildsOnlyWhatChanged() throws Exception
    {
        sources();
        // The first build reports each dependant as new. A second build finds them current and
        // preprocesses nothing, yet glob.a51 still holds all three sources.
        assertTrue(build("-v").contains("defs.inc (new)"));
        String output = build("-v");
        assertTrue(output.contains("defs.inc (current)"));
        assertFalse(output.contains("macro:"));
        assertEquals("; main\n; io\n; last\n", read("glob.a51"));
        File io = new File(folder.getRoot(), "io.inc");
        // Moving io.inc 10 s ahead marks it modified, so only its parent io.a51 is preprocessed
        // again. main.a51 depends only on defs.inc.
        io.setLastModified(io.lastModified() + 10000);
        output = build("-v");
        assertTrue(output.contains("io.inc (modified)"));
        assertTrue(output.contains("io.a51 -> io.mpp"));
        assertFalse(output.contains("main.a51 -> main.mpp"));
        // -all preprocesses every source, including last.a51, which has no dependant.
        output = build("-all");
        assertTrue(output.contains("main.a51 -> main.mpp"));
        assertTrue(output.contains("last.a51 -> last.mpp"));
        
        // a new dependant shared by two parents
        write("new.inc", "; new\n");
        // new.inc has no stored time yet, so both of its parents are rebuilt.
        write("makefile", "main.a51 new.inc\nio.a51 new.inc\nlast.a51\n");
        output = build();
        assertTrue(output.contains("main.a51 -> main.mpp"));
        assertTrue(output.contains("io.a51 -> io.mpp"));
    }
    
    @Test
    public void rebuildDecisionFollowsSourceAndMppTimes() throws Exception
    {
        sources();
        build();
        File main = new File(folder.getRoot(), "main.a51");
        // main.a51 is now newer than main.mpp and io.mpp is missing, so both are rebuilt. last.a51
        // is untouched and skipped, but it is still concatenated.
        main.setLastModified(new File(folder.getRoot(), "main.mpp").lastModified() + 10000);
        new File(folder.getRoot(), "io.mpp").delete();
        String output = build();
        assertTrue(output.contains("main.a51 -> main.mpp"));
        assertTrue(output.contains("io.a51 -> io.mpp"));
        assertFalse(output.contains("last.a51 -> last.mpp"));
        assertEquals("; main\n; io\n; last\n", read("glob.a51"));
    }
    
    @Test
    public void iniStoresEachDependantAndNeverLowersItsTime() throws Exception
    {
        sources();
        File defs = new File(folder.getRoot(), "defs.inc");
        // The time is read before the build. The ini must hold exactly this millisecond value
        // under the dependant's own group and a LastModified key.
        long stored = defs.lastModified();
        build();
        String ini = read("BuildA51.ini");
        assertTrue(ini.startsWith("; BuildA51, Beta Version 0.111"));
        assertTrue(ini.contains("[defs.inc]\nLastModified=" + stored + "\n"));
        assertTrue(ini.contains("[io.inc]\nLastModified="));
        // Setting the file time earlier leaves it reported as current, and the stored value stays
        // the larger one.
        defs.setLastModified(stored - 100000);
        assertTrue(build("-v").contains("defs.inc (current)"));
        assertTrue(read("BuildA51.ini").contains("[defs.inc]\nLastModified=" + stored + "\n"));
    }
    
    @Test
    public void outputOptionsAreHandedToA390InOrder() throws Exception
    {
        sources();
        String output = build("-Fhex", "-O", "-d", "-l", "-q", "-s", "-o", "out.a51", "-B", "4");
        // The options were given in a different order, yet they must reach the assembler in this
        // fixed order followed by the output file. The -B value is not among them.
        assertTrue(output.contains("a390: -s -q -l -d -o -Fhex out.a51: 3 lines read"));
        assertFalse(output.contains("macro:"));
        assertEquals("; main\n; io\n; last\n", read("out.a51"));
    }
    
    @Test
    public void makefileLinesAllowTabsSpacesAndComments() throws Exception
    {
        sources();
        // Tabs and runs of spaces separate names, and '#' starts a comment even inside a token
        // such as "last.a51#comment". Blank and whitespace-only lines are skipped, so io.a51 and
        // x.inc, which appear only in comments, are never used.
        write("makefile", "\tmain.a51\t\tdefs.inc    io.inc  # io.a51 x.inc\n\n# io.a51\n  \n"
                          + "last.a51#comment\n");
        String output = build("-v");
        assertTrue(output.contains("Dependancies for main.a51:\ndefs.inc (new)\nio.inc (new)\n"
                                   + "Dependancies for last.a51:\n"));
        assertFalse(output.contains("x.inc"));
        assertEquals("; main\n; last\n", read("glob.a51"));
    }
    
    @Test
    public void errorsStopTheBuild() throws Exception
    {
        sources();
        assertTrue(build("-f", "nomake").contains("Could not find nomake"));
        
        build();
        File defs = new File(folder.getRoot(), "defs.inc");
        defs.setLastModified(defs.lastModified() + 10000);
        // new.inc is added and io.inc is deleted. The missing dependant stops the build before the
        // assembler runs, yet new.inc is already stored in the ini.
        write("makefile", "main.a51 defs.inc new.inc\nio.a51 io.inc\n");
        write("new.inc", "; new\n");
        new File(folder.getRoot(), "io.inc").delete();
        String output = build();
        assertTrue(output.contains("Cannot find io.inc"));
        assertFalse(output.contains("a390:"));
        assertTrue(read("BuildA51.ini").contains("[new.inc]"));
        
        // A source that does not exist aborts the build with exit status 1.
        write("makefile", "gone.a51\nmain.a51 defs.inc\n");
        assertTrue(build().contains("Errors detected! Build aborted!"));
        assertEquals(1, exitStatus);
        // neither abort stored defs.inc's new time, as main.a51 was not rebuilt
        write("makefile", "main.a51 defs.inc\n");
        assertTrue(build().contains("main.a51 -> main.mpp"));
        
        write("makefile", "last.a51\n");
        // An empty folder given as -b leaves no tools to run, which gives a different abort
        // message, also with exit status 1.
        output = run("-f", "makefile", "-b", folder.newFolder("empty").getPath());
        assertTrue(output.contains("Errors detected, Build aborted!"));
        assertEquals(1, exitStatus);
    }
}
