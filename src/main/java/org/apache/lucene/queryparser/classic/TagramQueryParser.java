package org.apache.lucene.queryparser.classic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

/**
 * The classic QueryParser with the tag syntax of Welbevik:<br/>
 * {@code marco(name,value)} is the marco tag {@code $M:name,value} (operators and spaces inside
 * the parentheses are ignored, so {@code marco(BSS, AND 2024)} is {@code $M:BSS,2024});<br/>
 * {@code $EtagName:item} is the enum tag {@code tagName:item}.
 */
public class TagramQueryParser extends QueryParser {

    static final String MARCO_FIELD = "$M";
    static final String ENUM_PREFIX = "$E";

    // "marco(...)" starting the query or after a space, a parenthesis or a +, - or ! operator
    private static final Pattern MARCO = Pattern.compile("(?<![^\\s()+\\-!])marco\\s*\\(([^()]*)\\)");
    /**
     * Commas and runs of whitespace split the arguments. Since MARCO allows no parentheses inside,
     * a nested call such as marco(a(b)) is never rewritten.
     */
    private static final Pattern MARCO_SEPARATORS = Pattern.compile("[\\s,]+");
    /**
     * matches() tests the whole token, so AND and && are dropped while ANDROID or 2024 stay.
     */
    private static final Pattern MARCO_OPERATORS = Pattern.compile("AND|OR|NOT|&&|\\|\\||[+\\-!]+");

    public TagramQueryParser(String defaultField, Analyzer analyzer) {
        super(defaultField, analyzer);
    }

    @Override
    public Query parse(String query) throws ParseException {
        // The rewrite runs on the raw text, so the classic grammar only ever sees the plain field
        // query $M:....
        return super.parse(rewriteMarco(query));
    }

    @Override
    protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
        // $Egender:male queries the field gender. A field that is exactly $E stays $E.
        if (field != null && field.startsWith(ENUM_PREFIX) && field.length() > ENUM_PREFIX.length()) {
            field = field.substring(ENUM_PREFIX.length());
        }
        return super.getFieldQuery(field, queryText, quoted);
    }

    static String rewriteMarco(String query) {
        Matcher matcher = MARCO.matcher(query);
        StringBuffer rewritten = new StringBuffer();
        while (matcher.find()) {
            StringBuilder key = new StringBuilder();
            // marco(BSS, AND 2024) splits into BSS, AND and 2024, and becomes $M:BSS,2024. marco()
            // or marco(AND) leaves an empty key, giving $M: alone.
            for (String part : MARCO_SEPARATORS.split(matcher.group(1).trim())) {
                if (part.isEmpty() || MARCO_OPERATORS.matcher(part).matches()) {
                    continue;
                }
                if (key.length() > 0) {
                    key.append(',');
                }
                key.append(part);
            }
            matcher.appendReplacement(rewritten,
                    Matcher.quoteReplacement(MARCO_FIELD + ":" + QueryParser.escape(key.toString())));
        }
        matcher.appendTail(rewritten);
        return rewritten.toString();
    }
}
