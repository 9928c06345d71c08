/*
 * Splits text into paragraphs separated by blank lines, remembering where each starts, and joins a
 * list of paragraphs back with a blank line between them.
 */
package com.zenrolia.secret.data;

import java.util.ArrayList;
import java.util.List;

public class SecretParagraph {
    public String text;
    public int startindex;
    public boolean collapsed = true;

    /**
     * Skips leading CR and LF and returns null if nothing else remains. Otherwise the paragraph
     * ends at the first "\n\n", or at "\r\n\r\n" only when no "\n\n" follows.
     */
    public static SecretParagraph nextParagraph(String text, int firstindex) {
        while (firstindex < text.length() &&
            (text.charAt(firstindex) == '\n' || text.charAt(firstindex) == '\r')) firstindex++;
        if (firstindex >= text.length()) return null;
        SecretParagraph result = new SecretParagraph();
        result.startindex = firstindex;
        int separatorindex = text.indexOf("\n\n", firstindex);
        if (separatorindex < 0) {
            separatorindex = text.indexOf("\r\n\r\n", firstindex);
        }
        if (separatorindex < 0)
            result.text = text.substring(firstindex);
        else
            result.text = text.substring(firstindex, separatorindex);
        return result;
    }

    public static List<SecretParagraph> getParagraphs(String text) {
        List<SecretParagraph> result = new ArrayList<SecretParagraph>();
        SecretParagraph sp = nextParagraph(text,0);
        while (sp!=null) {
            result.add(sp);
            // Each search starts where the last paragraph ended, and the separator is skipped as
            // leading breaks: "a\n\nb" gives "a" at 0 and "b" at 3.
            sp = nextParagraph(text, sp.startindex+sp.text.length());
        }
        return result;
    }

    public static String combineParagraphs(List<SecretParagraph> paragraphs) {
        StringBuffer sb = new StringBuffer();
        for (SecretParagraph sp : paragraphs) {
            // Always joins with "\n\n", so CRLF separators are not kept through a split and join.
            if (sb.length()!=0) sb.append("\n\n");
            sb.append(sp.text);
        }
        return sb.toString();
    }
}
