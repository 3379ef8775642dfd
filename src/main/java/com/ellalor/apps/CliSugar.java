/*
 * Parses a command-line argument array into dash-prefixed key/value pairs, and offers static
 * helpers that print staircase text, detect the OS and run shell commands through Apache Commons
 * Exec. An instance holds the argument array given to its constructor. The private checks classify
 * one index as a single-dash or double-dash flag, and getArgumentsAsHashmap walks every index,
 * letting those checks pick the pairs. The static helpers share no state: appIsInstalled and both
 * systemCall variants first ask getOperatingSystemNameSimple for "win", "linux", "mac" or an empty
 * string, then choose a shell or lookup tool from that.
 */
package com.ellalor.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

public class CliSugar {
    
    /**
     * The raw array whose indexes the private flag checks read; argumentsLength caches its length
     * at construction.
     */
    private String[] arguments = null;
    private int argumentsLength = 0;

    // Constructor to initiate class
    public CliSugar(String[] args) {
        // args must not be null, since its length is read right away; the array reference is kept
        // as is, so later changes made by the caller show up in parsing.
        arguments = args;
        argumentsLength = args.length;
    }

    // Is the argument passed a single dash parameter?
    private boolean isArgSingle(int atIndex) {
        // A token counts as single-dash when it has at least two characters, starts with '-' and
        // its second character is not '-'; so "-v" and "-5" qualify while "-" alone and "--x" do
        // not.
        String arg = arguments[atIndex];
        boolean is = false;
        if (arg.length() > 1) {
            char at1 = arg.charAt(0);
            char at2 = arg.charAt(1);
            if (at1 == '-' && at2 != '-') {
                is = true;
            }
        }
        return is;
    }

    // Is the argument passed a double dash parameter?
    private boolean isArgDouble(int atIndex) {
        // Needs at least three characters starting with "--", so "--" by itself is not a flag and
        // "--x" is.
        String arg = arguments[atIndex];
        boolean is = false;
        if (arg.length() > 2) {
            char at1 = arg.charAt(0);
            char at2 = arg.charAt(1);
            if (at1 == '-' && at2 == '-') {
                is = true;
            }
        }
        return is;
    }

    // Does an index exist in a array
    public boolean doesIndexInArrayExist(String[] arr, int index) {
        // index must be non-negative; a slot past the end or holding null both give false, which
        // the key/value readers use to decide whether a value follows the last flag.
        boolean returnValue = false;
        if (arr.length > index && arr[index] != null) {
            returnValue = true;
        }
        return returnValue;
    }
    
    // Get Key:Pair arguments with a single dash
    private List<String> getArgSingleDash(int atIndex) {
        // Returns a two-element list: the key with its dash stripped, and as value the following
        // token, or "" when there is no next token or the next token is itself a flag. For ["-o",
        // "out.txt", "-v"], index 0 gives ["o", "out.txt"] and index 2 gives ["v", ""].
        String arg = arguments[atIndex];
        List<String> list = new ArrayList<>();
        list.add(arg.substring(1));
        if (doesIndexInArrayExist(arguments, atIndex + 1)) {
            if (!isArgSingle(atIndex + 1) && !isArgDouble(atIndex + 1)) {
                list.add(arguments[atIndex + 1]);
            } else {
                list.add("");
            }
        } else {
            list.add("");
        }
        return list;
    }

    // Get Key:Pair arguments with a double dash
    private List<String> getArgDoubleDash(int atIndex) {
        // Same pairing as the single-dash reader but strips two characters, so "--mode fast" gives
        // ["mode", "fast"].
        String arg = arguments[atIndex];
        List<String> list = new ArrayList<>();
        list.add(arg.substring(2));
        if (doesIndexInArrayExist(arguments, atIndex + 1)) {
            if (!isArgSingle(atIndex + 1) && !isArgDouble(atIndex + 1)) {
                list.add(arguments[atIndex + 1]);
            } else {
                list.add("");
            }
        } else {
            list.add("");
        }
        return list;
    }

    // Return the arguments passed as Hashmap for easy reference
    public HashMap<String, String> getArgumentsAsHashmap() {
        String[] args = arguments;
        // Tokens that are not flags (values, bare words) are skipped on their own and only enter
        // the map as the value of the flag before them. Because put replaces, a repeated key keeps
        // its last value: ["-a", "1", "-a", "2"] maps a to "2". The two checks are mutually
        // exclusive, so each flag token adds at most one entry.
        HashMap<String, String> cache = new HashMap<>();
        int argLength = args.length;
        for (int i = 0; i < argLength; i++) {
            if (i + 1 <= argLength) {
                if (isArgSingle(i)) {
                    List<String> argKeyValue = getArgSingleDash(i);
                    cache.put(argKeyValue.get(0), argKeyValue.get(1));
                }
                if (isArgDouble(i)) {
                    List<String> argKeyValue = getArgDoubleDash(i);
                    cache.put(argKeyValue.get(0), argKeyValue.get(1));
                }
            }
        }
        return cache;
    }

