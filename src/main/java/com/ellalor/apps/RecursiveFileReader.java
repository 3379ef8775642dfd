/*
 * Builds one text from a file by replacing each require or include directive line with the
 * recursively expanded contents of the file it names, resolved relative to the including file.
 * Each directive is expanded by a fresh reader, while the verbose flag is static and shared by
 * every instance.
 */
package com.ellalor.apps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Recursive File Reader Class
 * =========== ==== ====== =====
 * This class loads files provided to the class. If either require or include comments are found, it will import
 * these files as well, recursively, replacing each comment line with the imported file's contents.
 *
 */

public class RecursiveFileReader {
    
    /**
     * Static, so calling setVerbose on any instance changes logging for all of them.
     */
    private static boolean verboseMode = false;
    
    public void setVerbose(boolean value) {
        verboseMode = value;
    }
    
    /**
     * Results are appended here across calls on the same instance until clearContents resets it.
     */
    private String fileContents = "";
    
    private static final Pattern REGEX_REQUIRE_AND_INCLUDE = Pattern.compile("((\\/\\*|\\/\\*\\*|\\/\\/|<!--) (require|include) ([^\\s]*).*)", Pattern.MULTILINE);
    
    public void clearContents() {
        fileContents = "";
    }
    
    public String getContents(String filepath) {
        return getContents(filepath, "include");
    }
    
    public String getContents(String filepath, String includeMethod) {
        
        String c;
        String fp;
        String tmpPath;
        String tmpContent = "";
        Matcher matcherRequireAndInclude = null;
        StringBuffer sb = new StringBuffer();
        int count = 0;
        
        try {
            
            if (verboseMode) {
                System.out.println("\tFile: " + filepath);
            }
            
            File file = new File(filepath);
            tmpContent = new String(Files.readAllBytes(Paths.get(filepath)), "UTF-8");
            
            matcherRequireAndInclude = REGEX_REQUIRE_AND_INCLUDE.matcher("");
            matcherRequireAndInclude.reset(tmpContent);
            
            while (matcherRequireAndInclude.find()) {
                count++;
                includeMethod = matcherRequireAndInclude.group(3);
                fp = matcherRequireAndInclude.group(4);
                if (verboseMode) {
                    System.out.println("\t" + includeMethod + " " + fp);
                }
                tmpPath = new File(file.getParentFile(), fp).getPath();
                RecursiveFileReader rec = new RecursiveFileReader();
                rec.setVerbose(verboseMode);
                // A failed child read prints the exception and returns its empty contents, so a
                // missing include becomes empty text, while a missing require exits with status
                // 100.
                c = rec.getContents(tmpPath, includeMethod);
                matcherRequireAndInclude.appendReplacement(sb, Matcher.quoteReplacement(c));
            }
            
            if (count == 0) {
                fileContents += tmpContent;
            } else {
                matcherRequireAndInclude.appendTail(sb);
                fileContents += sb.toString();
            }
            
        } catch (Exception ex) {
            System.out.println(ex);
            if (includeMethod.equals("require")) {
                System.exit(100);
            }
        }
        
        return fileContents;
        
    }
    
    /**
     * Reads one file as UTF-8 without expanding directives or touching the accumulated contents;
     * any failure exits with status 100.
     */
    public String getNonRecursiveContents(String filepath) {
        
        String tmpContent = "";
        
        if (verboseMode) {
            System.out.println("\tFile: " + filepath);
        }
        
        try {
            tmpContent = new String(Files.readAllBytes(Paths.get(filepath)), "UTF-8");
        } catch (Exception ex) {
            System.out.println(ex.toString());
            System.exit(100);
        }
        
        return tmpContent;
        
    }
    
}
