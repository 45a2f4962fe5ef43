package kotlin.collections;

public abstract class ArraysKt extends ArraysKt___ArraysKt
{
    public static <T> T[] copyInto(final T[] array, final T[] array2, final int n, final int n2, final int n3) {
        return (T[])ArraysKt___ArraysJvmKt.copyInto((Object[])array, (Object[])array2, n, n2, n3);
    }
    
    public static <T> T[] copyOfRange(final T[] array, final int n, final int n2) {
        return (T[])ArraysKt___ArraysJvmKt.copyOfRange((Object[])array, n, n2);
    }
    
    public static void fill(final int[] array, final int n, final int n2, final int n3) {
        ArraysKt___ArraysJvmKt.fill(array, n, n2, n3);
    }
    
    public static char single(final char[] array) {
        return ArraysKt___ArraysKt.single(array);
    }
}