    // Argument Count
    public int getArgumentsCount() {
        // Counts every token, flags and values alike, as fixed at construction.
        return argumentsLength;
    }
    
    // Print the text letter-spaced, one more letter per line, until the whole text is shown
    public static void fancyText(String text, int breakAt) {
        // Each call prints a two-space indent, then characters 0..breakAt each followed by a
        // space, then a line break, and recurses with breakAt + 1 until breakAt reaches the text
        // length. For text "abc" and breakAt 0 the output is "  a ", "  a b ", "  a b c " on three
        // lines; starting at breakAt 3 or more prints nothing. Recursion depth equals length minus
        // breakAt.
        int i = -1;
        char[] charArray = text.toCharArray();
        int len = charArray.length;
        String lf = System.lineSeparator();
        if (breakAt >= len) {
            return;
        }
        System.out.print("  ");
        // i starts at -1 and is incremented before use, so the first character read is index 0 and
        // the last is breakAt, which the early return keeps below len.
        while (i < breakAt && i < len) {
            i++;
            char c = charArray[i];
            System.out.print(c + " ");
            if (i == breakAt) {
                System.out.print(lf);
                fancyText(text, breakAt + 1);
                break;
            }
        }
    }
    
    public static boolean appIsInstalled(String appName) {
        
        // Only "linux", "nix", "mac" and "win" lead to a lookup; any other value, including the
        // empty string for an unrecognised OS, runs no command and leaves the result false.
        String os = getOperatingSystemNameSimple();
        String response = "";
        Boolean returnvalue = false;
        
        switch (os) {
            case "nix":
            case "linux":
                response = systemCall("whereis", appName);
                // whereis prints "name:" followed by any paths found, so stripping that prefix and
                // trimming leaves an empty string when nothing was found; "git: /usr/bin/git"
                // leaves "/usr/bin/git" and gives true.
                response = response.replace(appName + ":", "").trim();
                returnvalue = !response.equals("");
                break;
            case "mac":
                response = systemCall("whereis", appName);
                response = response.replace(appName + ":", "").trim();
                returnvalue = !response.equals("");
                break;
            case "win":
                response = systemCall("where.exe", appName);
                // where.exe prints full paths such as "C:\Tools\app.exe"; requiring ":\" at index
                // 1 accepts only output that begins with a one-letter drive, so an error message
                // in the captured text gives false.
                returnvalue = response.indexOf(":\\") == 1;
                break;
        }
        
        return returnvalue;
    }

    /*=======================================================================================================================================
     *		Executes a command on the system
     *			- appPath: The command to run
     *			- args: The arguments to pass for the command to run
     * =====================================================================================================================================*/

    public static String systemCall(String appPath, String args) {

        // "fail" is replaced by the captured output on every path that returns; an IOException
        // ends the JVM instead.
        String returnvalue = "fail";

        String os = getOperatingSystemNameSimple();

        String osShell = "";
        String osShellParam = "";

        // Only "win" selects cmd /C; "linux", "mac" and anything else, including the empty string,
        // run through /bin/sh -c.
        switch (os) {
            case "nix":
                osShell = "/bin/sh";
                osShellParam = "-c";
                break;
            case "mac":
                osShell = "/bin/sh";
                osShellParam = "-c";
                break;
            case "win":
                osShell = "cmd";
                osShellParam = "/C";
                break;
            default:
                osShell = "/bin/sh";
                osShellParam = "-c";
                break;
        }

        // Call the system command
        CommandLine command = new CommandLine(osShell);

        // Add arguments
        command.addArgument(osShellParam, false);
        // Command and arguments are joined into one string and passed as a single argument with
        // quoting turned off, so the shell itself splits and interprets it; pipes, redirects and
        // other shell syntax in args take effect.
        command.addArgument(appPath + " " + args, false);

        // Set timeout
        ExecuteWatchdog watchDog = new ExecuteWatchdog(3000); 

        // Getter for executed result
        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();

        // Capture Stream results
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Given a single stream, the pump handler sends both stdout and stderr of the child into
        // the same buffer, so the returned text mixes the two.
        PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
        
        // The shutdown-hook destroyer kills the child if the JVM exits while it is still running.
        ShutdownHookProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();
        
        
        // Run command
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(streamHandler);
        // The watchdog created above kills the child after 3000 ms; whatever output was gathered
        // up to then is still returned.
        executor.setWatchdog(watchDog);
        executor.setProcessDestroyer(processDestroyer);
        try {
            // Executing with a result handler starts the process asynchronously; waitFor below
            // blocks this thread until the process ends or the watchdog kills it.
            executor.execute(command, resultHandler);
            try {
                // some time later the result handler callback was invoked so we can safely request the exit value
                resultHandler.waitFor();
            } catch (InterruptedException ex) {
                Logger.getLogger(CliSugar.class.getName()).log(Level.SEVERE, null, ex);
            }
            int exitValue = resultHandler.getExitValue();
            // isFailure uses the executor's default success code, so any non-zero exit prints the
            // code and a message to stdout, but the captured output is still returned to the
            // caller.
            if (executor.isFailure(exitValue)) {
                System.out.println(exitValue);
                System.out.println("Execution failed");
            }
        } catch (IOException ex) {
            Logger.getLogger(CliSugar.class.getName()).log(Level.SEVERE, null, ex);
            // After a launch failure the process is destroyed through the watchdog and the whole
            // JVM exits with status 1, so callers never see an exception here.
            executor.getWatchdog().destroyProcess();
            System.out.println("Exception");
            System.exit(1);
        }
        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        returnvalue = outputStream.toString();

        return returnvalue;

    }

