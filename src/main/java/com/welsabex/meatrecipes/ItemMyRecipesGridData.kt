package com.welsabex.meatrecipes

/**
 * Mutable holder for three strings: an id, image URL and recipe name.
 */
class ItemMyRecipesGridData(
    var id: String,
    var imgurl: String,
    var recipename: String
)
