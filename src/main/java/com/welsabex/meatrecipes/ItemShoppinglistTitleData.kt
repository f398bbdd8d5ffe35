/*
 * Pairs a String id with a recipename String, both mutable after construction.
 */
package com.welsabex.meatrecipes

class ItemShoppinglistTitleData(var id:String, var recipename:String)
