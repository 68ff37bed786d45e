package org.welbevik.query.parser;

import org.welbevik.query.TQuery;

/**
 * The parser to parse a string to TQuery
 *
 */
public interface TagQueryParser {

    /**
     * parse a string to TQuery
     *
     * @param query the query string to parse
     * @return the parsed TQuery
     * @throws ParseException throws the ParseException with details if the parse failed
     */
    TQuery parse(String query) throws ParseException;

}
