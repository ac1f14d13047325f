// Stand-in for Material Components' TextInputLayout member d (its end layout view), which no
// served version has under that name.
package com.google.android.material.textfield

import android.view.View

class TextInputLayout(val d: View)
