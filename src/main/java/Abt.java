/*
 * Builds output files from a JSON job config, by default ./abtfile.json. main registers the
 * accepted flag names and init parses the command line into static fields: config path, force and
 * verbose switches, and a list of chosen job ids. init then checks that the programs the config
 * requires for this OS are installed before doBuildfile runs each selected job. A job concatenates
 * its listed input files into one output file through a shared RecursiveFileReader, then runs
 * command callbacks whose args get %-tokens filled in. Parsing must finish before the build
 * starts, because the build methods read the static fields that parsing sets.
 */
import com.ellalor.apps.CliSugar;
import com.ellalor.apps.FileUtils;
import com.ellalor.apps.JsonUtils;
import com.ellalor.apps.RecursiveFileReader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Abt {
    /**
     * Instance used only for getFileContentsFromPackage; every other FileUtils call in the class
     * is static.
     */
    private static final FileUtils fileUtils = new FileUtils();
    /**
     * Set by --about and printed only after all flags are handled, so any flag that exits during
     * parsing, such as --version, keeps the splash from showing.
     */
    private static boolean showSplashScreen = false;


    /**
     * Becomes true only when -j/--job has a non-empty value; while it is false, doBuildfile runs
     * every job.
     */
    private static boolean cherryPickJobs = false;
    /**
     * Ids from every -j value, split on commas; doBuildfile only uses it for membership tests, so
     * order and duplicates do not change what runs.
     */
    private static final ArrayList<String> cherryPickJobsList = new ArrayList<String>();
    /**
     * Filled by main before init runs; init rejects any flag whose name is not in this list.
     */
    private static final ArrayList<String> allowedArgs = new ArrayList<String>();
    /**
     * A single reader instance is reused for every input file of every job.
     */
    private static final RecursiveFileReader RECURSIVE_FILE_READER = new RecursiveFileReader();
    /**
     * Besides the reader's verbose mode, this makes doBuildfile print each job id and doFile print
     * each written path.
     */
    private static Boolean verboseMode = false;
    /**
     * Set per job in doBuildfile and read by getContents, so it must hold the current job's
     * vanilla value while doFile runs.
     */
    private static Boolean currentJobVanillaMode = false;
    /**
     * A path relative to the working directory, replaced by a non-empty -c/--config value before
     * any other flag is acted on.
     */
    private static String configFile = "./abtfile.json";
    /**
     * Set by -f/--force; lets the build run despite missing required programs and selects the
     * three-argument systemCall form in doCallbacks.
     */
    private static Boolean forceSwitch = false;
    private static final String tmpDownloadFilepath = System.getProperty("java.io.tmpdir") + "/abt.tmpfile";

    private final static Pattern regexPatternRequireAndInclude = Pattern.compile("((\\/\\*|\\/\\*\\*|\\/\\/|<!--) (require|include) ([^\\s]*).*)", Pattern.MULTILINE);
    private final static Matcher matcherRequireAndInclude = regexPatternRequireAndInclude.matcher("");

    /**
     * The flag list must be filled before init, because init checks every parsed key against it.
     */
    public static void main(String[] args) {
        // define the available arguments
        allowedArgs.add("about");
        allowedArgs.add("l");
        allowedArgs.add("list");
        allowedArgs.add("h");
        allowedArgs.add("help");
        allowedArgs.add("v");
        allowedArgs.add("version");
        allowedArgs.add("verbose");
        allowedArgs.add("skel");
        allowedArgs.add("skeleton");
        allowedArgs.add("c");
        allowedArgs.add("config");
        allowedArgs.add("j");
        allowedArgs.add("job");
        allowedArgs.add("f");
        allowedArgs.add("force");

        init(args);
    }

    /**
     * Fetches the version off this program and returns it.
     *
     * @return A string, containing the version.
     */
    public static String getVersion() {
        return fileUtils.getFileContentsFromPackage("/contents/version.txt");
    }

    /**
     * Returns the help contents (the instructions pamphlet when doing `abt --help` at the command-line)
     *
     * @return The help message
     */
    public static String getHelp() {
        return fileUtils.getFileContentsFromPackage("/contents/help.txt");
    }

    /**
     * Returns the starter config that -skel/--skeleton writes.
     */
    public static String getSkeleton() {
        return fileUtils.getFileContentsFromPackage("/contents/abtfile.txt");
    }

    /**
     * Returns the splashscreen that is shown when using `abt --about`
     *
     * @return A string containing the splash screen
     */
    public static String getSplash() {
        return fileUtils.getFileContentsFromPackage("/contents/splash.txt");
    }

    /**
     * Initializes this class.
     *
     * @param args The arguments, as they can be found in the main(...)-method
     */
    public static void init(String[] args) {
        CliSugar cliSugar = new CliSugar(args); // object used to easify managing the command-line arguments
        HashMap<String, String> argsHash = cliSugar.getArgumentsAsHashmap(); // Get all arguments

        // Arguments come from a HashMap, so their order is not fixed. --config is applied before
        // the loop, so every flag that reads the config (list, job) uses it.
        for (String key : new String[]{"c", "config"}) {
            // An empty value keeps the default path; if both -c and --config carry values,
            // --config wins because it is checked second.
            if (argsHash.containsKey(key) && !argsHash.get(key).equals("")) {
                configFile = argsHash.get(key);
            }
        }
        Iterator<Map.Entry<String, String>> it = argsHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            String key = pairs.getKey();
            String val = pairs.getValue();

            // The first unknown flag ends the run with exit code 404 after every allowed name is
            // printed, e.g. l as -l and list as --list.
            if (!allowedArgs.contains(key)) {
                System.out.println("Argument not allowed: " + key + "\n");
                System.out.println("Allowed arguments: ");

                for (String allowedArg : allowedArgs) {
                    if (allowedArg.length() == 1){
                        allowedArg = "-" + allowedArg;
                    }else{
                        allowedArg = "--" + allowedArg;
                    }

                    System.out.println("\t" + allowedArg);
                }

                System.exit(404);
            }

            // Only records the switch; it is read after the loop by the requirement check and
            // later by doCallbacks.
            if ((key.equals("f")) || (key.equals("force"))) {
                forceSwitch = true;
            }
            if (key.equals("verbose")) {
                verboseMode = true;
                RECURSIVE_FILE_READER.setVerbose(true);
            }
            if ((key.equals("h")) || (key.equals("help"))) {
                // showHelp exits, so no later flag and no build is handled after it.
                showHelp();
            } else if ((key.equals("skel")) || (key.equals("skeleton"))) {
                // Always targets ./abtfile.json rather than configFile, and exits with 100 instead
                // of overwriting a file that already exists.
                if (!FileUtils.fileExists("./abtfile.json")) {
                    FileUtils.writeToFile("./abtfile.json", getSkeleton());
                    System.exit(0);
                } else {
                    System.out.println("Error: Could not create skeleton file.");
                    System.out.println("abtfile.json already exists in current directory..");
                    System.exit(100);
                }
            } else if (key.equals("about")) {
                showSplashScreen = true;
            } else if ((key.equals("v")) || (key.equals("version"))) {

                System.out.println("ABT Version " + getVersion());
                System.out.println();
                System.exit(0);
            } else if ((key.equals("l")) || (key.equals("list"))) {
                // list_jobs reads configFile, which is already final here, and the run ends
                // without building.
                list_jobs();
                System.exit(0);
            } else if ((key.equals("j")) || (key.equals("job"))){
                // A value such as "css,js" selects two jobs; an empty value lists the jobs and
                // exits with 404.
                if (!val.equals("")) {
                    String[] jobsArray = val.split(",");
                    cherryPickJobsList.addAll(Arrays.asList(jobsArray));
                    cherryPickJobs = true;
                }else{
                    System.out.println("No job given..");
                    System.out.println("Available jobs: ");
                    list_jobs();
                    System.exit(404);
                }
            }

            // Removing through the iterator is the only way to drop entries from argsHash during
            // this loop without a ConcurrentModificationException.
            it.remove();
        }

        if (showSplashScreen) {
            System.out.println(getSplash());
        }

        // When no file exists at configFile, nothing is checked or built and init returns
        // normally.
        if (FileUtils.fileExists(configFile)) {
            try {
                String check = check_for_required_installed_apps();

                // An empty result means every required program for this OS was found; with --force
                // the build goes ahead even when some are missing, and the missing list is not
                // printed.
                if ((!check.equals("")) && !forceSwitch) {
                    System.out.println("Required package(s) not found:");
                    System.out.println(check);

                    System.exit(404);
                } else {
                    // Passing null for modifiedFile leaves every %modified-file token empty in the
                    // callbacks.
                    doBuildfile(null, null);
                }
            } catch (Exception e) {
                // Any exception from the check or the build is printed, and init then returns
                // without a special exit code.
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints one line per job in config order, with the id left-aligned in 20 columns followed by
     * the comment; a placeholder stands in when either key cannot be read as a string.
     */
    private static void list_jobs() {
        String json_data = FileUtils.getFileContentsAsString(configFile);
        JSONArray arr = JsonUtils.getArrayByName(json_data, "jobs");

        String id = "";
        String comment = "";

        int len = arr.length();
        for (int i = 0; i < len; i++) {
            JSONObject job = arr.getJSONObject(i);

            id = "";
            comment = "";

            try {
                comment = job.getString("comment");
            } catch (Exception e) {
                comment = "[no comment specified]";
            }
            try {
                id = job.getString("id");
            } catch (Exception e) {
                id = "[no id specified]";
            }

            System.out.printf("%-20s %s\n", id, comment);
        }
    }

    /**
     * Returns text that lists required programs absent from this host, or an empty string when
     * none are missing. Each entry in the config's require array gives an os, a binary, a name and
     * a website; init treats any non-empty result as a failure.
     */
    private static String check_for_required_installed_apps() {
        String returnvalue = "";
        String json_data = FileUtils.getFileContentsAsString(configFile);

        JSONArray required_apps_array = JsonUtils.getArrayByName(json_data, "require");
        JSONObject required_app = null;
        JSONArray required_apps = null;
        JSONArray operating_systems = null;
        String operating_system = null;

        int required_apps_array_length = required_apps_array.length();
        for (int required_apps_array_index_at = 0; required_apps_array_index_at < required_apps_array_length; required_apps_array_index_at++) {
            required_app = JsonUtils.getJsonObjectByIndex(
                    required_apps_array,
                    required_apps_array_index_at
            );

            if (required_app != null) {
                try {
                    // os is read as an array first; if that throws, the catch reads it as a single
                    // string, so an entry may list several OS names or just one.
                    operating_systems = required_app.getJSONArray("os");
                                        int operating_systems_length = operating_systems.length();
                    for (int operating_systems_index_at = 0; operating_systems_index_at < operating_systems_length; operating_systems_index_at++) {
                                                String os = operating_systems.getString(operating_systems_index_at);
                                                String host_os = CliSugar.getOperatingSystemNameSimple();
                                                // An entry is checked only when one of its OS names
                                                // equals the host's simple OS name; entries for
                                                // other systems are ignored.
                                                if (os.equals(host_os)) {
                                                                        String package_binary = JsonUtils.getJsonStringByName(required_app, "binary");
                                                                        String package_name = JsonUtils.getJsonStringByName(required_app, "name");
                                                                        String package_website = JsonUtils.getJsonStringByName(required_app, "website");

                                                                      if (!CliSugar.appIsInstalled(package_binary)) {
                                                                                // Array-form entries are reported as "- name
                                                                                // `binary`." followed by a "See:" line with the
                                                                                // website.
                                                                                returnvalue += "- " + package_name;
                                                                              returnvalue += " `" + package_binary + "`." + System.getProperty("line.separator");
                                                                              returnvalue += "  See: " + package_website + System.getProperty("line.separator");
                                                                          }
                                                    }
                    }
                } catch (Exception ex) {
                                        // Fallback for an os given as a plain string, compared
                                        // with the host name in the same way.
                                        operating_system = required_app.getString("os");

                    String host_os = CliSugar.getOperatingSystemNameSimple();

                    if (operating_system.equals(host_os)) {
                        String package_binary = JsonUtils.getJsonStringByName(required_app, "binary");
                        String package_name = JsonUtils.getJsonStringByName(required_app, "name");
                        String package_website = JsonUtils.getJsonStringByName(required_app, "website");

                        if (!CliSugar.appIsInstalled(package_binary)) {
                            // String-form entries use a different layout: the name between >> and
                            // <<, the website in brackets, then the binary.
                            returnvalue += " >> " + package_name + " << \n";
                            returnvalue += "( " + package_website + " ) \n";
                            returnvalue += package_binary;
                        }
                    }
                }
            }
        }

        // trim removes the trailing line separator, so the text that init prints ends with the
        // last entry.
        return returnvalue.trim();
    }

    /**
     * This displays a help message, then quits.
     */
    public static void showHelp() {
        System.out.println(getHelp());
        System.exit(0);
    }

    /**
     * Reads configFile again, validates any -j ids against the job list, then runs each selected
     * job: first its output file when it has contents and a filepath, then its callbacks.
     * modifiedFile is only passed on to doCallbacks.
     */
    private static void doBuildfile(Path modifiedFile, String watcherId) {
        // get json data
        String jsonData = FileUtils.getFileContentsAsString(configFile);
        JSONArray jobs = JsonUtils.getArrayByName(jsonData, "jobs");
        int jobsLength = jobs.length();
        int jobsIndexAt = 0;

        ArrayList<String> allowedJobIds = new ArrayList<String>();
        /* check for invalid job ids */
        for (jobsIndexAt = 0; jobsIndexAt < jobsLength; jobsIndexAt++) {
            JSONObject job = JsonUtils.getJsonObjectByIndex(jobs, jobsIndexAt);
            String jobId = JsonUtils.getJsonStringByName(job, "id");
            if (job != null){
                allowedJobIds.add(jobId);
            }
        }

        // One unknown id stops the whole run with exit code 404, even when the other ids are
        // valid; nothing has been built at this point.
        for (String cherryPickJobId : cherryPickJobsList){
            if (! allowedJobIds.contains(cherryPickJobId)){
                System.out.println("Job ID not valid: " + cherryPickJobId);
                System.out.println("Available jobs: ");
                list_jobs();
                System.exit(404);
            }
        }

        // for every selected job, build its output file and run its callbacks
        for (jobsIndexAt = 0; jobsIndexAt < jobsLength; jobsIndexAt++) {
            JSONObject job = JsonUtils.getJsonObjectByIndex(jobs, jobsIndexAt);
            if (job != null) {
                String jobId = JsonUtils.getJsonStringByName(job, "id");
                // Jobs run in config order, not -j order, and each runs at most once: with jobs
                // [a, b] and -j b,a,a, a runs first and then b.
                if ( (!cherryPickJobs) ||
                        (cherryPickJobsList.contains(jobId))){
                    
                    ArrayList<String> filesArrayList = new ArrayList<String>();
                    // the filename to write to
                    String filepath = JsonUtils.getJsonStringByName(job, "filepath");
                    JSONArray files = JsonUtils.getJsonArrayByName(job, "contents");
                    // Must be set before doFile, because getContents reads this static field for
                    // every input file of the job.
                    currentJobVanillaMode = JsonUtils.getJsonBooleanByName(job, "vanilla");

                    if (verboseMode) {
                        System.out.println("JobID: " + jobId);
                    }

                    // A job without contents or without a filepath skips the file step but still
                    // runs its callbacks.
                    if ((files != null) && (filepath != null)) {
                        // convert JSONArray into ArrayList
                        for (int fileAtIndex = 0; fileAtIndex < files.length(); fileAtIndex++) {
                            // toString keeps string entries unchanged and turns any other JSON
                            // value into its JSON text.
                            filesArrayList.add(files.get(fileAtIndex).toString());
                        }
                        // ArrayList to Array
                        String[] filesArray = new String[filesArrayList.size()];

                        doFile(
                                filesArrayList.toArray(filesArray),
                                filepath
                        );
                    }

                    // Callbacks run after the output file is written, so they can use it; a failed
                    // write has already exited the run with code 3.
                    doCallbacks(job, modifiedFile);

                }
            }
        }
    }

    private static void doCallbacks(JSONObject job, Path modifiedFile){
        // Runs the job's command-line callbacks, with the %-tokens in their args filled in
        JSONArray arr = JsonUtils.getJsonArrayByName(job, "callbacks");
        // A job with no callbacks array has nothing to run.
        if (arr == null){
            return;
        }
        int arrLength = arr.length();

        for(int arrIndexAt = 0; arrIndexAt < arrLength; arrIndexAt++){
            JSONObject callback = JsonUtils.getJsonObjectByIndex(arr, arrIndexAt);
            String command = JsonUtils.getJsonStringByName(callback, "command");
            String args = JsonUtils.getJsonStringByName(callback, "args");
            JSONArray argsReplace = JsonUtils.getJsonArrayByName(callback, "replace");
            boolean argsReplaceMode = false;
            if ((argsReplace != null) && (argsReplace.length() > 0)) {
                argsReplaceMode = true;
            }
            String filepath = JsonUtils.getJsonStringByName(job, "filepath");

            // fun hashmap that holds .. all those stupid candy tokens.
            HashMap<String, String> argsCandyMap = new HashMap<String, String>();
            // Every token starts empty, so a token with no source value is deleted from args
            // rather than left in it.
            argsCandyMap.put("%job-filepath", "");
            argsCandyMap.put("%modified-file-filename", "");
            argsCandyMap.put("%modified-file-absolute-path", "");
            argsCandyMap.put("%modified-file-extension", "");
            argsCandyMap.put("%modified-file-filename-without-extension", "");

            // A callback missing command or args is skipped.
            if ((command != null) && (args != null)){
                // fill the candy jar.
                if (filepath != null){
                    argsCandyMap.put("%job-filepath", filepath);
                }
                if (modifiedFile != null){
                    // The filename token is the path exactly as given, while the absolute form
                    // resolves it against the working directory; the extension and stem below come
                    // from the filename before any replace rule runs.
                    argsCandyMap.put("%modified-file-filename", modifiedFile.toString());
                    argsCandyMap.put("%modified-file-absolute-path", modifiedFile.toAbsolutePath().toString());
                    // filename is compare__test.js  , we'd like to extract the "js":
                    argsCandyMap.put("%modified-file-extension", FileUtils.getFileExtensionFromFilename(argsCandyMap.get("%modified-file-filename")));

                    // we'd also like the filename without its extension:
                    argsCandyMap.put("%modified-file-filename-without-extension", FileUtils.getFilenameWithoutExtension(argsCandyMap.get("%modified-file-filename")));
                }

                // .. if there are more candies to put in the jar, do so:
                if (argsReplaceMode) {
                    // Rules apply in array order, each doing a literal String.replace on the
                    // current value of the token named by source; e.g. source %job-filepath,
                    // search .js, replace .min.js turns dist/app.js into dist/app.min.js. A source
                    // that names no token is ignored.
                    for (int i = 0; i < argsReplace.length(); i++) {
                        JSONObject item = JsonUtils.getJsonObjectByIndex(argsReplace, i);
                        String source = JsonUtils.getJsonStringByName(item, "source");
                        String search = JsonUtils.getJsonStringByName(item, "search");
                        String replace = JsonUtils.getJsonStringByName(item, "replace");

                        if (argsCandyMap.containsKey(source)) {
                            String argCandy = argsCandyMap.get(source);
                            argsCandyMap.put(source, argCandy.replace(search,replace));
                        }

                    }
                }

                // now, we do those stupid candy replacements:
                args = args.replaceAll("%job-filepath", Matcher.quoteReplacement(argsCandyMap.get("%job-filepath")));
                // %modified-file-filename is replaced last because it is a prefix of
                // %modified-file-filename-without-extension; replacing it earlier would leave
                // "-without-extension" after the inserted name. quoteReplacement keeps any $ or \
                // in paths literal.
                args = args.replaceAll("%modified-file-absolute-path", Matcher.quoteReplacement(argsCandyMap.get("%modified-file-absolute-path")));
                args = args.replaceAll("%modified-file-filename-without-extension", Matcher.quoteReplacement(argsCandyMap.get("%modified-file-filename-without-extension")));
                args = args.replaceAll("%modified-file-extension", Matcher.quoteReplacement(argsCandyMap.get("%modified-file-extension")));
                args = args.replaceAll("%modified-file-filename", Matcher.quoteReplacement(argsCandyMap.get("%modified-file-filename")));

                // With --force the three-argument systemCall is used; otherwise the four-argument
                // form, with one extra true, is used.
                if (forceSwitch){
                    CliSugar.systemCall(command, args, true);
                }else{
                    CliSugar.systemCall(command, args, true, true);
                }
            }
        }
    }


    /**
     * Reads one input file: with vanilla off it uses the recursive read with the keyword
     * "require"; with vanilla on it uses the non-recursive read.
     */
    private static String getContents(String filepath) {

        String content = "";

        // clearContents runs before each read because this one static reader is reused for every
        // file of every job.
        RECURSIVE_FILE_READER.clearContents();
        if (!currentJobVanillaMode) {
            content = RECURSIVE_FILE_READER.getContents(filepath, "require");
        } else {
            content = RECURSIVE_FILE_READER.getNonRecursiveContents(filepath);
        }

        return content;
    }

    /**
     * Joins the inputs in the listed order with nothing between them and writes the result to
     * filepath; an empty list or an empty filepath writes nothing. For contents [a.js, b.js] the
     * output is a.js's text followed directly by b.js's.
     */
    private static void doFile(String[] contents, String filepath) {

        if ((contents.length == 0) || (filepath.equals(""))) {
            return;

        }

        String outputFileContents = "";

        // concatenate the contents of every input file.
        for (String file : contents) {
            outputFileContents += getContents(file);
        }


        /**
         * Writes the built file to the specified directory
         */
        if (FileUtils.writeToFile(filepath, outputFileContents)) {
            if (verboseMode) {
                System.out.println("\n\tWritten file to " + filepath + "\n\n");
            }
        } else {
            System.out.println("Could not write output file to " + filepath);
            // Exit code 3 ends the run here, so this job's callbacks and all later jobs never run.
            System.exit(3);
        }
    }

    /**
     * Converts a standard POSIX Shell globbing pattern into a regular expression
     * pattern. The result can be used with the standard {@link java.util.regex} API to
     * recognize strings which match the glob pattern.
     *
     * @param line A glob pattern.
     * @return A regex pattern to recognize the given glob pattern.
     */
    private String convertGlobToRegEx(String line) {
        line = line.trim();
        int strLen = line.length();
        StringBuilder sb = new StringBuilder(strLen);
        // Remove beginning and ending * globs because they're useless
        if (line.startsWith("*")) {
            line = line.substring(1);
            strLen--;
        }
        if (line.endsWith("*")) {
            // strLen was already lowered when a leading * was cut, so strLen - 1 is the last index
            // of the shortened line.
            line = line.substring(0, strLen - 1);
            strLen--;
        }
        boolean escaping = false;
        int inCurlies = 0;
        // Worked example: *.{js,css} loses its leading *, then . becomes \., { becomes (, the
        // comma inside the braces becomes |, and } becomes ), which gives \.(js|css).
        for (char currentChar : line.toCharArray()) {
            switch (currentChar) {
                case '*':
                    if (escaping)
                        sb.append("\\*");
                    else
                        sb.append(".*");
                    escaping = false;
                    break;
                case '?':
                    if (escaping)
                        sb.append("\\?");
                    else
                        sb.append('.');
                    escaping = false;
                    break;
                case '.':
                case '(':
                case ')':
                case '+':
                case '|':
                case '^':
                case '$':
                case '@':
                case '%':
                    sb.append('\\');
                    sb.append(currentChar);
                    escaping = false;
                    break;
                // A backslash only sets escaping; after it, * ? { } or , are output as escaped
                // literals, a second backslash gives an escaped backslash, and any other character
                // is output without the backslash.
                case '\\':
                    if (escaping) {
                        sb.append("\\\\");
                        escaping = false;
                    } else
                        escaping = true;
                    break;
                // inCurlies counts open braces so that each } closes one group; a } with no open
                // brace stays a literal character.
                case '{':
                    if (escaping) {
                        sb.append("\\{");
                    } else {
                        sb.append('(');
                        inCurlies++;
                    }
                    escaping = false;
                    break;
                case '}':
                    if (inCurlies > 0 && !escaping) {
                        sb.append(')');
                        inCurlies--;
                    } else if (escaping)
                        sb.append("\\}");
                    else
                        sb.append("}");
                    escaping = false;
                    break;
                case ',':
                    // Only commas inside braces become alternation; outside braces a comma stays a
                    // literal character.
                    if (inCurlies > 0 && !escaping) {
                        sb.append('|');
                    } else if (escaping)
                        sb.append("\\,");
                    else
                        sb.append(",");
                    break;
                default:
                    escaping = false;
                    sb.append(currentChar);
            }
        }
        return sb.toString();
    }


}
