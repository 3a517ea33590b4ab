// 平台替身（stand-in）：平台二元组 kd.bos.algo.olap.util.Pair（按值比较）
package kd.bos.algo.olap.util;

import java.util.Objects;

public class Pair<A, B> {

    private final A value0;

    private final B value1;

    public Pair(A value0, B value1) {
        this.value0 = value0;
        this.value1 = value1;
    }

    public A getValue0() {
        return value0;
    }

    public B getValue1() {
        return value1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(value0, ((Pair<?, ?>) o).value0)
                && Objects.equals(value1, ((Pair<?, ?>) o).value1);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value0, value1);
    }

    @Override
    public String toString() {
        return "(" + value0 + ", " + value1 + ")";
    }
}
