/*
 * Base for clauses ordered by level, where a lower level sorts first; position is only stored and
 * exposed.
 */
package org.welbevik.query;

public abstract class SortableClause<Clause extends SortableClause<Clause>> implements Comparable<Clause> {

    protected short position;

    /*level越小优先级越高*/
    protected short level;

    public short getLevel() {
        return level;
    }

    public short getPosition() {
        return position;
    }

    @Override
    public int compareTo(Clause o) {
        // Shorts widen to int, so the subtraction cannot overflow.
        return level - o.level;
    }
}
