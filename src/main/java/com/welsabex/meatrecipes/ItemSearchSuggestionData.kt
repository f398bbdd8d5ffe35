/*
 * Wraps one mutable search String; two instances with equal text are still not equal.
 */
package com.welsabex.meatrecipes

class ItemSearchSuggestionData(var search:String)
