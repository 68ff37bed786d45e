package org.welbevik.schema;

import org.apache.commons.lang.StringUtils;
import org.welbevik.exceptions.IllegalTagNameException;

/**
 * Utility class for tag validation.
 *
 */
public class TagValidation {

    public static int BOOLTAG_OR_TAGTYPE_PARTS = 1;
    public static int ENUMTAG_PARTS = 2;

    /**
     * Characters with meaning in Lucene's classic query syntax; a tag holding any of them is
     * rejected, not escaped.
     */
    static final char[] DEFAULT_ESCAPING_SPECIAL_CHARS =
            {'+', '-', '&', '|', '!', '(', ')', '{', '}', '[', ']', '^',
                    '"', '~', '*', '?', ':', '\\', '/'};

    /**
     * Checks that a single tag part is not empty and contains no special characters.
     *
     * @param tag the tag part to validate
     * @throws IllegalTagNameException the invalid tag encountered
     */
    public static void validateTag(String tag) throws IllegalTagNameException {
        if (StringUtils.isEmpty(tag)) {
            throw new IllegalTagNameException("TagName is empty.");
        }

        // ':' is in the list, so a single part must not contain a colon; validateTagName splits on
        // it first.
        boolean invalid = StringUtils.containsAny(tag, DEFAULT_ESCAPING_SPECIAL_CHARS);
        if (invalid) {
            throw new IllegalTagNameException(tag, "");
        }
    }

    /**
     * Valid the input tagName with the rules:<br/>
     *     Not null or empty,<br/>
     *     Contains one or two portions separated by ':',<br/>
     *     Doesn't contain special characters<br/>
     *
     * @param tagName the tagName to valid
     * @throws IllegalTagNameException the invalid tagName encountered
     */
    public static void validateTagName(String tagName) throws IllegalTagNameException {
        if (StringUtils.isEmpty(tagName)) {
            throw new IllegalTagNameException("TagName is empty.");
        }

        // splitPreserveAllTokens keeps empty tokens: "a:" gives ["a", ""], which then fails as
        // empty, and "a:b:c" gives three parts, which is rejected.
        String[] parts = StringUtils.splitPreserveAllTokens(tagName, ':');
        if (parts.length == BOOLTAG_OR_TAGTYPE_PARTS) {
            validateTag(parts[0]);
        } else if (parts.length == ENUMTAG_PARTS) {
            validateTag(parts[0]);
            validateTag(parts[1]);
        } else {
            throw new IllegalTagNameException(tagName, "");
        }
    }

}
