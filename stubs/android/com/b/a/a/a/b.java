// Stand-in for the picked-file data of the obfuscated RxJava image picker (best reading: FileData):
// b() is the picked image, copied into the app's cache folder.
package com.b.a.a.a;

import java.io.File;

public class b {
    private final File file;

    public b(File file) { this.file = file; }

    public File b() { return file; }
}
