/*
 * Static helpers that each change one system-bar appearance bit on a WindowInsetsController. m and
 * m$2 turn the light status and navigation bits on, and m$1 and m$3 clear them.
 */
package app.zalretia.ui;

import android.view.WindowInsetsController;

/** Toggles light status-bar (8) and light navigation-bar (16) appearance. */
public abstract class LightSystemBars {
    public static void m(WindowInsetsController windowInsetsController) {
        // The second argument is the mask, so only that one bit changes and other appearance flags
        // stay as they are.
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }

    public static void m$1(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 8);
    }

    public static void m$2(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(16, 16);
    }

    public static void m$3(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 16);
    }
}
