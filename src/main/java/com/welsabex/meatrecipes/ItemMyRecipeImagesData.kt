/*
 * Holds id, recipeid, imageurl and imagestatus, all mutable Strings that must be given at
 * construction.
 */
package com.welsabex.meatrecipes

class ItemMyRecipeImagesData(var id:String, var recipeid:String, var imageurl:String, var imagestatus:String)
