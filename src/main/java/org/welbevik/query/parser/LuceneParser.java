package org.welbevik.query.parser;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.google.common.collect.Ranges;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.TagramQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.welbevik.common.Configurations;
import org.welbevik.query.BooleanTagQuery;
import org.welbevik.query.CompoundQuery;
import org.welbevik.query.DynamicTagQuery;
import org.welbevik.query.EnumTagQuery;
import org.welbevik.query.MarcoTagQuery;
import org.welbevik.query.RangeTagQuery;
import org.welbevik.query.TClause;
import org.welbevik.query.TQuery;

/**
 * The parser to parse a string to TQuery.<br/>
 * <br/>
 * Unlimited BooleanQuery nested levels.<br/>
 * <br/>
 * Single-level TermRangeQuery.<br/>
 * <br/>
 * Single-level MarcoTagQuery: marco(name,value).<br/>
 * There is no grammar between the {@code name} and the {@code value}. For example, {@code marco(BSS, AND 2024)}
 * would be treated as the same with {@code marco(BSS, 2024)}.<br/>
 * <p/>
 * The default search field is $B, {@code value_1} represents a BooleanTag by default.<br/>
 * To be a DynamicTag, it should be {@code $D:value_1}<br/>
 * To be a RangeTag, it should be {@code rtag:[value_1 TO value_2]}<br/>
 * To be a MarcoTag, it should be {@code marco(name,value_2)}<br/>
 * What about EnumTag, it should be {@code $EtagName:tagItem}.<br/>
 * <p/>
 * The nesting level of each clause in the input query is used as its priority.<br/>
 * <p/>
 * RangeQuery is only allowed to be the direct child of the BooleanClause, couldn't be a nested Query.<br/>
 * The lower bound of the range should be no bigger that the upper bound.<br/>
 * <p/>
 * Limited syntax supported, such as Boost. Fuzzy_Query, Boosting_Query, MultiPhrase_Query, Wildcard , Phrase, NumberRange,
 * NumberRange, Geo related query e.g.<br/>
 * When encounter unsupported query syntax, ParseException will be thrown and also the clause size threshold exception
 * will be thrown if there are too many clauses in the input query.<br/>
 * <br/>
 * AnalyzedQuery and ExpandedQuery are unsupported, such as FunctionQuery.<br/>
 *
 */
public class LuceneParser implements TagQueryParser {

    /**
     * The default prefix for BooleanTag
     */
    public static final String DEFAULT_FIELD = "$B";

    /**
     * The default prefix for DynamicTag
     */
    public static final String DYNAMIC_TAG = "$D";

    /**
     * The default prefix for marco tag
     */
    public static final String MARCO_TAG = "$M";

    /**
     * Priority given to the direct clauses of the root BooleanQuery; each deeper BooleanQuery
     * level adds one.
     */
    private static final int FIRST_LEVEL_PRIORITY = 1;

    private TagramQueryParser luceneQueryParser;

    private int clauseSplitThreshold;

    public LuceneParser() {
        this(-1, Configurations.DefaultValues.QUERY_TAGS_THRESHOLD_PER_CLAUSE);
    }

    public LuceneParser(int clauseSplitThreshold) {
        this(clauseSplitThreshold, Configurations.DefaultValues.QUERY_TAGS_THRESHOLD_PER_CLAUSE);
    }

    /**
     * Constructor of the LuceneParser
     *
     * @param clauseSplitThreshold          the threshold of clauses split in CompoundQuery
     * @param conditionsThresholdPerClause  the threshold of child TQuery per Clause
     */
    public LuceneParser(int clauseSplitThreshold, int conditionsThresholdPerClause) {
        // BooleanQuery.setMaxClauseCount is static, so this limit applies to every BooleanQuery in
        // the JVM, including those built by other parser instances.
        BooleanQuery.setMaxClauseCount(conditionsThresholdPerClause);
        // Terms without a field prefix land in DEFAULT_FIELD and become BooleanTags.
        // WhitespaceAnalyzer only splits on whitespace, so tag text keeps its case.
        this.luceneQueryParser = new TagramQueryParser(DEFAULT_FIELD, new WhitespaceAnalyzer());
        this.clauseSplitThreshold = clauseSplitThreshold;
    }

