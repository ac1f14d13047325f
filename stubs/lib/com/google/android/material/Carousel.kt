// Stand-in for Material Components' CarouselLayoutManager member m0, which no served version has.
package com.google.android.material.carousel

abstract class CarouselLayoutManager {
    abstract fun m0()
}
