/*
 * Turns a wildcard file pattern into a regular expression. The pattern is lower-cased, runs of
 * mixed wildcards are collapsed by fix, then each character is mapped to regex syntax and the
 * result is wrapped in word boundaries.
 */
package selveria.c3d.core.common.utils;

public class CDirUtilities {

    public static String toRegExp(String pattern) {

        pattern = pattern.toLowerCase();

        StringBuffer outputBuffer = new StringBuffer();

        pattern = fix(pattern);

        int lengthLimit = pattern.length();

        char currentChar;

        int questionMarkLength = 0;

        outputBuffer.append("\\b");

        for (int i = 0; i < lengthLimit; i++) {

            currentChar = pattern.charAt(i);

            if (currentChar == '*') {
                outputBuffer.append(".*");

            } else if (currentChar == '+') {
                outputBuffer.append("\\+");

            } else if (currentChar == '(') {
                outputBuffer.append("\\(");

            } else if (currentChar == ')') {
                outputBuffer.append("\\)");

            } else if (currentChar == '?') {
                // Consecutive '?' marks are counted and emitted as one quantifier, so "a??"
                // becomes \b(a|A)\w{2}\b.
                questionMarkLength++;
                if (i == lengthLimit-1 || pattern.charAt(i+1) != '?'){
                    outputBuffer.append("\\w{"+questionMarkLength+"}");
                    questionMarkLength = 0;
                }
            } else if (Character.isLowerCase(currentChar)) {
                // The pattern was lower-cased first, so each letter matches either case through
                // this alternation.
                outputBuffer.append("(" + currentChar + "|" + Character.toUpperCase(currentChar) + ")");

            } else if (currentChar == '.'){
                outputBuffer.append("\\.");

            } else{
                // Other characters, such as digits, are copied unchanged.
                outputBuffer.append(currentChar);
            }

        }

        outputBuffer.append("\\b");

        return outputBuffer.toString();
    }

    /**
     * Replaces "?*", "*?" or "**" with "*" and recurses until none remain. Each pass shortens the
     * string, so the recursion ends. For example, "a?**b" becomes "a**b" and then "a*b".
     */
    private static String fix(String pattern){

        if (pattern.contains("?*")){
            pattern = pattern.replace("?*","*");

        }else if (pattern.contains("*?")){
            pattern = pattern.replace("*?","*");

        }else if (pattern.contains("**")){
            pattern = pattern.replace("**","*");

        }else{
            return pattern;
        }
        return fix(pattern);
    }
}
