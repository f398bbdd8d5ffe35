/*
 * Makes grid item 0 span all gridSpan columns, while every other item takes one column.
 */
package com.welsabex.meatrecipes

import androidx.recyclerview.widget.GridLayoutManager

class SearchActivityOnCreateClosure(private val gridSpan: Int) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        return if (position == 0) gridSpan else 1
    }
}