    @Override
    public TQuery parse(String query) throws ParseException {
        // Null and empty input both fail here, before reaching the Lucene parser.
        if (StringUtils.isEmpty(query)) {
            throw new ParseException(ParseException.ParseFailureType.EMPTY_INPUT, "Query string is empty");
        }
        TQuery tq = null;
        try {
            Query q = this.luceneQueryParser.parse(query);
            if (q instanceof BooleanQuery) {
                BooleanQuery bq = (BooleanQuery) q;
                // The root passes null lists: its own CompoundQuery keeps the collected tags and
                // there is no parent to copy them to.
                tq = resolveBooleanQuery(bq, null, null, FIRST_LEVEL_PRIORITY);
            } else if (q instanceof TermQuery) {
                TermQuery termQuery = (TermQuery) q;
                // A lone term has no CompoundQuery to attach loading tags to, so parseTermQuery
                // does not collect dynamic tags.
                tq = parseTermQuery(termQuery);
            } else if (q instanceof BoostQuery) {
                BoostQuery boostQuery = (BoostQuery) q;
                float boost = boostQuery.getBoost();
                Query termQuery = boostQuery.getQuery();
                // Must run before the cast below; it rejects a boost on anything but a single
                // TermQuery, e.g. (a b)^2, which would otherwise fail with a ClassCastException.
                checkBoostValidate(boost, termQuery);
                tq = parseTermQuery((TermQuery) termQuery);
                // The weight is set after the tag is built, so every tag kind can carry a boost.
                tq.setWeight(boost);
            } else if (q instanceof TermRangeQuery) {
                TermRangeQuery rangeQuery = (TermRangeQuery) q;
                tq = parseTermRangeQuery(rangeQuery);
            } else {
                throw new ParseException(ParseException.ParseFailureType.UNSUPPORTED_SYNTAX,
                    "Can only support BooleanQuery/TermQuery in Welbevik. Current query is " + q.getClass());
            }
        } catch (org.apache.lucene.queryparser.classic.ParseException e) {
            // initCause keeps the Lucene exception as the cause; it returns Throwable, hence the
            // cast.
            throw (ParseException) new ParseException(ParseException.ParseFailureType.SYNTAX_ERROR, e.getMessage()).initCause(e);
        }
        return tq;
    }

    /**
     * Rejects a boost on anything but a TermQuery and a boost above WELBEVIK_QUERY_TAG_BOOST_MAX.
     */
    private void checkBoostValidate(float boost, Query termQuery) throws ParseException {
        if (!(termQuery instanceof TermQuery)) {
            throw new ParseException(ParseException.ParseFailureType.UNSUPPORTED_SYNTAX,
                "Boost should be set on a tag.");
        }
        if (boost > Configurations.DefaultValues.WELBEVIK_QUERY_TAG_BOOST_MAX) {
            throw new ParseException(ParseException.ParseFailureType.UNSUPPORTED_SYNTAX,
                "Boost value should be between 0 and 1000000");
        }
    }

    private TQuery parseTermQuery(TermQuery termQuery) {
        TQuery tq;
        Term term = termQuery.getTerm();
        String field = term.field();
        // The field picks the tag kind; any field other than $B, $D or $M is taken as an EnumTag
        // name, e.g. color:red gives EnumTagQuery("color", "red").
        if (DEFAULT_FIELD.equals(field)) {
            tq = new BooleanTagQuery(term.text());
        } else if (DYNAMIC_TAG.equals(field)) {
            tq = new DynamicTagQuery(term.text());
        } else if (MARCO_TAG.equals(field)) {
            tq = new MarcoTagQuery(term.text());
        } else {
            tq = new EnumTagQuery(field, term.text());
        }
        return tq;
    }

