/*
 * An ArrayList subclass with query helpers. select, selectMany and where each build a new JLinq in
 * one pass and leave the source list untouched. any, all, first and last only inspect the list.
 * The four numeric reducers all route through aggregate.
 */
package de.brinobex.common;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
public class JLinq<E> extends ArrayList<E> {

    public static enum AggregationTypes {
        Min,
        Max,
        Sum,
        Avg
    }

    public static interface Filter<E> {
        boolean keep(E item);
    }

    public static interface Selector<E, O> {
        O select(E item);
    }

    private static final long serialVersionUID = -6144096051231301048L;

    public JLinq() {
        super();
    }

    // The cast is unchecked, so a collection of the wrong element type is accepted here and fails
    // with ClassCastException only when an element is later used as E.
    @SuppressWarnings("unchecked")
    public <I> JLinq(Collection<I> c) {
        clear();
        for (Object element : c) {
            add((E) element);
        }
    }

    public <O> JLinq<O> select(Selector<E, O> selector) {
        JLinq<O> retVal = new JLinq<O>();
        for (E element : this) {
            retVal.add(selector.select(element));
        }

        return retVal;
    }

    // Flattens the lists in order: each element's list is appended, and an element that yields an
    // empty list adds nothing.
    public <O> JLinq<O> selectMany(Selector<E, ArrayList<O>> selector) {
        JLinq<O> retVal = new JLinq<O>();
        for (E element : this) {
            for (O subElement : selector.select(element)) {
                retVal.add(subElement);
            }
        }
        return retVal;
    }

    public JLinq<E> where(Filter<E> filter) {
        JLinq<E> retVal = new JLinq<E>();
        for (E element : this) {
            if (filter.keep(element)) {
                retVal.add(element);
            }
        }

        return retVal;
    }

    public boolean any(Filter<E> filter) {
        for (E element : this) {
            if (filter.keep(element)) {
                return true;
            }
        }

        return false;
    }

    // Returns true on an empty list, whereas any returns false there.
    public boolean all(Filter<E> filter) {
        for (E element : this) {
            if (!filter.keep(element)) {
                return false;
            }
        }

        return true;
    }

    // Returns null for an empty list, which cannot be told apart from a stored null first element;
    // last behaves the same way.
    public E first() {
        if (this.size() > 0) {
            return get(0);
        } else {
            return null;
        }
    }

    public E last() {
        if (this.size() > 0) {
            return get(this.size() - 1);
        } else {
            return null;
        }
    }

    // Returns null on an empty list. The first selected value is kept as it is, so a single
    // element under Min, Max or Sum yields its own Number type, and every later combination
    // produces a Double. For Avg the running sum is divided by the size: 2, 4 and 9 accumulate to
    // 2, 6 and 15, then 15 / 3 = 5.0.
    public Number aggregate(Selector<E, Number> selector, AggregationTypes aggType) {

        Number retVal = null;
        for (E element : this) {
            Number selectedVal = selector.select(element);

            if (retVal == null) {
                retVal = selectedVal;
                continue;
            }

            switch (aggType) {
                case Min:
                    retVal =
                            fromDouble(Math.min(toDouble(retVal), toDouble(selectedVal)));
                    break;
                case Max:
                    retVal =
                            fromDouble(Math.max(toDouble(retVal), toDouble(selectedVal)));
                    break;
                case Sum:
                // Avg shares the Sum accumulation, and the division happens once after the loop.
                case Avg:
                    retVal = fromDouble(toDouble(retVal) + toDouble(selectedVal));
                    break;
            }
        }

        if (this.size() > 0 && aggType == AggregationTypes.Avg) {
            retVal = fromDouble(toDouble(retVal) / this.size());
        }

        return retVal;
    }

    private Double toDouble(Number number) {
        return number.doubleValue();
    }

    private Number fromDouble (Double number) {
        return number;
    }

    public Number min(Selector<E, Number> selector) {
        return aggregate(selector, AggregationTypes.Min);
    }

    public Number max(Selector<E, Number> selector) {
        return aggregate(selector, AggregationTypes.Max);
    }

    public Number sum(Selector<E, Number> selector) {
        return aggregate(selector, AggregationTypes.Sum);
    }

    public Number avg(Selector<E, Number> selector) {
        return aggregate(selector, AggregationTypes.Avg);
    }
}
