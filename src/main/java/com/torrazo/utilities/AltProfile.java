/*
 * Measures elapsed time, and optionally the change in used heap, between successive calls on a
 * profiler object, and tabulates groups of profilers. Each instance takes a mark when it is
 * created and again at each sample; a sample stores the difference from the previous mark, and the
 * new reading becomes the mark. Instances created with a non-blank bin name are registered in one
 * static, lazily created set of bins, which also keeps one column heading per sample index.
 * printBin prints each profile of a bin as a row, followed by per-column average, minimum and
 * maximum rows built by getBinStats; clearAll drops all bins so that later bins start empty.
 */
package com.torrazo.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Simple time (and optionally heap) profiler.<br>
 * Profiles can be grouped into named bins and printed as a table.<br>
 *
 */
public class AltProfile {

  /**
   * Selects which aggregate getBinStats builds for each sample index across a bin's profiles.
   */
  private enum EStatType{
    EBinAverage
    ,EBinMinimum
    ,EBinMaximum
  }
  /**
   * Shared by every instance and static method; getProfileBins creates it on first use and
   * clearAll discards it.
   */
  private static AltProfileBins profileBins=null;

  private boolean collectHeap;
  /**
   * Reading the next sample is measured from; replaced on every sample.
   */
  private AltProfileSample mark;
  private List<AltProfileSample> samples;
  private String binName;

  public static AltProfile create(boolean collectHeap) {
    return new AltProfile(null, collectHeap);
  }
  public static AltProfile create(String binName, boolean collectHeap) {
    return new AltProfile(binName, collectHeap);
  }
  public static void clearAll() {
    profileBins=null;
  }
  private static AltProfileBins getProfileBins() {
    if (profileBins==null) {
      profileBins = new AltProfileBins();
    }
    return profileBins;
  }
  private AltProfile(String binName, boolean collectHeap) {
    this.collectHeap=collectHeap;
    this.samples = new ArrayList<>();
    mark = get1Sample();
    this.binName=binName;
    // Only named profiles join a bin; a null or blank name keeps the profile out of every table,
    // which getBinStats relies on for its result objects.
    if (AltString.aintBlank(binName)) {
      getProfileBins().addToBin(binName, this);
    }
  }
  public long sample() {
    return sample(null);
  }
  /**
   * Sample the current time (and optionally the heap).<br>
   * The sample will appear in the next unused slot in the list of samples.<br>
   * Use AltProfile.create(binName, collectHeap) and AltProfile.printBin(binName) to control the printout.<br>
   * <br>Example:<pre>
   * AltProfile ap = AltProfile.create(&quot;my profile for space and time&quot;, true)
   *   ...lots of code that does stuff...
   * ap.sample()
   *   ...lots of code that does more stuff...
   * ap.sample()
   *   ...lots of code that does even more stuff...
   * ap.sample()
   *   ...lots of code that does yet more stuff...
   * ap.sample()
   * </pre>
   * @return elapsed nanoseconds since the last call
   */
  public long sample(String columnName) {
    long now = System.nanoTime();
    if (samples==null) {
      samples = new ArrayList<>();
    }
    // Store the column name if any
    if (AltString.aintBlank(binName)) {
      List<String> columnHeadings = getProfileBins().binColumnHeadings.get(binName);
      if (columnHeadings==null) {
        columnHeadings = new ArrayList<String>();
        getProfileBins().binColumnHeadings.put(binName, columnHeadings);
      }
      // Pads the heading list with nulls up to index k, the slot this sample takes, so heading
      // index matches sample index across the bin. Example: k=2, m=1 adds slots 1 and 2, then slot
      // 2 gets the name; a later profile in the same bin reaching index 2 overwrites it, with null
      // if it gives no name.
      int k=samples.size(), m=columnHeadings.size();
      for (int i=m; i<=k; ++i) {
        columnHeadings.add(null);
      }
      columnHeadings.set(k,columnName);
    }

    AltProfileSample lastMark = mark;
    // The new mark is read after the heading bookkeeping, so time spent between now and this read
    // counts in neither this sample nor the next.
    AltProfileSample thisMark = get1Sample();
    AltProfileSample sample = new AltProfileSample();
    // Without heap collection both marks hold 0 bytes, so every byte delta stays 0.
    sample.bytes = thisMark.bytes-lastMark.bytes;
    sample.nanoseconds = now-lastMark.nanoseconds;
    samples.add(sample);
    this.mark = thisMark;
    return sample.nanoseconds;
  }

