/*
 * Installs a bundled tool set into the app's private data directory on first screen creation.
 * onCreate copies a raw zip resource to disk, and extractZip unpacks it, deletes the archive, and
 * finds the tree holding amplxe-runss by a recursive scanDirectory search. It then renames that
 * tree to perfrun and makes shared files with chmod. onCreate then points bin and lib symlinks at
 * the 32- or 64-bit variants, links collector libraries, and creates shared result directories.
 * Shell steps go through executeCommand, whose failures are only logged, so each step runs
 * whatever happened before.
 */
package com.intel.vtune;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InstallActivity extends Activity {
	private final static String TAG_VTUNE = "com.intel.vtune";
	private final static int BUFFER_SIZE = 4096;
	/**
	 * Only gates some log calls; executeCommand and one branch in extractZip log regardless of it.
	 */
	private static boolean debug = true;

	/**
	 * Copies raw resource res byte for byte into filename, creating or overwriting it; returns
	 * false on any IOException during open, read or write, true otherwise.
	 */
	private boolean unpackResourceToLocalFile ( int res, String filename ) {

		InputStream is = null;
		FileOutputStream fos = null;

		try {

			byte[] buffer = new byte[ BUFFER_SIZE ];

			is = getResources().openRawResource( res );
			fos = new FileOutputStream( filename );

			// A read returning -1 marks end of stream; a zero-length read just writes nothing and
			// loops again.
			while ( true ) {

				int byteCount = is.read( buffer );
				if ( -1 == byteCount )
					break;

				fos.write( buffer, 0, byteCount );
			}

		} catch ( IOException ex ) {
			if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Creation failed: " + ex.getMessage());
			return false;
		} finally {
			// Both streams are closed here whether the copy succeeded or not; a close failure is
			// logged but does not change the return value.
			if ( is != null ) {
				try {
					is.close();
				} catch ( IOException ex ) {
					if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Creation failed: " + ex.getMessage());
				}
			}
			if ( fos != null ) {
				try {
					fos.close();
				} catch ( IOException ex ) {
					if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Creation failed: " + ex.getMessage());
				}
			}
		}

		if (debug) Log.println(Log.DEBUG, TAG_VTUNE, "Created: " + filename);
		return true;
	}

	// Recursively searches for a file by name; returns its absolute path or an empty string
    public String scanDirectory( String directoryName, String filename ) {

         // Searches depth-first in listing order and stops at the first entry whose bare name
         // matches, whether file or directory; returns "" when nothing matches or directoryName is
         // not a readable directory.
         File directory = new File( directoryName );
         String fullPath = "";

         // get all the files from a directory
         if ( !directory.isDirectory())
        	 return fullPath;

         // listFiles returns null on an I/O error or unreadable directory, which is treated like
         // no match.
         File[] fList = directory.listFiles();
 		 if ( null == fList )
 			return fullPath;

         for ( int fi = 0; fi < fList.length; fi++) {

        	 if ( fList[fi].getName().equals( filename )) {
        		 fullPath = fList[fi].getAbsolutePath();
        		 break;
        	 }

        	 // A recursive miss returns "", and new File("").getName() is "", so only a real hit
        	 // equals filename and ends the loop; a miss leaves fullPath "" and scanning
        	 // continues.
        	 if ( fList[fi].isDirectory()) {
        		 String fileName = fList[fi].getAbsolutePath();
        		 fullPath = scanDirectory( fileName, filename );
        		 File resFile = new File( fullPath );
        		 if ( resFile.getName().equals( filename )) {
        			 break;
        		 }
        	 }
         }

         return fullPath;
    }

    /**
     * Runs cmdString as a process and blocks until it exits, returning its exit code, or -1 if it
     * could not start or the wait was interrupted.
     */
    private int executeCommand ( String cmdString ) {

		Process executor = null;
		int rc = -1;

		try {
    		// Runtime.exec(String) splits on whitespace with no shell, so paths containing spaces
    		// would break into separate arguments and no quoting or globbing applies.
    		executor = Runtime.getRuntime().exec( cmdString );
    		executor.waitFor();
    		rc = executor.exitValue();
			Log.println(Log.DEBUG, TAG_VTUNE, "Executed \"" + cmdString + "\" return " + rc);
			if (0 != rc)
				Log.println(Log.ERROR, TAG_VTUNE, "Executed \"" + cmdString + "\" return " + rc);
		} catch ( IOException ex ) {
			Log.println(Log.ERROR, TAG_VTUNE, "Executed " + cmdString + " raise " + ex.getLocalizedMessage());
		} catch ( InterruptedException ex ) {
			Log.println(Log.ERROR, TAG_VTUNE, "Executed " + cmdString + " raise " + ex.getLocalizedMessage());
		} finally {
			if ( null != executor ) {
				executor.destroy();
			}
		}

		return rc;
    }

    /**
     * Unpacks every entry under destDir, which must end with a separator because names are
     * appended directly; then deletes the zip and lays out the working tree under the base
     * directory.
     */
    public void extractZip ( String zipFilename, String destDir ) {

		InputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		ZipFile zipFile = null;

	    try {

			zipFile = new ZipFile( zipFilename );

			Enumeration<?> entries = zipFile.entries();
			while ( entries.hasMoreElements()) {
		    	ZipEntry zipEntry = (ZipEntry) entries.nextElement();

		    	String name = zipEntry.getName();
		    	long size = zipEntry.getSize();
		    	long compressedSize = zipEntry.getCompressedSize();
				if ( debug) Log.println(Log.DEBUG, TAG_VTUNE, "name | size | compressed size - " + name + ' ' + size + ' ' + compressedSize );

			    File file = new File( destDir + name );
			    // Entries ending in "/" are directory records: create them and skip the copy.
			    if ( name.endsWith( "/" )) {
			        file.mkdirs();
			        continue;
			    }

			    // Parents are created even when no directory entry precedes a file, since zips
			    // need not list directories.
			    File parent = file.getParentFile();
			    if ( parent != null ) {
			        parent.mkdirs();
			    }

				fileInputStream = zipFile.getInputStream( zipEntry );
		    	fileOutputStream = new FileOutputStream( file );

				byte[] buf = new byte[1024];
		    	int n;
			    while (( n = fileInputStream.read( buf )) >= 0 ) {
			        fileOutputStream.write( buf, 0, n );
			    }

			    // Each entry's streams are closed before the next iteration reassigns the
			    // variables; the finally block only covers the pair open when an exception
			    // interrupts the loop.
			    fileInputStream.close();
			    fileOutputStream.close();
			}

		} catch ( IOException ex ) {
			if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Extraction failed: " + ex.getMessage());
			// On failure the method returns before deleting the zip or building perfrun, so
			// nothing later runs on a partial extraction.
			return;
		} finally {
			if ( fileInputStream != null ) {
				try {
					fileInputStream.close();
				} catch ( IOException ex ) {
					if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Extraction failed: " + ex.getMessage());
				}
			}
			if ( fileOutputStream != null ) {
				try {
					fileOutputStream.close();
				} catch ( IOException ex ) {
					if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Extraction failed: " + ex.getMessage());
				}
			}
			if ( zipFile != null ) {
				try {
					zipFile.close();
				} catch ( IOException ex ) {
					if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Extraction failed: " + ex.getMessage());
				}
			}
		}

        // Remove the zip file
        try {
        	File toDelete = new File( zipFilename );
        	if ( toDelete.delete()) {
        		if (debug) Log.println(Log.DEBUG, TAG_VTUNE, "Removed: " + zipFilename);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

			// Same base-directory choice as onCreate: data directory plus "/data/<package>/",
			// falling back to its cache/ subdirectory when a probe file cannot be created there.
			String BASEDIR_VTUNE = Environment.getDataDirectory().getPath();
			BASEDIR_VTUNE += "/data/" + getPackageName() + "/";
			try {
				File check = new File(BASEDIR_VTUNE + "/check1");
				check.getParentFile().mkdirs();
				check.createNewFile();
			} catch (IOException e) {
				BASEDIR_VTUNE += "cache/";
			}

			// Searches the whole base directory, including the tmp/ extraction target, for the
			// amplxe-runss binary.
			String amplxeRunss = scanDirectory( BASEDIR_VTUNE, "amplxe-runss" );
			File resFile = new File( amplxeRunss );
			if ( !resFile.getName().equals( "amplxe-runss" )) {
				if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Extraction failed: Could not find amplxe-runss in package");
			} else {
				/* Get parent dir */
				resFile = resFile.getParentFile().getParentFile(); 	/* Cutoff /bin and its dir */
				// The grandparent of the binary is the package root; for example a hit at
				// tmp/a/bin64/amplxe-runss moves tmp/a to perfrun, so perfrun/bin64 and its
				// sibling lib directories follow.
				File perfrunOnDevice = new File( BASEDIR_VTUNE + "/perfrun" );
		        if ( resFile.renameTo( perfrunOnDevice ) && debug ) {
					Log.println(Log.DEBUG, TAG_VTUNE, "Created perfrun dir : " + BASEDIR_VTUNE + "perfrun");
				} else {
					Log.println(Log.ERROR, TAG_VTUNE, BASEDIR_VTUNE + "perfrun directory creation fail: ");
				}
			}

			/* Make perfrun dir readable and executable for all */
	        String cmdString = "chmod -R 755 " + BASEDIR_VTUNE + "perfrun";
	        // Runs even when the rename did not happen; chmod then fails and only the exit code is
	        // logged.
	        executeCommand( cmdString );

			/* Create intel dir */
			new File( BASEDIR_VTUNE + "intel/").mkdirs();
	        cmdString = "chmod -R 755 " + BASEDIR_VTUNE + "intel";
	        executeCommand( cmdString );

			/* Create empty files accessible to all */
	        new File( BASEDIR_VTUNE + "amplxe-errorlevel" ).createNewFile();
	        // These empty files are made world read-write-execute so other processes can write
	        // status and output into them.
	        cmdString = "chmod 777 " + BASEDIR_VTUNE + "amplxe-errorlevel";
	        executeCommand( cmdString );

	        new File( BASEDIR_VTUNE + "amplxe-stdout" ).createNewFile();
	        cmdString = "chmod 777 " + BASEDIR_VTUNE + "amplxe-stdout";
	        executeCommand( cmdString );

	        new File( BASEDIR_VTUNE + "cmd.txt" ).createNewFile();
	        cmdString = "chmod 777 " + BASEDIR_VTUNE + "cmd.txt";
	        executeCommand( cmdString );

	        new File( BASEDIR_VTUNE + "out.txt" ).createNewFile();
	        cmdString = "chmod 777 " + BASEDIR_VTUNE + "out.txt";
	        executeCommand( cmdString );

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * ownerOnly false grants read and execute to everyone; the boolean results are ignored, so a
     * failure goes unnoticed.
     */
    private void setRXPermissionOnFile( String filename ) {
        File file = new File( filename );
        file.setReadable( true, false /*owner only */);
        file.setExecutable(true, false /*owner only */);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.main );

		try {

			// Must resolve to the same directory extractZip uses, since the later steps rely on
			// the perfrun and intel paths it created.
			String BASEDIR_VTUNE = Environment.getDataDirectory().getPath();
			BASEDIR_VTUNE += "/data/" + getPackageName() + "/";
			try {
				File check = new File(BASEDIR_VTUNE + "/check2");
				check.getParentFile().mkdirs();
				check.createNewFile();
			} catch (IOException e) {
				BASEDIR_VTUNE += "cache/";
			}


			/* Copy amplxeandroid.zip file to device and extract it in data dir */

			final String ZIP_NAME = "android.zip";
			// Extraction only runs when the copy succeeded; otherwise the link and permission
			// steps below still run against whatever tree already exists.
			if ( unpackResourceToLocalFile( R.raw.amplxeandroid, BASEDIR_VTUNE + ZIP_NAME ))
				extractZip( BASEDIR_VTUNE + ZIP_NAME, BASEDIR_VTUNE + "tmp/" );

	        String lib64Path = BASEDIR_VTUNE + "/perfrun/lib64/";
    		File resFile = new File( lib64Path );
	        String extension = "32";

	        // The presence of perfrun/lib64 selects the 64-bit binaries and libraries; otherwise
	        // the 32-bit ones are linked.
	        if ( resFile.isDirectory()) {
   				extension = "64";
	        }

			/* Create symbol link to bin and lib named as extension */
	        String cmd = "ln -s " + BASEDIR_VTUNE + "/perfrun/bin" + extension + " " + BASEDIR_VTUNE + "/perfrun/bin";
	        // ln -s exits non-zero if perfrun/bin already exists, as on a repeat launch, and the
	        // old link stays.
	        executeCommand( cmd );
	        cmd = "ln -s " + BASEDIR_VTUNE + "/perfrun/lib" + extension + " " + BASEDIR_VTUNE + "/perfrun/lib";
	        executeCommand( cmd );

			/* Link collector libraries and update scripts access rights */
	        String extensions[] = new String[]{ "32", "64" };

	        // Both architectures are processed whatever the chosen extension; missing directories
	        // only produce failed commands and no-op permission calls.
	        for ( String s : extensions ) {

	        	String currentDir = BASEDIR_VTUNE + "/perfrun/bin" + s + "/";
				// The "32" pass runs first, so intel/libittnotify.so points at the 32-bit
				// collector, and the "64" attempt fails on the existing name and is only logged.
				cmd = "ln -s " + BASEDIR_VTUNE + "perfrun/lib" + s + "/runtime/libittnotify_collector.so ";
				cmd += BASEDIR_VTUNE + "intel/libittnotify.so";
				executeCommand( cmd );

				cmd = "ln -s " + BASEDIR_VTUNE + "perfrun/lib" + s + "/runtime/libittnotify_collector.so ";
				cmd += BASEDIR_VTUNE + "perfrun/lib" + s + "/runtime/libittnotify.so";
				executeCommand( cmd );

				setRXPermissionOnFile( currentDir + "/amplxe-runss.sh" );
				setRXPermissionOnFile( currentDir + "/amplxe-runss" );

			}

	        /* Create dir for the results */
	        String resultsDirPath = BASEDIR_VTUNE + "results/";
	        // results, tmp and mediasdk get mode 777 so processes other than this app can write
	        // into them.
	        File resultsDir = new File( resultsDirPath );
	        resultsDir.mkdirs();
	        cmd = "chmod 777 " + BASEDIR_VTUNE + "results";
	        executeCommand( cmd );
	        /* Create tmp dir */
	        resultsDir = new File( BASEDIR_VTUNE + "tmp/" );
	        resultsDir.mkdirs();
	        cmd = "chmod 777 " + BASEDIR_VTUNE + "tmp";
	        executeCommand( cmd );

	        /* Create mediasdk dir */
	        resultsDir = new File(BASEDIR_VTUNE +"mediasdk/");
	        resultsDir.mkdirs();
	        cmd = "chmod 777 " + BASEDIR_VTUNE +"mediasdk";
	        executeCommand( cmd );

		} catch ( Exception e ) {
			// Any runtime failure above, such as a null parent or a security error, ends the
			// remaining setup without affecting the displayed layout.
			if (debug) Log.println(Log.ERROR, TAG_VTUNE, "Extraction failed: " + e.getMessage());
		}

    }
}
