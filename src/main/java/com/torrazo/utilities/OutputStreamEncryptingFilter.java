package com.torrazo.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Collection;

/**
 * An OutputStream, for use in encrypting content of arbitrary files.
 * 
 *      This is a subclass of FilterOutputStream so that its functionality can
 *      be chained with the functionality of any OutputStream (such as a 
 *      BufferedOutputStream).
 *      The bytes written are buffered in memory. On close() they are written
 *      to a temp file with FileUtilities.writeFile(), and the contents of that
 *      file are copied to the wrapped OutputStream.
 * Usage:
 *      new OutputStreamEncryptingFilter(stream, sourceFiles);
 *      and use it to write bytes, then close it.
 * 
 */
public class OutputStreamEncryptingFilter extends FilterOutputStream {
   
   private File[] sourceFiles;
   private ByteArrayOutputStream outByteStream;
   
   /**
    * Contruct the OutputStream
    * 
    * @param wrappedOutputStream An OutputStream that will be wrapped (filtered) by this class
    * @param someSourceFiles the files the content comes from, may be null
    */
   public OutputStreamEncryptingFilter(OutputStream wrappedOutputStream, Collection<File> someSourceFiles) {
      super(wrappedOutputStream);   
      outByteStream= new ByteArrayOutputStream();
      if (someSourceFiles == null) {
         // This keeps sourceFiles non-null, with at least one entry for the hash and for
         // writeFile().
         sourceFiles = new File[1];
         sourceFiles[0] = new File("");
      } else {
         sourceFiles = someSourceFiles.toArray(new File[someSourceFiles.size()]);
       
      }
   }
    

   /** 
    * Bytes are buffered in memory and only written to the wrapped stream
    * on close().
    */
   @Override
   public void write(int b) throws IOException {
      outByteStream.write(b);
   }

   @Override
   public void write(byte[] b) throws IOException {           
      // Everything is held in memory until close(), so memory use grows with the content written.
      outByteStream.write(b);
   }
   @Override
   public void write(byte[] b, int off, int len) throws IOException{
      if (b == null) {
         throw new java.lang.NullPointerException();
      } else if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
         // (off + len) < 0 catches int overflow when the sum exceeds Integer.MAX_VALUE.
         throw new IndexOutOfBoundsException();
      }
      outByteStream.write(b, off, len);
   }
   
   @Override
   public void close() throws IOException {
      // Convert the output stream into a string of content, this is what we will encrypt.
      String contentString = this.outByteStream.toString();
      
      // Collect the absolute paths of the source files.
      String sourceNames[] = null;
      if (this.sourceFiles != null) {
         sourceNames = new String[this.sourceFiles.length];
         for (int i = 0; i < this.sourceFiles.length; i++) {
            sourceNames[i] = this.sourceFiles[i].getAbsolutePath();
         }
      }
      // Here we generate our temp file to read from.
      // We use an AltTempDir so the file will be cleaned off.
      AltTempDir tempDir = new AltTempDir("Temp");
      tempDir.setDeleteAutomatically(true);
      File tempFile = null;    
      
      // This loop generates unique filenames to use.  We keep looping
      // until we have a unique filename in the temp dir.
      int postFix = 0;
      boolean done = false;
      String tempFilePath = "";
      while (!done) {
         // Names are the hash followed by a counter. Example: hash 314 gives "3140.txt",
         // "3141.txt" and so on, until a name does not exist yet.
         tempFilePath = tempDir.getDir().getAbsolutePath() + File.separator + generateFileNamesHash() + postFix + ".txt";
         tempFile = new File(tempFilePath);
         postFix++;
         if (!tempFile.exists()) {
            // Only a file that did not exist is written, so no existing file in the temp directory
            // is overwritten.
            FileUtilities.writeFile(tempFile, contentString, Arrays.asList(sourceFiles));
            done = true;
         }
      }
      
      // Copy the temp file to the wrapped stream; this writes the final result.
      
      FileInputStream inputEncFileStream = new FileInputStream(tempFile);
      FileChannel inChannel = null;
      WritableByteChannel outChannel = null;
      try {
         // Java NIO channel instances: 
         inChannel = inputEncFileStream.getChannel();
         // Neither this channel nor out is closed, so the wrapped stream stays open after close()
         // and its owner must close it.
         outChannel = Channels.newChannel(out);                    
         
         inChannel.transferTo(0, inChannel.size(), outChannel);
         
         
      } finally {
         
         if (outChannel != null) {
            outChannel.isOpen();
         }
         if ((inChannel != null) && inChannel.isOpen()) {
            inChannel.close();
         }
         
         inputEncFileStream.close();
         
         // Delete the temp file
         if (tempFile != null) {
            // This runs in finally, so the temp file is removed even if the copy fails.
            AltFile.deleteFile(tempFile.getAbsolutePath());
         }
      }      
   }
   
   
   /** 
    * This goes through all the files provided and makes a hash from all the names.
    * This hash will be used to create a file name.
    * Duplicates will get the same number here.
    * 
    * @return hash of the source file names
    */
   private int generateFileNamesHash() {
      // Seeds with 7, then applies hash * 31 + char over the names of all source files in order,
      // wrapping on overflow. Only the last path element counts, so files with the same name in
      // different directories hash alike. Example: one file named "a" gives 7 * 31 + 97 = 314.
      int hash = 7;
      for (int i = 0; i < this.sourceFiles.length; i++) {
         String fileName = this.sourceFiles[i].getName();
         // For each char in the name, multiply the hash by 31 and add
         // the char's numerical value.
         for (int j = 0; j < fileName.length(); j++) {
         hash = hash * 31 + fileName.charAt(j);   
         }
      }            
      return hash;      
   }
}