  private AltProfileSample get1Sample() {
    AltProfileSample sample = new AltProfileSample();
    if (collectHeap) {
      sample.bytes = AltSystem.getUsedMemory(true);
    }
    sample.nanoseconds = System.nanoTime();
    return sample;
  }
  public static class AltProfileSample {
    private long nanoseconds=0;
    private long bytes=0;
    public long getNanoseconds() {
      return nanoseconds;
    }
    /**
     * Convert nanoseconds into seconds.
     */
    public double getSeconds() {
      // For example, 1,500,000,000 ns gives 1.5.
      return nanoseconds/1e9;
    }
    public void setNanoseconds(long nanoseconds) {
      this.nanoseconds = nanoseconds;
    }
    public long getBytes() {
      return bytes;
    }
    public void setBytes(long bytes) {
      this.bytes = bytes;
    }
  }
  public List<AltProfileSample> getSamples() {
    return samples;
  }
  private static class AltProfileBins {
    /**
     * Insertion-ordered, so getBinNames lists bins in the order their first profile was created.
     */
    private Map<String, List<AltProfile>> bins = new LinkedHashMap<>();
    private Map<String, List<String>> binColumnHeadings = new LinkedHashMap<>();
    public void addToBin(String binName, AltProfile profile) {
      if (bins==null) {
        bins = new LinkedHashMap<>();
      }
      if (binColumnHeadings==null) {
        binColumnHeadings = new LinkedHashMap<>();
      }
      List<AltProfile> bin = bins.get(binName);
      if (bin==null) {
        bin = new ArrayList<AltProfile>();
        bins.put(binName, bin);
      }
      bin.add(profile);
    }
    public List<String> getBinNames() {
      List<String> result = new ArrayList<String>();
      if (bins != null) {
        result.addAll(bins.keySet());
      }
      return result;
    }

    public AltProfile getBinStats(String binName, EStatType type) {
      // A null bin name keeps this result profile out of the bins it summarises.
      AltProfile result = new AltProfile(null, false);
      List<AltProfileSample> statSamples = null;
      List<AltProfile> profiles = profileBins.bins.get(binName);

      if (profiles!=null) {
        statSamples = new ArrayList<>();

        //
        // Add all
        for (AltProfile profile: profiles) {
          // The result prints heap columns only if the last profile in the bin collected heap.
          result.collectHeap=profile.collectHeap;
          int sampleCount=profile.samples.size();
          for (int i=0; i<sampleCount; ++i) {
            AltProfileSample otherSample = profile.samples.get(i);

            boolean firstSample=false;
            // Profiles may hold different sample counts; the running list grows to the longest,
            // and index i gathers only the profiles that reached it.
            if (i >= statSamples.size()) {
              firstSample = true;
              statSamples.add(new AltProfileSample());
            }
            AltProfileSample runningSample = statSamples.get(i);
            switch (type) {
            case EBinAverage:
              runningSample.bytes+=otherSample.bytes;
              runningSample.nanoseconds+=otherSample.nanoseconds;
              break;
            case EBinMinimum:
              // Seeded from the first value, because the running sample starts at 0 and a plain
              // minimum would stay at 0.
              if (firstSample) {
                runningSample.bytes = otherSample.bytes;
                runningSample.nanoseconds = otherSample.nanoseconds;
              } else {
                runningSample.bytes = Math.min(runningSample.bytes, otherSample.bytes);
                runningSample.nanoseconds = Math.min(runningSample.nanoseconds, otherSample.nanoseconds);
              }
              break;
            case EBinMaximum:
              // Byte deltas can be negative, so like the minimum they start from the first sample.
              runningSample.bytes = firstSample ? otherSample.bytes : Math.max(runningSample.bytes, otherSample.bytes);
              runningSample.nanoseconds = Math.max(runningSample.nanoseconds, otherSample.nanoseconds);
              break;
            }

          }
        }
        //
        // Divide all
        //
        if (type== EStatType.EBinAverage) {
          // Sums are divided by the number of profiles in the bin using integer division; e.g. 10
          // ms and 30 ms in column 0 of two profiles give 20 ms.
          int profileCount = profiles.size();
          for (AltProfileSample sample: statSamples) {
              sample.nanoseconds=sample.nanoseconds/profileCount;
              sample.bytes=sample.bytes/profileCount;
            }
          }
        }
      // Stays null when the bin does not exist.
      result.samples = statSamples;
      return result;
    }
  }

