package com.torrazo.utilities;

import java.io.File;

/**
 * OS and CPU are read from os.name and os.arch, and QUARTUS_BINDIR overrides only the bin and tool
 * paths.
 */
public class QuartusPlatform
{
   public final static String QUARTUS_ROOTDIR = "QUARTUS_ROOTDIR";
   public final static String QUARTUS_BINDIR = "QUARTUS_BINDIR";

   public static boolean isWindows()
   {
      boolean isWindows = false;
      String os = System.getProperty("os.name").toLowerCase();
      // os.name such as "Windows 10" matches after lowercasing; any other OS gets the "linux"
      // directories and no ".exe" suffix.
      if (os.startsWith("windows")) { isWindows = true; }
      return isWindows;
   }
   
   public static String getQuartusRootDir()
   {
      //  if env var QUARTUS_ROOTDIR is set, use that
      //  otherwise, determine the path by backing up from java.home
      
      String quartusRootDir = AltSystem.getenv(QUARTUS_ROOTDIR);
      // The fallback is relative and not normalized: java.home "/q/x/jre" gives "/q/x/jre/../..".
      if (quartusRootDir == null)
      {
         String jre_home = System.getProperty("java.home");
         quartusRootDir = jre_home + File.separator + ".." + File.separator + "..";
      }
      return quartusRootDir;
   }

   public static String getQuartusBinDir(String quartusRootDir)
   {
      // returns path to bin directory containing quartus executables -- NOT the quartus tool directory!
      
      // quartusRootDir is where Quartus was found

      quartusRootDir = AltFile.quellTrailingSlash(quartusRootDir);
      
      String quartusBinDir = AltSystem.getenv(QUARTUS_BINDIR);

      // A set QUARTUS_BINDIR is returned as is, with no OS directory and no "64" suffix added.
      if (quartusBinDir == null)
      {
         quartusBinDir = quartusRootDir + File.separator;
         if (isWindows())
         {
            quartusBinDir += "bin";
         }
         else
         {
            quartusBinDir += "linux";
         }

         String arch = System.getProperty("os.arch").toLowerCase(); // "amd64" or "i386" or "x86_32" or "x86_64"
         // For example, root "/opt/q/" on 64-bit Linux gives "/opt/q/linux64", and "amd64" on
         // Windows gives "<root>\bin64".
         if (arch.endsWith("64"))
         {
            // 64-bit platforms use the "64"-suffixed bindir path
            quartusBinDir += "64";
         }
      }
      return quartusBinDir;
   }
   
   public static String getQuartusBinDir()
   {
      return getQuartusBinDir(getQuartusRootDir());
   }
   
   public static String getQuartusToolDir(String quartusRootDir)
   {
      // returns path to bin directory containing quartus tools -- NOT where Quartus is installed!
   
      // quartusRootDir is where Quartus was found

      quartusRootDir = AltFile.quellTrailingSlash(quartusRootDir);
      
      // This reads the same QUARTUS_BINDIR as getQuartusBinDir, so when it is set both methods
      // return the same path.
      String quartusToolDir = AltSystem.getenv(QUARTUS_BINDIR);

      if (quartusToolDir == null)
      {
         if (isWindows())
         {
            quartusToolDir = getQuartusBinDir(quartusRootDir);
         }
         else
         {
            // linux is different
            quartusToolDir = quartusRootDir + File.separator + "bin";
         }
      }
      return quartusToolDir;
   }
   
   public static String getQuartusToolDir()
   {
      return getQuartusToolDir(getQuartusRootDir());
   }
   
   public static String getPerlHome(String quartusRootDir)
   {
      // Perl sits under the bin dir, so QUARTUS_BINDIR also moves it.
      String perlHome = getQuartusBinDir(quartusRootDir) + File.separator + "perl";
      return perlHome;
   }
   
   public static String getPerlHome() 
   {
      return getPerlHome(getQuartusRootDir());
   }

   public static String getPerlExe(String perlHome)
   {
      String perlExe = perlHome + File.separator + "bin" + File.separator + "perl";
      if (isWindows())
      {
         perlExe += ".exe";
      }
      return perlExe;      
   }
   
   public static String getPerlExe()
   {
      return getPerlExe(getPerlHome());
   }

   public static String getJavaHome()
   {
      String javaHome = getQuartusBinDir() + File.separator + "jre";
      
      String arch = System.getProperty("os.arch").toLowerCase(); // "amd64" or "i386" or "x86_32" or "x86_64"
      // The suffix is added on top of the bin dir's own, so 64-bit Linux gives
      // "<root>/linux64/jre64".
      if (arch.endsWith("64"))
      {
         javaHome += "64";
      }
      return javaHome;
   }
   
   public static String getJavaExe()
   {
      String javaExe = getJavaHome() + File.separator + "bin" + File.separator + "java";
      if (isWindows())
      {
         javaExe += ".exe";
      }
      return javaExe;
   }
   
   public static String getCygwinBinDir()
   {
      return getQuartusBinDir() + File.separator + "cygwin" + File.separator + "bin";
   }
   
}
