/*
 * Path filter that accepts a path when its final name component, not the full path, matches a
 * regular expression in full.
 */
package org.welbevik.common;

import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public final class RegexPathFilter implements PathFilter {

    final Pattern pattern;
    public RegexPathFilter( String regex ) {
        this(Pattern.compile( regex ));
    }

    public RegexPathFilter( Pattern regex ) {
        pattern = regex;
    }

    @Override
    public boolean accept(Path path) {
        return pattern.matcher(path.getName()).matches();
    }

    @Override
    public String toString(){
        return "regex:" + pattern.toString();
    }
}
