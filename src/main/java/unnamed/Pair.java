/*
 * Two-value holder with final fields, null-tolerant equality and hashing, and a bracketed string
 * form.
 */
package unnamed;

import java.io.Serializable;

public final class Pair<T,U> implements Serializable {
    public final T first;
    public final U second;

    public Pair(T first, U second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Two nulls are equal, and a null against a non-null is unequal; otherwise o1.equals decides.
     */
    private static boolean safeEquals(Object o1, Object o2){
        if(o1 == null){
            if(o2 == null){
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return o1.equals(o2);
        }
    }

    private static int safeHashCode( Object o){
        if(o == null){
            return 0;
        }else{
            return o.hashCode();
        }
    }

    @Override
    public final boolean equals(Object obj){
        // Any two Pairs whose components match are equal, whatever their type parameters;
        // Pair("a",null) equals Pair("a",null).
        if(obj instanceof Pair && safeEquals(first, ((Pair)obj).first) && safeEquals(second, ((Pair)obj).second)){
            return true;
        }else{
            return false;
        }
    }


    @Override
    public final int hashCode(){
        // equal hashCode is expected for equal objects. Don't need more
        return safeHashCode(first) * 7219 + safeHashCode(second);
    }

    @Override
    public final String toString(){
        // Pair(1,"x") prints as [1,x].
        return "["+first+","+second+"]";
    }

}