    /*=======================================================================================================================================
     *		Executes a command on the system
     *			- appPath: The command to run
     *			- args: The arguments to pass for the command to run
     *			- echoCommand: Print out command being executed
     *			- exitOnError: Exit the program if the exec fails by a non-zero exit code
     * =====================================================================================================================================*/

    public static void systemCall(String appPath, String args, Boolean echoCommand, Boolean exitOnError) {

        // Unlike the capturing variant, output is not captured and nothing is returned;
        // exitOnError decides whether a failure ends the JVM.
        String os = getOperatingSystemNameSimple();

        if (echoCommand) {
            // The echo shows the joined command as written, without the shell prefix.
            System.out.println(appPath + " " + args);
        }

        String osShell = "";
        String osShellParam = "";

        switch (os) {
            case "nix":
                osShell = "/bin/sh";
                osShellParam = "-c";
                break;
            case "mac":
                osShell = "/bin/sh";
                osShellParam = "-c";
                break;
            case "win":
                osShell = "cmd";
                osShellParam = "/C";
                break;
            default:
                osShell = "/bin/sh";
                osShellParam = "-c";
                break;
        }

        // Call the system command
        CommandLine command = new CommandLine(osShell);

        // Add arguments
        command.addArgument(osShellParam, false);
        command.addArgument(appPath + " " + args, false);

        // Set timeout
        ExecuteWatchdog watchDog = new ExecuteWatchdog(3000); 

        // Getter for executed result
        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();

        // Capture Stream results
        PumpStreamHandler streamHandler = new PumpStreamHandler();
        
        ShutdownHookProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();

        // Run command
        DefaultExecutor executor = new DefaultExecutor();
        // With no stream arguments, the pump handler copies the child's stdout and stderr to this
        // JVM's System.out and System.err while it runs.
        executor.setStreamHandler(streamHandler);
        executor.setWatchdog(watchDog);
        executor.setProcessDestroyer(processDestroyer);
        try {
            executor.execute(command, resultHandler);
            try {
                // some time later the result handler callback was invoked so we can safely request the exit value
                resultHandler.waitFor();
            } catch (InterruptedException ex) {
                Logger.getLogger(CliSugar.class.getName()).log(Level.SEVERE, null, ex);
            }
            int exitValue = resultHandler.getExitValue();
            if (executor.isFailure(exitValue)) {
                System.out.println("Execution failed. Exit value was: " + exitValue);
                // With exitOnError the JVM exits with the child's own exit code, so a caller of
                // this program sees the same status; otherwise execution carries on after the
                // message.
                if (exitOnError) {
                    System.exit(exitValue);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(CliSugar.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Exception");
            executor.getWatchdog().destroyProcess();
            // A failed launch exits with status 1 only when exitOnError is set; otherwise the
            // method returns normally after logging.
            if (exitOnError) {
                System.exit(1);
            }
        }

    }

    /*=======================================================================================================================================
     *		Wrapper of the full systemCall method that does not exit on error
     * =====================================================================================================================================*/

    public static void systemCall(String appPath, String args, Boolean echoCommand) {
        // Passing false means failures are reported but never end the JVM.
        systemCall(appPath, args, echoCommand, false);
    }

    /*=======================================================================================================================================
     *		Get the simplified string for the operating system
     * =====================================================================================================================================*/

    public static String getOperatingSystemNameSimple() {

        // Matches substrings of the lower-cased os.name property in order: "Windows 11" gives
        // "win", "Linux" gives "linux", "Mac OS X" gives "mac", anything else the empty string.
        // Unlike the FileUtils version, Linux maps to "linux" rather than "nix".
        String osName = System.getProperty("os.name").toLowerCase();
        String os = "";

        if (osName.contains("win")) {
            os = "win";
        } else if (osName.contains("linux")) {
            os = "linux";
        } else if (osName.contains("mac")) {
            os = "mac";
        }

        return os;
    }
}