    private TQuery parseTermRangeQuery(TermRangeQuery termRangeQuery) throws ParseException {
        Range<String> range = null;
        String field = termRangeQuery.getField();
        // A null term marks an open end, e.g. [* TO b].
        String upper = termRangeQuery.getUpperTerm() == null ? null : termRangeQuery.getUpperTerm().utf8ToString();
        String lower = termRangeQuery.getLowerTerm() == null ? null : termRangeQuery.getLowerTerm().utf8ToString();
        boolean includesUpper = termRangeQuery.includesUpper();
        boolean includesLower = termRangeQuery.includesLower();
        // Ranges are accepted only on the $D field, whatever the bounds.
        if (!DYNAMIC_TAG.equals(field)) {
            throw new ParseException(ParseException.ParseFailureType.UNSUPPORTED_SYNTAX,
                "Range is only supported on " + DYNAMIC_TAG + ". Current range is " + termRangeQuery);
        }
        // Bounds compare as strings, so "10" sorts before "9" and [9 TO 10] is rejected. Equal
        // bounds with both ends exclusive, e.g. {a TO a}, are rejected because Guava's Ranges.open
        // refuses equal endpoints; with one end exclusive, e.g. [a TO a}, the range passes and is
        // empty.
        if (lower != null && upper != null
                && (lower.compareTo(upper) > 0 || lower.equals(upper) && !includesLower && !includesUpper)) {
            throw new ParseException(ParseException.ParseFailureType.SYNTAX_ERROR,
                "Invalid range " + termRangeQuery);
        }
        // Both ends open gives the range of all strings.
        if (lower == null && upper == null) {
            range = Ranges.all();
        } else if (lower == null) {
            range = Ranges.upTo(upper, includesUpper ? BoundType.CLOSED : BoundType.OPEN);
        } else if (upper == null) {
            range = Ranges.downTo(lower, includesLower ? BoundType.CLOSED : BoundType.OPEN);
        } else if (includesUpper && includesLower) {
            range = Ranges.closed(lower, upper);
        } else if (!includesUpper && includesLower) {
            range = Ranges.closedOpen(lower, upper);
        } else if (includesUpper && !includesLower) {
            range = Ranges.openClosed(lower, upper);
        } else if (!includesUpper && !includesLower) {
            range = Ranges.open(lower, upper);
        }
        // field is always $D here.
        return new RangeTagQuery(range, field);
    }

    /**
     * Recursively resolve the input lucene query.
     *
     * @param query the boolean query to resolve
     * @param dynamicTags the cumulation of the dynamic tags
     * @return the resolved TQuery
     * @throws ParseException if the too less or too more clauses encountered, will throw ParseException
     */
    private TQuery resolveBooleanQuery(
            BooleanQuery query, List<DynamicTagQuery> dynamicTags,
            List<RangeTagQuery> rangeTags, int priority) throws ParseException {
        // Limits the direct clauses of this one BooleanQuery, not the whole tree, to 32767
        // (Short.MAX_VALUE).
        List<BooleanClause> clauses = query.clauses();
        int size = clauses.size();
        if (size > Short.MAX_VALUE) {
            throw new ParseException(ParseException.ParseFailureType.TOO_MANY_CLAUSES,
                "Clause size " + size + " is larger than the max size " + Short.MAX_VALUE);
        }
        if (size < TClause.MIN_CLAUSES_IN_BOOLEANQUERY) {
            throw new ParseException(ParseException.ParseFailureType.SYNTAX_ERROR,
                "Clause size " + size + " is less than the min size " + TClause.MIN_CLAUSES_IN_BOOLEANQUERY);
        }

        CompoundQuery.Builder cqBuilder = new CompoundQuery.Builder(clauses.size());
        cqBuilder.setClauseSplitThreshold(this.clauseSplitThreshold);

        // Fresh lists per level: each CompoundQuery gets the dynamic and range tags of its whole
        // subtree, not only those of its direct clauses.
        List<DynamicTagQuery> subDynamicTags = new ArrayList<>();
        List<RangeTagQuery> subRangeTags = new ArrayList<>();

        for (BooleanClause childClause : clauses) {
            cqBuilder.add(resolveBooleanClause(childClause, subDynamicTags, subRangeTags, priority));
        }
        // Only after the loop are this level's tags complete; copying them up gives every ancestor
        // the tags of all its descendants.
        if (dynamicTags != null) {
            dynamicTags.addAll(subDynamicTags);
        }
        if (rangeTags != null) {
            rangeTags.addAll(subRangeTags);
        }
        return cqBuilder.setDynamicLoadingTags(subDynamicTags)
            .setRangeLoadingTags(subRangeTags)
            .build();
    }

