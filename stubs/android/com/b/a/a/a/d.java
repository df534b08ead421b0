// Stand-in for the crop options of the RxJava image picker with crop that AddVehiclesActivity calls under
// obfuscated names (best reading: uCrop's Options): a = toolbar colour, b = status bar colour,
// c = active widget colour, a(x, y) = aspect ratio. They are taken and not kept: this picker does not crop.
package com.b.a.a.a;

public class d {
    public void a(int color) {
    }

    public void b(int color) {
    }

    public void c(int color) {
    }

    public void a(float x, float y) {
    }
}
