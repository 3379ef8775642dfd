/*
 * Reads text from classpath resources, local files or http(s) URLs, and writes strings back to
 * files, alongside small filename, path-separator and OS-name helpers. The readers decode UTF-8
 * and report I/O failures by returning null or an empty string rather than throwing; the writers
 * report success as a boolean. getFileContentsAsString first downloads a URL to a local file and
 * then reads it through the same code used for local paths. The methods share no state.
 */
package com.ellalor.apps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtils {
    
    // Get file content's from package's resource folder
    public String getFileContentsFromPackage(String path) {
        
        // Read the content's
        BufferedReader br = null;
        String line = null;
        String contents = "";
        int i = 0;
        
        // Load file from jar it it's path
        InputStream in = getClass().getResourceAsStream(path);
        // Resource paths follow Class.getResourceAsStream rules: a leading '/' is resolved from
        // the classpath root, otherwise relative to this class's package. A missing resource gives
        // null.
        if (in == null) {
            return null;
        }
        try {
            // readLine drops each line terminator and the loop rejoins lines with "\n", so Windows
            // line endings become "\n" and a trailing newline is lost: "a\r\nb\n" comes back as
            // "a\nb".
            br = new BufferedReader(new InputStreamReader(in, "utf-8"));
            while ((line = br.readLine()) != null) {
                // i counts lines read so far; skipping the separator before the first line keeps
                // the result from starting with "\n". An empty resource gives "".
                if(i != 0) {
                	contents += "\n";
                }
                contents += line;
                i++;
            }
            br.close();
            return contents;
        } catch (IOException ex) {
            // Read errors return null, the same value as a missing resource.
            return null;
        }
        
    }
    
    /*=======================================================================================================================================
     *		Check if a file exists at the provided file path
     * 			- filepath: The file path to check if exists
     *	Returns: True if file exists, false otherwise
     * =====================================================================================================================================*/
    public static boolean fileExists(String filepath) {
        boolean exists = false;
        File f = new File(filepath);
        // File.exists is true for directories as well as regular files.
        if (f.exists()) {
            exists = true;
        }
        return exists;
    }
    
    /*=======================================================================================================================================
     *		Remove the extension (everything from the last dot) from a filename
     * 			- filename: The filename to strip the extension from
     *	Returns: The filename without extension
     * =====================================================================================================================================*/
    
     public static String getFilenameWithoutExtension(String filename) {
		// A null input passes straight through as null.
		if (filename == null) {
			return null;
		}
		// Cuts at the last dot anywhere in the string: "archive.tar.gz" gives "archive.tar",
		// ".bashrc" gives the empty string, and a name with no dot comes back unchanged.
		int pos = filename.lastIndexOf(".");
		if (pos == -1) {
			return filename;
			} else {
			return filename.substring(0, pos);
		}
     }
     
    // Get the extension (after the last dot) of a filename, empty if there is none
    public static String getFileExtensionFromFilename(String filename) {
		if (filename == null) {
			return null;
		}
		// "archive.tar.gz" gives "gz"; a trailing dot as in "name." and a name without any dot
		// both give "".
		int i = filename.lastIndexOf('.');
		if (i >= 0) {
			return filename.substring(i+1);
		}
		return "";
	}
    
    /*=======================================================================================================================================
     *		Get the operating system simplified name
     * =====================================================================================================================================*/

    public static String getOperatingSystemNameSimple() {

        // Unlike the CliSugar version, any os.name containing "nix" or "nux", such as "Linux",
        // returns "nix"; Windows names return "win", "Mac OS X" returns "mac", and others give "".
        String osName = System.getProperty("os.name").toLowerCase();

        String os = "";

        if (osName.contains("win")) {
            os = "win";
        } else if (osName.contains("nix") || osName.contains("nux")) {
            os = "nix";
        } else if (osName.contains("mac")) {
            os = "mac";
        }

        return os;
    }
    
   /*=======================================================================================================================================
    *		Replace windows folder seperators (\) with unix (/)
    * =====================================================================================================================================*/

    public static String replacePathSeperators(String filepath) {
        // Plain text replacement of every backslash: "C:\dir\f.txt" becomes "C:/dir/f.txt"; a null
        // path throws.
        return filepath.replace("\\", "/");
    }
   
   /*=======================================================================================================================================
    *		Get and return the file contents of a file path as a string
    * =====================================================================================================================================*/
    
    public static String getFileContentsAsString(String filepath) {
        // Passing null as the temp path makes a downloaded URL land under a generated name in the
        // system temp directory.
        return getFileContentsAsString(filepath, null);
    }

    public static String getFileContentsAsString(String filepath, String tmpFilepath) {
        
        // Check if a URL has been provided, if so download the file for reading
        if (filepath.startsWith("http")) {
            
            try {

                URL website = new URL(filepath);
                ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                
                if (tmpFilepath == null) {
                    
                        Random rand = new Random();
                        // A random value from 1 to 999999999 is hashed with MD5 and written in hex
                        // to form the temp filename; BigInteger drops leading zeros, so the name
                        // can be shorter than 32 characters.
                        int n = rand.nextInt(999999999) + 1;

                        byte[] bytesOfMessage = Integer.toString(n).getBytes("UTF-8");
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        byte[] thedigest = md.digest(bytesOfMessage);

                        String tmpFilename = new BigInteger(1, thedigest).toString(16);
                        
                        // The downloaded copy stays in the temp directory after this method
                        // returns.
                        filepath = System.getProperty("java.io.tmpdir") + "/" + tmpFilename;
                    
                } else {
                    filepath = tmpFilepath;
                }
                
                // try-with-resources closes both the network channel and the output file;
                // transferFrom with Long.MAX_VALUE keeps copying until the download stream reports
                // end of input.
                try (ReadableByteChannel in = rbc; FileOutputStream fos = new FileOutputStream(filepath)) {
                    fos.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
                }
                
            } catch (Exception ex) {
                Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
                // Any download failure is logged and yields "", which callers cannot tell apart
                // from an empty file.
                return "";
            }
            
        }

        String contents = "";
        try {
            // The whole file is read into memory and decoded as UTF-8; a read failure is logged
            // and leaves contents as "".
            contents = new String(Files.readAllBytes(Paths.get(filepath)), "UTF-8");
        } catch (IOException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        return contents;

    }
    
    /*=======================================================================================================================================
     *		Get and return the file contents of a file path as an array, line by line from the file
     * =====================================================================================================================================*/
    public static ArrayList<String> getFileContentsLinewiseAsArray(String inputFilePath) {
        
        // Returns one entry per line without terminators, an empty list for an empty file, and
        // null when the file cannot be opened or read.
        ArrayList<String> lines = new ArrayList<>();
        
        File inputFile = new File(inputFilePath);
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));
        } catch (FileNotFoundException ex) {
            return null;
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
        
        try {
            String str;
            while ((str = in.readLine()) != null) {
                lines.add(str);
            }
            in.close();
            return lines;
        } catch (IOException ex) {
            return null;
        }
        
    }
    
    /*=======================================================================================================================================
     *		Write contents to a specific file (UTF-8 default)
     * =====================================================================================================================================*/
    public static boolean writeToFile(String filePath, String contents) {
        try {
            // FileOutputStream creates or truncates the file, so existing contents are replaced; a
            // missing parent folder or unwritable path surfaces as FileNotFoundException and gives
            // false.
            Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
            try {
                writer.write(contents);
                // close flushes the buffered writer, so the data reaches the file here, and true
                // is returned only after that succeeds.
                writer.close();
                return true;
            } catch (IOException ex) {
                try {
                    // The writer is closed on a write error so the file handle is released; a
                    // second failure while closing is ignored and false is still returned.
                    writer.close();
                } catch (IOException e) {
                }
                return false;
            }
        } catch (UnsupportedEncodingException ex) {
            return false;
        } catch (FileNotFoundException ex) {
            return false;
        }
    }
    
    /*=======================================================================================================================================
     *		Write contents to a specific file with provided encoding
     * =====================================================================================================================================*/
    public static boolean writeToFile(String filePath, String contents, String encoding) {
        try {
            // The encoding name goes to OutputStreamWriter, so an unknown name returns false, but
            // only after FileOutputStream has already created or emptied the file.
            Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), encoding));
            try {
                writer.write(contents);
                writer.close();
                return true;
            } catch (IOException ex) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
                return false;
            }
        } catch (FileNotFoundException ex) {
            return false;
        } catch (UnsupportedEncodingException ex) {
            return false;
        }
    }
    
}