    /**
     * Resolve the child clause of the root query.
     *
     * @param clause the child clause of the root query
     * @param dynamicTags the dynamic tags need to load.
     * @return the resolved TClause
     * @throws ParseException for the unsupported clause on lucene
     */
    private TClause resolveBooleanClause(BooleanClause clause, List<DynamicTagQuery> dynamicTags,
                                         List<RangeTagQuery> rangeTags, int priority) throws ParseException {
        TQuery tq = null;
        Query q = clause.getQuery();
        BooleanClause.Occur occur = clause.getOccur();
        TClause.Builder tcBuilder = new TClause.Builder();
        tcBuilder.setOccur(TClause.Occur.valueOf(occur));

        if (q instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) q;
            // Clauses of a nested BooleanQuery get one more than this clause's priority; their
            // tags feed into the same lists.
            tq = resolveBooleanQuery(bq, dynamicTags, rangeTags, priority + 1);
        } else if (q instanceof TermQuery) {
            TermQuery termQuery = (TermQuery) q;
            tq = resolveTermQuery(dynamicTags, termQuery);
        } else if (q instanceof BoostQuery) {
            BoostQuery boostQuery = (BoostQuery) q;
            float boost = boostQuery.getBoost();
            Query termQuery = boostQuery.getQuery();
            checkBoostValidate(boost, termQuery);
            tq = resolveTermQuery(dynamicTags, (TermQuery) termQuery);
            tq.setWeight(boost);
        } else if (q instanceof TermRangeQuery) {
            TermRangeQuery rangeQuery = (TermRangeQuery) q;
            tq = resolveTermRangeQuery(rangeQuery, rangeTags);
        } else {
            throw new ParseException(ParseException.ParseFailureType.UNSUPPORTED_SYNTAX,
                "Can only support BooleanQuery/TermQuery in Welbevik. Current query is " + q.getClass());
        }
        // Priority is the nesting level: in "a (b c)", a gets 1, and b and c get 2.
        return tcBuilder.setQuery(tq).setPriority((short) priority).build();
    }

    /**
     * Unlike parseTermQuery, this records each DynamicTagQuery in dynamicTags so the enclosing
     * CompoundQuery can load it.
     */
    private TQuery resolveTermQuery(List<DynamicTagQuery> dynamicTags, TermQuery termQuery) {
        TQuery tq = null;
        Term term = termQuery.getTerm();
        String field = term.field();
        if (DEFAULT_FIELD.equals(field)) {
            tq = new BooleanTagQuery(term.text());
        } else if (DYNAMIC_TAG.equals(field)) {
            DynamicTagQuery dltq = new DynamicTagQuery(term.text());
            dynamicTags.add(dltq);
            tq = dltq;
        } else if (MARCO_TAG.equals(field)) {
            tq = new MarcoTagQuery(term.text());
        } else {
            tq = new EnumTagQuery(field, term.text());
        }
        return tq;
    }

    /**
     * Same validation as a root range; the result is also recorded for the enclosing
     * CompoundQuery.
     */
    private TQuery resolveTermRangeQuery(TermRangeQuery termRangeQuery, List<RangeTagQuery> rangeTags) throws ParseException {
        RangeTagQuery rtq = (RangeTagQuery) parseTermRangeQuery(termRangeQuery);
        rangeTags.add(rtq);
        return rtq;
    }

}
