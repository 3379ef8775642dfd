/*
 * Tests the build tool end to end by running its Abt main class in a child JVM whose working
 * folder is a fresh temporary folder holding the config and input files each test writes. run()
 * returns the merged output and stores the exit code in status, so each status assertion reads the
 * most recent run. Files are written and read as UTF-8, so the é in one input checks that bytes
 * survive a run under the C locale.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellalor.apps.CliSugar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Runs the program as a user does: a child JVM on Abt, in a temporary folder with its own config and
 * input files. Configs are written with ' for " to keep them readable.
 */
public class AbtTest {

    /**
     * Exit codes keep only their low 8 bits, so 404 & 0xFF = 148 is the status the child reports.
     */
    private static final int NOT_FOUND = 404 & 0xFF; // System.exit(404) as the shell sees it
    /**
     * A single job that copies in.txt to out.txt; config() turns its single quotes into double
     * quotes before it is written.
     */
    private static final String COPY_JOB = "{'id':'a','comment':'Copies in.txt','filepath':'out.txt','contents':['in.txt']}";

    /**
     * Gives each test a new empty root, which every helper below resolves names against.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overwritten by each run(), so a test must check it before starting the next run.
     */
    private int status;

    /**
     * Uses the running JVM's own java binary and class path, so the child sees the same classes as
     * the test, and merges stderr into stdout so messages from either stream show up in the
     * returned text. The whole output is read before waitFor(), so the child never stalls on a
     * full pipe; the \A delimiter reads the stream as one token, and empty output gives "".
     */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Abt"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true);
        builder.environment().put("LC_ALL", "C"); // a locale whose default charset is not UTF-8 (before Java 18)
        Process process = builder.start();
        Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
        String out = scanner.hasNext() ? scanner.next() : "";
        status = process.waitFor();
        return out;
    }

    /**
     * Creates parent folders first, so nested names such as src/lib/x.js can be written directly.
     */
    private void write(String name, String contents) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every single quote becomes a double quote, so a config written this way cannot hold a
     * literal apostrophe.
     */
    private void config(String name, String json) throws Exception {
        write(name, json.replace('\'', '"'));
    }

    /**
     * Decodes as UTF-8 to match write(), so text comparisons are exact whatever the locale.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private boolean exists(String name) {
        return new File(tmp.getRoot(), name).exists();
    }

    private void copyJobConfig(String name) throws Exception {
        write("in.txt", "IN");
        config(name, "{'jobs':[" + COPY_JOB + "]}");
    }

    @Test
    public void helpPrintsTheFlags() throws Exception {
        String out = run("-h");
        assertEquals(0, status);
        assertTrue(out, out.startsWith("Usage: abt") && out.contains("--skeleton") && out.contains("--verbose"));
    }

    @Test
    public void versionPrintsTheVersionLine() throws Exception {
        String out = run("--version");
        assertEquals(0, status);
        assertTrue(out, out.matches("ABT Version \\d+\\.\\d+\\.\\d+\\s*"));
    }

    @Test
    public void skeletonIsWrittenOnceAndListed() throws Exception {
        run("--skel");
        assertEquals(0, status);
        String out = run("-l");
        assertEquals(0, status);
        assertTrue(out, out.startsWith("js "));

        write("abtfile.json", "{}");
        out = run("--skeleton");
        // An existing abtfile.json gives status 100 and leaves the file unchanged.
        assertEquals(100, status);
        assertTrue(out, out.contains("abtfile.json already exists"));
        assertEquals("{}", read("abtfile.json"));
    }

    @Test
    public void aboutPrintsTheSplashThenBuilds() throws Exception {
        copyJobConfig("abtfile.json");
        String out = run("--about");
        assertEquals(0, status);
        assertTrue(out, out.startsWith("ABT - a build tool"));
        assertEquals("IN", read("out.txt"));
    }

    @Test
    public void listShowsIdsCommentsAndPlaceholders() throws Exception {
        config("abtfile.json", "{'jobs':[" + COPY_JOB + ",{}]}");
        String out = run("--list");
        assertEquals(0, status);
        // Ids are padded to 21 columns; "[no id specified]" is 17 characters plus 4 spaces. The
        // empty job {} gets both placeholders, and listing builds nothing.
        assertEquals("a                    Copies in.txt\n[no id specified]    [no comment specified]\n", out);
        assertFalse(exists("out.txt"));
    }

    @Test
    public void buildJoinsInputsFollowingRequireAndInclude() throws Exception {
        write("src/main.js", "A\u00e9\n// require lib/x.js\n/* include missing.js */\nC\n");
        write("src/lib/x.js", "X\n<!-- include y.js -->");
        write("src/lib/y.js", "Y");
        write("b.txt", "B");
        config("abtfile.json", "{'jobs':["
                + "{'id':'joined','filepath':'out.js','contents':['src/main.js','b.txt']},"
                + "{'id':'raw','filepath':'raw.js','contents':['src/main.js'],'vanilla':true}]}");
        run();
        assertEquals(0, status);
        // Paths in require and include resolve against the including file's folder (lib/x.js from
        // src, y.js from src/lib). The include of a missing file leaves an empty line, and inputs
        // are joined with no separator, so "C\n" is followed directly by "B".
        assertEquals("A\u00e9\nX\nY\n\nC\nB", read("out.js"));
        // A vanilla job copies its input unchanged, directives included.
        assertEquals(read("src/main.js"), read("raw.js"));

        write("src/main.js", "A\n// require nope.js\n");
        run();
        // Unlike a missing include, a missing require stops the build with status 100.
        assertEquals(100, status);
    }

    @Test
    public void bareFileNameFollowsRequire() throws Exception {
        write("main.js", "A\n// require lib.js\n");
        write("lib.js", "L");
        config("abtfile.json", "{'jobs':[{'id':'a','filepath':'out.js','contents':['main.js']}]}");
        run();
        assertEquals(0, status);
        // A bare name in require resolves beside the including file, here the working folder
        // itself.
        assertEquals("A\nL\n", read("out.js"));
    }

    @Test
    public void missingRequiredBinaryStopsTheBuildUnlessForced() throws Exception {
        String os = CliSugar.getOperatingSystemNameSimple();
        write("in.txt", "IN");
        config("abtfile.json", "{'require':["
                + "{'os':['" + os + "'],'name':'Listed','binary':'abt-missing-one','website':'w'},"
                + "{'os':'" + os + "','name':'Single','binary':'abt-missing-two','website':'w'},"
                + "{'os':['other'],'name':'Other','binary':'abt-missing-three','website':'w'},"
                + "{'os':['" + os + "'],'name':'Shell','binary':'sh','website':'w'}],"
                + "'jobs':[" + COPY_JOB + "]}");
        String out = run();
        // 'os' may be a list or a single string; entries for another OS are skipped and the
        // present sh is not reported. Nothing is built.
        assertEquals(NOT_FOUND, status);
        assertTrue(out, out.contains("abt-missing-one") && out.contains("abt-missing-two"));
        assertFalse(out, out.contains("abt-missing-three") || out.contains("Shell"));
        assertFalse(exists("out.txt"));

        // Forcing builds despite the missing binaries.
        run("-f");
        assertEquals(0, status);
        assertEquals("IN", read("out.txt"));
    }

    @Test
    public void callbacksRunAfterTheOutputIsWritten() throws Exception {
        write("in.txt", "IN");
        config("abtfile.json", "{'jobs':[{'id':'a','filepath':'out.txt','contents':['in.txt'],'callbacks':["
                + "{'command':'cp','args':'%job-filepath copy.txt'},"
                + "{'command':'echo','args':'%job-filepath > name.txt',"
                + "'replace':[{'source':'%job-filepath','search':'out','replace':'renamed'}]}]}]}");
        String out = run();
        assertEquals(0, status);
        // The callback's command line is printed after %job-filepath is replaced by out.txt.
        assertTrue(out, out.contains("cp out.txt copy.txt"));
        assertEquals("IN", read("copy.txt"));
        // The replace rule turns out.txt into renamed.txt before the callback runs, and the >
        // redirect works, so callbacks run through a shell.
        assertEquals("renamed.txt\n", read("name.txt"));
    }

    @Test
    public void failedCallbackStopsTheProgramUnlessForced() throws Exception {
        write("in.txt", "IN");
        config("abtfile.json", "{'jobs':[{'id':'a','filepath':'out.txt','contents':['in.txt'],'callbacks':["
                + "{'command':'exit','args':'3'},{'command':'touch','args':'after.txt'}]}]}");
        run();
        // A failing callback's exit code becomes the program's status, and the callbacks after it
        // are skipped.
        assertEquals(3, status);
        assertFalse(exists("after.txt"));

        run("--force");
        assertEquals(0, status);
        assertTrue(exists("after.txt"));
    }

    @Test
    public void jobFlagBuildsOnlyTheChosenJobs() throws Exception {
        write("in.txt", "IN");
        config("abtfile.json", "{'jobs':["
                + "{'id':'a','filepath':'a.txt','contents':['in.txt']},"
                + "{'id':'b','filepath':'b.txt','contents':['in.txt']},"
                + "{'id':'c','filepath':'c.txt','contents':['in.txt']}]}");
        String out = run("-j", "a,zz");
        // One unknown id aborts the run before the valid id a is built.
        assertEquals(NOT_FOUND, status);
        assertTrue(out, out.startsWith("Job ID not valid: zz\nAvailable jobs: \na "));
        assertFalse(exists("a.txt"));

        out = run("-j");
        assertEquals(NOT_FOUND, status);
        assertTrue(out, out.startsWith("No job given..\nAvailable jobs: \na "));

        // Only the listed jobs are built, whatever order they are given in.
        run("--job", "c,a");
        assertEquals(0, status);
        assertTrue(exists("a.txt") && exists("c.txt"));
        assertFalse(exists("b.txt"));
    }

    @Test
    public void configFlagBuildsFromThatFile() throws Exception {
        copyJobConfig("other.json");
        run("-c", "other.json");
        assertEquals(0, status);
        assertEquals("IN", read("out.txt"));
    }

    @Test
    public void configFlagAppliesBeforeList() throws Exception {
        copyJobConfig("other.json");
        // --config given before --list makes the listing come from other.json.
        String out = run("--config", "other.json", "--list");
        assertEquals(0, status);
        assertTrue(out, out.startsWith("a "));
    }

    @Test
    public void verbosePrintsJobIdsAndFilesRead() throws Exception {
        copyJobConfig("abtfile.json");
        String out = run("--verbose");
        assertEquals(0, status);
        // Verbose output shows each job id followed by the files it reads, each on a tab-indented
        // line.
        assertTrue(out, out.contains("JobID: a\n\tFile: in.txt\n"));
    }

    @Test
    public void unknownFlagPrintsTheAllowedArguments() throws Exception {
        copyJobConfig("abtfile.json");
        String out = run("--nope");
        // An unknown flag stops the run with 148 before anything is built, and lists the allowed
        // flags.
        assertEquals(NOT_FOUND, status);
        assertTrue(out, out.startsWith("Argument not allowed: nope") && out.contains("\t--config\n"));
        assertFalse(exists("out.txt"));
    }
}
