/*
 * Builds insertion-ordered sets. plus copies the set into a new LinkedHashSet sized by mapCapacity
 * and appends obj. setOf returns EmptySet.INSTANCE for zero arguments, a singleton for one, and
 * otherwise a LinkedHashSet.
 */
package kotlin.collections;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.text.CharsKt;

public abstract class SetsKt extends CharsKt {
    public static LinkedHashSet plus(Set set, Object obj) {
        LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt__MapsKt.mapCapacity(set.size() + 1));
        linkedHashSet.addAll(set);
        // If obj is already present, add changes nothing and the result is a plain copy of set.
        linkedHashSet.add(obj);
        return linkedHashSet;
    }

    public static Set setOf(Object... objArr) {
        int length = objArr.length;
        if (length == 0) {
            return EmptySet.INSTANCE;
        }
        // Duplicate arguments collapse here, so setOf(a, a) holds one element.
        if (length != 1) {
            LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt__MapsKt.mapCapacity(objArr.length));
            for (Object obj : objArr) {
                linkedHashSet.add(obj);
            }
            return linkedHashSet;
        }
        return Collections.singleton(objArr[0]);
    }

    protected SetsKt() {
        super(0);
    }
}
