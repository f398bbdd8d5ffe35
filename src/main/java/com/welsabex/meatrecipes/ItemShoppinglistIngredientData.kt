/*
 * Pairs an Int sid with an ingredient String; sid is the only non-String property here.
 */
package com.welsabex.meatrecipes

class ItemShoppinglistIngredientData(var sid:Int, var ingredient:String)
