package com.torrazo.utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class TclUtilities
{
   private TclUtilities()
   {
   }

   /**
    * Escaped characters are swapped for these placeholders before splitting and restored in each
    * finished token, so they never act as separators or quotes.
    */
   private static Map<String, String> escapeCharMap = new HashMap<String, String>();
   static
   {
      // do spaces, backslashes, double-quotes, and braces
      escapeCharMap.put(" ", "--spAce--");  
      escapeCharMap.put("\\", "--bacKslash--");  
      escapeCharMap.put("\"", "--doublEquote--");
      escapeCharMap.put("{", "--lefTbrace--");
      escapeCharMap.put("}", "--righTbrace--");
   }
   
   private static String mapIn(String s, Map<String,String> q)
   {
      // replace backslash|char with esc
      for (Map.Entry<String, String> e : q.entrySet())
      {
         String cs = "\\" + e.getKey();
         String esc = e.getValue();
         // For example, "a\ b" becomes "a--spAce--b" and ends up as the token "a b".
         s = StringUtils.replace(s, cs, esc);
      }
      return s;
   }

   private static String mapOut(String s, Map<String,String> q)
   {
      // replace esc with char
      for (Map.Entry<String, String> e : q.entrySet())
      {
         String cs = e.getKey();
         String esc = e.getValue();
         s = StringUtils.replace(s, esc, cs);
      }
      return s;
   }

   @Deprecated
   public static List<String>tclStringToList(String s)
   {
      List<String> result = new ArrayList<String>();

      // try to split ...
      // "a b c" into a, b, c (but not "{a b} c") 
      // Note: spaces inside double quotes or braces don't count.
      
      // If you have quote chars (double-quote, or left/right-brace) that need to be treated as normal characters,
      // you must prepend them with a back-slash.
      // \" yields single " / \{ yields single { /  \} yields single } / \\ yields single \ / "\ " yields a space
      // A comma is written out with a back-slash in front of it.
      
      s = mapIn(s, escapeCharMap);
      
      String cur = "";
      Stack<Character> quoteStack = new Stack<Character>();  // empty means we're not in quotes!
      for (int i = 0; i < s.length(); ++i)
      {
         char c = s.charAt(i);
         if (c == ' ' && quoteStack.isEmpty()) // this is the trigger char: space --> must not be in quotes!!!
         {
            // bang it in ...    
            cur = mapOut(cur, escapeCharMap);
            result.add(cur);
            cur = "";
         }
         else
         {
            boolean doAdd = true;

            // The outermost quote pair is dropped and nested ones are kept, so "{a {b c}} d" gives
            // "a {b c}" and "d".
            if (!quoteStack.isEmpty() && c == quoteStack.peek()) 
            {
               // got the expected quote closer
               quoteStack.pop();
               doAdd = !quoteStack.isEmpty();
            }
            else if (c == '"') // an opening quote is only kept when nested
            {
               doAdd = !quoteStack.isEmpty();
               // Inside quotes a brace still pushes, and inside braces a double quote still
               // pushes; only the matching closer on top pops.
               quoteStack.push('"');
            }
            else if (c == '{') 
            {
               doAdd = !quoteStack.isEmpty();
               quoteStack.push('}');
            }

            if (doAdd)
            {
               if (c == ',')
               {
                  // A comma is kept as "\,", so "a,b" yields the token "a\,b".
                  cur = cur + "\\" + c;
               }
               else
               {
                  cur += c;
               }
            }
         }
      }
      if (StringUtils.isNotBlank(cur))
      {
         cur = mapOut(cur, escapeCharMap);
         result.add(cur);
      }
      return result;
   }
   
   /**
    * Splits a string by Tcl rules into a list of tokens.
    * Evaluates 'quote rules' for each element.
    * @param value a string in Tcl list format to split
    * @return the parsed list, or null on failure
    */
   public static List<String> splitTclList(String value)
   {
      // Empty or whitespace-only input gives an empty list; any malformed token makes the whole
      // result null.
      if (value == null) { return null; }
      try
      {
         Splitter splitter = new Splitter(value);
         List<String> result = new ArrayList<String>();
         String r;
         while ((r = splitter.nextToken()) != null)
         {
            result.add(r);
         }
         return result;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * @param value a string in Tcl list format to split
    * @return a map (ordered as the list) or null on failure 
    */
   public static Map<String, String> splitTclMap(String value)
   {
      List<String> list = splitTclList(value);
      // An odd number of elements cannot form key/value pairs.
      if (list == null || (list.size() & 1) != 0)
      {
         return null;
      }
      else
      {
         Map<String, String> result = new LinkedHashMap<String, String>(); // this map will be ordered the same as the list was
         for (int i = 0; i < list.size(); i += 2)
         {
            // A repeated key keeps its first position but takes the last value.
            result.put(list.get(i), list.get(i + 1));
         }
         return result;
      }
   }
   
   public static String makeSafeForBraces(String value)
   {
      if (value == null) { return null; }
      try
      {
         Splitter splitter = new Splitter(value);
         return splitter.safeForBraces();
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Parses one token at a time from position i; the public callers turn every thrown Exception
    * into a null result.
    */
   static class Splitter
   {
      private final String s;
      private int i;
      private final int len;
      
      Splitter(String s)
      {
         this.s = s;
         this.i = 0;
         this.len = s.length();
      }
      
      /**
       * Gets the next token from the string
       * @return the token, or null at end of string
       * @throws Exception
       */
      String nextToken() throws Exception
      {
         int open_braces = 0;
         boolean in_quotes = false;

         while (this.i < this.len && Character.isWhitespace(this.s.charAt(this.i)))
         {
            ++this.i;
         }

         if (this.i >= this.len)
         {
            return null;
         }

         char c = this.s.charAt(this.i);
         // Only a leading brace or quote groups the token; the same characters met later in a bare
         // word are literal.
         if (c == '{')
         {
            open_braces = 1;
            ++this.i;
         }
         else if (c == '\"')
         {
            in_quotes = true;
            ++this.i;
         }

         StringBuffer sbuf = new StringBuffer();

         for (;;)
         {
            if (this.i >= this.len)
            {
               if (open_braces != 0 || in_quotes)
               {
                  // An unterminated brace or quote is a parse error rather than a short token.
                  throw new Exception();
               }
               return sbuf.toString();
            }

            int ii = this.i;
            c = this.s.charAt(this.i);
            ++this.i;
            switch (c)
            {
            case ' ':
            case 0x09: // '\t'
            case 0x0A: // '\n'
            case 0x0C: // '\f'
            case 0x0D: // '\r'
               if (open_braces == 0 && !in_quotes)
               {
                  return sbuf.toString();
               }
               sbuf.append(c);
               break;

            case '\\':
               char bs = backslash();
               // Inside braces the escape is copied verbatim, "\n" staying two characters, while
               // backslash() is still called to step past it. Elsewhere it is decoded.
               if (open_braces > 0)
               {
                  sbuf.append(this.s.substring(ii, this.i));
               }
               else
               {
                  sbuf.append(bs);
               }
               break;

            case '{':
               if (open_braces != 0)
               {
                  ++open_braces;
               }
               sbuf.append(c);
               break;

            case '}':
               if (open_braces == 1)
               {
                  // A closing brace or quote must be followed by whitespace or the end, so "{a}b"
                  // is an error.
                  if (this.i < this.len && !Character.isWhitespace(this.s.charAt(this.i)))
                  {
                     throw new Exception();
                  }
                  // "{}" yields the empty token.
                  return sbuf.toString();
               }
               else if (open_braces != 0)
               {
                  --open_braces;
               }
               sbuf.append(c);
               break;

            case '\"':
               if (in_quotes)
               {
                  if (this.i < this.len && !Character.isWhitespace(this.s.charAt(this.i)))
                  {
                     throw new Exception();
                  }
                  return sbuf.toString();
               }
               sbuf.append(c);
               break;

            default:
               sbuf.append(c);
               break;
            }
         }
      }
      
      /**
       * Copies the literal string making sure it can be fit within a braced expression
       * In practice it means braces inside double quotes are escaped
       * @return the new string
       * @throws Exception
       */
      String safeForBraces() throws Exception
      {
         StringBuffer sbuf = new StringBuffer();
         int open_braces = 0;
         boolean in_quotes = false, in_var_name = false;

         while (this.i < this.len) 
         {
            // copy whitespace between tokens as is
            
            while (this.i < this.len)
            {
               char c = this.s.charAt(this.i);
               if (!Character.isWhitespace(c))
               {
                  break;
               }
               sbuf.append(c);
               ++this.i;
            }

            if (this.i >= this.len)
            {
               break;
            }

            char c = this.s.charAt(this.i);
            if (c == '{')
            {
               open_braces = 1;
               ++this.i;
               sbuf.append(c);
            }
            else if (c == '\"')
            {
               in_quotes = true;
               ++this.i;
               sbuf.append(c);
            }
            
            while (this.i < this.len) 
            {
               int ii = this.i;
               c = this.s.charAt(this.i);
               ++this.i;

               switch (c)
               {
                  case ' ':
                  case 0x09: // '\t'
                  case 0x0A: // '\n'
                  case 0x0C: // '\f'
                  case 0x0D: // '\r'
                     sbuf.append(c);
                     if (open_braces != 0 || in_quotes)
                     {
                        continue;
                     }
                     // Outside braces and quotes, whitespace ends the token and control returns to
                     // the outer loop.
                     break;

                  case '\\':
                     backslash();
                     sbuf.append(this.s.substring(ii, this.i));
                     continue;

                  case '{':
                     if (in_quotes) { sbuf.append('\\'); }
                     sbuf.append(c);
                     if (open_braces != 0) { ++open_braces; }
                     continue;

                  case '}':
                     if (in_quotes && !in_var_name) { sbuf.append('\\'); }
                     sbuf.append(c);
                     if (in_var_name) 
                     {
                       in_var_name = false;
                     }
                     if (open_braces != 0) 
                     {
                        if (--open_braces == 0) 
                        {
                           if (this.i < this.len && Character.isWhitespace(this.s.charAt(this.i)) == false)
                           {
                              throw new Exception();
                           }
                           break;
                        }
                     }
                     continue;

                  case '\"':
                     sbuf.append(c);
                     if (in_quotes) 
                     {
                        in_quotes = false;
                        if (this.i < this.len && Character.isWhitespace(this.s.charAt(this.i)) == false)
                        {
                           throw new Exception();
                        }
                        break;
                     }
                     continue;
                     
                  case '$':
                     sbuf.append(c);
                     // ${ is treated as a variable reference only outside braces; inside braces it
                     // counts toward the nesting depth.
                     if (open_braces == 0 && this.i < this.len && this.s.charAt(this.i) == '{') 
                     {
                        ++this.i;
                        sbuf.append('{');
                        in_var_name = true;
                     }
                     continue;
                     
                  default:
                     sbuf.append(c);
                     continue;
               }
               break;
            } // inner loop
            // A token left inside braces, quotes or ${ at end of input is an error.
            if (open_braces != 0 || in_quotes || in_var_name) 
            {
               throw new Exception();
            }
         }
         return sbuf.toString();
      }

      /**
       * Decodes the escape sequence that follows a '\' in the input and
       * advances past it. Output-buffer additions are done by the caller.
       * @return the decoded character (a space for a continuation line)
       * @see nextToken
       */
      char backslash()
      {
         if (this.i >= this.len)
         {
            // A backslash at the end of input stands for itself.
            return '\\';
         }

         char c = this.s.charAt(this.i);
         switch (c)
         {
         case 'a':
            ++this.i;
            return 0x07;
         case 'b':
            ++this.i;
            return 0x08;
         case 'f':
            ++this.i;
            return 0x0c;
         case 'n':
            ++this.i;
            return 0x0a;
         case 'r':
            ++this.i;
            return 0x0d;
         case 't':
            ++this.i;
            return 0x09;
         case 'v':
            ++this.i;
            return 0x0b;
         case 0x0a: // '\n'
         case 0x0d: // '\r'
            // A CRLF pair counts as one newline; the newline plus any spaces and tabs after it
            // collapse to one space.
            if (c == 0x0d && this.i + 1 < this.len && this.s.charAt(this.i + 1) == 0x0a)
            {
               ++this.i;
            }
            do
            {
               ++this.i;
            }
            while (this.i < this.len && (this.s.charAt(this.i) == ' ' || this.s.charAt(this.i) == 0x09));
            return ' ';
         case 'x':
            int v = 0;
            ++this.i;
            int digits = 0;
            // Any number of hex digits is read and only the low 8 bits are kept: "\x141" gives
            // 0x41, 'A'.
            while (this.i < this.len)
            {
               int n = toHex(this.s.charAt(this.i));
               if (n < 0)
               {
                  break;
               }
               ++this.i;
               v = (v << 4) + n;
               ++digits;
            }
            if (digits == 0)
            {
              // "\x" with no hex digit yields a plain 'x'.
              v = 120;
            }
            return (char)(v & 0xFF);
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
            v = 0;
            digits = 0;
            // At most three digits are read, each multiplying by 8: "\101" gives 65, 'A'.
            while (digits < 3 && this.i < this.len)
            {
               int n = this.s.charAt(this.i) - '0';
               if (n < 0 || n > 7)
               {
                   break;
               }
               ++this.i;
               v = v * 8 + n;
               ++digits;
            }
            if (digits == 0)
            {
               // "\8" and "\9" are no octal escapes and yield the digit itself.
               ++this.i;
               return c;
            }
           return (char)(v & 0xFF);
         case 0:
            // A NUL after the backslash is not consumed.
            return '\\';
         case 'u':
            v = 0;
            ++this.i;
            for (digits = 0; digits < 4 && this.i < this.len; ++digits)
            {
               int n = toHex(this.s.charAt(this.i));
               if (n < 0)
               {
                  break;
               }
               ++this.i;
               v = (v << 4) + n;
            }
            if (digits == 0)
            {
               v = 117;
            }
            return (char)v;
         }

         // add back little chunk that's not an escape (like "\ " or "\$")...
         ++this.i;
         return c;
      }
      private int toHex(char c)
      {
         int n;
         if (c >= '0' && c <= '9')
         {
            n = c - '0';
         }
         else if (c >= 'a' && c <= 'f')
         {
            n = c - 'a' + 10;
         }
         else if (c >= 'A' && c <= 'F')
         {
            n = c - 'A' + 10;
         }
         else
         {
            n = -1;
         }
         return n;
      }
   } // eo Splitter class
   
   /**
    * Converts an integer array into a Tcl list
    * @param v integer array
    * @return string Tcl list
    */
   public static String integerArrayToTclList(Integer[] v)
   {
      StringBuilder result = new StringBuilder();
      if (v != null)
      {
         for (Integer s : v)
         {
            if (result.length() > 0) { result.append(' '); }
            // A null element is appended as the text "null".
            result.append(s);
         }
      }
      return result.toString();
   }
   /**
    * Converts a String array into a Tcl list.  Strings with special characters
    * are placed inside braces.
    * 
    * @param v string array
    * @return String Tcl list
    */
   public static String stringArrayToTclList(String[] v)
   {
      if (v == null) { return ""; }
      StringBuilder result = new StringBuilder();
      for (String s : v)
      {
         if (result.length() > 0) { result.append(' '); }
         // Null and blank strings become the empty list element {}.
         if (StringUtils.isBlank(s)) { result.append("{}"); }
         else if (StringUtils.containsAny(s, "([ {}\"\\])"))
         {
            // For example, {"a", "b c", ""} gives "a {b c} {}"; braces already inside s are not
            // escaped.
            result.append("{" + s + "}");
         } 
         else
         {
            result.append(s);
         }
      }
      return result.toString();
   }

   /**
    * Enclose a string as a Tcl string literal that can be parsed by Tcl. 
    * 
    * @param input input
    * @return quoted form
    */
   public static String tclQuote(String input) 
   {
       // A null input throws NullPointerException.
       final StringBuilder sb = new StringBuilder(input.length());
       sb.append('"');
       for(int i = 0; i < input.length(); ++i) 
       {
         char c = input.charAt(i);
         if (c < 0x20 || c >= 0x7F) 
         {
           if (c == '\n') sb.append("\\n");
           else if (c == '\r') sb.append("\\r");
           else sb.append(String.format("\\u%04X", (int)c));
         } 
         else 
         {
           // Backslash-escaping these characters stops Tcl from substituting commands or variables
           // inside the quotes.
           if (c == '{' || c == '}' || c == '\\' || c == '\"' || c == '[' || c == '$') sb.append('\\');
           sb.append(c);
         }
       }
       sb.append('"');
       return sb.toString();
   }
   
   /**
    * custom TCL objects implement this interface
    */
   public interface ITclObject
   {
       <T> T convert(Class<T> cls, Class<?>... dimension);
   }
   
}
