// Stand-in for the crop options of the RxJava image picker with crop that AddVehiclesActivity calls under
// obfuscated names (best reading: uCrop's Options): a = toolbar colour, b = status bar colour,
// c = active widget colour, a(x, y) = aspect ratio. They are only kept: this picker does not crop.
package com.b.a.a.a;

public class d {
    private int toolbarColor, statusBarColor, activeWidgetColor;
    private float aspectX, aspectY;

    public void a(int color) { toolbarColor = color; }

    public void b(int color) { statusBarColor = color; }

    public void c(int color) { activeWidgetColor = color; }

    public void a(float x, float y) {
        aspectX = x;
        aspectY = y;
    }
}
