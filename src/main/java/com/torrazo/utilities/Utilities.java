package com.torrazo.utilities;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {
  public static final int BYTES_PER_WORD = 4;

  /**
   * Packs major into the high 16 bits and minor into the low 16, so 2.5 is stored as 0x20005 and
   * ordering follows major first, then minor.
   */
  public static class Version implements Comparable<Version> {
    private final int version;

    public Version(int major, int minor) {
      version = (major << 16) | minor;
    }

    @Override
    public String toString() {
      // Unpacks the two halves again with the same shift and masks used by the constructor.
      return String.format("%d.%d", (version >> 16) & 0xffff, (version) & 0xffff);
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof Version) {
        if (this.version == ((Version) o).version) {
          return true;
        }
        return false;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return version;
    }

    @Override
    public int compareTo(Version o) {
      return this.version - o.version;
    }
  }

  private Utilities() {
  }

  @Deprecated
  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // We really don't care.
    }
  }

  @Deprecated
  public static long parseLong(String string) {
    return AltString.stringToLong(string);
  }

  @Deprecated
  public static void writeFileIfChanged(String fileName, String newFileContents) throws IOException {
    AltFile.writeFileX(fileName, newFileContents);
  }

  /**
   * Computes the ceiling of log2(x).
   * <p>
   * Another way the result of this method can be described is that the returned value is the smallest integer n such
   * that 2^n >= x.
   * <p>
   * This method is implemented with long implicitly as the upper bound for the calculations.
   * <p>
   * The value that is returned is what would be used in Verilog to specify the number of bits in a port that has
   * <code>x</code> possible values.  For example, if the value of the port can be selected from 10 possible values,
   * {@link #log2Ceil(long) log2Ceil(10)} will return 4.
   *
   * <p/>
   * <table>
   * <thead>
   * <tr><th>x</th><th>return value</th></tr>
   * </thead>
   * <tbody>
   * <tr><td>-1</td><td>-1</td></tr>
   * <tr><td>0</td><td>-1</td></tr>
   * <tr><td>1</td><td>0</td></tr>
   * <tr><td>2</td><td>1</td></tr>
   * <tr><td>3</td><td>2</td></tr>
   * <tr><td>4</td><td>2</td></tr>
   * <tr><td>5</td><td>3</td></tr>
   * </tbody>
   * </table>
   *
   * @param x How many bits are needed to express
   * @return the number of bits required to express <code>x</code> different values.
   */
  public static long log2Ceil(long x) {
    if (x <= 0l) {
      return -1;
    }
    long result = 0;
    // Subtracting one first keeps exact powers of two from rounding up: x=4 becomes 3, which
    // halves twice, giving 2, while x=5 becomes 4 and gives 3.
    x--;
    while (x > 0l) {
      x /= 2l;
      result++;
    }
    return result;
  }

  /**
   * Same as {@link #log2Ceil(long)}, except using BigIntegers to go past the upper bound of long.<p>
   * Implemented as the bit length of <code>x - 1</code>.<p>
   *
   * @param x How many bits are needed
   * @return the number of bits required to express <code>x</code> different values.
   */
  public static long log2Ceil(BigInteger x) {
    if (x.compareTo(BigInteger.ZERO) <= 0) {
      return -1;
    }
    // Bit length of x-1 gives the same results as the long version: x=5 gives bitLength(4)=3, x=1
    // gives bitLength(0)=0.
    return x.subtract(BigInteger.ONE).bitLength();
  }


  /**
   * Widens the range starting at <code>base</code> of length <code>span</code> to a power-of-two sized range aligned
   * to its own size.  If the aligned range does not cover the original range, the size is doubled once.
   *
   * @param base start address
   * @param span amount of memory
   * @return a two-long array containing the ceiling assigned base and span
   */
  public static long[] addressRangeCeil(long base, long span) {
    // Assumes span is at least 1; for smaller spans log2Ceil returns -1.
    long spanPrime = 1l << log2Ceil(span);
    // Rounds base down to a multiple of the power-of-two size; base=1, span=2 gives basePrime 0,
    // spanPrime 2.
    long basePrime = base / spanPrime * spanPrime;

    // Only possible for a negative base, because integer division truncates toward zero rather
    // than rounding down.
    if (base < basePrime) {
      spanPrime <<= 1;
      basePrime = base / spanPrime * spanPrime;
    } else if (base + span > basePrime + spanPrime) {
      spanPrime <<= 1;
      basePrime = base / spanPrime * spanPrime;
    }
    long[] result = {basePrime, spanPrime};

    return result;
  }

  /**
   * Returns the number of digits needed to express x in the given radix.
   * <p>
   * For instance, 2 takes 2 digits in radix 2.  Negative values take as many digits as their absolute value.<p>
   *
   * @param x     the numeric value to be expressed
   * @param radix the base used to represent the number
   * @return the number of digits required to represent x
   */
  public static int digitsNeeded(long x, int radix) {
    if (x < 0) {
      x = -x;
    }
    // Starts at one so that zero still takes a single digit. The radix must be at least 2 for the
    // loop to end.
    int result = 1;

    while (x >= radix) {
      x /= radix;
      result++;
    }

    return result;
  }

  /**
   * Same semantics as {@link #digitsNeeded(long, int)} but using a BigInteger.
   *
   * @param x     the number to be expressed
   * @param radix the base used to represent the number
   * @return the number of digits required to represent x
   */
  public static int digitsNeeded(BigInteger x, int radix) {
    BigInteger bigRadix = BigInteger.valueOf(radix);


    if (BigInteger.ZERO.compareTo(x) > 0) {
      x = x.negate();
    }
    int result = 1;

    while (x.compareTo(bigRadix) >= 0) {
      x = x.divide(bigRadix);
      result++;
    }

    return result;
  }

  public static String simplify(String value, int delta) {

    // Example: "w + 4" with delta = 2 -- returns "w+6"

    //                 (group 1)         (group 2)
    Pattern plusMinusOne = Pattern.compile("(.+?)\\s*([\\-+]\\d+)\\s*$");
    Matcher m;
    // Strip trailing integer terms one at a time and add them to delta,
    // so "w+1-1+1-1" is reduced to "w".
    while ((m = plusMinusOne.matcher(value)).matches()) {
      String deltaText = m.group(2);
      // A leading '+' is removed before parsing; a leading '-' is kept as the sign.
      int d = AltString.stringToInt(deltaText.replaceFirst("^\\+", ""));
      delta += d;
      value = m.group(1);
    }

    // Everything reduced to a plain number, so the sum is returned alone: "3+4" with delta 0 gives
    // "7".
    if (AltString.stringIsInt(value)) {
      int d = AltString.stringToInt(value);
      delta += d;
      return Integer.toString(delta);
    }

    // The remaining value is not a number; append the accumulated delta, if any.
    if (delta != 0) {
      // %+d always prints a sign, so "w" with delta -2 becomes "w-2". Spaces around the stripped
      // terms are not restored.
      value = String.format("%s%+d", value, delta);
    }
    return value;
  }

  public static final String OS_WIN32 = "win32";
  public static final String OS_LINUX = "linux";
  public static final String OS_HP = "hp";
  public static final String OS_SOLARIS = "solaris";

  public static String getShortOS() {
    String osName = System.getProperty("os.name").toLowerCase();
    osName = nonNull(osName);

    String os = null;

    if (osName.startsWith("windows")) {
      os = OS_WIN32;
    } else if (osName.startsWith("linux")) {
      os = OS_LINUX;
    } else if (osName.startsWith("sun")) {
      os = OS_SOLARIS;
    } else if (osName.startsWith("hp")) {
      os = OS_HP;
    }

    // Null when the name matches none of the known prefixes.
    return os;
  }

  /**
   * Finds the enumeration value <code><i>T</i></code> whose name matches the String parameter, regardless of case,
   * underscores, or spaces.  The <code>type</code> parameter should be set to <code><i>T</i>.class</code>.
   * The value returned will be null if the parameters are null, if the <code>type</code> doesn't have a name with the
   * same name as the <code>s</code>.
   * <p/>
   * This is done by using {@link Enum#valueOf(Class, String)} <code>(type, s)</code>.  If
   * {@link java.lang.IllegalArgumentException} is thrown, then the names of each <code>T</code>, squished are tested
   * against the <code>s</code>, squished.
   *
   * @param type the enum type whose constant is to be returned
   * @param s    the name of the constant to return
   * @param <T>  the type of the enum to return
   * @return <code><i>T</i></code> whose name matches <code>s</code>
   */
  public static <T extends Enum<T>> T valueOf(Class<T> type, String s) {
    if (type == null || s == null) {
      return null;
    }

    T result = null;

    try {
      // The exact name is tried first; the squished comparison runs only when it fails.
      result = Enum.valueOf(type, s);
    } catch (IllegalArgumentException e) {
      s = squish(s);

      for (T v : type.getEnumConstants()) {
        String vS = squish(v.name());
        if (s.equals(vS)) {
          result = v;
          // When several constants squish to the same text, the first in declaration order wins.
          break;
        }
      }
    }

    return result;
  }

  /**
   * A convenience method that performs
   * <pre><code>T.valueOf(type, (e == null) ? null : e.<b>name</b>())</code></pre>
   *
   * @param type the enum type whose constant is to be returned
   * @param e    an enum whose name is to be used for the value look-up.  Returns null if this parameter is null.
   * @param <T>  the type of the enum to return
   * @return <code><i>T</i></code> whose name matches the name of <code>e</code>
   * @see {@link #valueOf(Class, String)}
   */
  public static <T extends Enum<T>> T valueOf(Class<T> type, Enum<?> e) {
    String eS = null;
    if (e != null) {
      eS = e.name();
    }
    T result = Utilities.valueOf(type, eS);
    return result;
  }

  public static Version makeVersion(int major, int minor) {
    return new Version(major, minor);
  }

  public static String squish(String s) {
    // Removes runs of hyphens, underscores, spaces, CR and LF, then lowercases: "Foo_Bar baz"
    // becomes "foobarbaz".
    return s.replaceAll("[-_ \\n\\r]+", "").toLowerCase();
  }


  public static <T> Collection<T> nonNull(Collection<T> c) {
    if (c != null) {
      return c;
    } else {
      // The empty collections returned for null are immutable, so callers must not add to them.
      return Collections.emptyList();
    }
  }

  public static <T> List<T> nonNull(List<T> c) {
    if (c != null) {
      return c;
    } else {
      return Collections.emptyList();
    }
  }

  public static <T> Set<T> nonNull(Set<T> c) {
    if (c != null) {
      return c;
    } else {
      return Collections.emptySet();
    }
  }

  public static <K, V> Map<K, V> nonNull(Map<K, V> c) {
    if (c != null) {
      return c;
    } else {
      return Collections.<K, V>emptyMap();
    }
  }

  public static String nonNull(String s) {
    if (s == null) {
      s = "";
    }
    return s;
  }

  public static String getName(Object object) {
    if (object == null) {
      return null;
    }

    String result = null;

    // Enums use name() rather than any getName method they may declare.
    if (object instanceof Enum<?>) {
      Enum<?> objectE = (Enum<?>) object;
      result = objectE.name();
    } else {
      try {
        // Only a public no-argument getName is found; any failure during lookup or invocation
        // yields null.
        Method m = object.getClass().getMethod("getName");
        Object oResult = m.invoke(object);
        if (oResult != null) {
          result = oResult + "";
        }
      } catch (Throwable t) {
        result = null;
      }
    }

    return result;
  }

  public static String joinNames(String front, String joiner, String back, Object... items) {
    return joinNames(front, joiner, back, Arrays.asList(items));
  }

  public static String joinNames(String front, String joiner, String back, Iterable<?> them) {
    List<String> names = new ArrayList<>();
    for (Object oItem : them) {
      String name = getName(oItem);
      // Items without a name contribute null to the list.
      names.add(name);
    }
    String result = nonNull(front) + AltString.join(names, joiner) + nonNull(back);
    return result;
  }

  public static class Mutable<T> {
    T value;

    public static <X> Mutable<X> create(X value) {
      Mutable<X> result = new Mutable<X>();
      result.value = value;
      return result;
    }

    public T get() {
      return value;
    }

    public void set(T value) {
      this.value = value;
    }
  }

  public static boolean isBefore(int year, int month, int day) {
    Calendar c = Calendar.getInstance();

    int nowYear = c.get(Calendar.YEAR);
    // Calendar months are zero-based, so one is added to compare against a 1-12 month.
    int nowMonth = c.get(Calendar.MONTH) + 1;
    int nowDay = c.get(Calendar.DAY_OF_MONTH);

    if (nowYear == year) {
      if (nowMonth == month) {
        if (nowDay < day) {
          return true;
        }
      } else if (nowMonth < month) {
        return true;
      }
    } else if (nowYear < year) {
      return true;
    }
    // The comparison is strict against the current local date, so the given day itself returns
    // false.
    return false;
  }

  public static <T extends Object> T[] array(T ... stuff) {
    // Returns the varargs array itself, not a copy.
    return stuff;
  }

  public static <T> List<T> list(T ... items) {
    List<T> result = new ArrayList<>();
    // A null array yields an empty list; the result is always a new mutable ArrayList.
    if (items != null) {
      result.addAll(Arrays.asList(items));
    }
    return result;
  }
}