  public static List<String> getBinNames() {
    if (profileBins==null) {
      // Answers without creating the shared bins.
      return new ArrayList<String>();
    }
    return profileBins.getBinNames();
  }

  public static AltProfile getBinAverage(String binName) {
    return getProfileBins().getBinStats(binName, EStatType.EBinAverage);
  }
  public static AltProfile getBinMinimum(String binName) {
    return getProfileBins().getBinStats(binName, EStatType.EBinMinimum);
  }
  public static AltProfile getBinMaximum(String binName) {
    return getProfileBins().getBinStats(binName, EStatType.EBinMaximum);
  }

  public static void printBin(String binName) {
    List<AltProfile> profiles = getProfileBins().bins.get(binName);
    AltSystem.printf("profile bin for \"%s\"\n", binName);
    if (profiles==null) {
      AltSystem.printf("(No profiles for \"%s\"\n", binName);
      return;
    }

    // Cell width matches the row formats: "%8dmS" is 10 characters, and the heap form adds 6+1+10
    // for "/%10d bytes", giving 27.
    int width = 10;
    if (profiles.size()>0) {
      if (profiles.get(0).collectHeap) {
        width += (6+1+10);
      }
    }
    // The column count comes from the headings, which only samples of binned profiles record.
    List<String> columnHeadings = profileBins.binColumnHeadings.getOrDefault(binName, new ArrayList<String>());
    int columnCount = columnHeadings.size();
    printBar(columnCount, width);
    AltSystem.printf("       ");
    for (String h: columnHeadings) {
      AltSystem.printf("%"+width+"s | ", Utilities.nonNull(h));
    }
    AltSystem.printf("\n");
    printBar(columnCount, width);
    for (int i=0; i<profiles.size(); ++i) {
      AltProfile profile = profiles.get(i);
      printRowOfSamples(""+i, profile);
    }
    printBar(columnCount, width);
    AltProfile avgs = getBinAverage(binName);
    AltProfile mins = getBinMinimum(binName);
    AltProfile maxs = getBinMaximum(binName);
    printRowOfSamples("avg", avgs);
    printRowOfSamples("min", mins);
    printRowOfSamples("max", maxs);
    printBar(columnCount, width);
  }
  private static void printBar(int columnCount, int width) {
    AltSystem.printf("------");
    // Each cell spans width plus the 3 characters of " | ", matched here by "--+".
    String cellBar=  AltString.repeat(width, "-")+"--+";
    for (int i=0; i<columnCount; ++i) {
      AltSystem.printf("%s", cellBar);
    }
    AltSystem.printf("\n");
  }
  private static void printRowOfSamples(String label, AltProfile profile) {
    AltSystem.printf("[%4s] ", label);
    for (AltProfileSample aSample : profile.samples) {
      // Integer division truncates, so 1,999,999 ns prints as 1 mS.
      long milliseconds = aSample.getNanoseconds()/1000000;
      if (profile.collectHeap) {
        AltSystem.printf("%8dmS/%10d bytes | "
          , milliseconds
          , aSample.getBytes()
        );
      } else {
        AltSystem.printf("%8dmS | "
          , milliseconds
        );
      }
    }
      AltSystem.printf("\n");
  }
}
