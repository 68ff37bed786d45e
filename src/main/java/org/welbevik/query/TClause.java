/*
 * Pairs a TQuery with the Occur that tells CompoundQuery how to fold its bitmap, plus a priority
 * stored as the sortable level and a position. A fluent Builder collects the four values. Equality
 * and hashing use only occur and query, so clauses that differ only in priority or position are
 * equal.
 */
package org.welbevik.query;

import com.google.common.base.Objects;

import org.apache.lucene.search.BooleanClause;

public class TClause extends SortableClause<TClause> {
    public static final int MAX_CLAUSES = 32767;
    public static final int MIN_CLAUSES_IN_BOOLEANQUERY = 2;
    private TQuery query;
    private Occur occur;

    public TClause(TQuery query, Occur occur, short priority, short position) {
        this.query = query;
        this.occur = occur;
        // The priority becomes the level that compareTo orders by.
        this.level = priority;
        this.position = position;
    }

    public static enum Occur {
        MUST, SHOULD, MUST_NOT;

        /**
         * Maps Lucene's BooleanClause.Occur onto this enum. FILTER folds into MUST, so its
         * non-scoring nature is lost, and any other value, including null, yields null.
         */
        public static Occur valueOf(BooleanClause.Occur occur) {
            if (BooleanClause.Occur.MUST.equals(occur) || BooleanClause.Occur.FILTER.equals(occur)) {
                return MUST;
            } else if (BooleanClause.Occur.SHOULD.equals(occur)) {
                return SHOULD;
            } else if (BooleanClause.Occur.MUST_NOT.equals(occur)) {
                return MUST_NOT;
            }
            return null;
        }
    }

    public TQuery getQuery() {
        return query;
    }

    public Occur getOccur() {
        return occur;
    }

    public boolean isProhibited() {
        return Occur.MUST_NOT == occur;
    }

    public boolean isRequired() {
        return Occur.MUST == occur;
    }

    public boolean isShouldSatisfied() {
        return Occur.SHOULD == occur;
    }

    public static class Builder {
        private TQuery query;
        private Occur occur;
        private short priority;
        private short position;

        public Builder setQuery(TQuery query) {
            this.query = query;
            return this;
        }

        public Builder setOccur(Occur occur) {
            this.occur = occur;
            return this;
        }

        @Override
        public int hashCode() {
            // Keeps Object's identity hash.
            return super.hashCode();
        }

        public Builder setPriority(short priority) {
            this.priority = priority;
            return this;
        }

        public Builder setPosition(short position) {
            this.position = position;
            return this;
        }

        public TClause build() {
            return new TClause(query, occur, priority, position);
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing occur and query only, so sort level and position never affect
        // set or map membership.
        return Objects.hashCode(occur, query);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TClause) {
            TClause other = (TClause) obj;
            return Objects.equal(occur,other.occur) && Objects.equal(query, other.query);
        }
        return false;
    }
}
