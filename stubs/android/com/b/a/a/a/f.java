// Stand-in for the response of the obfuscated RxJava image picker (best reading: Response<T, D>):
// a() is the screen that asked, b() the data (null unless RESULT_OK), c() the result code.
package com.b.a.a.a;

public class f<T, D> {
    private final int resultCode;
    private final T target;
    private final D data;

    public f(int resultCode, T target, D data) {
        this.resultCode = resultCode;
        this.target = target;
        this.data = data;
    }

    public T a() { return target; }

    public D b() { return data; }

    public int c() { return resultCode; }
}
