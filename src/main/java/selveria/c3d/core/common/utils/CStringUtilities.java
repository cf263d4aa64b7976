/*
 * Static string helpers for splitting, substitution, ID parsing, padding, pixel-width wrapping
 * with AWT FontMetrics, filename character masking, character-class checks and reading a Clob.
 * Wrapping runs splitIntoLines first, then wrapLineInto on each line, and wrapLineInto picks its
 * split points through findBreakBefore and findBreakAfter.
 */
package selveria.c3d.core.common.utils;

import java.awt.FontMetrics;
import java.io.BufferedReader;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class CStringUtilities {

    /**
     * decompose a string into segments using the provided delimiter
     */
    public static Vector decompose(String s, char ch) {
        return decompose(s, String.valueOf(ch));
    }

    /**
     * decompose a string into segments using the provided delimiter
     */
    public static Vector decompose(String string, String separator) {
        Vector buff = new Vector(10, 5);
        // A null separator, a null string or a blank string yields an empty vector.
        if ((separator == null) || (string == null) || (string.trim().equals("")))
            return buff;
        string = string.trim();
        int pos, sepLen = separator.length();
        // Splits off the segment before each separator and continues on the rest. For example,
        // "a,b," with "," gives "a", then "b", and the loop stops because the last separator ends
        // the string.
        while (true) {
            pos = string.indexOf(separator);
            if (pos == -1) {
                buff.addElement(string);
                break;
            }
            buff.addElement(string.subSequence(0, pos));
            pos += sepLen;
            if (pos >= string.length())
                break;
            string = string.substring(pos);
        }
        // A trailing separator leaves pos equal to the length, which adds a final empty element,
        // so "a,b," becomes [a, b, ""].
        if (pos == string.length())
            buff.addElement("");
        return buff;
    }

    /**
     * Returns null for a null name or vector, and name unchanged for an empty vector. The elements
     * must be Strings for copyInto into a String array to succeed.
     */
    public static String getString(String name, Vector vctr) {
        if (vctr == null || name == null)
            return null;

        int iLen = vctr.size();
        if (iLen == 0)
            return name;

        String[] arr = new String[iLen];
        vctr.copyInto(arr);
        return getString(name, arr);
    }

    /**
     * All %n parameters are replaced by the corresponding arguments
     */
    public static String getString(String name, Object... args) {

        // Replaces %1 with args[0], %2 with args[1] and so on, highest number first so that %10
        // is not taken as %1. Every element must be non-null.
        if (args == null) {
            return name;
        }
        for (int i = args.length - 1; i >= 0; i--) {
            name = replaceString(name, "%" + String.valueOf(i + 1), args[i].toString());
        }
        return name;
    }

    /**
     * Replaces every occurrence of the given text by the argument
     */
    public static String replaceString(String text, String regexp, String argument) {
        // Matches the search text literally, not as a regex. The next search starts after the
        // inserted argument, so an argument that contains the search text is not rescanned. For
        // example, "%1%1" with "%1" replaced by "x%1" gives "x%1x%1".
        int from = 0;
        while (true) {
            int i = text.indexOf(regexp, from);
            if (i == -1)
                return text;
            String s1 = text.substring(0, i);
            String s2 = s1 + argument;
            if (text.length() != s1.length() + regexp.length())
                s2 = s2 + text.substring(s1.length() + regexp.length());
            text = s2;
            from = i + argument.length();
        }
    }

    /**
     * A leading 'H' or 'h' means hexadecimal, so "H1F" gives 31. Otherwise the text is read as
     * decimal. Any failure, including null, empty or malformed input, returns 0, which cannot be
     * told apart from a real ID of 0.
     */
    public static int str2ID(String s) {
        try {
            char c = s.charAt(0);
            if (c == 'H' || c == 'h')
                return Integer.parseInt(s.substring(1, s.length()), 16);
            else
                return Integer.parseInt(s);
        } catch (Exception ex) {

        }
        return 0;
    }

    /**
     * Text whose width equals clipWidth is still shortened. Otherwise the text is kept through the
     * first separator and from the last one, using '/' if present and '\' otherwise. For example,
     * "C:/a/b/file.txt" becomes "C:/.../file.txt". The result is not measured again.
     */
    public static String truncPath(String sText, FontMetrics fm, int clipWidth) {
        int l = fm.stringWidth(sText);
        if (clipWidth > l)
            return sText;
        char c = '/';
        if (sText.indexOf(c) == -1)
            c = '\\';
        int i = sText.indexOf(c);
        int li = sText.lastIndexOf(c);
        if (i == -1 || li == -1)
            return sText;
        return sText.substring(0, i + 1) + "..." + sText.substring(li);
    }

    /**
     * A zero or negative count gives an empty string.
     */
    public static String spaces(int i) {
        StringBuffer sb = new StringBuffer("");
        for (int i2 = 0; i2 < i; i2++)
            sb.append(" ");
        return sb.toString();
    }

    /**
     * Trims, then pads on the right to len. A string that is already longer is returned trimmed
     * but not truncated.
     */
    public static String fillSpaces(String s, int len) {
        s = s.trim();
        StringBuffer sb = new StringBuffer(s);
        if (sb.length() < len)
            sb.append(spaces(len - sb.length()));
        return sb.toString();
    }

    public static String replicate(String s, int n) {
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < n; i++)
            sb.append(s);
        return sb.toString();
    }

    /**
     * Empty input lines add nothing in wrapLineInto, so they are dropped: "a\n\nb" wraps to [a, b]
     * when both fit.
     */
    public static List wrap(String str, FontMetrics fm, int width) {
        // Split into separate lines first
        List rawLines = splitIntoLines(str);

        if (rawLines.size() == 0)
            return rawLines;

        // Now split the lines further to fit into given width.
        ArrayList wrappedLines = new ArrayList();
        for (Iterator iter = rawLines.iterator(); iter.hasNext(); ) {
            String line = (String) iter.next();
            wrapLineInto(line, wrappedLines, fm, width);
        }

        return wrappedLines;
    }

    /**
     * Repeats while the remaining text is wider than width. Each pass guesses a split
     * proportionally: len 20, width 100 and measured 200 give guess 10. If the text before the
     * guess is too wide, it searches back for a break. Otherwise it searches forward and falls
     * back to searching back if that overshoots.
     */
    public static void wrapLineInto(String line, List wrappedLines, FontMetrics fm, int width) {
        int len = line.length();
        int width2 = 0;
        while (len > 0 && (width2 = fm.stringWidth(line)) > width) {
            // Guess where to split the line. Look for the next space before
            // or after the guess.
            int guess = len * width / width2;
            String before = line.substring(0, guess).trim();

            width2 = fm.stringWidth(before);
            int pos;
            if (width2 > width) { // Too long
                pos = findBreakBefore(line, guess);
            } else {
                // Either exactly on, or a bit short
                pos = findBreakAfter(line, guess);
                width2 = fm.stringWidth(line.substring(0, pos).trim());
                if (width2 > width) { // Oops, too long
                    pos = findBreakBefore(line, guess);
                }
            }

            // When no break is found (-1) or the break is at 0, the proportional guess is kept, so
            // the word is cut mid-way.
            if (pos > 0)
                guess = pos;
            // Forcing at least one character per pass ensures the loop ends even when a single
            // character is wider than width.
            if (guess == 0)
                guess = 1;

            // Got a reasonable split position
            wrappedLines.add(line.substring(0, guess).trim());
            line = line.substring(guess).trim();
            len = line.length();
        }

        if (len > 0)
            wrappedLines.add(line);
    }

    /**
     * Scans from guess down to 0 inclusive and returns -1 if no whitespace or hyphen is found. The
     * caller splits before the hyphen, so the hyphen starts the next line.
     */
    public static int findBreakBefore(String line, int guess) {
        for (int i = guess; i >= 0; --i) {
            if (Character.isWhitespace(line.charAt(i)))
                return i;   // Return break *before* space

            if (line.charAt(i) == '-')
                return i;   // Return break *before* hyphen
        }
        return -1;
    }

    /**
     * Returns the line length when no break is found, which lets the caller take the whole line.
     */
    public static int findBreakAfter(String line, int guess) {
        int len = line.length();
        for (int i = guess; i < len; ++i) {
            if (Character.isWhitespace(line.charAt(i)))
                return i;   // Return break at the space

            if (line.charAt(i) == '-')
                return i;   // Return break *before* hyphen
        }
        return len;     // Return end of line if no spaces
    }

    /**
     * Treats "\r\n", "\r" and "\n" each as one separator. A trailing separator adds no empty last
     * line, so "a\n" gives [a], but an empty string gives [""].
     */
    public static List splitIntoLines(String str) {
        ArrayList lines = new ArrayList();

        int startOfLine = 0;
        int idx = 0;
        int len = str.length();
        if (len == 0) {
            lines.add("");
            return lines;
        }

        for (idx = 0; idx < len; ++idx) {
            char ch = str.charAt(idx);
            if (ch == '\r') {
                int nextIdx = idx + 1;
                int sepWidth = 1;
                if (nextIdx < len && str.charAt(nextIdx) == '\n') {
                    sepWidth = 2;
                }

                lines.add(str.substring(startOfLine, idx));
                startOfLine = idx + sepWidth;
                if (sepWidth == 2)
                    idx = nextIdx;  // Skip the '\n' of "\r\n"
            } else if (ch == '\n') {
                lines.add(str.substring(startOfLine, idx));
                startOfLine = idx + 1;
            }
        }

        if (startOfLine < len) {
            lines.add(str.substring(startOfLine));
        }

        return lines;
    }

    public static String maskFilenameSpecialChars(String filename) {
        // replaceEach makes a single pass, so replacement tokens are not substituted again. The
        // unmask method reverses this only when the original name contained none of the tokens.
        return StringUtils.replaceEach(filename, new String[]{"\\", "/", ":", "\"", "?", "<", ">", "|", "*"}, new String[]{"#92#", "#47#", "#58#", "#34#", "#63#", "#60#", "#62#", "#124#", "#167#"});
    }

    public static String unmaskFilenameSpecialChars(String filename) {
        return StringUtils.replaceEach(filename, new String[]{"#92#", "#47#", "#58#", "#34#", "#63#", "#60#", "#62#", "#124#", "#167#"}, new String[]{"\\", "/", ":", "\"", "?", "<", ">", "|", "*"});
    }

    public static String maskSpecialCharsForMobile(String filename) {
        // Covers only backslash, slash and double quote.
        return StringUtils.replaceEach(filename, new String[]{"\\", "/", "\""}, new String[]{"-92-", "-47-", "-34-"});
    }

    public static String unmaskSpecialCharsFromMobile(String filename) {
        return StringUtils.replaceEach(filename, new String[]{"-92-", "-47-", "-34-"}, new String[]{"\\", "/", "\""});
    }

    /**
     * Checks if a string contains only alphanumeric characters and spaces.
     *
     * @param toCheck - the string to check details for
     * @return true is string contains only alphanumeric or spaces, otherwise false
     */
    public static boolean isAlphanumericSpace(String toCheck) {
        if (toCheck == null) {
            return false;
        }
        int length = toCheck.length();
        for (int i = 0; i < length; i++) {
            char c = toCheck.charAt(i);
            // Character.isLetterOrDigit accepts Unicode letters and digits. Only the plain space
            // is allowed, not tabs, and an empty string passes.
            if (!(Character.isLetterOrDigit(c) || toCheck.charAt(i) == ' ')) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAlphanumericNoSpace(String toCheck) {
        if (toCheck == null) {
            return false;
        }
        int length = toCheck.length();
        for (int i = 0; i < length; i++) {
            char c = toCheck.charAt(i);
            if (!(Character.isLetterOrDigit(c))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(String text) {
        // A string of only whitespace counts as empty.
        return (text == null || text.trim().isEmpty()) ? true : false;
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Only the first character changes, and a null input gives "".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * readLine drops line terminators, so "a\nb" comes back as "ab". The reader is closed in
     * finally even if reading fails.
     */
    public static String fromClob(Clob clobObj) throws Exception {
        if (clobObj == null)
            return "";
        StringBuffer strOut = new StringBuffer();
        String str;
        BufferedReader br = new BufferedReader(clobObj.getCharacterStream());
        try {
            while ((str = br.readLine()) != null)
                strOut.append(str);
            return strOut.toString();
        } finally {
            br.close();
        }

    }


}
