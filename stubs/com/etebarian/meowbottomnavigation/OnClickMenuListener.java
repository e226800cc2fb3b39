// Stand-in for MeowBottomNavigation (com.etebarian:meow-bottom-navigation), written for this app.
package com.etebarian.meowbottomnavigation;

/** Takes the place of the library's Kotlin {@code (Model) -> Unit}; callers end with {@code return null}. */
public interface OnClickMenuListener {
    Object invoke(MeowBottomNavigation.Model model);
}
